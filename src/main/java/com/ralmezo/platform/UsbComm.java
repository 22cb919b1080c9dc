/*
 * Keeps one process-wide USB link to the device in static state, built like the socket variant.
 * connect accepts only the address USB, opens a UsbDeviceClient and starts a reader thread. That
 * thread fills a shared byte queue which getData drains, and sendData writes directly to the
 * client. Each read takes at most 256 bytes and waits up to 2000 ms. A client state of 1 is routed
 * through MyExport.closeComm(3) before the outside listener is told. When the reader loop ends it
 * marks the UsbDeviceManager instance disconnected.
 */
package com.ralmezo.platform;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.vci.IClientStateListener;
import com.draronex.diagnostic.fwcom.vci.IDeviceClient;
import com.draronex.legacycore.UsbDeviceClient;
import com.draronex.legacycore.UsbDeviceManager;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class UsbComm {

    private static final String TAG = "UsbComm";
    private static CommType commType = CommType.Comm_USB;
    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<Byte>();
    private static final int READ_BUFFER_SIZE = 256;
    /**
     * Read timeout in milliseconds passed to every client.read call.
     */
    private static int DEFAULT_READ_TIMEOUT = 2000;
    private static byte[] readBuffer = new byte[READ_BUFFER_SIZE];
    private static IDeviceClient client = null;
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    private static IClientStateListener stateListener;
    private static Thread thread;

    public static void setStateListener(IClientStateListener listener) {
        stateListener = listener;
    }

    /**
     * The old reader is joined only when the link is already stopped, so a connect while running
     * never waits on the live reader. Any address other than exactly USB leaves result false but
     * still sets isRunning to true.
     */
    public static boolean connect(String address) {
        boolean result = false;
        Thread oldThread = thread;
        if (!isRunning.get() && oldThread != null && oldThread.isAlive() && oldThread != Thread.currentThread()) {
            try {
                oldThread.join();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
        if (!TextUtils.isEmpty(address) && address.equals("USB")) {
            if (client == null || !client.isConnected()) {
                // A client that exists but is no longer connected is closed before it is replaced.
                if (client != null) {
                    client.close();
                }
                client = new UsbDeviceClient();
                client.setStateListener((d, e) -> {
                    // Only state 1 goes through MyExport.closeComm; every state, including 1, is
                    // then passed to the outside listener.
                    if (d == 1){
                        Log.d(TAG,">>>>>>>>>>>>>>>>>执行closeComm:MyExport.COMM_TYPE_USB");
                        MyExport.closeComm(3);
                    }
                    if (null != stateListener) {
                        stateListener.onDeviceState(d, e);
                    }
                });
            }
            result = client.connect(address);
        }
        isRunning.set(true);
        if (result) {
            // A reader that is still alive is kept, so a reconnect while it runs does not start a
            // second thread.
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
     * Each read waits up to DEFAULT_READ_TIMEOUT, and a zero-length result just loops, so a close
     * is noticed at the next loop check after the current read returns.
     */
    private static Exception doRead() {
        Exception exception = null;
        while (isRunning.get()) {
            try {
                if (!client.isConnected()) {
                    throw new IOException("connection break");
                }
                int length = 0;
                if (commType == CommType.Comm_USB) {
                    length = client.read(readBuffer, 0, READ_BUFFER_SIZE, DEFAULT_READ_TIMEOUT);
                }
                if (length > 0) {
                    if (length > 1) {
                        // Single-byte reads are left out of the log to keep it short.
                        Log.d(TAG, "read usb data:" + length + "bytes.");
                    }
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
        Log.e(TAG, "USB 退出读取数据。。。。。。。。。。。");
        // Runs on every loop exit, whether from close or from an error, so the manager is marked
        // disconnected whenever the reader ends.
        UsbDeviceManager.getInstance().setDisConnected();;
        return exception;
    }

    public static boolean sendData(byte[] buffer) {
        if (null == client) {
            return false;
        }
        return client.write(buffer);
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
     * Same mapping as the socket variant: a queued byte becomes 0 to 255, and an empty queue or a
     * lost poll race gives 0xFFFF.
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
     * isRunning makes repeated calls close the client only once; the reader is not joined and
     * exits on its own after its current timed read.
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

    public static int getBytes(byte[] buffer, int start, int timeout) {
        return 0;
    }

    public enum CommType {
        Comm_Socket, Comm_USB
    }
}
