/*
 * Runs a background thread that polls a USB serial device with blocking reads and queues a copy of
 * each non-empty read. onStart spawns the thread; onStop clears the running flag, interrupts and
 * forgets the thread, and empties the queue. The queue is a concurrent one, so another thread may
 * take from it while the reader adds.
 */
package com.draronex.legacycore;

import android.util.Log;

import com.draronex.diagnostic.fwcom.MachineBase;
import com.felhr.usbserial.UsbSerialDevice;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reads a USB serial port on its own thread while running and keeps what arrives, in order, up
 * to MAX_BUFFERED_READS reads (the oldest are dropped beyond that).
 */
public class UsbDataBufferedReaderEx extends MachineBase {

    private static final String TAG = "UsbDataBufferedReaderEx";
    private static final int READ_BUFFER_SIZE = 512;
    /**
     * Bounds each syncRead, so the loop rechecks the reading flag about every 500 ms once onStop
     * has cleared it.
     */
    private static final int READ_TIMEOUT = 500;
    private static final int MAX_BUFFERED_READS = 1024;

    private final UsbSerialDevice serial;
    private final ConcurrentLinkedQueue<byte[]> buffered = new ConcurrentLinkedQueue<byte[]>();
    /**
     * Volatile so the loop thread sees the false written by onStop.
     */
    private volatile boolean reading;
    private Thread thread;

    public UsbDataBufferedReaderEx(UsbSerialDevice serial) {
        super(TAG);
        this.serial = serial;
    }

    @Override
    protected void onStart() throws Exception {
        if (serial == null)
            throw new Exception("no serial device");
        reading = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, TAG);
        thread.start();
    }

    @Override
    protected void onStop() {
        reading = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        buffered.clear();
    }

    private void readLoop() {
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        while (reading) {
            int count = serial.syncRead(buffer, READ_TIMEOUT);
            // Zero or negative counts come back on a timeout or an error; the loop simply polls
            // again.
            if (count <= 0)
                continue;
            // The read buffer is reused, so each chunk is copied out at its own length: 37 bytes
            // read gives a 37-byte array.
            byte[] data = new byte[count];
            System.arraycopy(buffer, 0, data, 0, count);
            buffered.add(data);
            // When an add makes 1025 entries, the head is polled once, leaving the newest 1024.
            while (buffered.size() > MAX_BUFFERED_READS)
                buffered.poll();
        }
        Log.d(TAG, "usb reader stopped");
    }
}
