package crazy;

import org.junit.Test;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import static org.junit.Assert.*;

public class PlayErrorTest {
    @Test
    public void aHeroWhoseImagesCannotLoadLeavesTheFatalErrorShown() {
        CrazyFlyers game = Host.startAtMenu();
        Host.setField(game, "selectedHero", "none");
        // task 1 starts the gameplay once the intro has been shown
        new CrazyFlyers.StepTask(game, 1).run();
        Alert alert = (Alert) Host.current();
        assertEquals("Cannot load images", alert.getString());
        Host.command(Alert.DISMISS_COMMAND);
        Host.waitFor("the exit screen", () -> Host.current() instanceof Form);
        assertEquals("Exit", Host.commands());
    }
}
