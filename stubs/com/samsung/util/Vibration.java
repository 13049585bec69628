/*
 * Stand-in for the Samsung handset's com.samsung.util.Vibration (a device, not rebuilt): only the
 * members that samsung.util.SVLSamsung calls, doing nothing.
 */
package com.samsung.util;

public class Vibration {
    public static void start(int duration, int frequency) {
    }

    public static void stop() {
    }
}
