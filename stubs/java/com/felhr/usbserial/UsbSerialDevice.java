package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Stand-in for the USB-serial library com.felhr.usbserial (no registry serves it), with only the
 * members the project calls. It drives a CDC-ACM serial port: the first interface with a bulk IN
 * and a bulk OUT endpoint carries the data, and line settings go out as the CDC SET_LINE_CODING
 * request on the communication interface. Synchronous reads and writes are bulk transfers and
 * return their byte count, or a negative value on a timeout or an error, as the library does.
 * Chip-specific (CH34x) setup is not done; such a device gets the CDC requests only.
 */
public class UsbSerialDevice {

    private static final int CDC_SET_LINE_CODING = 0x20;
    private static final int CDC_SET_CONTROL_LINE_STATE = 0x22;
    private static final int CDC_REQUEST_TYPE = 0x21;
    private static final int CONTROL_TIMEOUT = 1000;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private boolean opened;

    private int baudRate = 9600;
    private int dataBits = 8;
    private int parity = 0;
    private int flowControl = 0;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /**
     * Null when the device or the connection is missing.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null)
            return null;
        return new UsbSerialDevice(device, connection);
    }

    /**
     * Claims the data interface (and the communication interface when there is one), sets the
     * line and raises DTR/RTS. False when the device has no bulk IN/OUT pair.
     */
    public boolean syncOpen() {
        if (opened)
            return true;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null)
                controlInterface = usbInterface;
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    in = endpoint;
                else
                    out = endpoint;
            }
            if (in != null && out != null && dataInterface == null) {
                dataInterface = usbInterface;
                inEndpoint = in;
                outEndpoint = out;
            }
        }
        if (dataInterface == null || !connection.claimInterface(dataInterface, true))
            return false;
        if (controlInterface != null && controlInterface != dataInterface)
            connection.claimInterface(controlInterface, true);
        opened = true;
        sendLineCoding();
        control(CDC_SET_CONTROL_LINE_STATE, 0x03, null);
        return true;
    }

    public void syncClose() {
        if (!opened)
            return;
        control(CDC_SET_CONTROL_LINE_STATE, 0x00, null);
        connection.releaseInterface(dataInterface);
        if (controlInterface != null && controlInterface != dataInterface)
            connection.releaseInterface(controlInterface);
        opened = false;
    }

    public int syncWrite(byte[] buffer, int timeout) {
        return syncWrite(buffer, 0, buffer.length, timeout);
    }

    public int syncWrite(byte[] buffer, int offset, int length, int timeout) {
        if (!opened)
            return -1;
        return connection.bulkTransfer(outEndpoint, buffer, offset, length, timeout);
    }

    public int syncRead(byte[] buffer, int timeout) {
        return syncRead(buffer, 0, buffer.length, timeout);
    }

    public int syncRead(byte[] buffer, int offset, int length, int timeout) {
        if (!opened)
            return -1;
        return connection.bulkTransfer(inEndpoint, buffer, offset, length, timeout);
    }

    /**
     * The baud rate used when the port is opened.
     */
    public void setInitialBaudRate(int rate) {
        this.baudRate = rate;
    }

    public void setBaudRate(int rate) {
        this.baudRate = rate;
        sendLineCoding();
    }

    public void setDataBits(int bits) {
        this.dataBits = bits;
        sendLineCoding();
    }

    /**
     * 0 none, 1 odd, 2 even, 3 mark, 4 space (the CDC codes).
     */
    public void setParity(int value) {
        this.parity = value;
        sendLineCoding();
    }

    /**
     * Kept only: CDC-ACM has no flow-control setting.
     */
    public void setFlowControl(int value) {
        this.flowControl = value;
    }

    private void sendLineCoding() {
        if (!opened)
            return;
        byte[] coding = new byte[]{
                (byte) (baudRate & 0xFF), (byte) ((baudRate >> 8) & 0xFF),
                (byte) ((baudRate >> 16) & 0xFF), (byte) ((baudRate >> 24) & 0xFF),
                0, // one stop bit
                (byte) parity,
                (byte) dataBits};
        control(CDC_SET_LINE_CODING, 0, coding);
    }

    private int control(int request, int value, byte[] data) {
        int index = controlInterface != null ? controlInterface.getId() : 0;
        return connection.controlTransfer(CDC_REQUEST_TYPE, request, value, index, data,
                data == null ? 0 : data.length, CONTROL_TIMEOUT);
    }
}
