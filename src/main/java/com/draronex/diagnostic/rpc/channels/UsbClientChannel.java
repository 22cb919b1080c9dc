package com.draronex.diagnostic.rpc.channels;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

/**
 * A claimed interface of an open USB device connection, used as a channel to a USB client.
 * close() releases the interface and closes the connection; later calls do nothing.
 */
public class UsbClientChannel {

    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;

    public UsbClientChannel(UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.connection = connection;
        this.usbInterface = usbInterface;
    }

    public synchronized void close() {
        if (connection == null)
            return;
        if (usbInterface != null)
            connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
        usbInterface = null;
    }
}
