package com.draronex.appcore;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the diagnosis runs of a device that is not activated. Each run asks hasLimited, which
 * counts the run while trials are left and refuses once the model's number of trials is used up.
 * The counts are kept in the app's preferences, per key.
 */
public class TryoutManager {
    private static final String PREFERENCES = "TryoutManager";
    private static final String KEY_PREFIX = "tryout_";

    private final SharedPreferences preferences;
    private final int maxTimes;

    public TryoutManager(Context context, Integer maxTimes) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.maxTimes = maxTimes == null ? 0 : maxTimes;
    }

    /**
     * True when the trials of the key are used up; otherwise counts one trial and gives false.
     */
    public synchronized boolean hasLimited(String key) {
        int used = getTryoutTimes(key);
        if (used >= maxTimes) {
            return true;
        }
        preferences.edit().putInt(KEY_PREFIX + key, used + 1).apply();
        return false;
    }

    /**
     * The trials of the key used so far.
     */
    public synchronized int getTryoutTimes(String key) {
        return preferences.getInt(KEY_PREFIX + key, 0);
    }

    /**
     * Forgets every count.
     */
    public synchronized void resetTryoutTimes() {
        preferences.edit().clear().apply();
    }
}
