package crazy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite with movement bounds and collision helpers
 */
class Sprite {
    /** single-fire sprite */
    public static final int MODE_ONCE = 1;
    /** repeatable sprite */
    public static final int MODE_LOOP = 2;
    /** bouncing sprite, not drawn by draw() */
    public static final int MODE_BOUNCE = 3;

    /** sprite mode */
    int mode = 0;
    /** main sprite counter for animation delimiter */
    int tick = 0;
    /** sub-frame  counter for animation delimiter */
    int activeIndex = -1;
    /** current position */
    private int x, y;
    /** previous position */
    int prevX, prevY;
    /** sprite dimensions */
    int width, height;
    /** swept area for collision detection */
    int[] sweptBounds = new int[]{-1, -1, -1, -1};
    /** movement direction */
    int direction;
    /** active flag */
    boolean active = false;
    /** sprite start index in the image array */
    int startIndex = 0;
    /** bounds for movements (x1,y1,x2,y2) */
    int[] bounds={0,0,0,0};
    /** array of sprite frames */
    private Image[] frames;
    private int frameIndex;

    /**
     * Create sprite with specified mode and array
     * @param mode
     * @param width
     * @param height
     * @param frames */
    Sprite(int mode, int width, int height, Image[] frames) {
        this.mode = mode;
        this.tick = 0;
        this.width = width;
        this.height = height;
        this.frames = frames;
        frameIndex = 0;
    }

    /**
     * Draw sprite to specified buffer
     * @param g buffer graphics
     * @param offsetX offset for horizontal canvas scrolling
     * @param offsetY offset for vertical canvas scrolling
     */
    public void draw(Graphics g, int offsetX, int offsetY) {
        switch (mode) {
            case MODE_ONCE:
                g.drawImage(frames[frameIndex], x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
                // Only MODE_ONCE records the drawn position as the previous one. Other modes keep
                // whatever setPrevPosition last set.
                prevX = x;
                prevY = y;
                break;
            case MODE_LOOP:
                g.drawImage(frames[frameIndex], x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
                break;
            case MODE_BOUNCE:
                break;
        }
        // The frame advances even in MODE_BOUNCE, where nothing is drawn.
        frameIndex++;
        if(frameIndex >=frames.length) {
            frameIndex=0;
        }
    }


    /**
     * Set prev position
     * @param prevX last X position
     * @param prevY last Y position
     */
    void setPrevPosition(int prevX, int prevY) {
        this.prevX = prevX;
        this.prevY = prevY;
    }

    /**
     * Move sprite to a new position and update the swept bounds
     * @param newX new X coordinate
     * @param newY new Y coordinate
     * @param direction movement direction
     * @param checkBounds refuse the move when the new position is outside the bounds
     * @return false if the move was refused
     */
    boolean moveTo(int newX, int newY, int direction, boolean checkBounds) {
        // With checkBounds false, the sprite may be placed outside its bounds.
        if (checkBounds ){
            if(!isPointInBounds(newX,  newY)) {
                return false;
            }
        }
        this.direction = direction;
        this.x = newX;
        this.y = newY;
        if (x >= prevX) {
            sweptBounds[0] = prevX;
            // sweptBounds holds x, y, width and height of the box covering the old and new
            // positions. For example, prevX 10, x 14 and width 8 give x 10 and width 12.
            sweptBounds[2] = width + (x - prevX);
        } else {
            sweptBounds[0] = x;
            sweptBounds[2] = width + (prevX - x);
        }
        if (y >= prevY) {
            sweptBounds[1] = prevY;
            sweptBounds[3] = height + (y - prevY);
        } else {
            sweptBounds[1] = y;
            sweptBounds[3] = height + (prevY - y);
        }
        return true;
    }

    void setBounds(int x1, int y1, int x2, int y2) {
        bounds[0]=x1;
        bounds[1]=y1;
        bounds[2]=x2;
        bounds[3]=y2;
    }

    boolean isInside() {
        return isPointInBounds(x,y);
    }

    boolean isPointInBounds(int px, int py) {
        // Bounds are inclusive on all sides. Until setBounds is called they are all 0, so only
        // (0,0) passes.
        if (px >= bounds[0] && px <= bounds[2] && py >= bounds[1] && py <= bounds[3]) {
            return true;
        }
        return false;
    }


    /**
     * Horizontal distance of the sprite outside its bounds
     * @return distance, 0 when x is within the bounds
     */
    int getDistance() {
        // Only x is checked. For example, bounds 0 to 100 give 7 for x -7 and 5 for x 105.
        if (x < bounds[0]) {
            return bounds[0] - x;
        } else if (x > bounds[2]) {
            return x - bounds[2];
        } else return 0;
    }

    boolean intersects( int rectX, int rectY, int rectWidth, int rectHeight) {
        // True only when a corner of the given rectangle lies in this sprite. A rectangle that
        // covers the sprite without a corner inside therefore returns false.
        if (containsPoint(rectX, rectY) ||
                containsPoint(rectX+rectWidth,rectY) ||
                containsPoint(rectX,rectY+rectHeight) ||
                containsPoint(rectX+rectWidth,rectY+rectHeight)) {
            return true;
        } else {
            return false;
        }
    }

    boolean containsPoint(int px, int py) {
        // Edges are inclusive, so the checked area is width + 1 by height + 1 pixels.
        if (px >= x && px <= (x + width) && py >= y && py <= (y + height)) {
            return true;
        } else {
            return false;
        }
    }

    int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

}
