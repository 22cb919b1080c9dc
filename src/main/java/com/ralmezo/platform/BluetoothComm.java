/*
 * Keeps one static Bluetooth client session, classic or BLE depending on the supportBle flag, and
 * moves received bytes into a shared queue that callers drain by polling. connect runs
 * connectWrap, which runs doConnect and then starts a reader thread (doReadEx, then doRead) that
 * fills mQueue while isRunning is true. A read error, a failed write or a client state callback
 * reporting false calls close(e), which clears isRunning, closes the client and notifies the
 * listener. setStateListener and supportBle must be called before connect for them to take effect
 * on that connect.
 */
package com.ralmezo.platform;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.fwcom.bt.ble.BlueClientFactory;
import com.draronex.diagnostic.fwcom.communicate.IClient;
import com.draronex.legacycore.IBluetoothCommStateListener;
import com.draronex.legacycore.PrintLogUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothComm {
    private static final String TAG = "DRARONEX debug";
    private static Thread thread;
    private static int retryTimes=0;
    /**
     * Refreshed from PrintLogUtils on every doConnect; when true, doRead and sendData log each
     * buffer as hex.
     */
    private static boolean isPrint=false;
    private static Context context;
    private static IBluetoothCommStateListener stateListener;
    /**
     * Filled by the reader thread and emptied by getData and getBytes; bulk adds and polls hold
     * the queue's lock so one chunk is not interleaved with another.
     */
    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<Byte>();
    private static IClient client = null;
    /**
     * Set on every doConnect and read by doRead to pick the classic or BLE read call.
     */
    private static BlueClientFactory.BluetoothType type;
    private static boolean isSupportBle;
    /**
     * True while the reader loop should run; close only acts when it is set, so one session is
     * closed and reported once.
     */
    private static AtomicBoolean isRunning = new AtomicBoolean(false);

    public static void setContext(Context context) {
        BluetoothComm.context = context;
    }
    public static void setStateListener(IBluetoothCommStateListener listener) {
        stateListener = listener;
    }
    /**
     * Listener exceptions are caught and printed so a faulty listener cannot make connect fail.
     */
    private static void postOpened() {
        if (stateListener != null) {
            try {
                stateListener.onBluetoothCommOpened();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void supportBle(boolean isSupport){
        isSupportBle = isSupport;
    }
    private static void postClosed(Exception e) {
        if (stateListener != null) {
            try {
                stateListener.onBluetoothCommClosed(e);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
    /**
     * Returns false early if there is no adapter, the adapter is not on, the address is not valid,
     * or the remote device reports no name.
     */
    private static boolean doConnect(String addr) {
        isPrint= PrintLogUtils.getInstance().isPrint();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        if (adapter.getState() != BluetoothAdapter.STATE_ON) {
            return false;
        }
        BluetoothDevice device = null;
        if (BluetoothAdapter.checkBluetoothAddress(addr)) {
            device = adapter.getRemoteDevice(addr);
        }
        if (device == null || TextUtils.isEmpty(device.getName())) {
            return false;
        }
        // Discovery is cancelled before the connect starts.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        AtomicBoolean clientStatue = new AtomicBoolean(false);
        type =
                isSupportBle ? BlueClientFactory.BluetoothType.BLE : BlueClientFactory.BluetoothType.NORMAL;
        // Classic mode requires the address to be in the bonded list; if it is not, any existing
        // client is closed and the connect fails.
        if (type == BlueClientFactory.BluetoothType.NORMAL) {
            BluetoothDevice _device = BluetoothManager.findBoundDeviceByMac(addr);
            if (_device == null) {
                Log.e(TAG, ">>>>>>The pairing list does not exist");
                if (client != null) client.close();
                return false;
            }
        }
        // An already connected client is reused; a different address reconnects that same client,
        // and its state callback is registered again for this connect.
        if(client != null && client.isConnected()){
            if(!addr.equals(client.getAddress())) {
                client.close();
                client.setonClientState((state, status) -> {
                    clientStatue.set(true);
                    if(!state)
                        close(status);
                });
                client.connect(addr);
            }else{
                clientStatue.set(true);
            }
        }else{
            client = BlueClientFactory.newBuilder(type);
            client.setonClientState((state, status) -> {
                clientStatue.set(true);
                if(!state)
                    close(status);
            });
            client.connect(addr);
        }
        // BLE connects asynchronously: spin until the state callback fires
        if(type == BlueClientFactory.BluetoothType.BLE){
            while (true){
                if(clientStatue.get())break;
            }
        }else{
            // Classic connect is treated as finished at this point, so the result depends only on
            // client.isConnected().
            clientStatue.set(true);
        }

        return client.isConnected();
    }
    /**
     * Loops while isRunning is set; a dropped connection is turned into an IOException. Returns
     * the exception that ended the loop, or null when the loop ended because isRunning was
     * cleared.
     */
    private static Exception doRead() {
        byte[] buf = new byte[512];
        int len;
        Exception exc = null;// error
        while (isRunning.get()) {
            try {
                if (!client.isConnected()) {
                    throw new IOException("connection break");
                }
                len = 0;
                // Classic reads into the fixed 512-byte buffer; BLE returns a new array that
                // replaces buf, so len is that array's length, or 0 when the read returns null.
                if(type == BlueClientFactory.BluetoothType.NORMAL)
                    len = client.read(buf, 0, buf.length);
                else{
                    buf = client.read();
                    len = buf != null ? buf.length : 0;
                }
                if(isPrint){
                    logs(buf, "DRARONEX debug:read->",len);
                }
                if (len > 0) {
                    synchronized (mQueue) {
                        for (int i = 0; i < len; i++)
                            mQueue.add(buf[i]);
                    }
                }
            } catch (Exception e) {
                exc = e;
                Log.d(TAG, "蓝牙读取数据异常:" + e.getMessage());
                e.printStackTrace();
                break;
            }
        }
        return exc;
    }

    /**
     * Writes the first len bytes as two-digit uppercase hex followed by a space; for example,
     * bytes 0x0A and -1 give "0A FF ".
     */
    private static void logs(byte[] buf,String tag,int len) {
        if (buf != null && buf.length > 0) {
            StringBuilder sb = new StringBuilder(buf.length * 3);
            for (int i = 0; i < len; i++) {
                sb.append(String.format(Locale.ENGLISH, "%02X ",
                        buf[i] & 0xFF));
            }
            Log.d(tag, sb.toString());
        }
    }

    /**
     * Same hex format as logs, but returns the text instead of logging it.
     */
    private static String appendLog(byte[] bytes,int len) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < len; i++) {
            sb.append(String.format(Locale.ENGLISH, "%02X ", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Body of the reader thread; close is called only for an exception, because a null result
     * means close already ran.
     */
    private static void doReadEx(String addr) {
        Exception e = doRead();
        Log.d(TAG, "------------->退出" + addr + " 读数据....");
        if (e != null) {
            close(e);
        }
    }

    /**
     * If the previous reader has been told to stop but is still alive, this waits for it to exit
     * so that only one reader fills the queue.
     */
    private static boolean connectWrap(String addr) {
        Thread oldThread = thread;
        if (!isRunning.get() && oldThread != null && oldThread.isAlive() && oldThread != Thread.currentThread()) {
            try {
                oldThread.join();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
        if (!doConnect(addr))
            return false;
        isRunning.set(true);
        // A new reader starts only if no reader thread is alive.
        if (thread == null || !thread.isAlive()) {
            final String maddr = addr;
            thread = new Thread(() -> doReadEx(maddr));
            thread.start();
        }
        return true;
    }

    /**
     * The listener is notified only after a successful connect.
     */
    public static boolean connect(final String addr) {
        retryTimes=0;
        if (!connectWrap(addr)) {
            return false;
        }
        postOpened();
        return true;
    }

    /**
     * Returns false when not connected; a write exception closes the session and passes that
     * exception to the listener.
     */
    public static boolean sendData(byte[] buf) {
        if (!isConnected()){
            return false;
        }
        boolean r = false;
        try {
            if(isPrint){
                logs(buf, "DRARONEX debug:send->",buf.length);
            }
            client.write(buf);
            r = true;
        } catch (Exception e) {
            close(e);
            r = false;
        }
        return r;
    }
    /**
     * Returns 0xFFFF when the queue is empty; otherwise one byte mapped to 0–255, for example -1
     * becomes 255. Because a byte maps to at most 255, 0xFFFF never stands for data.
     */
    public static char getData() {
        int i;
        char c = 0xFFFF;
        if (mQueue.isEmpty())
            return c;
        try {
            i = mQueue.poll();
            if (i < 0)
                i = i + 256;
            c = (char) i;
        } catch (Exception e) {
            e.printStackTrace();
            c = 0xFFFF;
        }
        return c;
    }
    /**
     * Copies as many queued bytes as fit after offset. For example, with 10 queued bytes,
     * data.length 8 and offset 3, it copies n = 5 bytes. With wait > 0 it waits up to wait ms and
     * returns -1 if the queue is still empty; with no wait it returns 0 when the queue is empty.
     */
    public static int getBytes(byte[] data, int offset, int wait) {
        int i, n;
        byte b;
        if (mQueue.isEmpty() && wait > 0) {
            waitDataAvailable(wait);
        }
        if (mQueue.isEmpty()) {
            return wait > 0 ? -1 : 0;
        }
        synchronized (mQueue) {
            n = Math.min(mQueue.size(), data.length - offset);
            for (i = 0; i < n; i++) {
                b = mQueue.poll();
                if (b < 0)
                    b += 256;
                data[offset + i] = b;
            }
        }
        return n;
    }
    /**
     * Polls the queue until a byte arrives or wait milliseconds have passed.
     */
    private static void waitDataAvailable(int wait) {
        long lasttime = System.currentTimeMillis();
        while (mQueue.isEmpty()) {
            if (System.currentTimeMillis() - lasttime >= wait)
                break;
        }
    }

    public static void clearBuffer() {
        mQueue.clear();
    }

    public static boolean isConnected() {
        return client != null && client.isConnected();
    }
    /**
     * Both close methods lock the class, so concurrent closes are serialized.
     */
    public synchronized static void close() {
        Log.d(TAG, "------------->close");
        close(null);
    }

    /**
     * Does nothing unless a session is running with a live reader thread. Clearing isRunning
     * before closing the client makes the reader loop stop at its next check. The listener
     * receives e, which is null for a user-requested close.
     */
    public synchronized static void close(Exception e) {
        if (!isRunning.get()) return;
        if (thread == null || !thread.isAlive()) {
            return;
        }
        isRunning.set(false);
        if(client != null) client.close();
        postClosed(e);
    }
}
