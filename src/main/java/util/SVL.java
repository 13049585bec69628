package util;

/**
 * Device feedback (vibration, backlight, audio clips) behind one interface, with one subclass per
 * platform.
 */
public abstract class SVL {

    /**
     * Subclasses check this flag before every device call; setEnabled only flips it and does not
     * stop running feedback.
     */
    protected boolean enabled = true;


    //---- factory ----

    public static SVL create(String classViaJad) {
        // the platform-specific implementation is looked up by its full class name
        try
        {
            // The named class needs a public no-argument constructor and must extend SVL, or the
            // cast fails.
            return (SVL) Class.forName(classViaJad).newInstance();
        }
        catch (Exception e)
        {
            // Any failure, including a missing class or a wrong type, gives null, so callers must
            // handle a null result.
            return null; // no feedback supported
        }

    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }


    //---- abstract methods, implement depending on platform/vendor ----

    public abstract void vibrate ( int duration, int frequency );

    public abstract void stopVibration();

    public abstract void turnLightOn( int effect );

    public abstract void turnLightOff();

    public abstract boolean loadClip( int type, String path );

    public abstract void playClip( int volume, int loopCount );

    public abstract void stopClip();

    public abstract boolean isPlaying();

    public abstract void  pauseClip();

}
