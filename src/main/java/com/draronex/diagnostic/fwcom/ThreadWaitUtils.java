package com.draronex.diagnostic.fwcom;

/**
 * Lets a diagnosis thread wait for the user's answer: Wait() blocks until the next Notify().
 */
public class ThreadWaitUtils {
    private static final ThreadWaitUtils instance = new ThreadWaitUtils();

    private final Object monitor = new Object();

    public static ThreadWaitUtils getInstance() {
        return instance;
    }

    public void Wait() {
        synchronized (monitor) {
            try {
                monitor.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void Notify() {
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }
}
