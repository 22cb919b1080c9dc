/*
 * Reports network availability to a single callback based on connectivity broadcasts. start()
 * registers at most one receiver and forces an immediate report. Each broadcast calls
 * check(false), which reports only when availability differs from lastAvailable. stop()
 * unregisters and resets lastAvailable.
 */
package com.draronex.diagnostic.fwcom.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

/**
 * Reports network availability changes to one callback. start() reports the current state at once
 * (also when already watching) and then every change; stop() ends the watching.
 */
public class NetworkStateWatcher {
    private static final String TAG = "NetworkStateWatcher";

    private final Context context;
    private INetworkStateWatcherCallback callback;
    private BroadcastReceiver receiver;
    /**
     * Null means nothing has been reported since construction or stop(), so the next check reports
     * whatever it finds.
     */
    private Boolean lastAvailable;

    public NetworkStateWatcher(Context context) {
        // The application context is kept when there is one, so the watcher does not hold on to an
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setCallback(INetworkStateWatcherCallback callback) {
        this.callback = callback;
    }

    public void start() {
        // Registration happens under the lock, but the check runs after it is released, so the
        // callback never runs while the lock is held.
        synchronized (this) {
            registerReceiver();
        }
        check(true);
    }

    @SuppressWarnings("deprecation")
    private void registerReceiver() {
        // Only one receiver exists at a time, so calling start() again does not register twice.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    check(false);
                }
            };
            try {
                context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            } catch (Exception e) {
                Log.e(TAG, "cannot watch the network: " + e.getMessage());
            }
        }
    }

    public synchronized void stop() {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                Log.e(TAG, "unregister failed: " + e.getMessage());
            }
            receiver = null;
        }
        lastAvailable = null;
    }

    private void check(boolean always) {
        // The connectivity query runs outside the lock.
        boolean available = NetworkUtils.CheckNetwork(context);
        INetworkStateWatcherCallback cb;
        synchronized (this) {
            // If the last report was true and the new state is true, the broadcast is ignored. If
            // the new state is false, lastAvailable is updated and onNetworkUnavailable follows.
            if (!always && lastAvailable != null && lastAvailable == available) {
                return;
            }
            lastAvailable = available;
            // The callback is read under the lock but invoked after the lock is released, so a
            // slow callback does not block stop() or other checks.
            cb = callback;
        }
        if (cb == null) {
            return;
        }
        if (available) {
            cb.onNetworkAvailable();
        } else {
            cb.onNetworkUnavailable();
        }
    }
}
