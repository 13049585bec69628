/*
 * Works the main menu, which is started once for the class. Each test begins, and must end, on the
 * same MenuCanvas at Play, which atPlay checks. open moves down with key 8, presses Select and
 * waits through the splash for a form. back presses Back and walks the selection down to 0 with
 * key 4. The results test fills the muha record store first, then reads a filled list and an empty
 * one.
 */
package crazy;

import app.ui.MenuCanvas;
import app.ui.SplashCanvas;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import util.RecordList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import static org.junit.Assert.*;

/** Jobs 2, 5, 7 and 8: the main menu and the screens it opens. */
public class MenuTest {
    /**
     * Shared by all tests; back returns its selection to index 0 before the next test.
     */
    private static MenuCanvas menu;

    @BeforeClass
    public static void startHost() {
        Host.startAtMenu();
        menu = (MenuCanvas) Host.current();
    }

    @Before
    public void atPlay() {
        assertSame(menu, Host.current());
        assertEquals(0, menu.getSelectedIndex());
    }

    /** Presses key and waits for the selection to reach index. */
    private static void move(MenuCanvas on, int key, int index) {
        Host.key(key);
        Host.waitFor("item " + index, () -> on.getSelectedIndex() == index);
    }

    @Test
    public void theSelectionMovesAndWrapsAroundAtBothEnds() {
        // The game-action keys come from the canvas' own mapping, so the test uses whatever codes
        // the host assigns.
        int up = menu.getKeyCode(Canvas.UP);
        int down = menu.getKeyCode(Canvas.DOWN);
        int left = menu.getKeyCode(Canvas.LEFT);
        int right = menu.getKeyCode(Canvas.RIGHT);
        // With four items, up from 0 wraps to 3 and down from 3 wraps back to 0. Keys 2, 8, 4 and
        // 6 act as up, down, left and right.
        move(menu, up, 3);
        move(menu, down, 0);
        move(menu, Canvas.KEY_NUM2, 3);
        move(menu, Canvas.KEY_NUM8, 0);
        move(menu, left, 3);
        move(menu, right, 0);
        move(menu, Canvas.KEY_NUM4, 3);
        move(menu, Canvas.KEY_NUM6, 0);
        // Away from the ends, keys 6 and 8 both step forward, and keys 2 and 4 both step back.
        move(menu, Canvas.KEY_NUM6, 1);
        move(menu, Canvas.KEY_NUM8, 2);
        move(menu, Canvas.KEY_NUM2, 1);
        move(menu, Canvas.KEY_NUM4, 0);
    }

    /** Selects the menu item at index and gives the form shown after the splash. */
    private static Displayable open(int index) {
        for (int i = 1; i <= index; i++) {
            move(menu, Canvas.KEY_NUM8, i);
        }
        Host.press("Select");
        Host.waitFor("the splash", () -> Host.current() instanceof SplashCanvas);
        // Waiting for the splash first ensures the form found is the newly opened screen.
        Host.waitFor("the screen after the splash", () -> Host.current() instanceof Form, 5000);
        return Host.current();
    }

    /** Back to the menu, and the selection back to Play. */
    private static void back() {
        Host.press("Back");
        Host.waitFor("the menu", () -> Host.current() == menu);
        // Steps back one item at a time, waiting at each, from the current index down to 0.
        for (int i = menu.getSelectedIndex() - 1; i >= 0; i--) {
            move(menu, Canvas.KEY_NUM4, i);
        }
    }

    @Test
    public void helpShowsHowToPlay() {
        String help = Host.text(open(1));
        // The help form is checked by its title and two phrases from its text.
        assertTrue(help, help.startsWith("Help\n") && help.contains("5 or FIRE") && help.contains("Press 1"));
        back();
    }

    @Test
    public void infoShowsTheBuildAndTheMemory() {
        String[] info = Host.text(open(3)).split("\n");
        assertEquals("Info", info[0]);
        assertEquals("Crazy Flyers", info[1]);
        assertEquals("Build 240", info[2]);
        // The memory lines need only digits, since their values depend on the host; info[3] is not
        // checked.
        assertTrue(info[4].matches("Total memory: \\d+"));
        assertTrue(info[5].matches("Free memory: \\d+"));
        assertTrue(info[6].startsWith("Platform: MicroEmulator"));
        back();
    }

    @Test
    public void resultsListAHerosRankedScoresOrTheEmptyLine() throws Exception {
        // Writes two scores into the muha store before the list is opened; bob's 9 should rank
        // above ann's 3.
        RecordList muha = new RecordList("muha", 15, true);
        muha.insert("ann", 3);
        muha.insert("bob", 9);
        muha.close();
        // Hero 1 is muha and shows the two entries; hero 2 has nothing stored and shows the empty
        // line.
        for (int hero = 1; hero <= 2; hero++) {
            // Moves down to Results at index 2.
            move(menu, Canvas.KEY_NUM8, 1);
            move(menu, Canvas.KEY_NUM8, 2);
            Host.press("Select");
            Host.waitFor("the hero choice", () -> Host.current() instanceof MenuCanvas && Host.current() != menu);
            MenuCanvas heroes = (MenuCanvas) Host.current();
            for (int i = 1; i <= hero; i++) {
                move(heroes, Canvas.KEY_NUM6, i);
            }
            Host.press("Select");
            Host.waitFor("the list", () -> Host.current() instanceof Form, 5000);
            assertEquals(hero == 1 ? "Place\n1. bob 9\n2. ann 3" : "Place\nNo results yet", Host.text(Host.current()));
            Host.press("Back");
            Host.waitFor("the hero choice again", () -> Host.current() == heroes);
            back();
        }
    }
}
