/*
 * Shows one image, loaded from a resource path, optionally with a boxed text message at the screen
 * centre, and passes released keys to a KeyListener while keys are enabled. The image is loaded
 * lazily by loadImage; until then paint only fills the screen white.
 */
package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Application Splash Screen
 *
 */
public class SplashCanvas extends Canvas {
    private KeyListener listener;
    private Image image;
    /**
     * Kept so that loadImage can load the image again after unloadImage has dropped it.
     */
    private String imagePath;
    private String message;
    private boolean keyEnabled = true;

    public SplashCanvas(KeyListener keyListener, String imagePath) {
        listener = keyListener;
        this.imagePath = imagePath;
    }

    public void loadImage() throws IOException {
        // Loads only when no image is held, so repeated calls reuse the same image.
        if (image == null)
            image = Image.createImage(imagePath);
    }

    public void unloadImage() {
        image = null;
    }

    public void setMessage(String msg) {
        message = msg;
    }

    public void setKeyEnabled(boolean enableKeys) {
        keyEnabled = enableKeys;
    }

    public void show(Display disp) {
        repaint();
        disp.setCurrent(this);
        // Repaints both before and after becoming current, so the latest message and image are
        // drawn once the canvas is shown.
        repaint();
    }

    protected void paint(Graphics g) {
        // clear background
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());

        // The message is drawn only inside the image branches, so without a loaded image it does
        // not appear.
        if (image != null) {
            if (getHeight() > image.getHeight()) {
                // draw to center
                g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                drawMessage(g);
            } else {
                // draw to top
                g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawMessage(g);
            }
        }
    }

    private void drawMessage(Graphics g) {
        if (message == null) return;

        Font font = g.getFont();
        int h = font.getHeight();
        int w = font.stringWidth(message);
        g.setColor(255, 255, 255);
        // The box starts 4 px left of and 2 px above the text and is w + 8 by h + 4. For example,
        // w 60 on a 128-wide screen spans x 30 to 98, while the text spans 34 to 94.
        g.fillRect(getWidth() / 2 - w / 2 - 4, getHeight() / 2 - 2, w + 8, h + 4);
        g.setColor(0, 0, 0);
        g.drawRect(getWidth() / 2 - w / 2 - 4, getHeight() / 2 - 2, w + 8, h + 4);
        g.drawString(message, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    protected void keyReleased(int c) {
        // While keys are disabled, releases are ignored and the listener is never called.
        if (!keyEnabled) return;
        listener.onKeyAction(c, getGameAction(c));
    }

}
