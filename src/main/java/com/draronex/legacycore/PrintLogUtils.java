package com.draronex.legacycore;

import android.util.Log;

/**
 * Decides whether the raw bytes of the VCI and serial links are written to the log. It follows
 * Android's per-tag log level: "adb shell setprop log.tag.PrintLogUtils DEBUG" turns it on.
 */
public class PrintLogUtils {

    private static final String TAG = "PrintLogUtils";

    private static final PrintLogUtils INSTANCE = new PrintLogUtils();

    private PrintLogUtils() {
    }

    public static PrintLogUtils getInstance() {
        return INSTANCE;
    }

    public boolean isPrint() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }
}
