package app.ui;

/**
 * Key handling listener interface
 */
public interface KeyListener {
    /**
     * Key action callback method
     * @param keyCode important key code
     * @param gameAction important game action
     */
    void onKeyAction(int keyCode, int gameAction);
}
