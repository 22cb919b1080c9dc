/*
 * Holds at most one screen-bright wake lock for the process. keepScreenOn acquires it and
 * keepScreenOff releases it. Both methods are synchronized on the singleton, so they cannot race
 * on the field.
 */
package com.draronex.diagnostic.fwcom.app;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * Keeps the screen on while a long job runs.
 */
public class ScreenWakeupLocker {
    private static final String TAG = "ScreenWakeupLocker";
    private static final ScreenWakeupLocker instance = new ScreenWakeupLocker();

    private PowerManager.WakeLock wakeLock;

    public static ScreenWakeupLocker getInstance() {
        return instance;
    }

    @SuppressWarnings("deprecation")
    public synchronized void keepScreenOn(Context context) {
        // A call while the lock is held does nothing, so repeated calls do not stack locks and a
        // single keepScreenOff releases it.
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            Log.e(TAG, "no power manager");
            return;
        }
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, instead of only
        // keeping a screen that is already on.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG + ":screen");
        wakeLock.acquire();
    }

    public synchronized void keepScreenOff() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }
}
