package app.ui;

import javax.microedition.lcdui.Command;

/**
 * Menu selection listener interface
 */
public interface SelectionListener {
    /**
     * Callback method to notify about menu item selection
     * @param menu menu
     * @param index selected index
     */
    void onItemSelected(NavScreen menu, int index);

    /**
     * Callback method to notify about custom menu item command
     * @param menu menu
     * @param cmd command
     */
    void onCommand(NavScreen menu, Command cmd);
}
