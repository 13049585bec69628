package crazy;

import org.junit.Test;

import javax.microedition.lcdui.Alert;

import static org.junit.Assert.*;

public class StartErrorTest {
    @Test
    public void unreadableStringsShowTheFatalErrorAndThenTheExitScreen() {
        // the test strings file for this phone locale holds a byte that is not UTF-8
        System.setProperty("microedition.locale", "xx");
        Host.start();
        Alert alert = (Alert) Host.current();
        assertEquals("Fatal Error", alert.getTitle());
        assertEquals("Cannot load properties", alert.getString());
        Host.command(Alert.DISMISS_COMMAND);
        Host.waitFor("the exit screen", () -> !(Host.current() instanceof Alert));
        assertEquals("Fatal Error\nMIDlet has done inadmissible operation and will be closed.",
                Host.text(Host.current()));
        assertEquals("Exit", Host.commands());
    }
}
