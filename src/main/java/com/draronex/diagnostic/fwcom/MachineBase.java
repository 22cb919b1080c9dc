package com.draronex.diagnostic.fwcom;

import android.util.Log;

/**
 * Base of every component with a start/stop lifecycle. start() runs onStart() once and marks the
 * machine running; it does nothing while already running. stop() runs onStop() and does nothing
 * while not running. A failing onStart() leaves the machine stopped.
 */
public abstract class MachineBase {
    protected String TAG;

    private final String name;
    private volatile boolean running;

    public MachineBase() {
        this(null);
    }

    public MachineBase(String name) {
        this.name = name != null ? name : getClass().getSimpleName();
        this.TAG = this.name;
    }

    String getMachineName() {
        return name;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized boolean start() {
        if (running) {
            return false;
        }
        // running while onStart runs: a subclass's onStart may call its own isRunning-guarded members
        running = true;
        try {
            onStart();
        } catch (Exception e) {
            running = false;
            Log.e(TAG, "start failed: " + e.getMessage(), e);
            return false;
        }
        return true;
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        onStop();
    }

    protected void onStart() throws Exception {
    }

    protected void onStop() {
    }
}
