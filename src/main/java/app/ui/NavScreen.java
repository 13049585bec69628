package app.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * LCDUI utility class
 *
 */
public class NavScreen implements CommandListener {
    /** List type of screen **/
    public static final int TYPE_LIST = 1;
    /** Form type of screen **/
    public static final int TYPE_FORM = 2;
    /** Form with exit button of screen **/
    public static final int TYPE_FORM_WITH_EXIT = 3;

    /** screen type */
    private int screenType;
    /** real index to selected index mapping */
    private int[] indexMap;
    /** item select listener **/
    private SelectionListener listener;
    /** underlying list instance */
    private List list;
    /** underlying form instance */
    private Form form;
    /** displayable object to return by back command */
    private Displayable backScreen;
    /** display instance */
    private Display display;

    /** standard command instances */
    private static Command selectCommand;
    private static Command backCommand;
    private static Command exitCommand;

    /**
     * Private constructor
     *
     */
    private NavScreen() {
    }

    /**
     * Set commands to be used for screen navigation
     * @param commands 3-length array of select, back and exit command
     */
    public static void setCommands(Command[] commands) {
        // setCommands must run before createWithBackCommand, which adds backCommand to the form.
        // The array needs at least three entries, in the order select, back, exit.
        selectCommand=commands[0];
        backCommand=commands[1];
        exitCommand=commands[2];
    }

    /**
     * Create a NavScreen navigation screen instance with a back command.
     * Each string of the vector is shown on its own line.
     * @param title title of the resulting screen
     * @param listContent source vector of string values
     * @param display source screen
     * @param back displayable to return on Back command
     * @return ready-to-show NavScreen instance
     */
    public static NavScreen createWithBackCommand(String title, java.util.Vector listContent, Display display, Displayable back) {
        NavScreen menu = createForm(title, listContent, display);
        menu.screenType = TYPE_FORM;

        menu.form.addCommand(backCommand);

        // commandAction switches to this displayable when backCommand is chosen on the form.
        menu.backScreen = back;
        return menu;
    }

    /**
     * Display fatal error alert followed by a screen with an exit command.
     * @param title error title
     * @param details error details
     * @param listener listener notified about the exit command
     * @param disp display to return the task to
     */
    public static void showFatalError(String title, String details, SelectionListener listener, Display disp) {
        Alert errorAlert = new Alert(title, details, null, AlertType.ERROR);
        // FOREVER keeps the alert up until the user dismisses it, after which the display moves on
        // to the exit screen.
        errorAlert.setTimeout(Alert.FOREVER);
        java.util.Vector exitText = new java.util.Vector();
        exitText.addElement("MIDlet has done inadmissible operation and will be closed.");
        // create dummy, but safe exit window
        Displayable exit = NavScreen.createWithExitCommand("Fatal Error", exitText, listener, disp).getDisplayable();
        // show alert then switch to exit
        disp.setCurrent(errorAlert, exit);
    }

    /**
     * Create a NavScreen navigation screen instance with an exit command.
     * Each string of the vector is shown on its own line.
     * @param title title of the resulting screen
     * @param listContent source vector of string values
     * @param listener listener notified about the exit command
     * @param disp source screen
     * @return ready-to-show NavScreen instance
     */
    public static NavScreen createWithExitCommand(String title, java.util.Vector listContent, SelectionListener listener, Display disp) {
        NavScreen menu = createForm(title, listContent, disp);
        menu.screenType = TYPE_FORM_WITH_EXIT;

        // Created on demand so that showFatalError works even when setCommands was never called,
        // as when loading the properties fails before the commands are set up.
        if(exitCommand == null) {
            exitCommand=new Command("Exit", Command.EXIT, 1);
        }
        menu.form.addCommand(exitCommand);
        menu.listener = listener;
        return menu;
    }

    /**
     * Create a NavScreen navigation screen instance with custom commands.
     * Each string of the vector is shown on its own line.
     * @param title title of the resulting screen
     * @param listContent source vector of string values
     * @param commands commands to add to the screen
     * @param listener listener notified about the commands
     * @param disp source screen
     * @return ready-to-show NavScreen instance
     */
    public static NavScreen createWithCommands(String title, java.util.Vector listContent, Command[] commands, SelectionListener listener, Display disp) {
        NavScreen menu = createForm(title, listContent, disp);
        // TYPE_FORM_WITH_EXIT makes getDisplayable return the form. A back press is handled only
        // if backCommand is among the given commands; every other command goes to the listener.
        menu.screenType = TYPE_FORM_WITH_EXIT;

        for (int i = 0; i < commands.length; i++) {
            menu.form.addCommand(commands[i]);
        }

        menu.listener = listener;
        return menu;
    }

    /**
     * Internal method to create Form instance
     * @param title form title
     * @param listContent content to show
     * @param disp display to use
     * @return screen instance
     */
    private static NavScreen createForm(String title, java.util.Vector listContent, Display disp) {
        NavScreen menu = new NavScreen();
        menu.form = new Form(title);
        menu.form.setCommandListener(menu);
        for (int i = 0; i < listContent.size(); i++) {
            // Each element must be a String or the cast throws ClassCastException. The appended
            // newline keeps every element on its own line.
            menu.form.append((String) listContent.elementAt(i)+"\n");
        }
        menu.display = disp;
        return menu;
    }


    /**
     * LCDUI callback method
     * @param c Command to handle.
     * @param s Source displayable
     */
    public void commandAction(Command c, Displayable s) {
        // Commands are matched by identity, so only the exact instances passed to setCommands
        // count here. The exit check comes first and so applies to every screen type.
        if (c == exitCommand) {
            listener.onCommand(this, c);
        } else if (screenType == TYPE_LIST) {
            if ((c == selectCommand) || (c == List.SELECT_COMMAND)) {
                int i = list.getSelectedIndex();
                // When indexMap is set, the list position is translated to the real item index
                // before the listener sees it.
                if (indexMap != null) i = indexMap[i];
                listener.onItemSelected(this, i);
            } else if (c == backCommand) {
                setScreen(backScreen);
            }
        } else {
            if (c == backCommand) {
                setScreen(backScreen);
            } else {
                listener.onCommand(this, c);
            }
        }
    }

    /**
     * Set new screen as current
     * @param disp screen to set
     */
    public void setScreen(Displayable disp) {
        display.setCurrent(disp);
    }

    /**
     * Display current screen  
     */
    public void show() {
        display.setCurrent(getDisplayable());
    }

    /**
     * Get displayable object to be shown instead of current screen 
     * @return list or form of this screen, null for an unknown screen type
     */
    public Displayable getDisplayable() {
        switch (screenType) {
            case TYPE_LIST:
                return list;
            case TYPE_FORM:
            case TYPE_FORM_WITH_EXIT:
                return form;
            default:
                return null;
        }
    }
}
