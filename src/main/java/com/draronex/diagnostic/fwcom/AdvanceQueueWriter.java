package com.draronex.diagnostic.fwcom;

/**
 * Writing end of an {@link AdvanceQueue}.
 */
public class AdvanceQueueWriter<T> {
    private final AdvanceQueue<T> queue;

    public AdvanceQueueWriter(AdvanceQueue<T> queue) {
        this.queue = queue;
    }

    public void write(T item) {
        queue.enqueue(item);
    }
}
