package com.draronex.diagnostic.fwcom;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with one condition and a user state, for a thread that waits for another thread's result.
 * The waiter takes the lock (tryLock), waits (wait(int), which releases the lock meanwhile), reads
 * the user state and unlocks; the other thread sets the user state and calls signAll().
 */
public class SyncObject {
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    private volatile Object userState;

    public boolean tryLock() {
        return lock.tryLock();
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    /**
     * Waits until signAll() or the timeout (ms). Takes the lock for the wait when the caller does
     * not hold it.
     */
    public void wait(int timeoutMillis) throws InterruptedException {
        boolean held = lock.isHeldByCurrentThread();
        if (!held) {
            lock.lock();
        }
        try {
            condition.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } finally {
            if (!held) {
                lock.unlock();
            }
        }
    }

    /**
     * Wakes every waiter. Blocks until a waiter that holds the lock has started waiting.
     */
    public void signAll() {
        lock.lock();
        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public Object getUserState() {
        return userState;
    }

    public void setUserState(Object userState) {
        this.userState = userState;
    }
}
