package com.draronex.appcore.device;

import android.hardware.usb.UsbDevice;

/**
 * A USB device the app works with was enabled (onOff true) or went away (false).
 */
public interface IUsbstateListener {

    void onUsbDevice(UsbDevice usbDevice, boolean onOff);
}
