/*
 * Starts the MIDlet cold and checks the splash: it shows an image and starts the intro sound. It
 * must stay up past five seconds, then give way to the menu, offering Exit and Select, at least
 * seven seconds after start.
 */
package crazy;

import app.ui.MenuCanvas;
import app.ui.SplashCanvas;
import org.junit.Test;
import util.SVL;

import static org.junit.Assert.*;

public class StartTest {
    @Test
    public void theSplashPlaysTheIntroThenGivesWayToTheMenuAfterSevenSeconds() throws Exception {
        long start = System.currentTimeMillis();
        CrazyFlyers game = Host.start();
        SplashCanvas splash = (SplashCanvas) Host.current();
        assertNotNull(Host.field(splash, "image"));
        assertTrue(Host.<SVL>field(game, "soundPlayer").isPlaying());
        Thread.sleep(5000);
        assertSame(splash, Host.current());
        Host.waitFor("the menu", () -> Host.current() instanceof MenuCanvas, 4000);
        assertTrue(System.currentTimeMillis() - start >= 7000);
        assertEquals("Exit Select", Host.commands());
    }
}
