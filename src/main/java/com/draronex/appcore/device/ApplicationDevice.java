/*
 * Screen state and the screen-on request are handled separately. onStart registers a runtime
 * broadcast receiver for the screen on and off actions and turns each broadcast into 1 or 0 for
 * the listener. onStop unregisters that receiver and releases the wake lock. isStayUp creates a
 * single wake lock the first time it is asked to hold one and keeps it for later calls, so the
 * lock is shared between those calls and onStop.
 */
package com.draronex.appcore.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.device.attribute.ScreenShineListion;
import com.draronex.diagnostic.fwcom.MachineBase;

/**
 * The device the app runs on: while running it reports the screen going on and off, and on
 * request it keeps the screen on (and the system awake) until told otherwise or stopped.
 */
public class ApplicationDevice extends MachineBase {

    private static final String TAG = "ApplicationDevice";

    private final Context context;
    private final ScreenShineListion screenListener;
    private BroadcastReceiver screenReceiver;
    private PowerManager.WakeLock wakeLock;

    public ApplicationDevice(ApplicationContext applicationContext, ScreenShineListion screenListener) {
        super(TAG);
        this.context = applicationContext.getContext();
        this.screenListener = screenListener;
    }

    @Override
    protected void onStart() throws Exception {
        // Only ACTION_SCREEN_ON gives 1; every other action delivered here gives 0, and only the
        // off action is also registered.
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = Intent.ACTION_SCREEN_ON.equals(intent.getAction()) ? 1 : 0;
                if (screenListener != null)
                    screenListener.onScreenState(state);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The receiver is registered on the context at run time, so it stays active until onStop
        // unregisters it.
        context.registerReceiver(screenReceiver, filter);
    }

    @Override
    protected void onStop() {
        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
            // Clearing the field makes a second onStop skip unregisterReceiver, which throws for a
            // receiver that is no longer registered.
            screenReceiver = null;
        }
        // Passing false releases any held lock, so a stopped device never keeps the screen bright.
        isStayUp(false);
    }

    /**
     * true keeps the screen on until called with false.
     */
    public synchronized void isStayUp(boolean stayUp) {
        if (stayUp) {
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // With no power service, nothing is acquired and the log line below is skipped as
                // well.
                if (powerManager == null)
                    return;
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
                // The lock is not reference counted, so several true calls still need only one
                // false to release it.
                wakeLock.setReferenceCounted(false);
            }
            if (!wakeLock.isHeld())
                wakeLock.acquire();
        } else if (wakeLock != null && wakeLock.isHeld()) {
            // Releasing only a held lock avoids the exception that release throws on an unheld
            // lock.
            wakeLock.release();
        }
        Log.d(TAG, "stay up " + stayUp);
    }
}
