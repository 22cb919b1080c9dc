package com.draronex.appcore.common;

import android.content.Context;
import android.text.TextUtils;

/**
 * Keeps the scan path the engine found for a VIN, in the app's preferences.
 */
public class VinScanPathManager {
    private static final String PREFERENCES = "VinScanPath";

    public static void storeVinScanPathData(Context context, String vin, String scanPath) {
        if (TextUtils.isEmpty(vin)) {
            return;
        }
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(vin, scanPath)
                .apply();
    }
}
