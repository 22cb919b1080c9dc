package com.peldatix;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fs.PositionCacheFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Takes the positions the system broadcasts and keeps the last one in the position cache, where
 * the area-allow query reads it.
 */
public class PositionReporter {
    private static final String TAG = "PositionReporter";

    private static PositionReporter instance;

    private final Context context;

    public static synchronized PositionReporter getInstance(Context context) {
        if (instance == null) {
            instance = new PositionReporter(context.getApplicationContext());
        }
        return instance;
    }

    private PositionReporter(Context context) {
        this.context = context;
    }

    /**
     * @param location the position as the broadcast gives it; an empty one is not kept
     */
    public synchronized void report(String location) {
        if (TextUtils.isEmpty(location)) {
            return;
        }
        File file = new File(PositionCacheFileManager.getLocationCacheFile(context));
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(location.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "cache position failed: " + e.getMessage());
        }
    }
}
