/*
 * Keeps one process-wide TCP link to the device in static state. connect opens a SocketClient and
 * starts a background thread that copies incoming bytes into a shared queue. Callers drain the
 * queue one byte at a time with getData, and sendData writes directly to the client. The reader
 * loop runs until close clears isRunning or the client reports a break. Any client state change
 * closes the link before it is forwarded to the registered listener.
 */
package com.ralmezo.platform;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.vci.IClientStateListener;
import com.draronex.diagnostic.fwcom.vci.IDeviceClient;
import com.draronex.legacycore.SocketClient;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class SocketComm {

    private static final String TAG = "SocketComm";
    private static CommType commType = CommType.Comm_Socket;
    /**
     * Unbounded; bytes stay queued until getData or clearBuffer removes them.
     */
    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<Byte>();
    private static final int READ_BUFFER_SIZE = 32;
    /**
     * Used only by the reader thread and reused on every read.
     */
    private static byte[] readBuffer = new byte[READ_BUFFER_SIZE];
    private static IDeviceClient client = null;
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    private static IClientStateListener stateListener;
    /**
     * The current reader thread, kept so a later connect can wait for the previous reader to exit.
     */
    private static Thread thread;

    public static void setStateListener(IClientStateListener listener) {
        stateListener = listener;
    }

    /**
     * A client that is still connected is reused and only asked to connect again; otherwise the
     * old reader is joined and the client is replaced. isRunning is set to true even when the
     * address is empty or connect fails.
     */
    public static boolean connect(String address) {
        boolean result = false;
        if (!TextUtils.isEmpty(address)) {
            if (client == null || !client.isConnected()) {
                // The current-thread check keeps a thread from joining itself.
                if (thread != null && thread.isAlive() && thread != Thread.currentThread()) {
                    try {
                        thread.join();
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                }
                client = new SocketClient();
                // Closing first stops the read loop before the outside listener sees the state
                // change.
                client.setStateListener((d, e) -> {
                    close();
                    if (null != stateListener) {
                        stateListener.onDeviceState(d, e);
                    }
                });
            }
            result = client.connect(address);
        }
        isRunning.set(true);
        if (result) {
            // A reader that is still alive is kept instead of starting a second one.
            if (thread == null || !thread.isAlive()) {
                thread = new Thread() {
                    @Override
                    public void run() {
                        doRead();
                    }
                };
                thread.start();
            }
        }
        return result;
    }

    /**
     * The loop ends on close, on a client that reports it is disconnected, or on any read
     * exception; run ignores the returned exception.
     */
    private static Exception doRead() {
        Log.e(TAG, "开始socket读取数据。。。。。。。。。。。");
        Exception exception = null;
        while (isRunning.get()) {
            try {
                if (!client.isConnected()) {
                    throw new IOException("connection break");
                }
                int length = 0;
                if (commType == CommType.Comm_Socket) {
                    length = client.read(readBuffer, 0, READ_BUFFER_SIZE);
                }
                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        mQueue.add(readBuffer[i]);
                    }
                }
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
                break;
            }
        }
        Log.e(TAG, "socket 退出读取数据。。。。。。。。。。。");
        return exception;
    }

    public static boolean sendData(byte[] buffer) {
        if (null == client) {
            return false;
        }
        return client.write(buffer);
    }

    public static int getBytes(byte[] buffer, int start, int timeout) {
        return 0;
    }

    private static void logs(byte[] buffer, String s, int len) {
        if (buffer != null && buffer.length > 0) {
            StringBuilder sb = new StringBuilder(buffer.length * 3);
            for (int i = 0; i < len; ++i)
                sb.append(String.format(Locale.ENGLISH, "%02X ", (buffer[i] & 0XFF)));
            Log.d(s, sb.toString());
        }
    }

    /**
     * Returns one byte as 0 to 255, or 0xFFFF when the queue is empty. For example, a queued
     * (byte)0xF0, which is -16, becomes 240. If another consumer empties the queue between the
     * check and poll, unboxing the null fails and the catch also returns 0xFFFF.
     */
    public static char getData() {
        int data = 0xffff;
        if (mQueue.isEmpty()) {
            return (char) 0xffff;
        }
        try {
            data = mQueue.poll();
            if (data < 0) {
                data += 256;
            }
        } catch (Exception e) {
            return (char) 0xffff;
        }
        return (char) data;
    }

    public static void clearBuffer() {
        mQueue.clear();
    }

    public static boolean isConnected() {
        return null == client ? false : client.isConnected();
    }

    public static synchronized void close() {
        close(null);
    }

    /**
     * isRunning makes repeated calls close the client only once. The reader thread is not joined;
     * it exits when its next loop check sees isRunning false.
     */
    public static synchronized void close(Exception e) {
        if (!isRunning.get()) {
            return;
        }
        isRunning.set(false);
        if (null != client) {
            client.close();
        }
        client = null;
    }

    public enum CommType {
        Comm_Socket, Comm_USB
    }

}
