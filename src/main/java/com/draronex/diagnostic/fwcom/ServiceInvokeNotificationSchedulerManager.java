/*
 * Runs one looping delivery task per client id on a cached pool of daemon threads; each task pulls
 * notifications from the client's queue reader and hands them to the client's receiver. The
 * deliveries map ties a client id to the flag its task loops on. schedule, cancel and shutdown
 * only register or clear that flag, so a stopped task ends by itself once its current read
 * returns.
 */
package com.draronex.diagnostic.fwcom;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Delivers the notifications queued for each client, one client per delivery thread, in the order
 * they were queued.
 */
public class ServiceInvokeNotificationSchedulerManager {
    private static final String TAG = "ServiceInvokeNotificationSchedulerManager";
    /**
     * How long a task waits in reader.read before it checks its flag again, which bounds how long
     * a cleared task keeps running.
     */
    private static final long READ_TIMEOUT = 200;

    /**
     * Client id to the run flag of its task; an entry exists only while a task is meant to run,
     * which is what lets schedule ignore a client that is already scheduled.
     */
    private final ConcurrentHashMap<Long, AtomicBoolean> deliveries = new ConcurrentHashMap<Long, AtomicBoolean>();
    private final ExecutorService executor;

    public ServiceInvokeNotificationSchedulerManager() {
        final AtomicInteger count = new AtomicInteger();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Threads are numbered from a shared counter; as daemon threads they do not keep
                // the process alive.
                Thread thread = new Thread(r, "SINScheduler-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Starts delivering the client's notifications; a client already scheduled is left as it is.
     */
    public void schedule(final ClientInfo client) {
        final AtomicBoolean active = new AtomicBoolean(true);
        // putIfAbsent checks and registers in one atomic step, so two concurrent schedule calls
        // for the same id start only one task.
        if (deliveries.putIfAbsent(client.getId(), active) != null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AdvanceQueueReader<ServiceInvokeNotification> reader = client.getNotificationQueue().getReader();
                while (active.get()) {
                    ServiceInvokeNotification notification = reader.read(READ_TIMEOUT);
                    // The flag is checked again after the blocking read, so a notification that
                    // arrives just after cancel is dropped and not delivered.
                    if (notification == null || !active.get()) {
                        continue;
                    }
                    // A receiver that throws is logged and the loop goes on, so one failed
                    // delivery does not end the client's task.
                    try {
                        client.getReceiver().onNotification(notification);
                    } catch (Exception e) {
                        Log.e(TAG, "notification delivery failed: " + e.getMessage(), e);
                    }
                }
            }
        });
    }

    /**
     * Stops delivering to the client; notifications still queued are not delivered.
     */
    public void cancel(ClientInfo client) {
        // Removing the entry lets a later schedule for the same id start a fresh task while the
        // old one ends on its own cleared flag.
        AtomicBoolean active = deliveries.remove(client.getId());
        if (active != null) {
            active.set(false);
        }
    }

    public void shutdown() {
        for (AtomicBoolean active : deliveries.values()) {
            active.set(false);
        }
        // Tasks are not interrupted here; each ends once its current read returns and it sees its
        // cleared flag.
        deliveries.clear();
        executor.shutdown();
    }
}
