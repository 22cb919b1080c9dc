package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;

/**
 * What earlier app generations left on a device.
 */
public class DeviceLegacy {
    private static final String TAG = "DeviceLegacy";

    // caches the old app kept under "<external storage>/Diagnosis" before the secure partition
    private static final String[] LEGACY_CACHE_DIRS = {"packcache", "Download"};

    /**
     * The serial number as older firmware reported it (Build.SERIAL), "" when unknown.
     */
    @SuppressWarnings("deprecation")
    public static String getSerialNo(Context context) {
        String serial = Build.SERIAL;
        if (serial == null || Build.UNKNOWN.equals(serial)) {
            return "";
        }
        return serial;
    }

    /**
     * Removes the package caches the legacy app kept on shared storage; the secure partition holds
     * them now.
     */
    public static void clearLegacyAppData(Context context) {
        String root = Environment.getExternalStorageDirectory().getPath() + File.separator + "Diagnosis";
        for (String dir : LEGACY_CACHE_DIRS) {
            String path = root + File.separator + dir;
            if (FileUtils.fileExists(path)) {
                Log.d(TAG, "clear legacy data " + path);
                FileUtils.deleteDirectory(path);
            }
        }
    }
}
