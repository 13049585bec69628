/*
 * Stand-in for the Samsung handset's com.samsung.util.AudioClip (a device API, not rebuilt):
 * only the members that samsung.util.SVLSamsung calls. It opens the clip's resource and makes
 * no sound.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {
    public AudioClip(int type, String path) throws IOException {
        InputStream in = AudioClip.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("cannot open " + path);
        }
        in.close();
    }

    /**
     * Silent here; the handset plays it.
     */
    public void play(int volume, int loopCount) {
    }

    public void stop() {
    }

    public void pause() {
    }
}
