/*
 * Runs a one-screen shooter on a MIDP Canvas: a hero sprite sweeps across the board from the left
 * edge and steps lower on a row schedule, while the player drops bullets that clear the top block
 * of the stacked column underneath, and touching any stack starts the death animation. A timer
 * task calls onTick repeatedly; under the shared lock it moves the runner and bullet, tests
 * collisions and updates grid, columnCounts, blocksLeft and score, then asks for repaints of small
 * regions. paint takes the same lock and draws either a message or bonus-count screen or the
 * board, blocks, sprites and a hand-drawn digit header. loadImages, which also computes the
 * layout, must run before startLevel, which builds the sprites and starts the timer;
 * configureLevel then builds the grid and sets running.
 */
package crazy;

import java.io.IOException;
import java.util.Random;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.SVL;

/**
 * Main game canvas for the Crazy Flyers game.
 * Handles gameplay loop, rendering, input, and game state.
 */
public class FlyerCanvas extends Canvas {

    // --- Gameplay settings ---
    private static int speed = 1;
    /**
     * Pixels the bullet falls per tick in onTick; it is static and startTimer resets it to 2.
     */
    private static int bulletStep = 1;
    /**
     * Distance threshold handed to moveRunner; startLevel sets it to the runner's width.
     */
    private static int frameLimit = 10;
    /**
     * Pixels rowY drops on each row step; configureLevel resets it to 3 and later levels raise it
     * to 4.
     */
    private static int rowHeight = 3;
    /**
     * How many threshold crossings advanceRow needs before it lowers rowY once.
     */
    private int ticksPerRow = 4;

    /**
     * Upper bound applied to columnCount in startLevel.
     */
    private static final int MAX_COLUMNS = 27;
    /**
     * Upper bound applied to stackHeight in startLevel.
     */
    private static final int MAX_ROWS = 15;

    /**
     * Direction code passed to Sprite; moveRunner also treats code 3 as leftward motion.
     */
    public static final int DIRECTION_RIGHT = 1;

    // --- Game state ---
    private CrazyFlyers game;
    /**
     * Six digit slots for the header score, filled right to left so the units digit sits in the
     * last slot.
     */
    private int[] scoreDigits = new int[6];
    /**
     * Score the digit slots were last built from; -1 forces a rebuild on the next drawScore.
     */
    private int lastScore = -1;
    /**
     * Stays -1 until startLevel sets it to 0, and grows by one per block hit plus the counted
     * bonus.
     */
    int score = -1;
    /**
     * -1 means no bonus count is running; a value of 0 or more makes paint move bonus points into
     * score and makes onTick keep repainting.
     */
    int bonusLeft = -1;
    /**
     * Points moved from bonusLeft into score on each paint during the bonus count.
     */
    private int bonusStep = 1;
    private int bonusValue = -1;
    /**
     * Text for the idle screen; null makes paint show the "go" text instead.
     */
    private String message = null;
    private int scoreDigitCount = 0;
    private Random random;
    /**
     * True while a level is being played or its bonus is being counted; paint sets it false on the
     * idle screen.
     */
    boolean running = false;
    int level = 1;
    Sprite runner;
    private int moves;
    /**
     * Threshold crossings counted toward the next row step.
     */
    private int rowTicks = 0;
    /**
     * firstCol and lastCol bound the columns checked for a runner collision; lastCol is exclusive.
     */
    int firstCol = -1;
    int lastCol = -1;
    private Sprite bullet;
    /**
     * Only one bullet can be in flight; fireBullet ignores presses while this is true.
     */
    private boolean bulletFlying = false;
    /**
     * Guards grid, columnCounts, the bullet and the running flags, which the timer thread and the
     * UI thread both change.
     */
    Object lock = new Object();
    /**
     * originX and originY shift board coordinates so the background is centred on the canvas.
     */
    private int originX = 0;
    private int originY = 0;

    // --- Layout/grid config ---
    private int marginLeft;
    /**
     * Board-space x of the last background column, one less than the background width.
     */
    private int boardRight;
    private int marginTop;
    /**
     * Board-space y of the bottom edge; block rows are stacked up from here.
     */
    private int boardBottom;
    /**
     * Current y of the runner's row, moved down by advanceRow.
     */
    private int rowY;
    /**
     * Top of the tallest allowed stack; level offsets are added to it to place the first row.
     */
    private int baseY;
    /**
     * Board x of the left edge of column 0.
     */
    private int startX;
    private int columnCount;
    private int stackHeight;
    /**
     * Height of each column's stack, kept equal to the number of BLOCK cells in that column of
     * grid.
     */
    private int[] columnCounts;
    /**
     * Indexed grid[row][col], with row 0 at the bottom of the board.
     */
    private int[][] grid;
    private static final int BLOCK = 1;
    private static final int EMPTY = 2;
    private int gridRows;
    private int gridCols;
    /**
     * Remaining blocks; the level is complete when it reaches 0.
     */
    int blocksLeft;
    /**
     * Block count at level start, used by computeBonus to judge shots.
     */
    int totalBlocks;
    /**
     * hitCol, hitRow and hitY describe the block the current bullet is aimed at; -1 for col or row
     * means none.
     */
    int hitCol = -1;
    int hitRow = -1;
    int hitY = -1;
    /**
     * -1 means no death animation; otherwise paint counts it up once per board paint.
     */
    int explodeFrame = -1;
    /**
     * Ticks to wait, redrawing only the header, before onTick starts moving things.
     */
    int startDelay = 10;
    boolean paused = false;

    // --- Audio feedback ---
    private SVL soundBoom;
    private SVL soundBoom2;
    private SVL soundWin;

    // --- Images ---
    private Image heroImg1;
    private Image heroImg2;
    private Image heroImg3;
    private Image deathImg;
    private Image blockImg;
    private Image bulletImg;
    private Image bullet2Img;

    /**
     * Picks one of the game's background images; it follows (level - 1) % 3.
     */
    private int skinIndex;
    private TickTask ticker;
    /**
     * canvasWidth and canvasHeight come from the game's screen size and drive clipping and text
     * centring.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Holds the Graphics of the current paint so drawScore, drawDigit and drawSegment can draw; it
     * is only meant for use inside paint.
     */
    Graphics graphics;

    /**
     * Constructs a new FlyerCanvas, sets up dimensions and skin index.
     */
    public FlyerCanvas(CrazyFlyers game) {
        this.game = game;
        canvasWidth = game.getScreenWidth();
        canvasHeight = game.getScreenHeight();
        // Background 0 is used until startLevel or advanceLevel picks another.
        skinIndex = 0;
    }

    /**
     * Starts the game timer/ticker for animation and logic updates.
     */
    void startTimer() {
        // bulletStep is the number of pixels the bullet falls per tick.
        speed = 1;
        // These statics keep their values across canvas instances, so every start sets them again.
        bulletStep = 2;
        // A fresh TickTask is built on each call and handed to game.schedule with 20 and 5 as its
        // timing arguments.
        ticker = new TickTask(this);
        game.schedule(ticker, 20L, 5L);
    }

    /**
     * Stops sound if playing.
     */
    private void stopSound(SVL sound) {
        // Stops a clip only when it reports that it is playing.
        if (sound.isPlaying()) {
            sound.stopClip();
        }
    }

    /**
     * Cleans up resources and cancels timer on exit.
     */
    void release() {
        stopSound(soundWin);
        stopSound(soundBoom);
        stopSound(soundBoom2);
        // The null check lets release run more than once; the cancelled task is dropped so it is
        // not reused.
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
    }

    /**
     * Loads images and sound effects, sets up canvas layout.
     */
    void loadImages() throws IOException {
        // The selected hero's value names the folder that holds its images.
        String skin = game.getSelectedHero();

        // The block image goes through loadImage, which gives null on IOException, while the other
        // images let the IOException escape.
        blockImg = loadImage("/icons/blok.png");
        heroImg1 = Image.createImage("/icons/" + skin + "/hero1.png");
        heroImg2 = Image.createImage("/icons/" + skin + "/hero2.png");
        heroImg3 = Image.createImage("/icons/" + skin + "/hero3.png");
        deathImg = Image.createImage("/icons/" + skin + "/hero_death.png");
        bulletImg = Image.createImage("/icons/" + skin + "/snarjad1.png");
        bullet2Img = Image.createImage("/icons/" + skin + "/snarjad2.png");

        // Three separate sound objects let each effect be stopped or restarted on its own.
        soundBoom = SVL.create(game.getSvlClassName());
        soundBoom2 = SVL.create(game.getSvlClassName());
        soundWin = SVL.create(game.getSvlClassName());
        soundBoom.loadClip(1, "/sound/bum.mmf");
        soundBoom2.loadClip(1, "/sound/bum2.mmf");
        soundWin.loadClip(1, "/sound/win.mmf");

        // Must run after the game's background images exist, since the layout is measured from
        // them.
        computeLayout();
    }

    private Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Computes positions for borders, canvas area, and centers for rendering.
     */
    void computeLayout() {
        marginLeft = 1;
        // The board spans the background image, inset one pixel on the right and bottom.
        boardRight = game.backgroundImages[skinIndex].getWidth() - 1;
        marginTop = 10;
        boardBottom = game.backgroundImages[skinIndex].getHeight() - 1;

        // Centres the background; for example a 176-pixel canvas and a 128-pixel background give
        // originX = 24.
        originX = (getWidth() - game.backgroundImages[skinIndex].getWidth()) / 2;
        originY = (getHeight() - game.backgroundImages[skinIndex].getHeight()) / 2;
    }

    /**
     * Resets canvas to initial state.
     */
    private void resetState() {
        // Returns every per-game field to its starting value; sprites, images and sounds are kept.
        lastScore = -1;
        score = -1;
        bonusLeft = -1;
        bonusStep = 1;
        bonusValue = -1;
        message = null;
        scoreDigitCount = 0;
        running = false;
        level = 1;
        moves = 0;
        rowTicks = 0;
        firstCol = -1;
        lastCol = -1;
        bulletFlying = false;
        rowY = 0;
        baseY = 0;
        startX = 0;
        columnCount = 0;
        stackHeight = 0;
        columnCounts = null;
        grid = null;
        blocksLeft = 0;
        totalBlocks = 0;
        hitCol = -1;
        hitRow = -1;
        hitY = -1;
        explodeFrame = -1;
        startDelay = 10;
        paused = false;
    }

    /**
     * Starts a new game at level 1 and initializes timers/graphics.
     */
    void startLevel() {
        // The timer starts before the reset, so ticks wait out startDelay until configureLevel
        // sets running.
        startTimer();
        resetState();

        level = 1;
        score = 0;
        // With level 1 this always selects background 0.
        skinIndex = (level - 1) % 3;

        // Number of block rows that fit between the header and the hero; for example boardBottom
        // 127, marginTop 10, hero 20 and block 8 give (127 - 10 - 20) / 8 = 12.
        stackHeight = (boardBottom - marginTop - heroImg1.getHeight()) / blockImg.getHeight();
        if (stackHeight > MAX_ROWS) stackHeight = MAX_ROWS;
        // Continuing the example, baseY = 127 - 20 - 8 * 12 = 11.
        baseY = boardBottom - heroImg1.getHeight() - (blockImg.getHeight() * stackHeight);
        // At level 1 this equals baseY; configureLevel later adds the level offset.
        rowY = baseY + ((level - 1) * rowHeight);

        bullet = new Sprite(Sprite.MODE_LOOP,
                bulletImg.getWidth(), bulletImg.getHeight(),
                new Image[] { bulletImg, bullet2Img });

        runner = new Sprite(Sprite.MODE_ONCE,
                heroImg1.getWidth(), heroImg1.getHeight(),
                new Image[] { heroImg1, heroImg2, heroImg3 });
        runner.direction = DIRECTION_RIGHT;
        // The runner's movement box runs from the header down to where its bottom meets the board
        // bottom.
        runner.setBounds(0, marginTop, boardRight - runner.width + 2, boardBottom - runner.height);
        frameLimit = runner.width;
        // The runner starts one width left of the board so it slides in from the edge.
        runner.setPrevPosition(-runner.width, rowY);
        runner.moveTo(-runner.width, rowY, DIRECTION_RIGHT, false);

        // Leaves room for three spare block widths; for example boardRight 127, marginLeft 1 and
        // block 8 give (126 - 24) / 8 = 12 columns.
        columnCount = (boardRight - marginLeft - blockImg.getWidth() * 3) / blockImg.getWidth();
        if (columnCount > MAX_COLUMNS) columnCount = MAX_COLUMNS;

        // Centres the columns; with the numbers above, (126 - 96) / 2 + 1 = 16.
        startX = ((boardRight - marginLeft) - columnCount * blockImg.getWidth()) / 2 + marginLeft;

        // The generator is made and seeded once and reused when a game restarts.
        if (random == null) {
            random = new Random();
            random.setSeed(System.currentTimeMillis());
        }
    }

    /**
     * Fires a bullet if possible
     */
    private void fireBullet() {
        synchronized (lock) {
            // A press while a bullet is in flight does nothing.
            if (!bulletFlying) {
                // searching for block under hero
                int targetX = runner.getX();
                // The bullet starts 3 pixels above the bottom of the hero.
                int targetY = runner.getY() + heroImg1.getHeight();
                targetY -= 3;

                // Horizontal offset from the runner's x to the drop point, chosen by the selected
                // hero.
                if (game.getSelectedHero() == CrazyFlyers.HERO_MUHA) {
                    targetX += 33;
                } else if (game.getSelectedHero() == CrazyFlyers.HERO_NLO) {
                    targetX += 20;
                } else {
                    targetX += 33;
                }

                // The column is found from the bullet's board x, relative to the first block
                // column.
                int col = (targetX - startX) / blockImg.getWidth();
                int aligned = col * blockImg.getWidth() + startX;

                // Every shot counts toward moves, which computeBonus compares with totalBlocks.
                moves++;

                bullet.mode = Sprite.MODE_LOOP;
                bulletFlying = true;
                bullet.direction = DIRECTION_RIGHT;
                bullet.setBounds(0, marginTop, boardRight - bullet.width, boardBottom);
                bullet.setPrevPosition(aligned, targetY);
                bullet.moveTo(aligned, targetY, 3, false);

                repaintSprite(bullet, true);

                // Cleared first so a shot over an empty or off-board column has no target.
                hitCol = -1;
                hitRow = -1;

                if (col >= 0 && col < columnCount) {
                    // Scans from the top row down, so the target is the top block of the column.
                    for (int row = gridRows - 1; row >= 0; row--) {
                        if (grid[row][col] == BLOCK) {
                            hitCol = col;
                            hitRow = row;
                            // Top edge of the target block; for example boardBottom 127, row 2 and
                            // block 8 give 127 - 24 = 103.
                            hitY = boardBottom - ((row + 1) * blockImg.getHeight());
                            break;
                        }
                    }
                }

                // The hit sound is cut so the shot sound starts cleanly.
                soundBoom2.stopClip();
                soundBoom.playClip(1, 5);
            }
        }
    }

    /**
     * Builds a maxRows-row by columnCount grid. Row 0 is the bottom row, and each column holds a
     * solid stack from the bottom up. Afterwards grid[r][c] == BLOCK marks a block, and
     * blocksLeft equals totalBlocks equals the sum of columnCounts.
     */
    private void buildGrid(int maxRows, int blockCount) {
        synchronized (lock) {
            // phase 1: fill each column with a random count up to maxRows
            columnCounts = new int[columnCount];
            int total = 0;
            for (int i = 0; i < columnCounts.length; i++) {
                columnCounts[i] = 0;
            }
            for (int i = 0; i < columnCounts.length; i++) {
                // Each column is capped by maxRows and by the blocks still needed to reach
                // blockCount.
                int max = maxRows;
                if (blockCount - total < max) {
                    max = blockCount - total;
                }
                // randomRange gives 1..max, so each column visited here gets at least one block.
                int count = randomRange(max);
                columnCounts[i] = count;
                total += count;
                // Stopping early leaves the remaining columns at zero.
                if (total >= blockCount) {
                    break;
                }
            }
            // phase 2: if still below target, add one-by-one up to maxRows
            while (total < blockCount) {
                int index = randomRange(columnCounts.length - 1);
                if (columnCounts[index] < maxRows) {
                    columnCounts[index]++;
                    total++;
                }
            }
            // phase 3: shuffle for randomness
            for (int i = 0; i < columnCounts.length; i++) {
                // randomRange gives 1..length, so subtracting one yields an index from 0 to length
                // - 1.
                int from = randomRange(columnCounts.length) - 1;
                int to = randomRange(columnCounts.length) - 1;
                if (from >= 0 && from < columnCounts.length && to >= 0 && to < columnCounts.length) {
                    int temp = columnCounts[to];
                    columnCounts[to] = columnCounts[from];
                    columnCounts[from] = temp;
                }
            }
            // copy counts to grid
            grid = null;
            // The grid is rebuilt each level with maxRows rows and one column per column count.
            gridRows = maxRows;
            gridCols = columnCounts.length;
            grid = new int[gridRows][];
            for (int r = 0; r < gridRows; r++) {
                grid[r] = new int[gridCols];
                for (int c = 0; c < gridCols; c++) {
                    grid[r][c] = EMPTY;
                }
            }
            blocksLeft = 0;
            // Each column is filled from row 0 up, so a count of 3 marks rows 0, 1 and 2 as BLOCK.
            for (int c = 0; c < columnCounts.length; c++) {
                if (columnCounts[c] > 0) {
                    for (int r = 0; r < columnCounts[c]; r++) {
                        grid[r][c] = BLOCK;
                        blocksLeft++;
                    }
                }
            }
            totalBlocks = blocksLeft;
        }
    }

    /**
     * Prepares and starts the current level: clears per-level counters, picks row limit, block
     * count, descent pace and start offset for the level, builds the grid and sends the runner
     * back to the left edge.
     */
    private void configureLevel() {
        stopSound(soundWin);

        bonusLeft = -1;
        startDelay = 20;
        paused = false;
        running = true;
        rowTicks = 0;
        moves = 0;

        // calculate block stack offset for current level
        int offset = (level - 1) * rowHeight;
        int maxRows = 3 + level;
        int blockCount = columnCount * maxRows / 2;
        // Reset here so the level offsets below are worked out with a row height of 3.
        rowHeight = 3;

        // level-specific block layout
        switch (level) {
            case 1:
                maxRows = 4;
                blockCount = columnCount * maxRows / 2;
                ticksPerRow = 2;
                offset = rowHeight;
                break;
            case 2:
                maxRows = 5;
                blockCount = columnCount * maxRows / 2;
                ticksPerRow = 2;
                offset = 2 * rowHeight;
                break;
            case 3:
                maxRows = 6;
                blockCount = columnCount * maxRows / 2;
                ticksPerRow = 2;
                offset = 3 * rowHeight;
                break;
            case 4:
                maxRows = 7;
                // From level 4 on, the share of filled cells changes; for example 12 columns give
                // 12 * 7 * 4 / 10 = 33 blocks.
                blockCount = columnCount * maxRows * 4 / 10;
                ticksPerRow = 2;
                offset = 4 * rowHeight;
                break;
            case 5:
                maxRows = 7;
                offset = 6 * rowHeight;
                blockCount = columnCount * maxRows * 4 / 10;
                ticksPerRow = 1;
                break;
            case 6:
                maxRows = 7;
                offset = 7 * rowHeight;
                blockCount = columnCount * maxRows * 5 / 10;
                ticksPerRow = 1;
                break;
            case 7:
                maxRows = 7;
                blockCount = columnCount * maxRows * 5 / 10;
                ticksPerRow = 1;
                offset = 8 * rowHeight;
                break;
            case 8:
                maxRows = 7;
                blockCount = columnCount * maxRows * 5 / 10;
                ticksPerRow = 1;
                offset = 8 * rowHeight + 2;
                break;
            case 9:
                maxRows = 7;
                offset = 8 * rowHeight;
                blockCount = columnCount * maxRows * 5 / 10;
                ticksPerRow = 1;
                // The offset above was already taken with a row height of 3; later descents use 4.
                rowHeight = 4;
                break;
            default:
                maxRows = 7;
                // Levels 10 and 11 start 24 pixels down and level 12 and above 29, each counted
                // with a row height of 3.
                if (level < 12) {
                    offset = 8 * rowHeight;
                } else {
                    offset = 9 * rowHeight + 2;
                }
                // Density grows with the level up to 17; for example 12 columns at level 15 give
                // 12 * 7 * 15 / 20 = 63 blocks, and from level 18 on 12 * 7 * 17 / 20 = 71.
                if (level < 18) {
                    blockCount = columnCount * maxRows * level / 20;
                } else {
                    blockCount = columnCount * maxRows * 17 / 20;
                }
                ticksPerRow = 1;
                rowHeight = 4;
                break;
        }
        buildGrid(maxRows, blockCount);
        // The first row sits offset pixels below baseY.
        rowY = baseY + offset;
        runner.setPrevPosition(-runner.width, rowY);
        runner.moveTo(-runner.width, rowY, DIRECTION_RIGHT, false);
        repaintAll();
    }

    /**
     * Computes the bonus at level end
     */
    private void computeBonus() {
        // Three points are lost per shot beyond the block count; for example 20 shots at 18 blocks
        // give 100 - 6 = 94.
        bonusValue = 100 - (moves - totalBlocks) * 3;
        if (bonusValue > 0) {
            // A shot for every block and no more scores 100, which is raised to 150.
            if (bonusValue == 100) {
                bonusValue = bonusValue + 50;
            }
        } else {
            bonusValue = 0;
        }
        message = game.getText("bonus") + " ";
        // Bigger bonuses count faster: below 50 moves 1 per paint, 50 to 99 moves 2, and 100 or
        // more moves 3.
        if ((bonusValue >= 0) && (bonusValue < 50)) {
            bonusStep = 1;
        } else if ((bonusValue >= 50) && (bonusValue < 100)) {
            bonusStep = 2;
        } else {
            bonusStep = 3;
        }
        soundWin.playClip(1, 5);
        // A value of 0 or more switches paint into its bonus-count branch.
        bonusLeft = bonusValue;
    }

    /**
     * Computes the bonus, plays win sound and advances to the next level
     */
    private void advanceLevel() {
        // running stays true, so paint counts the bonus before showing the idle screen.
        bulletFlying = false;
        computeBonus();
        level++;
        // The background changes with the new level, cycling through three images.
        skinIndex = (level - 1) % 3;
        repaintAll();
    }

    /**
     * Checks if no blocks left
     */
    private boolean noBlocksLeft() {
        if (blocksLeft <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws the game board background
     */
    private void drawBackground(Graphics g) {
        // fill with white, then draw on the board only
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Narrows the clip to the board area so later drawing in this paint stays on the board.
        g.clipRect(originX, originY, canvasWidth, canvasHeight);
        g.drawImage(game.backgroundImages[skinIndex], originX, originY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Main paint method for the canvas
     */
    protected void paint(Graphics g) {
        synchronized (lock) {
            graphics = g;
            // The message screen shows when play is stopped or a bonus is being counted.
            if (!running || bonusLeft != -1) {
                drawBackground(graphics);
                graphics.setColor(0, 0, 0);
                // Idle screen: shows the message if one is set, otherwise "go", and stops play and
                // the bullet.
                if (bonusLeft == -1) {
                    if (message == null) {
                        graphics.drawString(game.getText("go"),
                                (canvasWidth / 2) + originX,
                                (boardBottom - marginTop) / 2 + marginTop + originY,
                                Graphics.HCENTER | Graphics.TOP);
                    } else {
                        graphics.drawString(message,
                                (canvasWidth / 2) + originX,
                                (boardBottom - marginTop) / 2 + marginTop + originY,
                                Graphics.HCENTER | Graphics.TOP);
                    }
                    running = false;
                    bulletFlying = false;
                    soundBoom.stopClip();
                } else {
                    // Moves up to bonusStep points into score per paint; for example bonusLeft 5
                    // with step 2 goes 3, 1, then the last 1 is added whole.
                    if (bonusLeft - bonusStep < 0) {
                        score += bonusLeft;
                        bonusLeft = 0;
                    } else {
                        bonusLeft -= bonusStep;
                        score += bonusStep;
                    }
                    // At the end the final bonus stays as the message and bonusLeft returns to -1,
                    // so the next paint draws the idle screen.
                    if (bonusLeft <= 0) {
                        message = game.getText("bonus") + " " + bonusValue;
                        bonusLeft = -1;
                        running = false;
                        bulletFlying = false;
                        stopSound(soundWin);
                        stopSound(soundBoom);
                        stopSound(soundBoom2);
                    } else {
                        message = game.getText("bonus") + " " + (bonusValue - bonusLeft);
                        // Keeps the count going until bonusLeft reaches 0.
                        running = true;
                    }
                    graphics.drawString(message,
                            (canvasWidth / 2) + originX,
                            (boardBottom - marginTop) / 2 + marginTop + originY,
                            Graphics.HCENTER | Graphics.TOP);
                }
                drawScore();
            } else {
                // Board screen draw order: background, bullet, blocks, then the runner or death
                // image, with the header drawn last.
                drawBackground(graphics);

                if (bulletFlying) {
                    bullet.draw(graphics, originX, originY);
                }

                if (grid != null) {
                    for (int row = 0; row < gridRows; row++) {
                        for (int col = 0; col < gridCols; col++) {
                            if (grid[row][col] == BLOCK) {
                                // Row 0 sits with its bottom edge on boardBottom and each higher
                                // row one block height above.
                                graphics.drawImage(
                                        blockImg,
                                        startX + col * blockImg.getWidth() + originX,
                                        boardBottom - ((row + 1) * blockImg.getHeight()) + originY,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }

                if (explodeFrame == -1) {
                    runner.draw(graphics, originX, originY);
                } else {
                    // The death image stays on screen for about 10 paints after a collision.
                    // game.showResult is then called once, and explodeFrame is reset to -1.
                    explodeFrame++;
                    graphics.drawImage(
                            deathImg,
                            runner.getX() + originX,
                            runner.getY() + originY,
                            Graphics.TOP | Graphics.LEFT);
                    // After more than 10 paints the animation ends and the result is shown once.
                    if (explodeFrame > 10) {
                        explodeFrame = -1;
                        game.showResult(score);
                    }
                }

                drawScore();
            }
        }
    }

    /**
     * Repaints the score area
     */
    private void repaintScore() {
        // Covers the six digit slots of 5 pixels each plus a 2-pixel margin at the right of the
        // header.
        repaintRect(
                originX + game.getScreenWidth() - (scoreDigits.length * 5) - 2, originY,
                game.getScreenWidth(), marginTop);
    }

    /**
     * Repaints the header area
     */
    private void repaintHeader() {
        // The full header strip, marginTop pixels tall.
        repaintRect(originX, originY, game.getScreenWidth(), marginTop);
    }

    /**
     * Draws the score in the top-right corner and the level number in the top-left corner
     */
    private void drawScore() {
        // Digit slots are rebuilt only when the score has changed since the last draw.
        if (lastScore != score) {
            for (int i = 0; i < scoreDigits.length; i++) {
                scoreDigits[i] = -1;
            }
            int value = score;
            scoreDigitCount = 0;
            int i = scoreDigits.length;
            // Fills slots from the right; for example 307 stores 7, 0 and 3 in the last three
            // slots with a count of 3, and a score of 0 still stores one digit; at most six digits
            // are stored.
            while (--i >= 0) {
                int digit = value % 10;
                scoreDigits[i] = digit;
                value /= 10;
                scoreDigitCount++;
                if (value <= 0) {
                    break;
                }
            }
            lastScore = score;
        }

        graphics.setColor(0, 0, 0);
        // The header is a black bar with the digits drawn in white.
        graphics.fillRect(originX, originY, canvasWidth, marginTop);
        graphics.setColor(255, 255, 255);

        // Right-aligns the digits; for example canvasWidth 128 and three digits start at 128 - 15
        // - 1 = 112, before the origin shift.
        int x = canvasWidth - (scoreDigitCount * 5) - 1 + originX;
        int y = 2 + originY;
        for (int i = scoreDigits.length - scoreDigitCount; i < scoreDigits.length; i++) {
            drawDigit(scoreDigits[i], x, y);
            x += 5;
        }

        // draw level
        x = 2 + originX;
        // The level is drawn as one or two digits at the left of the header.
        if (level < 10) {
            drawDigit(level, x, y);
        } else {
            int tens = level / 10;
            int units = level % 10;
            drawDigit(tens, x, y);
            drawDigit(units, x + 5, y);
        }
    }

    /**
     * Draws a single digit at given coordinates
     */
    private void drawDigit(int digit, int x, int y) {
        // Each glyph is made of line segments inside a 4 by 6 pixel cell; values outside 0 to 9
        // draw nothing.
        switch (digit) {
            case 0:
                drawSegment(x + 0, y + 1, x + 0, y + 4);
                drawSegment(x + 3, y + 1, x + 3, y + 4);
                drawSegment(x + 1, y + 0, x + 2, y + 0);
                drawSegment(x + 1, y + 5, x + 2, y + 5);
                break;
            case 1:
                drawSegment(x + 2, y + 0, x + 2, y + 4);
                drawSegment(x + 1, y + 5, x + 3, y + 5);
                drawSegment(x + 1, y + 1, x + 1, y + 1);
                break;
            case 2:
                drawSegment(x + 1, y + 0, x + 2, y + 0);
                drawSegment(x + 3, y + 1, x + 3, y + 2);
                drawSegment(x + 2, y + 3, x + 0, y + 5);
                drawSegment(x + 1, y + 5, x + 3, y + 5);
                break;
            case 3:
                drawSegment(x + 1, y + 0, x + 2, y + 0);
                drawSegment(x + 3, y + 1, x + 2, y + 2);
                drawSegment(x + 3, y + 3, x + 3, y + 4);
                drawSegment(x + 0, y + 5, x + 2, y + 5);
                break;
            case 4:
                drawSegment(x + 2, y + 0, x + 2, y + 1);
                drawSegment(x + 3, y + 2, x + 3, y + 5);
                drawSegment(x + 0, y + 3, x + 2, y + 3);
                drawSegment(x + 1, y + 2, x + 1, y + 2);
                break;
            case 5:
                drawSegment(x + 0, y + 5, x + 2, y + 5);
                drawSegment(x + 3, y + 4, x + 3, y + 3);
                drawSegment(x + 2, y + 2, x + 1, y + 2);
                drawSegment(x + 1, y + 1, x + 1, y + 0);
                drawSegment(x + 2, y + 0, x + 3, y + 0);
                break;
            case 6:
                drawSegment(x + 1, y + 0, x + 3, y + 0);
                drawSegment(x + 0, y + 1, x + 0, y + 4);
                drawSegment(x + 1, y + 2, x + 2, y + 2);
                drawSegment(x + 1, y + 5, x + 2, y + 5);
                drawSegment(x + 3, y + 3, x + 3, y + 4);
                break;
            case 7:
                drawSegment(x + 0, y + 0, x + 3, y + 0);
                drawSegment(x + 3, y + 1, x + 3, y + 1);
                drawSegment(x + 2, y + 2, x + 2, y + 3);
                drawSegment(x + 1, y + 4, x + 1, y + 5);
                break;
            case 8:
                drawSegment(x + 0, y + 0, x + 3, y + 0);
                drawSegment(x + 0, y + 1, x + 1, y + 2);
                drawSegment(x + 3, y + 1, x + 2, y + 2);
                drawSegment(x + 0, y + 3, x + 0, y + 4);
                drawSegment(x + 3, y + 3, x + 3, y + 4);
                drawSegment(x + 1, y + 5, x + 2, y + 5);
                break;
            case 9:
                drawSegment(x + 1, y + 5, x + 2, y + 5);
                drawSegment(x + 3, y + 4, x + 3, y + 1);
                drawSegment(x + 2, y + 3, x + 1, y + 3);
                drawSegment(x + 2, y + 0, x + 1, y + 0);
                drawSegment(x + 0, y + 1, x + 0, y + 2);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the graphics field, so it only works while paint is running.
     */
    private void drawSegment(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Repaints a sprite region, clipped to the board if requested
     */
    void repaintSprite(Sprite sp, boolean clipped) {
        // The sprite's sweptBounds are used as x, y, width and height, padded by 2 pixels on each
        // side; clipped requests are trimmed to the board.
        if (sp != null) {
            if (clipped) {
                repaintClipped(
                        originX + sp.sweptBounds[0] - 2, originY + sp.sweptBounds[1] - 2,
                        sp.sweptBounds[2] + 4, sp.sweptBounds[3] + 4);
            } else {
                repaintRect(
                        originX + sp.sweptBounds[0] - 2, originY + sp.sweptBounds[1] - 2,
                        sp.sweptBounds[2] + 4, sp.sweptBounds[3] + 4);
            }
        }
    }

    /**
     * Called on each timer tick to update game state
     */
    void onTick() {
        // Checks run in order: pause, start delay, death animation, bonus count, stopped; each
        // early exit skips all movement.
        if (paused) {
            return;
        }

        // wait before the game starts, refreshing only the header
        if (startDelay > 0) {
            startDelay--;
            repaintHeader();
            return;
        }

        // rendering explosion frames
        if (explodeFrame != -1) {
            repaintAll();
            return;
        }

        // keep repainting while the bonus is counted
        if (bonusLeft >= 0) {
            repaintAll();
            return;
        }

        // stop if not running (level end)
        if (!running) {
            repaintAll();
            return;
        }

        // Results are gathered under the lock, and sounds and repaints are done after it is
        // released.
        boolean updateScore = false;
        boolean levelComplete = false;
        boolean bulletVisible = false;
        boolean collision = false;
        int hitColLocal = -1;
        int hitRowLocal = -1;

        synchronized (lock) {
            // Handle runner (hero) movement
            if (runner != null) {
                moveRunner(speed);
            }

            // Update collision columns range
            firstCol = (runner.getX() - startX) / blockImg.getWidth() - 1;
            lastCol = (runner.getX() + runner.width - startX) / blockImg.getWidth() + 1;
            if (firstCol < 0) {
                firstCol = 0;
            }
            if (lastCol >= columnCounts.length) {
                lastCol = columnCounts.length;
            }

            // Check collisions between runner and blocks
            for (int i = firstCol; i < lastCol; i++) {
                // Each column is tested at its current stack height, so cleared blocks no longer
                // count.
                if (columnCounts[i] > 0 && hitsSprite(columnCounts[i], i, runner)) {
                    collision = true;
                    break;
                }
            }
            if (!collision) {
                if (bulletFlying) {
                    // When moveTo reports false the bullet stops and its sound is cut.
                    if (bullet.moveTo(
                            bullet.getX(),
                            bullet.getY() + bulletStep,
                            2, true)) {
                        bulletVisible = true;
                    } else {
                        bullet.mode = Sprite.MODE_BOUNCE;
                        bulletFlying = false;
                        soundBoom.stopClip();
                    }
                }
                // A hit counts when the bullet reaches the top edge of the target block, as long
                // as that block is still there.
                if (bulletFlying && hitCol != -1 && hitRow != -1 && grid[hitRow][hitCol] == BLOCK) {
                    if (bullet.getY() >= hitY) {
                        grid[hitRow][hitCol] = EMPTY;
                        blocksLeft--;
                        score++;
                        updateScore = true;
                        hitColLocal = hitCol;
                        hitRowLocal = hitRow;
                        // Only the top block is removed, so the column stays a solid stack of the
                        // new height.
                        columnCounts[hitCol]--;
                    }
                }
                levelComplete = noBlocksLeft();
            }
        }

        // A collision starts the death animation; later ticks only repaint until paint finishes
        // it.
        if (collision) {
            setExploding();
            return;
        } else {
            repaintSprite(runner, false);

            // The bonus is computed and the level advanced as soon as the last block is gone.
            if (levelComplete) {
                advanceLevel();
                return;
            }
            if (updateScore) {
                // block hit: stop the bullet
                bullet.mode = Sprite.MODE_BOUNCE;
                bulletFlying = false;
                soundBoom.stopClip();
                soundBoom2.playClip(1, 5);
                repaintCell(hitColLocal, hitRowLocal);
                repaintScore();
            } else if (bulletVisible) {
                // repaint the moving bullet
                repaintSprite(bullet, true);
            }
        }
    }

    /**
     * Returns true if the sprite is in the block's cell
     */
    private boolean hitsSprite(int rows, int col, Sprite sprite) {
        int x = startX + col * blockImg.getWidth();
        // The tested rectangle runs from one pixel below the top of the stack down to boardBottom;
        // for example 3 rows, block 8 and boardBottom 127 give y 104 and height 23.
        int y = boardBottom - (rows * blockImg.getHeight()) + 1;
        if (sprite == null) {
            return false;
        }
        if (sprite.intersects(x, y, blockImg.getWidth(),
                boardBottom - y)) {
            return true;
        }
        return false;
    }

    /**
     * Repaints a single block cell
     */
    private void repaintCell(int col, int row) {
        // -1 for either index means there is no cell to repaint.
        if (col != -1 && row != -1) {
            int x = startX + col * blockImg.getWidth();
            int y = boardBottom - ((row + 1) * blockImg.getHeight());
            repaintRect(
                    x + originX - 2,
                    y + originY - 2,
                    blockImg.getWidth() + 4,
                    blockImg.getHeight() + 4);
        }
    }

    /**
     * Returns a random integer between 1 and max (inclusive)
     */
    int randomRange(int max) {
        // The remainder lies strictly between -max and max, so abs plus one gives 1..max; for
        // example nextInt -17 with max 5 gives 3.
        return Math.abs(random.nextInt() % max) + 1;
    }

    /**
     * Starts explosion animation
     */
    private void setExploding() {
        // paint counts from 0 and ends the animation after it passes 10.
        explodeFrame = 0;
    }

    /**
     * Starts configuration if not already running
     */
    void startIfStopped() {
        // Under lock, so a paint in its idle branch cannot set running back to false afterwards
        synchronized (lock) {
            // Only a stopped game is reconfigured, so repeated calls during play do nothing.
            if (!running) {
                configureLevel();
            }
        }
    }

    /**
     * Handles keypresses
     */
    protected void keyPressed(int keyCode) {
        // While stopped, any key starts the next level, but only after level 1.
        if (!running) {
            if (level > 1) {
                configureLevel();
            }
        } else if (bonusLeft <= -1) { // when not counting bonus
            int actionKey = this.getGameAction(keyCode);
            // Fire or key 5 shoots; key 1 toggles pause; any other key resumes.
            if (actionKey != Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
                if (keyCode == Canvas.KEY_NUM1) {
                    paused = !paused;
                } else {
                    paused = false;
                }
            } else {
                paused = false;
                fireBullet();
            }
        }
    }

    /**
     * Advances runner to next row according to rowTicks
     */
    private void advanceRow() {
        // The row drops only every ticksPerRow calls; with 2 the runner goes down every second
        // pass.
        rowTicks++;
        if (rowTicks >= ticksPerRow) {
            rowY += rowHeight;
            rowTicks = 0;
        }
        // Each pass restarts the runner one width left of the board, at the current row.
        runner.setPrevPosition(-runner.width, rowY);
        runner.moveTo(-runner.width, rowY, runner.direction, false);
    }

    /**
     * Moves the runner (hero) sprite according to current direction
     */
    private boolean moveRunner(int step) {
        // After each step, a distance above frameLimit triggers a row pass; the runner's other
        // direction codes leave it still.
        if (runner.direction == DIRECTION_RIGHT) {
            runner.moveTo(runner.getX() + step, runner.getY(), runner.direction, false);
            if (runner.getDistance() > frameLimit) {
                advanceRow();
            }
            return true;
        } else if (runner.direction == 3) {
            runner.moveTo(runner.getX() - step, runner.getY(), runner.direction, false);
            if (runner.getDistance() > frameLimit) {
                advanceRow();
            }
            return true;
        }
        return false;
    }

    /**
     * Repaints the entire canvas
     */
    void repaintAll() {
        // Asks for a repaint of the whole board area, trimmed to the screen size.
        repaintClipped(originX, originY, canvasWidth, canvasHeight);
    }

    /**
     * Repaints a rectangular region
     */
    void repaintRect(int x, int y, int width, int height) {
        this.repaint(x, y, width, height);
    }

    /**
     * Repaints a clipped rectangular region within canvas boundaries
     */
    void repaintClipped(int x, int y, int width, int height) {
        // Trims the request to the screen area from the origin; for example x = originX - 3 with
        // width 10 becomes x = originX with width 7, and a region starting past the far edge is
        // dropped.
        if (x < originX) {
            int ox = x;
            x = originX;
            width -= (x - ox);
        } else if (x > originX + game.getScreenWidth()) {
            return;
        } else if (x + width > originX + game.getScreenWidth()) {
            width -= (x + width) - (originX + game.getScreenWidth());
        }
        if (y < originY) {
            int oy = y;
            y = originY;
            height -= (y - oy);
        } else if (y > originY + game.getScreenHeight()) {
            return;
        } else if (y + height >= originY + game.getScreenHeight()) {
            height -= (y + height) - (originY + game.getScreenHeight());
        }
        // Nothing is requested when trimming leaves no area.
        if (width > 0 && height > 0) {
            this.repaint(x, y, width, height);
        }
    }

    /**
     * TickTask: calls onTick() method periodically
     */
    static class TickTask extends TimerTask {
        /**
         * Each run calls the canvas's onTick on the timer's thread, not the UI thread.
         */
        private final FlyerCanvas canvas;

        TickTask(FlyerCanvas canvas) {
            this.canvas = canvas;
        }

        public void run() {
            canvas.onTick();
        }
    }
}
