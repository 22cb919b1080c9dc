/*
 * Takes one BLE GATT link through connect, service discovery and notification setup, then exposes
 * it through the byte-stream methods of IClient. GATT callbacks arrive on another thread and first
 * check that their gatt is still the current one, so events from a closed or replaced link are
 * ignored. One scheduled daemon thread times out connect attempts and ends scans. Incoming
 * notifications are copied into a blocking queue that read() drains. write() splits data into
 * packets and, under writeLock, waits for each packet's write callback before it sends the next.
 */
package com.draronex.diagnostic.fwcom.bt.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.fwcom.communicate.ConnectionStatus;
import com.draronex.diagnostic.fwcom.communicate.IClient;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The BLE client of the app (one link at a time). connect() starts a GATT connection and returns;
 * the outcome is reported to the ConnectionStatus once the link is ready (services discovered,
 * notifications on) or has failed or timed out, and again (false) when a ready link drops. The
 * VCI's data arrives on the first characteristic that notifies and is sent, in 20-byte pieces, to
 * the first one that takes writes. It also scans for BLE devices.
 */
public class BlueClient extends IClient {

    private static final String TAG = "BlueClient";
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable value to it
     * turns notifications on at the peripheral.
     */
    private static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Milliseconds from connectGatt to a reported outcome before the attempt is torn down and
     * reported as failed.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_WAIT = 100;
    /**
     * Longest wait for one packet's write callback; once it passes, the next packet is sent anyway
     * and no error is returned.
     */
    private static final int WRITE_WAIT = 1000;
    /**
     * 20 bytes is the payload of one write at the default ATT MTU of 23, less the 3-byte header.
     */
    private static final int PACKET_SIZE = 20;

    private static final BlueClient INSTANCE = new BlueClient();

    private Context context;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, TAG);
                    thread.setDaemon(true);
                    return thread;
                }
            });
    /**
     * Copies of notification payloads, in arrival order, waiting for read().
     */
    private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
    private final Object writeLock = new Object();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothDevice device;
    private volatile BluetoothGattCharacteristic writeCharacteristic;
    private volatile boolean connected;
    /**
     * Set by every report; the connect timeout checks it so an attempt that already has an outcome
     * is not reported a second time.
     */
    private volatile boolean reported;
    /**
     * Set by onCharacteristicWrite under writeLock; write() waits on it for each packet.
     */
    private volatile boolean writeDone;
    /**
     * True while the write that enables notifications is in flight; the link is reported ready
     * only after its callback.
     */
    private volatile boolean descriptorPending;
    /**
     * Tail of a notification that did not fit the caller's buffer; it is handed out before
     * anything newer.
     */
    private byte[] leftover;
    private String address;
    private ConnectionStatus connectionStatus;
    /**
     * The callback of the running scan, or null; a scan timer uses it to tell whether its scan is
     * still the current one.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;

    private BlueClient() {
    }

    public static BlueClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The application context is kept when there is one, so the singleton does not hold a
        // short-lived context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The device of the current or last link, null before the first connect.
     */
    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    @Override
    public synchronized boolean connect(String address) {
        this.address = address;
        // Any earlier link is closed first; gatt becomes null, so late callbacks from the old link
        // fail the g != gatt check.
        closeGatt();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (context == null || adapter == null || address == null
                || !BluetoothAdapter.checkBluetoothAddress(address)) {
            report(false, new IOException("no bluetooth device " + address));
            return false;
        }
        // Per-attempt state is reset so data or an outcome from a previous link cannot leak into
        // this one.
        reported = false;
        descriptorPending = false;
        received.clear();
        leftover = null;
        device = adapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection now, not a background connection that
        // waits until the device shows up.
        gatt = device.connectGatt(context, false, gattCallback);
        if (gatt == null) {
            report(false, new IOException("gatt connect failed"));
            return false;
        }
        // The timeout acts only if this attempt is still the current one and has no outcome yet.
        // For example, if connect(A) is followed by connect(B) within 10 s, A's timer finds gatt
        // pointing to B's link and does nothing.
        final BluetoothGatt pending = gatt;
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                if (gatt == pending && !reported) {
                    closeGatt();
                    report(false, new IOException("ble connect timeout"));
                }
            }
        }, CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
        return true;
    }

    @Override
    public synchronized boolean close() {
        closeGatt();
        return true;
    }

    @Override
    public boolean isConnected() {
        // True only after discovery found both characteristics and the link was marked ready.
        return connected && gatt != null && writeCharacteristic != null;
    }

    @Override
    public boolean reConnect() {
        return connect(address);
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public boolean write(byte[] data) {
        if (!isConnected() || data == null)
            return false;
        synchronized (writeLock) {
            // 45 bytes, for example, go out as packets at offsets 0, 20 and 40, of sizes 20, 20
            // and 5.
            for (int offset = 0; offset < data.length; offset += PACKET_SIZE) {
                int size = Math.min(PACKET_SIZE, data.length - offset);
                byte[] packet = new byte[size];
                System.arraycopy(data, offset, packet, 0, size);
                // The fields are read again for each packet because closeGatt on another thread
                // can clear them in the middle of a send.
                BluetoothGatt g = gatt;
                BluetoothGattCharacteristic c = writeCharacteristic;
                if (g == null || c == null)
                    return false;
                // The flag is cleared before the write so that a true left over from the previous
                // packet cannot end this packet's wait early.
                writeDone = false;
                c.setValue(packet);
                if (!g.writeCharacteristic(c))
                    return false;
                long end = System.currentTimeMillis() + WRITE_WAIT;
                try {
                    // The loop covers spurious wakeups and ends on the callback or at the
                    // deadline; reaching the deadline is not treated as a failure.
                    while (!writeDone && System.currentTimeMillis() < end)
                        writeLock.wait(WRITE_WAIT);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies what has arrived, up to len bytes; 0 when nothing came within a short wait.
     */
    @Override
    public int read(byte[] buff, int index, int len) {
        // Held-over bytes are served before the queue so the stream keeps its order. A 20-byte
        // notification read with len 8 returns 8, keeps 12, then returns 8, keeps 4, then returns
        // 4.
        byte[] data = leftover != null ? leftover : read();
        leftover = null;
        if (data == null)
            return 0;
        int count = Math.min(len, data.length);
        System.arraycopy(data, 0, buff, index, count);
        if (count < data.length)
            leftover = Arrays.copyOfRange(data, count, data.length);
        return count;
    }

    /**
     * The next notification received, null when none came within a short wait.
     */
    @Override
    public byte[] read() {
        try {
            // Null when nothing arrives within READ_WAIT ms.
            return received.poll(READ_WAIT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    @Override
    public void setonClientState(ConnectionStatus mConnectionStatus) {
        this.connectionStatus = mConnectionStatus;
    }

    /**
     * Scans for BLE devices for timeout milliseconds; each advertisement goes to the callback,
     * then onSuccess. A running scan is stopped first.
     *
     * @return false when there is no adapter or it is off
     */
    public synchronized boolean scan(long timeout, final ScanCallback callback) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled())
            return false;
        // Replacing scanCallback makes the old scan's timer find a different callback and skip
        // both stopping the scan and onSuccess.
        stopLeScan();
        final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice found, int rssi, byte[] scanRecord) {
                callback.onScanning(found, rssi, scanRecord);
            }
        };
        // If the scan does not start, scanCallback stays null and no timer is scheduled.
        if (!adapter.startLeScan(leScanCallback))
            return false;
        scanCallback = leScanCallback;
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                // Only the scan this call started ends here; a stopped or newer one is left alone.
                synchronized (BlueClient.this) {
                    if (scanCallback != leScanCallback)
                        return;
                    adapter.stopLeScan(leScanCallback);
                    scanCallback = null;
                }
                // Called outside the lock, and only when this scan ran until its own timeout.
                callback.onSuccess();
            }
        }, timeout, TimeUnit.MILLISECONDS);
        return true;
    }

    public synchronized void stopLeScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (scanCallback != null && adapter != null)
            adapter.stopLeScan(scanCallback);
        scanCallback = null;
    }

    private void closeGatt() {
        // Fields are cleared before the disconnect so isConnected turns false at once and
        // callbacks from this gatt are ignored; close releases the GATT client.
        BluetoothGatt g = gatt;
        gatt = null;
        connected = false;
        writeCharacteristic = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    private void report(boolean state, Exception status) {
        // Set on any outcome, success or failure; listener exceptions are caught so they do not
        // escape into a GATT callback or the timer thread.
        reported = true;
        ConnectionStatus listener = connectionStatus;
        if (listener != null) {
            try {
                listener.onConnectionStatus(state, status);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The first characteristic that notifies feeds the read queue; the first one that takes
     * writes carries the data out.
     */
    private boolean prepareCharacteristics(BluetoothGatt g) {
        // Characteristics are searched in service order, and the first match of each kind wins.
        BluetoothGattCharacteristic notify = null;
        BluetoothGattCharacteristic write = null;
        for (BluetoothGattService service : g.getServices()) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                int p = c.getProperties();
                if (notify == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                    notify = c;
                if (write == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
                    write = c;
            }
        }
        if (notify == null || write == null)
            return false;
        // This only enables delivery on the phone's side; the descriptor write below turns
        // notifications on at the peripheral.
        g.setCharacteristicNotification(notify, true);
        BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // True only if the write was queued; with no descriptor, or a write that does not
            // start, ready is reported straight from onServicesDiscovered.
            descriptorPending = g.writeDescriptor(descriptor);
        }
        // Setting this does not yet make isConnected true; connected is set only when the link is
        // reported ready.
        writeCharacteristic = write;
        return true;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt)
                return;
            // Discovery starts only on a successful connect; a connected state with an error
            // status is not handled here, so the connect timeout settles it.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "ble disconnected, status " + status);
                // A drop before the link is ready lands here too; reporting it sets reported, so
                // the timeout then stays silent.
                closeGatt();
                report(false, new IOException("ble disconnected, status " + status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt)
                return;
            if (status == BluetoothGatt.GATT_SUCCESS && prepareCharacteristics(g)) {
                // While the descriptor write is pending, ready is reported by onDescriptorWrite
                // instead.
                if (!descriptorPending) {
                    connected = true;
                    report(true, null);
                }
            } else {
                closeGatt();
                report(false, new IOException("no vci service on the device"));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Clearing descriptorPending lets only the first descriptor callback after the enable
            // write mark the link ready.
            if (g != gatt || !descriptorPending)
                return;
            descriptorPending = false;
            connected = true;
            report(true, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // The value is cloned so this payload keeps its content when the characteristic
            // receives its next value.
            if (value != null && value.length > 0)
                received.add(value.clone());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (writeLock) {
                writeDone = true;
                // Wakes the write loop waiting on writeLock for this packet.
                writeLock.notifyAll();
            }
        }
    };
}
