package com.draronex.diagnostic.fwcom.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Set;

/**
 * Static helpers over the default Bluetooth adapter. On a device without Bluetooth every query
 * finds nothing and every switch fails.
 */
public class BluetoothManager {

    public static boolean isBluetoothAdapterEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Switches the adapter on when it is off.
     *
     * @return true when the adapter is on or is being switched on
     */
    public static boolean enableBluetoothAdapterIfNecessary() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;
        if (adapter.isEnabled())
            return true;
        return adapter.enable();
    }

    public static boolean enableBluetooth(boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;
        return enable ? adapter.enable() : adapter.disable();
    }

    /**
     * The paired devices; an empty list when there are none or no adapter.
     */
    public static ArrayList<BluetoothDevice> findAllBoundDevices() {
        ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return devices;
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded != null)
            devices.addAll(bonded);
        return devices;
    }

    public static BluetoothDevice findBoundDeviceByName(String name) {
        if (TextUtils.isEmpty(name))
            return null;
        for (BluetoothDevice device : findAllBoundDevices()) {
            if (name.equals(device.getName()))
                return device;
        }
        return null;
    }

    public static BluetoothDevice findBoundDeviceByMac(String mac) {
        if (TextUtils.isEmpty(mac))
            return null;
        for (BluetoothDevice device : findAllBoundDevices()) {
            if (mac.equalsIgnoreCase(device.getAddress()))
                return device;
        }
        return null;
    }

    /**
     * The device with this address, paired or not; null for an invalid address or no adapter.
     */
    public static BluetoothDevice getRemoteDevice(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac))
            return null;
        return adapter.getRemoteDevice(mac);
    }
}
