/*
 * Each test drives one game through Host from the menu. play picks a hero and starts level 1; the
 * test then sets board fields under board.lock, presses keys and polls with Host.waitFor until the
 * game thread reacts. The MIDlet is started once for the class and shared, so every test must end
 * back at the menu, which atMenu checks before the next test. Helpers read the private stacks and
 * grid by reflection, and place and touchStack move the flyer directly to force a hit or a crash.
 */
package crazy;

import app.ui.MenuCanvas;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import util.RecordList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import static org.junit.Assert.*;

/** Jobs 3, 4 and 6, and the rules of the board, played through the MIDlet as the host starts it. */
public class GameTest {
    /**
     * Started once in startHost and shared by every test; the pause test also calls pauseApp on
     * it.
     */
    private static CrazyFlyers game;
    /**
     * The board of the current test, set by play; the helpers below read it, so play must run
     * first.
     */
    private FlyerCanvas board;

    @BeforeClass
    public static void startHost() {
        game = Host.startAtMenu();
    }

    @Before
    public void atMenu() {
        // Each test ends by pressing OK or Yes and waiting for the menu, so a test that stops on
        // another screen makes the next one fail here.
        assertTrue(Host.current() instanceof MenuCanvas);
    }

    /** Play, with the hero at index hero (dragon, muha, nlo), then Start. */
    private void play(int hero) {
        Host.press("Select");
        // The hero screen is told apart by its Back command, which the main menu does not have.
        Host.waitFor("the hero choice", () -> Host.commands().contains("Back"));
        MenuCanvas heroes = (MenuCanvas) Host.current();
        for (int i = 1; i <= hero; i++) {
            int index = i;
            // Key 6 steps the hero selection one place right; waiting for each index keeps the
            // presses from running ahead of the game thread.
            Host.key(Canvas.KEY_NUM6);
            Host.waitFor("the next hero", () -> heroes.getSelectedIndex() == index);
        }
        Host.press("Select");
        Host.waitFor("the board", () -> Host.current() instanceof FlyerCanvas);
        board = (FlyerCanvas) Host.current();
        assertEquals("Quit Start", Host.commands());
        Host.press("Start");
        // Waits until the board runs with startDelay at zero, so every test begins in live play.
        Host.waitFor("level 1 under way", () -> board.running && board.startDelay == 0);
        assertEquals("Quit", Host.commands());
    }

    private int[] stacks() {
        // Column heights of the block stacks, read again on each call so changes by the game
        // thread show at once; reflection gives the board's own array, so writing into it changes
        // the board.
        return Host.field(board, "columnCounts");
    }

    private int firstStack() {
        // Scans left to right for the first non-empty column, so the board must hold at least one
        // block.
        int col = 0;
        while (stacks()[col] == 0) col++;
        return col;
    }

    private int startX() {
        return Host.<Integer>field(board, "startX");
    }

    /** Holds the flyer still at x, then shoots with 5 (which also lifts the pause). */
    private void shootFrom(int x) {
        // Pausing and placing under the board's lock keeps the game thread from moving the flyer
        // between the two steps.
        synchronized (board.lock) {
            board.paused = true;
            place(x, board.runner.getY());
        }
        Host.key(Canvas.KEY_NUM5);
    }

    /** Puts the flyer at x, y, as the board does when it starts a row. */
    private void place(int x, int y) {
        synchronized (board.lock) {
            // Setting the previous position to the same point makes the swept area just the new
            // place, and moveTo runs without the bounds check; SpriteTest shows both rules.
            board.runner.setPrevPosition(x, y);
            board.runner.moveTo(x, y, FlyerCanvas.DIRECTION_RIGHT, false);
        }
    }

    /**
     * Puts the flyer with its right end over the tallest stack, its bottom edge depth pixels into
     * the stack, and gives the flyer's x.
     */
    private int touchStack(int depth) {
        // Only a strictly taller stack replaces col, so among equal stacks the leftmost is chosen.
        int col = 0;
        for (int c = 0; c < stacks().length; c++) {
            if (stacks()[c] > stacks()[col]) col = c;
        }
        // Puts x 36 px left of the column's left edge startX + col * 6; for example, column 9
        // gives startX + 18.
        int x = startX() + col * 6 - 36;
        // 111 - stacks * 6 is taken as the stack top, so 3 blocks give 93. Subtracting the flyer's
        // height sets its bottom edge there, and depth moves it that many pixels lower, into the
        // stack.
        place(x, 111 - stacks()[col] * 6 - board.runner.height + depth);
        return x;
    }

    private void crash() {
        touchStack(1);
        // A crash ends the game with a result form, which the caller must then close with OK.
        Host.waitFor("the result form", () -> Host.current() instanceof Form);
    }

    @Test
    public void playShootsPausesAndCrashes() {
        play(0);
        int col = firstStack();
        int[] before = stacks().clone();
        // dragon drops its shot 33 px right of the flyer's left edge
        shootFrom(startX() + col * 6 + 1 - 33);
        Host.waitFor("a hit", () -> board.score == 1);
        // A hit removes one block from that column only, and blocksLeft drops by one from the
        // level's total.
        before[col]--;
        assertArrayEquals(before, stacks());
        assertEquals(board.totalBlocks - 1, board.blocksLeft);

        // Key 1 pauses the game. The flyer's x staying the same over 100 ms shows it has stopped,
        // and key 0 sets it moving again.
        Host.key(Canvas.KEY_NUM1);
        Host.waitFor("the pause", () -> board.paused);
        int x = board.runner.getX();
        Host.sleep(100);
        assertEquals(x, board.runner.getX());
        Host.key(Canvas.KEY_NUM0);
        Host.waitFor("the flyer moving again", () -> board.runner.getX() != x);

        // The host pausing the MIDlet also pauses the board, and key 3 lifts that pause.
        MIDletBridge.getMIDletAccess(game).pauseApp();
        assertTrue(board.paused);
        Host.key(Canvas.KEY_NUM3);
        Host.waitFor("the resume", () -> !board.paused);

        crash();
        // The form's last line carries the single point from the hit.
        assertTrue(Host.text(Host.current()).endsWith("\nScore: 1"));
        Host.press("OK");
        Host.waitFor("the menu", () -> Host.current() instanceof MenuCanvas);
    }

    @Test
    public void clearedLevelsCountTheBonusAndBuildMoreBlocks() {
        play(0);
        // moves beyond the level's blocks, and the bonus they leave
        int[][] levels = {{0, 150}, {1, 97}, {34, 0}};
        int score = 0;
        int blocks = 0;
        for (int i = 0; i < levels.length; i++) {
            assertEquals(i + 1, board.level);
            assertGrid();
            // Each new level must build more blocks than the one before.
            assertTrue(board.totalBlocks > blocks);
            blocks = board.totalBlocks;
            // moves and blocksLeft are set together under the lock, so the game thread sees the
            // level cleared with the chosen move count.
            synchronized (board.lock) {
                Host.setField(board, "moves", board.totalBlocks + levels[i][0]);
                board.blocksLeft = 0;
            }
            score += levels[i][1];
            int next = i + 2;
            // The next level number, a stopped board and bonusLeft at -1 together mark the bonus
            // as fully counted.
            Host.waitFor("the bonus counted", () -> board.level == next && !board.running && board.bonusLeft == -1);
            assertEquals(score, board.score);
            // Key 0 starts the level that waits after the bonus.
            Host.key(Canvas.KEY_NUM0);
            Host.waitFor("the next level", () -> board.running && board.startDelay == 0);
        }
        // After the third level the test crashes on purpose to get back to the menu.
        crash();
        Host.press("OK");
        Host.waitFor("the menu", () -> Host.current() instanceof MenuCanvas);
    }

    /** Every block is counted once, and no stack is taller than the grid's rows. */
    private void assertGrid() {
        // In each column, rows below the stack height must hold 1 and the rest 2; for example, a
        // stack of 3 in 5 rows gives 1, 1, 1, 2, 2.
        int[][] grid = Host.field(board, "grid");
        int rows = Host.<Integer>field(board, "gridRows");
        int sum = 0;
        for (int c = 0; c < stacks().length; c++) {
            assertTrue(stacks()[c] <= rows);
            for (int r = 0; r < rows; r++) {
                assertEquals(r < stacks()[c] ? 1 : 2, grid[r][c]);
            }
            sum += stacks()[c];
        }
        // The stacks add up to totalBlocks, and nothing has been shot at a level's start, so
        // blocksLeft equals that total too.
        assertEquals(board.totalBlocks, sum);
        assertEquals(board.totalBlocks, board.blocksLeft);
    }

    @Test
    public void aPlaceInTheTopFifteenSavesTheNamedScore() throws Exception {
        // Hero 1 is muha, so the score goes to the record store of that name.
        play(1);
        shootFrom(startX() + 6 * firstStack() + 1 - 33);
        Host.waitFor("a hit", () -> board.score == 1);
        crash();
        Form form = (Form) Host.current();
        // One point ranks first in the empty list, so the form asks for a name.
        assertEquals("Place 1\nScore: 1", Host.text(form));
        TextField name = (TextField) form.get(form.size() - 1);
        // The name field takes at most 12 characters.
        assertEquals(12, name.getMaxSize());
        name.setString("ann");
        Host.press("OK");
        Host.waitFor("the menu", () -> Host.current() instanceof MenuCanvas);
        // Reopens the store with 15 places ranked highest first to read back the saved entry.
        RecordList muha = new RecordList("muha", 15, true);
        assertEquals("[1. ann 1]", muha.list().toString());
        muha.close();
    }

    @Test
    public void aZeroScoreGetsNoNameFieldAndSavesNothing() {
        // Hero 2 is nlo; crashing at once leaves the score at 0.
        play(2);
        crash();
        Form form = (Form) Host.current();
        // A zero score is shown as place 16, one past the 15 kept. The form holds only its text,
        // and no store is written.
        assertEquals("Place 16\nScore: 0", Host.text(form));
        assertEquals(1, form.size());
        Host.press("OK");
        Host.waitFor("the menu", () -> Host.current() instanceof MenuCanvas);
        assertFalse(RecordList.exists("nlo"));
    }

    @Test
    public void theFlyerCrashesOnStacksThatItTouchesAndNotBefore() {
        play(0);
        // Under the lock every column is emptied and column 9 is given 3 blocks, so touchStack
        // targets that column.
        synchronized (board.lock) {
            java.util.Arrays.fill(stacks(), 0);
            stacks()[9] = 3;
        }
        // With the bottom edge exactly on the stack top, no crash starts within 100 ms and
        // explodeFrame stays -1.
        touchStack(0);
        Host.sleep(100);
        assertEquals(-1, board.explodeFrame);
        int x = touchStack(1);
        Host.waitFor("the crash", () -> board.explodeFrame != -1);
        // The crash must be caught before the flyer moves 4 px on from where it was placed.
        assertTrue(board.runner.getX() - x < 4);
        Host.waitFor("the result form", () -> Host.current() instanceof Form);
        Host.press("OK");
        Host.waitFor("the menu", () -> Host.current() instanceof MenuCanvas);
    }

    @Test
    public void quitAsksFirstAndNoReturnsToTheSameGame() {
        play(0);
        // Quit is pressed while the game is paused.
        Host.key(Canvas.KEY_NUM1);
        Host.waitFor("the pause", () -> board.paused);
        Host.press("Quit");
        Host.waitFor("the question", () -> Host.current() instanceof Form);
        assertEquals("Quit\nQuit this game?", Host.text(Host.current()));
        Host.press("No");
        Host.waitFor("the board", () -> Host.current() == board);
        // No returns to the same board, still running but still paused, so key 0 is needed to go
        // on.
        assertTrue(board.running);
        Host.key(Canvas.KEY_NUM0);
        Host.waitFor("the game going on", () -> !board.paused);
        Host.press("Quit");
        Host.waitFor("the question", () -> Host.current() instanceof Form);
        Host.press("Yes");
        Host.waitFor("the menu", () -> Host.current() instanceof MenuCanvas);
        // Yes ends the game and leaves the board's ticker cleared.
        assertNull(Host.field(board, "ticker"));
    }
}
