/*
 * Creates the Samsung feedback through SVL.create by class name and tries each of its calls. The
 * private vibrating and lightOn flags are read through Host. After setEnabled(false), play,
 * vibrate and light calls change nothing.
 */
package samsung.util;

import crazy.Host;
import org.junit.Test;
import util.SVL;

import static org.junit.Assert.*;

/** Job 11: the device feedback that SVL.create gives on a Samsung handset. */
public class SVLSamsungTest {
    @Test
    public void theSamsungFeedbackWorksUntilItIsDisabled() {
        SVL svl = SVL.create("samsung.util.SVLSamsung");
        assertTrue(svl instanceof SVLSamsung);
        // A clip path with no resource behind it fails to load and returns false.
        assertFalse(svl.loadClip(1, "/sound/none.mmf"));
        assertTrue(svl.loadClip(1, "/sound/win.mmf"));
        svl.playClip(1, 5);
        assertTrue(svl.isPlaying());
        svl.pauseClip();
        // A paused clip still counts as playing; only stopClip ends it.
        assertTrue(svl.isPlaying());
        svl.stopClip();
        assertFalse(svl.isPlaying());
        svl.vibrate(100, 2);
        assertEquals(true, Host.field(svl, "vibrating"));
        svl.stopVibration();
        assertEquals(false, Host.field(svl, "vibrating"));
        svl.turnLightOn(1);
        assertEquals(true, Host.field(svl, "lightOn"));
        svl.turnLightOff();
        assertEquals(false, Host.field(svl, "lightOn"));

        svl.setEnabled(false);
        svl.playClip(1, 5);
        svl.vibrate(100, 2);
        svl.turnLightOn(1);
        assertFalse(svl.isPlaying());
        assertEquals(false, Host.field(svl, "vibrating"));
        assertEquals(false, Host.field(svl, "lightOn"));
    }

    @Test
    public void anUnknownClassGivesNoFeedback() {
        // A class name that cannot be loaded gives null rather than a feedback object.
        assertNull(SVL.create("samsung.util.None"));
    }
}
