package com.draronex.diagnostic.fwcom.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.draronex.diagnostic.fwcom.MachineBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the USB host port for devices matching its vendor/product filters. A matching device
 * is enabled once the app holds the permission for it (asked for when it is attached) and
 * disabled when it is detached; both are reported to the receiver.
 */
public class UsbDeviceProvider extends MachineBase {

    private static final String TAG = "UsbDeviceProvider";

    /**
     * Reports of enabled (attached and permitted) and disabled (detached) devices.
     */
    public interface IUsbDeviceReceiver {
        void onUsbDeviceEnabled(UsbDeviceProvider provider, UsbDevice device);

        void onUsbDeviceDisabled(UsbDeviceProvider provider, UsbDevice device);
    }

    private final Context context;
    private final UsbManager usbManager;
    private final List<int[]> filters = new ArrayList<int[]>();
    private final String permissionAction;
    private volatile IUsbDeviceReceiver receiver;
    private BroadcastReceiver broadcastReceiver;

    public UsbDeviceProvider(Context context) {
        super(TAG);
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.permissionAction = context.getPackageName() + ".USB_PERMISSION";
    }

    public UsbDeviceProvider addFilter(int vendorId, int productId) {
        synchronized (filters) {
            filters.add(new int[]{vendorId, productId});
        }
        return this;
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    public void setReceiver(IUsbDeviceReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * The first attached device that matches a filter, permitted or not; null when none.
     */
    public UsbDevice findDevice() {
        if (usbManager == null || usbManager.getDeviceList() == null)
            return null;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (matches(device))
                return device;
        }
        return null;
    }

    public boolean hasPermission(UsbDevice device) {
        return usbManager != null && device != null && usbManager.hasPermission(device);
    }

    @Override
    protected void onStart() throws Exception {
        if (usbManager == null)
            throw new Exception("no usb host service");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null || !matches(device))
                    return;
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    enableOrAskPermission(device);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    postDisabled(device);
                } else if (permissionAction.equals(action)) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                        postEnabled(device);
                    else
                        Log.d(TAG, "usb permission denied for " + device.getDeviceName());
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(permissionAction);
        context.registerReceiver(broadcastReceiver, filter);

        // Devices plugged in before the start are handled as if attached now.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (matches(device))
                enableOrAskPermission(device);
        }
    }

    @Override
    protected void onStop() {
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    private void enableOrAskPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            postEnabled(device);
        } else {
            Intent intent = new Intent(permissionAction);
            intent.setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, 0));
        }
    }

    private boolean matches(UsbDevice device) {
        synchronized (filters) {
            for (int[] filter : filters) {
                if (device.getVendorId() == filter[0] && device.getProductId() == filter[1])
                    return true;
            }
        }
        return false;
    }

    private void postEnabled(UsbDevice device) {
        IUsbDeviceReceiver r = receiver;
        if (r != null) {
            try {
                r.onUsbDeviceEnabled(this, device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void postDisabled(UsbDevice device) {
        IUsbDeviceReceiver r = receiver;
        if (r != null) {
            try {
                r.onUsbDeviceDisabled(this, device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
