/*
 * Checks Sprite's movement, distance and hit tests on an 8 by 4 sprite kept in a 100 by 50 area.
 * Each sprite is placed by at with its previous position equal to its current one.
 */
package crazy;

import org.junit.Test;

import static org.junit.Assert.*;

public class SpriteTest {
    private static Sprite at(int x, int y) {
        Sprite sprite = new Sprite(Sprite.MODE_ONCE, 8, 4, null);
        sprite.setBounds(0, 0, 100, 50);
        sprite.setPrevPosition(x, y);
        sprite.moveTo(x, y, 1, false);
        return sprite;
    }

    @Test
    public void moveToChecksTheBoundsOnlyWhenAskedAndSweepsOldAndNewPlaces() {
        Sprite sprite = at(10, 20);
        // x 101 is outside the 100-wide bounds, so with the check on, moveTo refuses and the
        // sprite stays at 10.
        assertFalse(sprite.moveTo(101, 20, 1, true));
        assertEquals(10, sprite.getX());
        assertTrue(sprite.moveTo(14, 17, 3, true));
        assertEquals(3, sprite.direction);
        // The swept box spans the previous place (10,20) and the new one (14,17): x 10, y 17,
        // width 14+8-10 = 12, height 20+4-17 = 7.
        assertArrayEquals(new int[]{10, 17, 12, 7}, sprite.sweptBounds);
        assertTrue(sprite.moveTo(-5, 60, 1, false));
        // moveTo leaves the previous place at (10,20), so the box reaches from (-5,20) to (18,64),
        // giving width 23 and height 44.
        assertArrayEquals(new int[]{-5, 20, 23, 44}, sprite.sweptBounds);
    }

    @Test
    public void distanceCountsHowFarXLiesOutsideEitherBound() {
        // Distance is how far x lies left of 0 or right of 100; inside, and on either edge, it is
        // 0.
        assertEquals(7, at(-7, 0).getDistance());
        assertEquals(0, at(0, 0).getDistance());
        assertEquals(0, at(100, 0).getDistance());
        assertEquals(5, at(105, 0).getDistance());
    }

    @Test
    public void edgesCountAsInsideForPointsAndRectangleCorners() {
        Sprite sprite = at(10, 20);
        assertTrue(sprite.containsPoint(10, 20));
        assertTrue(sprite.containsPoint(18, 24));
        assertFalse(sprite.containsPoint(19, 24));
        assertFalse(sprite.containsPoint(18, 25));
        assertFalse(sprite.containsPoint(9, 20));
        // A rectangle touching the sprite's corner at (18,24) or (10,20) counts as intersecting.
        // One that encloses the whole sprite with no corner inside does not.
        assertTrue(sprite.intersects(18, 24, 5, 5));
        assertTrue(sprite.intersects(0, 0, 10, 20));
        assertFalse(sprite.intersects(19, 20, 5, 5));
        assertFalse(sprite.intersects(0, 0, 100, 100));
    }
}
