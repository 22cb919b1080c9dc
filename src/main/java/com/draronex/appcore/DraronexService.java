/*
 * Runs application start-up on one background thread. The singleton is created, and its thread
 * started, when getInstance first loads the holder class. init stores the environment builder and
 * queues INIT once; appStart queues START. run takes tasks in queue order, building the
 * ApplicationContext for INIT and starting it for START. START therefore needs an earlier init,
 * and getApplicationContext and addApplicationContextListener see null until INIT has run.
 */
package com.draronex.appcore;

import android.util.Log;

import com.draronex.settings.ApplicationEnvironmentBuilder;

import java.util.concurrent.LinkedBlockingQueue;

public class DraronexService extends Thread implements Runnable {
    private final static String TAG = "DraronexService";

    private static class DraronexServiceHolder {
        private static final DraronexService INSTANCE = new DraronexService();
    }

    /**
     * Volatile because the service thread writes it and callers on other threads read it.
     */
    private volatile ApplicationContext applicationContext;
    private boolean initEnvironment = false;
    private ApplicationEnvironmentBuilder environment;

    enum TaskType {
        INIT,
        START
    }

    private LinkedBlockingQueue<TaskType> queue = new LinkedBlockingQueue<>();

    private DraronexService() {
        start();
    }

    public static DraronexService getInstance() {
        return DraronexServiceHolder.INSTANCE;
    }

    public void init(ApplicationEnvironmentBuilder environment) {
        if (this.initEnvironment) {
            return;
        }
        this.initEnvironment = true;
        this.environment = environment;
        queue.add(TaskType.INIT);
    }

    @Override
    public void run() {
        super.run();
        // The loop never exits; take blocks until init or appStart queues a task.
        while (true) {
            TaskType task = null;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, ">>>>>>>>>>>>>>>" + task.name());
            if (task == TaskType.INIT) {
                applicationContext = new ApplicationContext(this.environment);
            } else if (task == TaskType.START) {
                applicationContext.start();
            }
        }
    }

    public void appStart() {
        this.queue.add(TaskType.START);

    }

    public void addApplicationContextListener(IApplicationContextCallback c) {
        this.applicationContext.addApplicationContextListener(c);
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
