/*
 * Stores text values on disk, one file per key, in the app's cache directory. get() hands out one
 * shared instance per absolute directory path, which it keeps in a static map that it locks while
 * looking up or creating. Sharing the instance means put() and getAsString() on it lock the same
 * object. A null value deletes the key's file, and reading a key with no file gives null.
 */
package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Small text cache on disk: one file per key under the app's cache folder "ACache".
 */
public class ACache {
    private static final String TAG = "ACache";
    private static final String DIR_NAME = "ACache";
    private static final Map<String, ACache> instances = new HashMap<>();

    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        // A failed mkdirs is only logged here, because put() creates the directory again before
        // each write.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
        }
    }

    public static ACache get(Context context) {
        File dir = new File(context.getCacheDir(), DIR_NAME);
        // Locking the map means two threads calling get() at once cannot build two instances for
        // one path.
        synchronized (instances) {
            ACache cache = instances.get(dir.getAbsolutePath());
            if (cache == null) {
                cache = new ACache(dir);
                instances.put(dir.getAbsolutePath(), cache);
            }
            return cache;
        }
    }

    private File fileOf(String key) {
        // The file name is the key's hash code in decimal, e.g. key "a" is stored in file "97".
        return new File(dir, String.valueOf(key.hashCode()));
    }

    public synchronized void put(String key, String value) {
        File file = fileOf(key);
        // A null value removes the entry, so a later getAsString() for that key returns null.
        if (value == null) {
            file.delete();
            return;
        }
        // The directory may have been deleted since the constructor ran, so it is created again
        // before writing.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        FileUtils.writeFile(file.getPath(), value, false, "UTF-8");
    }

    /**
     * The cached text, or null when the key is not cached.
     */
    public synchronized String getAsString(String key) {
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        return FileUtils.readAllText(file, "UTF-8");
    }
}
