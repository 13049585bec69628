/*
 * Drives a Samsung phone's vibration, backlight and a single audio clip through the vendor
 * classes, behind the feedback methods declared by SVL. Each start call first stops what it
 * started before. Boolean flags record what is running, so a stop only reaches the device when
 * something was started. While enabled is false, the start, stop and pause calls do nothing.
 */
package samsung.util;

import com.samsung.util.AudioClip;
import com.samsung.util.LCDLight;
import com.samsung.util.Vibration;

import java.io.IOException;

import util.SVL;

public class SVLSamsung extends SVL {

    private AudioClip clip;
    /**
     * Set by playClip and cleared by stopClip; pausing leaves it true, so a paused clip still
     * counts as playing and a later stop still reaches it.
     */
    private boolean clipPlaying = false;
    private boolean vibrating = false;
    private boolean lightOn = false;

    public void vibrate( int duration, int frequency ) {
        if (enabled)
        {
            // Stopping first keeps the vibrating flag matched to a single running vibration.
            stopVibration();
            vibrating = true;
            Vibration.start(duration, frequency);
        }
    }

    public void stopVibration() {
        if (enabled)
        {
            if ( vibrating ) {
                Vibration.stop();
            }
            vibrating = false;
        }
    }


    public void turnLightOn( int effect ) {
        if (enabled)
        {
            turnLightOff();
            lightOn = true;
            LCDLight.on( effect );
        }
    }

    public void turnLightOff() {
        if (enabled)
        {
            if ( lightOn )
                LCDLight.off();
            lightOn = false;
        }
    }


    public boolean loadClip( int type, String path ) {
        // the clip that is replaced is stopped first, as it could not be stopped later
        stopClip();
        try
        {
            clip = new AudioClip( type, path );
            return true;
        }
        catch ( IOException e ) {
            // A failed load leaves no clip, so play, stop and pause do nothing until a later load
            // succeeds.
            clip = null;
            return false;
        }
    }

    public void playClip(int volume, int loopCount) {
        if (enabled && clip != null)
        {
            stopClip();
            clipPlaying = true;
            clip.play( volume, loopCount);
        }
    }

    public void stopClip() {
        if (enabled && clip != null)
        {
            if (clipPlaying)
                clip.stop();
            clipPlaying = false;
        }
    }

    public boolean isPlaying() {
        return clipPlaying;
    }

    public void pauseClip() {
        if (enabled && clip != null)
        {
            if (clipPlaying)
                clip.pause();
        }
    }


}
