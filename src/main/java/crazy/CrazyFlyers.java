/*
 * Drives the whole game MIDlet: startGame builds every screen, command, image and the sound player
 * once, then shows the splash and schedules the main menu. Timed transitions go through
 * scheduleScreen, which shows the splash, plays clip 1 and queues a StepTask on the shared Timer;
 * the task later runs the action for its code on the timer thread. Menu and hero-picker
 * selections, the quit question, and result entry meet in commandAction and onCommand. score,
 * nameField, introMode and selectedHero carry state from one screen to the next, and high scores
 * are kept in a separate RecordList named after each hero.
 */
package crazy;

import app.ui.KeyListener;
import app.ui.MenuCanvas;
import app.ui.NavScreen;
import app.ui.SelectionListener;
import app.ui.SplashCanvas;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

import util.LocaleStrings;
import util.RecordList;
import util.SVL;

/**
 * Main game MIDlet, handling menus, screens and scores
 */
public final class CrazyFlyers extends MIDlet
        implements CommandListener, KeyListener, SelectionListener {
    /** application build number */
    public static final int BUILD_NUMBER = 240;

    /**
     * These strings are also the record store names, so each hero keeps its own high-score list.
     */
    public static final String HERO_DRAGON = "dragon";
    public static final String HERO_MUHA = "muha";
    public static final String HERO_NLO = "nlo";
    private String selectedHero = HERO_DRAGON;
    private Display display;
    private NavScreen currentScreen;

    private SVL soundPlayer;
    private LocaleStrings resources;

    private TextField nameField;
    /**
     * True when the hero picker was opened from Play, which leads to the intro and gameplay; false
     * when it was opened from Results, which leads to the score list.
     */
    private boolean introMode=false;

    private MenuCanvas menuCanvas;
    private MenuCanvas heroCanvas;
    private FlyerCanvas gameCanvas;
    private SplashCanvas splashCanvas;
    private Image[] heroImages;
    private Image[] arrowImages;
    private Image menuBackground;
    /**
     * Package-visible, and filled in the same hero order as heroImages and setHero: dragon, muha,
     * nlo.
     */
    Image[] backgroundImages;

    /** scheduler for game object timers */
    private Timer timer;
    /** set once a key was pressed on the splash screen */
    private boolean splashSkipped = false;
    /** result to be shown, -1 when not available */
    private int score = -1;
    /** high score list for local handling */
    private RecordList scoreStore;

    /** common commands */
    private Command okCommand;
    /**
     * These are separate instances from the three given to NavScreen.setCommands, and select, back
     * and exit here are OK-type commands. commandAction compares by identity, so NavScreen's
     * commands never reach its branches.
     */
    private Command quitCommand;
    private Command startCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command selectCommand;
    private Command backCommand;
    private Command exitCommand;

    /**
     * Handle application exit
     * @param clean Unconditional destroy flag
     * @throws javax.microedition.midlet.MIDletStateChangeException
     */
    protected void destroyApp(boolean clean) throws MIDletStateChangeException {
        // Instead of ending at once, shows the goodbye splash and leaves through StepTask code 5
        // after 5 s.
        scheduleScreen(false, 5, 5000);
    }

    /**
     * Pause midlet by pausing the game canvas
     */
    protected void pauseApp() {
        gameCanvas.paused = true;
    }

    /**
     * Start midlet
     */
    protected void startApp() throws MIDletStateChangeException {
        // After the first start, display is set and startGame returns without touching the screen,
        // so resuming shows whatever was current.
        startGame();
    }

    private void exitGame() {
        stopTimers();
        notifyDestroyed();
    }

    /**
     * Start game or resume if was already started
     * @return true if started, false on error
     */
    private boolean startGame() {
        // A null display means this is the first call; every later call skips the whole setup.
        if (display == null) {
            // first time here
            timer = new Timer();
            display = Display.getDisplay(this);
            if (resources == null) {
                resources = new LocaleStrings("resources", HERO_DRAGON, "properties", new String[]{"en"});
            }

            // try to load language from application "resources" file
            if (!resources.load()) {
                // The strings are not available, so fixed English texts are used. This returns
                // before initCommands, so NavScreen builds its own Exit command for the error
                // screen.
                NavScreen.showFatalError("Fatal Error", "Cannot load properties", this, display);
                return false;
            }

            // Must come before the game canvas is built, because quitCommand is added to it right
            // after.
            initCommands();

            splashCanvas = new SplashCanvas(this, "/icons/screenshot.png");
            soundPlayer = SVL.create(getSvlClassName());
            // Clip id 1 is the one later played by scheduleScreen and showIntro.
            soundPlayer.loadClip(1, "/sound/screenshot.mmf");

            gameCanvas = new FlyerCanvas(this);
            gameCanvas.addCommand(quitCommand);

            try {
                splashCanvas.loadImage();

                // Index order must match setHero: 0 dragon, 1 muha, 2 nlo.
                heroImages = new Image[3];
                heroImages[0] = Image.createImage("/icons/dragon/hero1.png");
                heroImages[1] = Image.createImage("/icons/muha/hero1.png");
                heroImages[2] = Image.createImage("/icons/nlo/hero1.png");

                arrowImages = new Image[2];
                arrowImages[0] = Image.createImage("/icons/left.png");
                arrowImages[1] = Image.createImage("/icons/right.png");

                menuBackground = Image.createImage("/icons/fonmenu.png");
                backgroundImages = new Image[3];
                backgroundImages[0] = Image.createImage("/icons/dragon/fon.png");
                backgroundImages[1] = Image.createImage("/icons/muha/fon.png");
                backgroundImages[2] = Image.createImage("/icons/nlo/fon.png");

            } catch (IOException e) {
                // The strings are loaded by now, so the error texts are localized.
                NavScreen.showFatalError(resources.getString("fatalError"), resources.getString("cannotLoadImages"), this, display);
                return false;
            }

            // Needs menuBackground, so it runs only after all images loaded without error.
            initMenu();
            gameCanvas.setCommandListener(this);
            // The first splash can be skipped by a key; otherwise StepTask code 0 opens the menu
            // after 7 s.
            scheduleScreen(true, 0, 7000);
        }
        return true;
    }

    private void initCommands() {
        Command[] cmds = new Command[3];
        cmds[0] = new Command(resources.getString("selectCmd"), Command.OK, 2);
        cmds[1] = new Command(resources.getString("backCmd"), Command.BACK, 2);
        cmds[2] = new Command(resources.getString("exitCmd"), Command.EXIT, 1);
        NavScreen.setCommands(cmds);

        okCommand = new Command(resources.getString("okCmd"), Command.OK, 1);
        quitCommand = new Command(resources.getString("quitCmd"), Command.BACK, 3);
        startCommand = new Command(resources.getString("startCmd"), Command.OK, 2);
        yesCommand = new Command(resources.getString("yesCmd"), Command.OK, 2);
        noCommand = new Command(resources.getString("noCmd"), Command.OK, 2);
        selectCommand = new Command(resources.getString("selectCmd"), Command.OK, 2);
        backCommand = new Command(resources.getString("backCmd"), Command.OK, 2);
        exitCommand = new Command(resources.getString("exitCmd"), Command.OK, 2);
    }

    private void initMenu() {
        // Item order must match onMenuItem: 0 play, 1 help, 2 results, 3 info.
        menuCanvas = new MenuCanvas(menuBackground, 30, new String[]{
                resources.getString("playCmd"),
                resources.getString("helpCmd"),
                resources.getString("resultCmd"),
                resources.getString("infoCmd")});

        menuCanvas.addCommand(selectCommand);
        menuCanvas.addCommand(exitCommand);
        menuCanvas.setCommandListener(this);


    }

    private void initHeroSelect(boolean intro) {
        // A new picker is built on each open, so its selection always starts at the first hero.
        heroCanvas = new MenuCanvas(menuBackground, 30, arrowImages, heroImages);
        heroCanvas.addCommand(selectCommand);
        heroCanvas.addCommand(backCommand);
        heroCanvas.setCommandListener(this);
        introMode = intro;
    }

    /**
     * Key action callback method
     * @param keyCode important key code
     * @param gameAction important game action
     */
    public void onKeyAction(int keyCode, int gameAction) {
        // Stays true from then on, which stops the pending code-0 task from showing the menu a
        // second time.
        splashSkipped = true;
        showMenu();
    }

    private void showMenu() {
        // Avoids stopping the clip and re-showing when the menu is already current, e.g. when a
        // key and the timer both lead here.
        if (display.getCurrent() != menuCanvas) {
            soundPlayer.stopClip();
            menuCanvas.show(display);
        }
    }

    /**
     * Save score with player's name
     * @param name player's name
     */
    private void saveScore(String name) {
        try {
            // Opens the list for the current hero; the finally block closes it whether insert
            // worked or threw.
            scoreStore = new RecordList(getSelectedHero(), 15, true);
            scoreStore.insert(name, score);
        } catch (RecordStoreException e) {
            // score is not saved
            return;
        } finally {
            closeStore(scoreStore);
        }
    }

    /**
     * Find the high score position for a score
     * @param score score to check
     * @return position in the high score list, -1 on store error
     */
    private int loadScoreAt(int score) {
        try {
            // The finally block closes the store even after the return value has been computed.
            scoreStore = new RecordList(getSelectedHero(), 15, true);
            return scoreStore.findPosition(score);
        } catch (RecordStoreException e) {
            return -1;
        } finally {
            closeStore(scoreStore);
        }
    }

    /**
     * Worked example: a final score of 0 gives position 16, so the title reads "16", no name field
     * is added and score becomes -1. A store error gives -1, with the same effect. Any position
     * from 1 to 15 adds a name field and keeps the score for saving.
     */
    void showResult(int finalScore) {
        gameCanvas.release();
        score = finalScore;
        int scoreIndex;
        if (score == 0) {
            scoreIndex = 15 + 1;
        } else {
            scoreIndex = loadScoreAt(score);
        }
        Form resultForm = new Form(resources.getString("resultTl") + " " + scoreIndex);
        resultForm.append(resources.getString("score") + " " + score);
        resultForm.addCommand(okCommand);
        resultForm.setCommandListener(this);

        // Only positions 1 to 15 can be saved.
        if (scoreIndex <= 15 && scoreIndex > 0) {
            nameField = new TextField(resources.getString("enterName"), "", 12, TextField.ANY);
            resultForm.append(nameField);
        } else {
            // Resetting to -1 makes the OK handler skip saving.
            score = -1;
        }
        display.setCurrent(resultForm);
    }

    private void closeStore(RecordList store) {
        if (store != null) {
            store.close();
        }
    }

    /**
     * Create and show quit game screen, ask user for confirmation
     */
    private void showEndQuestion() {
        // The quit question appears only while bonusLeft is -1; otherwise the quit command has no
        // effect.
        if (gameCanvas.bonusLeft == -1) {
            gameCanvas.paused = true;
            Command[] quitCmds = new Command[]{yesCommand, noCommand};
            Vector quitTxt = new Vector();
            quitTxt.addElement(resources.getString("endQuestion"));
            NavScreen question = NavScreen.createWithCommands(resources.getString("endQuestionTl"), quitTxt, quitCmds, this, display);
            question.show();
            gameCanvas.paused = true;
        }
    }

    /**
     * LCDUI callback method
     * @param command Command to handle.
     * @param displayable Source displayable
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // score is above 0 only when showResult kept it, which is also when it created
            // nameField.
            if (score > 0)
                saveScore(nameField.getString());
            nameField = null;
            score = -1;
            menuCanvas.show(display);
        } else if (command == quitCommand) {
            // Quit is acted on only when it comes from the game canvas.
            if (displayable == gameCanvas) {
                showEndQuestion();
            }
        } else if (command == startCommand) {
            gameCanvas.startIfStopped();
            // Removed after use; startGameplay adds it again for the next level start.
            gameCanvas.removeCommand(startCommand);

        } else if (command == selectCommand) {
            // One select command serves both the menu and the hero picker, so the source
            // displayable decides which action runs.
            if (displayable == menuCanvas) {
                int index = menuCanvas.getSelectedIndex();
                onMenuItem(index);
            } else if (displayable == heroCanvas) {
                int index = heroCanvas.getSelectedIndex();
                setHero(index);
                // Play goes to the intro and gameplay; Results shows this hero's scores after a 3
                // s splash.
                if (introMode) {
                    showIntro();
                } else {
                    scheduleScreen(false, 2, 3000);
                }
            }
        } else if (command == backCommand) {
            // Back from the hero picker goes to the menu; from any other screen that carries this
            // command it goes to the hero picker.
            if (displayable == heroCanvas)
                menuCanvas.show(display);
            else heroCanvas.show(display);
        } else if (command == exitCommand) {
            scheduleScreen(false, 5, 5000);
        }
    }

    /**
     * Show splash screen and schedule a task to run after a delay
     * @param enableKeys key flag is used for splash screen noskippable/skippable decision
     * @param screenCode task code to be processed after, see StepTask
     * @param latency screen timeout to keep the screen shown
     */
    private void scheduleScreen(boolean enableKeys, int screenCode, long latency) {
        // Only the exit code shows the goodbye text; every other code clears any earlier message.
        if (screenCode == 5) {
            splashCanvas.setMessage(resources.getString("goodbye"));
        } else {
            splashCanvas.setMessage(null);
        }
        splashCanvas.setKeyEnabled(enableKeys);
        splashCanvas.show(display);
        soundPlayer.playClip(1, 5);
        // The task runs once, at the current time plus latency, on the Timer's background thread.
        timer.schedule(new StepTask(this, screenCode), new Date(System.currentTimeMillis() + latency));
    }

    private void showScores() {
        Vector results = new Vector();
        // Only an existing store is opened, so a hero with no scores falls through to the
        // "listEmpty" line.
        if (RecordList.exists(getSelectedHero())) {
            try {
                scoreStore = new RecordList(getSelectedHero(), 15, true);
                results = scoreStore.list();
            } catch (RecordStoreException e) {
                results.addElement(resources.getString("internalError"));
            } finally {
                closeStore(scoreStore);
            }
        }
        if (results.size() == 0) {
            results.addElement(resources.getString("listEmpty"));
        }
        // Back from the score list returns to the hero picker, not the menu.
        currentScreen = NavScreen.createWithBackCommand(resources.getString("resultTl"), results, display, heroCanvas);
        currentScreen.show();
        // Stops the clip here as well as in StepTask, which stops it again after this returns.
        soundPlayer.stopClip();
    }

    /**
     * Menu item selection callback
     * @param menu Source menu
     * @param index Selected item (real index)
     */
    public void onItemSelected(NavScreen menu, int index) {
    }

    public void onCommand(NavScreen screen, Command cmd) {
        // No resumes the game canvas; yes drops the game and returns to the menu.
        if (cmd == noCommand) {
            display.setCurrent(gameCanvas);
            gameCanvas.repaintAll();
        } else if (cmd == yesCommand) {
            gameCanvas.release();
            menuCanvas.show(display);
        } else if (cmd.getCommandType() == Command.EXIT) {
            // Exit on the screen that follows a fatal error ends the MIDlet at once.
            exitGame();
        }
    }

    private void onMenuItem(int index) {
        if (index == 0) {
            // Play and Results both open the picker; the flag decides where Select leads.
            initHeroSelect(true);
            heroCanvas.show(display);
        } else if (index == 1) {
            scheduleScreen(false, 3, 3000);
        } else if (index == 2) {
            initHeroSelect(false);
            heroCanvas.show(display);
        } else if (index == 3) {
            scheduleScreen(false, 4, 3000);
        } else if (index == 4) {
            scheduleScreen(false, 5, 5000);
        }
    }

    /**
     * Show intro screen to gameplay
     */
    private void showIntro() {
        // Same splash as scheduleScreen but with no message and keys off; gameplay starts through
        // StepTask code 1 after 300 ms.
        splashCanvas.setMessage(null);
        splashCanvas.setKeyEnabled(false);
        splashCanvas.show(display);
        soundPlayer.playClip(1, 5);
        timer.schedule(new StepTask(this, 1), new Date(System.currentTimeMillis() + 300));
    }

    /**
     * Runs on the timer thread from StepTask code 1.
     */
    private void startGameplay() {
        try {
            gameCanvas.loadImages();
        } catch (IOException e) {
            NavScreen.showFatalError(resources.getString("fatalError"), resources.getString("cannotLoadImages"), this, display);
            return;
        }
        gameCanvas.repaintAll();
        gameCanvas.startLevel();

        // Dropped once play starts; the next Play or Results builds a new picker.
        heroCanvas = null;
        gameCanvas.addCommand(startCommand);
        display.setCurrent(gameCanvas);
    }


    private void showHelp() {
        Vector help = new Vector();
        help.addElement(resources.getString("helpText"));
        currentScreen = NavScreen.createWithBackCommand(resources.getString("helpTl"), help, display, menuCanvas);
        currentScreen.show();
    }

    private void showInfo() {
        Vector info = new Vector();
        // Each element is shown on its own line, since NavScreen appends a newline to each string.
        info.addElement(resources.getString("title"));
        info.addElement(resources.getString("build") + " " + BUILD_NUMBER);
        info.addElement(resources.getString("companyInfo"));
        info.addElement(resources.getString("totMem") + " " + Runtime.getRuntime().totalMemory());
        info.addElement(resources.getString("frMem") + " " + Runtime.getRuntime().freeMemory());
        info.addElement(resources.getString("pl") + " " + System.getProperty("microedition.platform")
                + "," + System.getProperty("microedition.configuration") + "," + System.getProperty("microedition.profiles"));
        currentScreen = NavScreen.createWithBackCommand(resources.getString("infoTl"), info, display, menuCanvas);
        currentScreen.show();
    }

    private void stopTimers() {
        // A fatal error while loading the strings comes before the sound player is made.
        if (soundPlayer != null) soundPlayer.stopClip();
        // Set to null after cancel so the null checks here skip it on a second call.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void setHero(int index) {
        // Any index other than 0 or 1 selects nlo.
        if (index == 0) selectedHero = HERO_DRAGON;
        else if (index == 1) selectedHero = HERO_MUHA;
        else selectedHero = HERO_NLO;
    }

    String getSelectedHero() {
        return selectedHero;
    }

    String getText(String id) {
        return resources.getString(id);
    }

    /**
     * Repeating tasks run with fixed delay on the same Timer thread as the screen steps.
     */
    void schedule(TimerTask task, long initialSchedule, long interval) {
        timer.schedule(task, initialSchedule, interval);
    }

    /**
     * Fixed values, not read from any canvas.
     */
    int getScreenWidth() {
        return 128;
    }

    int getScreenHeight() {
        return 112;
    }

    /**
     * Timer task running a scheduled screen action:
     * 0 menu, 1 gameplay, 2 high scores, 3 help, 4 info, 5 exit
     */
    static class StepTask extends TimerTask {
        private int taskCode;
        private final CrazyFlyers game;

        /**
         * Create StepTask with shared game object
         * @param owner game midlet to run the action on
         * @param taskCode Code of execute method to call
         */
        StepTask(CrazyFlyers owner, int taskCode) {
            game = owner;
            this.taskCode = taskCode;
        }

        public void run() {
            switch (taskCode) {
                case 0:
                    // A key on the skippable splash sets splashSkipped and has already shown the
                    // menu, so the delayed task then does nothing.
                    if (!game.splashSkipped) game.showMenu();
                    break;
                case 1:
                    game.startGameplay();
                    break;
                case 2:
                    game.showScores();
                    break;
                case 3:
                    game.showHelp();
                    break;
                case 4:
                    game.showInfo();
                    break;
                case 5:
                    game.exitGame();
                    // Returns before the shared stopClip, since exitGame has already stopped the
                    // sound and cancelled the timer.
                    return;
            }
            // Every code except 5 stops the splash clip after its screen is shown.
            game.soundPlayer.stopClip();
        }
    }

    String getSvlClassName() {
        // SVL.create receives this class name to build the sound player.
        return "samsung.util.SVLSamsung";
    }

}
