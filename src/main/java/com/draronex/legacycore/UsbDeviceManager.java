package com.draronex.legacycore;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the USB devices the app works with: the USB VCI (0x0483:0x5740, device subclass 2),
 * reached through UsbComm, and the KC serial devices, each wrapped in a started KC501DeviceEx.
 * Enabled and disabled devices are passed on to the listeners.
 */
public class UsbDeviceManager implements UsbDeviceProvider.IUsbDeviceReceiver {

    private static final String TAG = "UsbDeviceManager";

    private static final UsbDeviceManager INSTANCE = new UsbDeviceManager();

    private UsbDeviceProvider provider;
    private volatile UsbDevice enabledDevice;
    private volatile KC501DeviceEx kc501Device;
    private volatile boolean connected;
    private final List<UsbDeviceProvider.IUsbDeviceReceiver> listeners =
            new ArrayList<UsbDeviceProvider.IUsbDeviceReceiver>();

    private UsbDeviceManager() {
    }

    public static UsbDeviceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts watching the USB port. Without a USB host service nothing is watched and no device
     * is ever found.
     */
    public synchronized void init(Context context) {
        if (provider == null) {
            provider = KC501DeviceEx.getKC501Provider(context);
            provider.setReceiver(this);
        }
        if (!provider.start())
            Log.d(TAG, "usb devices are not watched");
    }

    public synchronized void close() {
        if (provider != null)
            provider.stop();
        stopKc501Device();
        enabledDevice = null;
        connected = false;
    }

    public void addListener(UsbDeviceProvider.IUsbDeviceReceiver listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * The attached device that matches the filters, whether the app may use it yet or not.
     */
    public UsbDevice getUsbDevice() {
        UsbDeviceProvider p = provider;
        return p == null ? null : p.findDevice();
    }

    /**
     * True once an attached device has been enabled (the app holds its permission).
     */
    public boolean hasUsbDevice() {
        return enabledDevice != null;
    }

    /**
     * True while UsbComm holds an open link to the USB VCI.
     */
    public boolean isConnected() {
        return connected;
    }

    void setConnected() {
        connected = true;
    }

    public void setDisConnected() {
        connected = false;
    }

    public KC501DeviceEx getKc501Device() {
        return kc501Device;
    }

    UsbDevice getEnabledDevice() {
        return enabledDevice;
    }

    UsbDeviceProvider getProvider() {
        return provider;
    }

    @Override
    public void onUsbDeviceEnabled(UsbDeviceProvider provider, UsbDevice device) {
        Log.d(TAG, "usb device enabled: " + device.getDeviceName());
        enabledDevice = device;
        if (!isVciDevice(device)) {
            stopKc501Device();
            KC501DeviceEx kc = new KC501DeviceEx(provider, device);
            if (kc.start())
                kc501Device = kc;
        }
        for (UsbDeviceProvider.IUsbDeviceReceiver listener : snapshot()) {
            try {
                listener.onUsbDeviceEnabled(provider, device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUsbDeviceDisabled(UsbDeviceProvider provider, UsbDevice device) {
        Log.d(TAG, "usb device disabled: " + device.getDeviceName());
        UsbDevice current = enabledDevice;
        if (current != null && current.getDeviceName().equals(device.getDeviceName())) {
            enabledDevice = null;
            connected = false;
            stopKc501Device();
        }
        for (UsbDeviceProvider.IUsbDeviceReceiver listener : snapshot()) {
            try {
                listener.onUsbDeviceDisabled(provider, device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static boolean isVciDevice(UsbDevice device) {
        return device.getVendorId() == 0x0483 && device.getProductId() == 0x5740
                && device.getDeviceSubclass() == 2;
    }

    private void stopKc501Device() {
        KC501DeviceEx kc = kc501Device;
        kc501Device = null;
        if (kc != null)
            kc.stop();
    }

    private List<UsbDeviceProvider.IUsbDeviceReceiver> snapshot() {
        synchronized (listeners) {
            return new ArrayList<UsbDeviceProvider.IUsbDeviceReceiver>(listeners);
        }
    }
}
