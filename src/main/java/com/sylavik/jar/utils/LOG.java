package com.sylavik.jar.utils;

import android.util.Log;

/**
 * One logger for the app: android.util.Log under a global tag. Debug lines are written only while
 * enabled; errors always. The Kotlin OPENLOG hands on to this class.
 */
public class LOG {
    private static String sTag = "LOG";
    private static boolean sEnabled = true;

    public static void initTag(String tag, boolean enabled) {
        sTag = tag;
        sEnabled = enabled;
    }

    /**
     * Turns debug output on or off and keeps the current tag.
     */
    public static void initTag(boolean enabled) {
        sEnabled = enabled;
    }

    public static void D(String msg) {
        if (sEnabled)
            Log.d(sTag, msg);
    }

    public static void D(String tag, String msg) {
        if (sEnabled)
            Log.d(tag, msg);
    }

    public static void D(String msg, Throwable tr) {
        if (sEnabled)
            Log.d(sTag, msg, tr);
    }

    public static void E(String msg) {
        Log.e(sTag, msg);
    }
}
