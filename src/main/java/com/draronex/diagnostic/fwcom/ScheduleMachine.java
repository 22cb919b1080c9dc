package com.draronex.diagnostic.fwcom;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

/**
 * A machine that owns a HandlerThread while it runs. Messages sent to getScheduleHandler() are
 * passed to handleMessage() on that thread. The thread is quit on stop, dropping pending messages.
 */
public abstract class ScheduleMachine extends MachineBase {
    private HandlerThread scheduleThread;
    private volatile Handler scheduleHandler;

    public ScheduleMachine() {
        super();
    }

    public ScheduleMachine(String name) {
        super(name);
    }

    @Override
    public synchronized boolean start() {
        boolean started = super.start();
        if (!started && !isRunning()) {
            // onStart failed after the thread was made
            quitScheduleThread();
        }
        return started;
    }

    @Override
    protected void onStart() throws Exception {
        quitScheduleThread();
        HandlerThread thread = new HandlerThread(getMachineName());
        thread.start();
        scheduleThread = thread;
        scheduleHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    ScheduleMachine.this.handleMessage(msg);
                } catch (Exception e) {
                    Log.e(TAG, "handleMessage failed: " + e.getMessage(), e);
                }
            }
        };
    }

    @Override
    protected void onStop() {
        quitScheduleThread();
    }

    private void quitScheduleThread() {
        scheduleHandler = null;
        if (scheduleThread != null) {
            scheduleThread.quit();
            scheduleThread = null;
        }
    }

    /**
     * The handler of the schedule thread; throws when the machine is not running.
     */
    public Handler getScheduleHandler() {
        Handler handler = scheduleHandler;
        if (handler == null) {
            throw new IllegalStateException(TAG + " is not running");
        }
        return handler;
    }

    /**
     * The handler of the schedule thread, or null when the machine is not running.
     */
    public Handler getScheduleHandlerIfAvailable() {
        return scheduleHandler;
    }

    protected void handleMessage(Message msg) throws IOException {
    }
}
