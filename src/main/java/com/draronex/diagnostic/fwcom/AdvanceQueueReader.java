package com.draronex.diagnostic.fwcom;

/**
 * Reading end of an {@link AdvanceQueue}.
 */
public class AdvanceQueueReader<T> {
    private final AdvanceQueue<T> queue;

    public AdvanceQueueReader(AdvanceQueue<T> queue) {
        this.queue = queue;
    }

    /**
     * The next item, or null at once when the queue is empty.
     */
    public T read() {
        return queue.dequeue();
    }

    /**
     * The next item, waiting up to timeoutMillis for one; null when none came or the thread was
     * interrupted.
     */
    public T read(long timeoutMillis) {
        try {
            return queue.dequeue(timeoutMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
