package com.draronex.diagnostic.fwcom;

import android.util.Log;

import com.draronex.diagnostic.fwcom.io.FileUtils;

/**
 * Step of installing and loading a package's native code. The output is written as a plain copy of
 * the input.
 */
public class ProGuard {
    private static final String TAG = "ProGuard";

    public static void fixPro(String inPath, String outPath) {
        if (FileUtils.copyFile(inPath, outPath).isEmpty()) {
            Log.e(TAG, "fixPro: copy failed " + inPath);
        }
    }
}
