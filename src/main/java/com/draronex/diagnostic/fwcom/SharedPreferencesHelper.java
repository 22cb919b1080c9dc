package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Key/value storage in the app's shared preferences. getInstance() uses the file "DRARONEX";
 * setFileName(name) gives a helper for another file and leaves the shared one unchanged.
 */
public class SharedPreferencesHelper {
    private static final String DEFAULT_FILE_NAME = "DRARONEX";
    private static final SharedPreferencesHelper instance = new SharedPreferencesHelper(DEFAULT_FILE_NAME);

    private final String fileName;

    private SharedPreferencesHelper(String fileName) {
        this.fileName = fileName;
    }

    public static SharedPreferencesHelper getInstance() {
        return instance;
    }

    public SharedPreferencesHelper setFileName(String fileName) {
        if (fileName == null || fileName.equals(this.fileName)) {
            return this;
        }
        return new SharedPreferencesHelper(fileName);
    }

    private SharedPreferences prefs() {
        return ContextHolder.getContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    /**
     * The stored value as it was stored (String, Integer, Long, Float, Boolean or Set), or def when
     * the key is absent.
     */
    public Object get(String key, Object def) {
        Object value = prefs().getAll().get(key);
        return value != null ? value : def;
    }

    /**
     * Stores a value under its own type; other objects are stored as their text.
     */
    @SuppressWarnings("unchecked")
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }
}
