/*
 * Draws a vertical list of strings or a row of three images over an optional background, and
 * tracks one selected index that arrow or keypad keys move with wrap-around. The constructor used
 * fixes the mode for the canvas's life. paint always fills white and draws the background before
 * the content for that mode. Callers attach their own commands and read getSelectedIndex when one
 * of them fires.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends Canvas {
    public static final int MODE_TEXT = 1;
    public static final int MODE_IMAGES = 2;
    /**
     * Only the constructors set this. Text mode uses labels and the two fonts, and image mode uses
     * centerImages and sideImages, so each mode leaves the other mode's fields null.
     */
    private int mode = MODE_TEXT;
    /**
     * Starts at 0 and is kept between show calls, so showing the same canvas again keeps the last
     * choice.
     */
    private int selectedIndex = 0;
    private Image image;
    private String[] labels;
    private Image[] centerImages;
    private Image[] sideImages;
    private int itemCount;
    private int topY;
    private Font selectedFont;
    private Font normalFont;

    /**
     * Use for text menues
     * @param menuBackground
     * @param menuPosY
     * @param strings
     */
    public MenuCanvas(Image menuBackground, int menuPosY, String[] strings) {
        mode = MODE_TEXT;
        image=menuBackground;
        labels = strings;
        itemCount = strings.length;
        topY = menuPosY;
        selectedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);
        normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
    }

    /**
     * Use for images menu
     * @param menuBackground background for drawing
     * @param menuPosY line for alignment
     * @param sides two images drawn left and right of the selected image
     * @param heroes images to choose
     */
    public MenuCanvas(Image menuBackground, int menuPosY, Image[] sides, Image[] heroes) {
        mode = MODE_IMAGES;
        image=menuBackground;
        centerImages = heroes;
        itemCount = heroes.length;
        topY = menuPosY;
        sideImages = sides;
    }

    protected void paint(Graphics g) {
        drawBackground(g);
        drawContent(g);
    }

    private void drawContent(Graphics g) {
        if (mode == MODE_TEXT) {
		// The bold font height sets the spacing, so row i sits at topY + i * (lineHeight + 2).
		// With topY 30 and a 15 px font, row 2 is drawn at y 64.
		int lineHeight=selectedFont.getHeight(); 
            for (int i = 0; i < labels.length; i++) {
                if (i == selectedIndex) {
                    g.setColor(0, 0, 255);
                    g.setFont(selectedFont);
                } else {
                    g.setColor(0, 0, 0);
                    g.setFont(normalFont);
                }
                g.drawString(labels[i], getWidth() / 2, topY + lineHeight*i+i*2, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (mode == MODE_IMAGES) {
            int y = getHeight() / 2;
            int x = getWidth() / 2;
            g.drawImage(centerImages[selectedIndex], x, y, Graphics.VCENTER | Graphics.HCENTER);
            // Each side image is centred one side-image width plus half the centre image's width
            // plus 3 px from the screen centre. On a 128 px screen with a 40 px centre image and
            // 10 px arrows, the left arrow is centred at 64 - 10 - 20 - 3 = 31 and the right one
            // at 97. sideImages needs at least two entries.
            g.drawImage(sideImages[0], x - sideImages[0].getWidth() - centerImages[selectedIndex].getWidth() / 2 - 3, y, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(sideImages[1], x + sideImages[1].getWidth() + centerImages[selectedIndex].getWidth() / 2 + 3, y, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    private void drawBackground(Graphics g) {
        // fill with white
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        // draw background
        if (image != null) {
            // A canvas taller than the image shows it centred; otherwise the image is pinned
            // top-left so its top edge stays visible.
            if (getHeight() > image.getHeight()) {
                // draw to center
                g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                // draw to top
                g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    protected void keyPressed(int key) {
        if (getGameAction(key) == UP || key == KEY_NUM2 ||
                getGameAction(key) == LEFT || key == KEY_NUM4) {
            // Up, left, 2 and 4 all step back, and stepping back from 0 wraps to the last item,
            // e.g. 0 becomes 3 with four items.
            selectedIndex--;
            if (selectedIndex < 0) selectedIndex = itemCount - 1;
            repaint();
        } else if (getGameAction(key) == DOWN || key == KEY_NUM8 ||
                getGameAction(key) == RIGHT || key == KEY_NUM6) {
            // Down, right, 8 and 6 all step forward, and stepping past the last item wraps to 0.
            selectedIndex++;
            if (selectedIndex >= itemCount) selectedIndex = 0;
            repaint();
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }


    public void show(Display disp) {
        repaint();
        disp.setCurrent(this);
    }
}
