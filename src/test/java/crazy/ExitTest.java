/*
 * Starts at the menu and chooses Exit. Checks that a splash with the message "Goodbye!" replaces
 * the menu. Then polls until the host's current MIDlet is no longer this game, and checks that at
 * least five seconds passed since Exit.
 */
package crazy;

import app.ui.SplashCanvas;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ExitTest {
    @Test
    public void exitShowsTheGoodbyeAndEndsTheMIDletFiveSecondsLater() throws Exception {
        CrazyFlyers game = Host.startAtMenu();
        long start = System.currentTimeMillis();
        Host.press("Exit");
        Host.waitFor("the goodbye", () -> Host.current() instanceof SplashCanvas);
        SplashCanvas splash = (SplashCanvas) Host.current();
        assertEquals("Goodbye!", Host.field(splash, "message"));
        Host.waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != game, 7000);
        assertTrue(System.currentTimeMillis() - start >= 5000);
    }
}
