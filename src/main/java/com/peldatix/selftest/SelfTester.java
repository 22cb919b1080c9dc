package com.peldatix.selftest;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralmezo.platform.MyExport;

import java.util.concurrent.Executor;

/**
 * Runs the VCI self-test: each requested item n is tested in turn by reading the VCI's pin
 * voltages, and passes when the VCI reports a reading above zero for pin n. Every result is
 * reported with all results so far. getState() turns false before the last result (or the result
 * that stop() sends) is reported, so the listener knows the test ended.
 */
public class SelfTester {
    private static final String TAG = "SelfTester";

    private final ISelfTestNotify notify;
    private boolean running;
    private JSONArray results = new JSONArray();
    private int step;
    private Thread worker;
    private int[] current;

    public SelfTester(Context context, ISelfTestNotify notify) {
        this.notify = notify;
    }

    /**
     * Starts testing the items on the executor, or on a thread of its own when that is null.
     * False while a test is running.
     */
    public synchronized boolean start(final int[] items, Executor executor) {
        if (running) {
            return false;
        }
        running = true;
        results = new JSONArray();
        step = 0;
        final int[] testItems = items == null ? new int[0] : items.clone();
        current = testItems;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                runTest(testItems);
            }
        };
        if (executor != null) {
            executor.execute(task);
        } else {
            Thread thread = new Thread(task, TAG);
            worker = thread;
            thread.start();
        }
        return true;
    }

    /**
     * Ends a running test; the listener gets the results so far as a failed last step. Does
     * nothing when no test runs.
     */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        report(step, false);
    }

    /**
     * True while a test runs.
     */
    public synchronized boolean getState() {
        return running;
    }

    private void runTest(int[] items) {
        for (int i = 0; i < items.length; i++) {
            boolean passed = testItem(items[i]);
            synchronized (this) {
                if (!running || items != current) {
                    return;
                }
                JSONObject result = new JSONObject();
                result.put("item", items[i]);
                result.put("result", passed);
                results.add(result);
                step = i;
                if (i == items.length - 1) {
                    running = false;
                    worker = null;
                }
                report(i, passed);
            }
        }
        if (items.length == 0) {
            synchronized (this) {
                if (running && items == current) {
                    running = false;
                    worker = null;
                    report(0, false);
                }
            }
        }
    }

    private boolean testItem(int item) {
        try {
            short[] volts = MyExport.shareReadPinVoltage();
            return volts != null && item >= 1 && item <= volts.length && volts[item - 1] > 0;
        } catch (Throwable e) {
            // the engine library may be missing or lack the call
            Log.e(TAG, "item " + item + " could not be tested: " + e);
            return false;
        }
    }

    private void report(int index, boolean passed) {
        try {
            notify.onSelfTestItemResult(results.toJSONString(), index, passed);
        } catch (Exception e) {
            Log.e(TAG, "onSelfTestItemResult failed: " + e.getMessage(), e);
        }
    }
}
