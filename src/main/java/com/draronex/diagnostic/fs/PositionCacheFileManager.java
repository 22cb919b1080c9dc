package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;

/**
 * Resolves the cache of the last position the system reported,
 * "<files>/Diagnosis/position/location.json". PositionReporter writes it; the area-allow query
 * sends it.
 */
public final class PositionCacheFileManager {

    private static final String POSITION_DIR = "position";
    private static final String LOCATION_CACHE_FILE_NAME = "location.json";

    public static String getLocationCacheFile(Context context) {
        String root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? context.getFilesDir().getPath()
                : context.getFilesDir().getAbsoluteFile().getPath();
        return root + "/Diagnosis/" + POSITION_DIR + "/" + LOCATION_CACHE_FILE_NAME;
    }
}
