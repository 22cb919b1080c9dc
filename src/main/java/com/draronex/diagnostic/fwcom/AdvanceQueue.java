package com.draronex.diagnostic.fwcom;

import java.util.LinkedList;

/**
 * Thread-safe first-in first-out queue. dequeue() never blocks and returns null when the queue is
 * empty; a reader from getReader() can also wait for the next item.
 */
public class AdvanceQueue<T> {
    private final LinkedList<T> items = new LinkedList<T>();
    private AdvanceQueueReader<T> reader;

    public AdvanceQueue() {
    }

    /**
     * Null items are ignored, because null is what dequeue() returns for an empty queue.
     */
    public void enqueue(T item) {
        if (item == null) {
            return;
        }
        synchronized (items) {
            items.addLast(item);
            items.notifyAll();
        }
    }

    public T dequeue() {
        synchronized (items) {
            return items.pollFirst();
        }
    }

    /**
     * Waits up to timeoutMillis for an item; null when none arrived in that time.
     */
    T dequeue(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (items) {
            while (items.isEmpty()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                items.wait(left);
            }
            return items.pollFirst();
        }
    }

    public boolean contains(T item) {
        synchronized (items) {
            return items.contains(item);
        }
    }

    public int size() {
        synchronized (items) {
            return items.size();
        }
    }

    public boolean isEmpty() {
        synchronized (items) {
            return items.isEmpty();
        }
    }

    public void clear() {
        synchronized (items) {
            items.clear();
        }
    }

    public synchronized AdvanceQueueReader<T> getReader() {
        if (reader == null) {
            reader = new AdvanceQueueReader<T>(this);
        }
        return reader;
    }
}
