/*
 * Scans over BLE for the VCI whose MAC the stored Bluetooth setting names and tells the listeners
 * whether it was seen. Each start creates its own completion flag, which the scan callbacks
 * capture, so a late callback from an earlier scan can only settle that scan. complete() claims
 * the flag with compareAndSet, which lets a match, the scan timeout and onStop race while only one
 * of them reports. After reporting, the scanner stops itself.
 */
package com.draronex.appcore.enhance;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.bt.ble.BlueClient;
import com.draronex.diagnostic.fwcom.bt.ble.ScanCallback;
import com.draronex.legacycore.LegacyVCIChannelParameterBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One BLE scan for the VCI the user chose last (its MAC in the user profile). start() begins the
 * scan; it ends when that VCI is seen, when the scan time is up or on stop(), and each ending is
 * reported once to the listeners (found or not), after which the scanner is stopped.
 */
public class BLeVCIScanner extends MachineBase {

    private static final String TAG = "BLeVCIScanner";
    /**
     * Duration handed to BlueClient.scan for each scan.
     */
    private static final long SCAN_TIME = 10000;

    public interface IBLeVCIScannerCallback {
        void onScanCompleted(boolean vciFound);
    }

    private final ApplicationContext applicationContext;
    private final List<IBLeVCIScannerCallback> listeners = new ArrayList<IBLeVCIScannerCallback>();
    /**
     * Starts as true so that onStop before any scan neither stops the radio nor reports.
     */
    private volatile AtomicBoolean completed = new AtomicBoolean(true);

    public BLeVCIScanner(ApplicationContext applicationContext) {
        super(TAG);
        this.applicationContext = applicationContext;
    }

    public void addListener(IBLeVCIScannerCallback listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeListener(IBLeVCIScannerCallback listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    protected void onStart() throws Exception {
        final String mac = LegacyVCIChannelParameterBuilder.getBluetoothParameter(
                applicationContext.getContext(),
                applicationContext.getEnvironmentBuilder().getEnvironment().getSettings());
        if (TextUtils.isEmpty(mac))
            throw new Exception("no vci chosen");

        final AtomicBoolean scanCompleted = new AtomicBoolean(false);
        completed = scanCompleted;
        boolean started = BlueClient.getInstance().scan(SCAN_TIME, new ScanCallback() {
            @Override
            public void onScanning(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // The MAC is compared ignoring case; the scan is stopped before reporting found.
                if (device != null && mac.equalsIgnoreCase(device.getAddress())) {
                    BlueClient.getInstance().stopLeScan();
                    complete(scanCompleted, true);
                }
            }

            @Override
            public void onSuccess() {
                // The end of the scan reports not found; after a match the flag is already set, so
                // nothing more is reported.
                complete(scanCompleted, false);
            }
        });
        if (!started) {
            // Marks this scan done so a later onStop does not report a scan that never ran.
            scanCompleted.set(true);
            throw new Exception("ble scan not started");
        }
        Log.d(TAG, "scanning for vci " + mac);
    }

    @Override
    protected void onStop() {
        if (!completed.get()) {
            BlueClient.getInstance().stopLeScan();
            complete(completed, false);
        }
    }

    private void complete(AtomicBoolean scanCompleted, boolean vciFound) {
        if (!scanCompleted.compareAndSet(false, true))
            return;
        List<IBLeVCIScannerCallback> copy;
        synchronized (listeners) {
            // Listeners are called on a copy, so they may add or remove themselves during the
            // callback.
            copy = new ArrayList<IBLeVCIScannerCallback>(listeners);
        }
        for (IBLeVCIScannerCallback listener : copy) {
            try {
                listener.onScanCompleted(vciFound);
            } catch (Exception e) {
                // A failing listener does not keep the others from being told.
                e.printStackTrace();
            }
        }
        // If stop() leads back to onStop, the flag is already set and onStop returns without
        // reporting again.
        stop();
    }
}
