/*
 * Starts the MIDlet under a phone locale whose strings fail to load. Checks the fatal-error alert,
 * the exit screen shown after dismissing it, and that Exit ends the MIDlet.
 */
package crazy;

import org.junit.Test;
import org.microemu.MIDletBridge;

import javax.microedition.lcdui.Alert;

import static org.junit.Assert.*;

public class StartErrorTest {
    @Test
    public void unreadableStringsShowTheFatalErrorAndThenTheExitScreenThatEndsTheMIDlet() {
        // the test strings file for this phone locale holds a byte that is not UTF-8
        System.setProperty("microedition.locale", "xx");
        CrazyFlyers game = Host.start();
        Alert alert = (Alert) Host.current();
        assertEquals("Fatal Error", alert.getTitle());
        assertEquals("Cannot load properties", alert.getString());
        // Sends the standard dismiss command as if the user had closed the alert.
        Host.command(Alert.DISMISS_COMMAND);
        Host.waitFor("the exit screen", () -> !(Host.current() instanceof Alert));
        assertEquals("Fatal Error\nMIDlet has done inadmissible operation and will be closed.",
                Host.text(Host.current()));
        assertEquals("Exit", Host.commands());
        Host.press("Exit");
        Host.waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
