/*
 * Opens the enabled USB VCI as a serial device at 115200 baud and gives blocking reads and writes
 * over it, each with a timeout. connect looks the device up in the UsbDeviceManager singleton and
 * marks that manager connected on success; close releases the serial device and then the
 * connection. After a failed transfer, read and write ask the manager whether the device is still
 * enabled, and only when it is not do they clear connected and notify the state listener.
 */
package com.draronex.legacycore;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;
import com.draronex.diagnostic.fwcom.vci.IClientStateListener;
import com.draronex.diagnostic.fwcom.vci.IDeviceClient;
import com.felhr.usbserial.UsbSerialDevice;

import java.io.IOException;

/**
 * Serial link to the USB VCI that UsbDeviceManager has enabled. The only address is "USB". The
 * link counts as lost when the device is no longer enabled; that is reported once as state 1.
 */
public class UsbDeviceClient implements IDeviceClient {

    private static final String TAG = "UsbDeviceClient";
    private static final String ADDRESS = "USB";
    private static final int BAUD_RATE = 115200;
    private static final int DEFAULT_READ_TIMEOUT = 1000;
    private static final int WRITE_TIMEOUT = 1000;
    private static final int STATE_LINK_LOST = 1;

    private UsbDevice device;
    private UsbDeviceConnection connection;
    private volatile UsbSerialDevice serial;
    private volatile boolean connected;
    private IClientStateListener stateListener;

    @Override
    public synchronized boolean connect(String address) {
        // An existing link returns true whatever address is passed; otherwise close() clears any
        // leftover serial device or connection before a fresh attempt.
        if (isConnected())
            return true;
        close();
        if (!ADDRESS.equals(address))
            return false;

        UsbDeviceManager manager = UsbDeviceManager.getInstance();
        UsbDeviceProvider provider = manager.getProvider();
        UsbDevice usbDevice = manager.getEnabledDevice();
        // The manager also enables non-VCI devices, so isVciDevice keeps those from being opened
        // here.
        if (provider == null || usbDevice == null || !UsbDeviceManager.isVciDevice(usbDevice))
            return false;

        // openDevice returns null when the device cannot be opened.
        UsbDeviceConnection usbConnection = provider.getUsbManager().openDevice(usbDevice);
        if (usbConnection == null)
            return false;
        UsbSerialDevice usbSerial = UsbSerialDevice.createUsbSerialDevice(usbDevice, usbConnection);
        if (usbSerial == null || !usbSerial.syncOpen()) {
            Log.d(TAG, "usb serial open failed");
            // Closed here because no field holds it yet; the fields are assigned only after every
            // step succeeds, so a failed connect leaves the client closed.
            usbConnection.close();
            return false;
        }
        // Eight data bits; 0 is the library's value for no parity and for flow control off.
        usbSerial.setBaudRate(BAUD_RATE);
        usbSerial.setDataBits(8);
        usbSerial.setParity(0);
        usbSerial.setFlowControl(0);

        device = usbDevice;
        connection = usbConnection;
        serial = usbSerial;
        connected = true;
        // This is what makes UsbDeviceManager.isConnected return true.
        manager.setConnected();
        return true;
    }

    @Override
    public synchronized void close() {
        // Cleared first so read and write, which do not take this lock, reject new calls once
        // close has begun.
        connected = false;
        if (serial != null) {
            serial.syncClose();
            serial = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
        device = null;
    }

    @Override
    public boolean isConnected() {
        return connected && serial != null;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return read(buffer, offset, length, DEFAULT_READ_TIMEOUT);
    }

    /**
     * A bulk transfer gives a negative count both on a timeout and on an error; it means a lost
     * link only when the device has gone from the manager.
     */
    @Override
    public int read(byte[] buffer, int offset, int length, int timeout) throws IOException {
        // Copied to a local so a concurrent close nulling the field cannot cause a
        // NullPointerException between the check and the call.
        UsbSerialDevice s = serial;
        if (!connected || s == null)
            throw new IOException("not connected");
        int count = s.syncRead(buffer, offset, length, timeout);
        if (count >= 0)
            return count;
        if (!stillEnabled()) {
            IOException e = new IOException("usb vci detached");
            linkLost(e);
            throw e;
        }
        // A negative count while the device is still enabled is treated as a timeout: 0 bytes and
        // no exception.
        return 0;
    }

    @Override
    public boolean write(byte[] data) {
        UsbSerialDevice s = serial;
        if (!connected || s == null || data == null)
            return false;
        // syncWrite gives a negative result on failure; the whole array is sent in one call.
        if (s.syncWrite(data, WRITE_TIMEOUT) >= 0)
            return true;
        if (!stillEnabled())
            linkLost(new IOException("usb vci detached"));
        return false;
    }

    @Override
    public void setStateListener(IClientStateListener listener) {
        this.stateListener = listener;
    }

    private boolean stillEnabled() {
        UsbDevice current = UsbDeviceManager.getInstance().getEnabledDevice();
        // device is null after close, so a closed client never counts as still enabled.
        UsbDevice mine = device;
        return current != null && mine != null && current.getDeviceName().equals(mine.getDeviceName());
    }

    private void linkLost(IOException e) {
        // The first failure clears connected, so a later failed read or write finds it false and
        // does not notify again.
        if (!connected)
            return;
        connected = false;
        IClientStateListener listener = stateListener;
        if (listener != null)
            listener.onDeviceState(STATE_LINK_LOST, e);
    }
}
