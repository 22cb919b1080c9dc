package com.draronex.diagnostic.fwcom.bt.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Results of a BlueClient scan: each advertisement seen, then onSuccess when the scan time is up
 * (not after stopLeScan).
 */
public interface ScanCallback {

    void onScanning(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onSuccess();
}
