/*
 * Stand-in for the Samsung handset's com.samsung.util.LCDLight (a device, not rebuilt): only the
 * members that samsung.util.SVLSamsung calls, doing nothing.
 */
package com.samsung.util;

public class LCDLight {
    public static void on(int effect) {
    }

    public static void off() {
    }
}
