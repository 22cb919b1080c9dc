/*
 * Wraps one USB serial device found by a UsbDeviceProvider, running as a ScheduleMachine whose
 * start and stop hooks acquire and release the USB resources. onStart finds a matching interface,
 * opens the device connection and builds the UsbSerialDevice. initDevice must then open the port;
 * until it succeeds every read and write returns false, -1 or an empty array. inikc configures the
 * port and starts a buffered reader over it. onStop tears everything down and clears the init
 * flags.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.Message;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;
import com.draronex.diagnostic.rpc.channels.UsbClientChannel;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class KC501DeviceEx extends ScheduleMachine {

    /**
     * Only the provider and device are stored; the interface, connection and serial object stay
     * null until onStart.
     */
    public KC501DeviceEx(UsbDeviceProvider usbDeviceProvider, UsbDevice usbDevice) {

        super("KC501DeviceEx");
        this.kc501Provider = usbDeviceProvider;
        this.usbClientChannel = null;
        this.usbDevice = usbDevice;
        this.usbDeviceConnection = null;
        this.usbInterface = null;
        this.syncRoot = null;
        isInit = new AtomicBoolean(false);
    }

    private static final String TAG = "KC501DeviceEx";

    /**
     * Lazily created by getKC501Provider and shared across instances; onStart uses the
     * per-instance kc501Provider instead.
     */
    private static UsbDeviceProvider USB_DEVICE_PROVIDER;
    private UsbDeviceProvider kc501Provider;

    private AtomicBoolean isInit;
    private UsbClientChannel usbClientChannel;
    private UsbDataBufferedReaderEx usbDataBufferedReaderEx = null;
    private IKC501DataReceiver dataReceiver;
    private UsbInterface usbInterface;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbDevice usbDevice;
    private Object syncRoot;

    /**
     * The filters are added only when the shared provider is first built; later calls ignore their
     * context argument and return the same instance.
     */
    public static UsbDeviceProvider getKC501Provider(Context context) {
        if (USB_DEVICE_PROVIDER == null) {
            USB_DEVICE_PROVIDER = new UsbDeviceProvider(context);
            USB_DEVICE_PROVIDER.addFilter(0x1A86, 0x7523)//KC100
                    .addFilter(0x1A86, 0x5523)
                    .addFilter(0x0483, 0x5740);//KC501
        }
        return USB_DEVICE_PROVIDER;
    }

    public IKC501DataReceiver getDataReceiver() {
        return dataReceiver;
    }

    public void setDataReceiver(IKC501DataReceiver dataReceiver) {
        this.dataReceiver = dataReceiver;
    }

    public UsbClientChannel getUsbClientChannel() {
        return usbClientChannel;
    }

    public UsbDataBufferedReaderEx getUsbDataBufferedReader() {
        return usbDataBufferedReaderEx;
    }

    @Override
    protected void onStart() throws Exception {
        // 获取USB设备中的接口
        usbInterface = findInterface(usbDevice);
        // Throwing here stops onStart before a connection is opened or super.onStart is reached.
        if (usbInterface == null) {
            throw new Exception("findInterface failed at KC501DeviceEx.onStart");
        }

        // 打开设备，获取 UsbDeviceConnection 对象，连接设备，用于后面的通讯
        usbDeviceConnection = kc501Provider.getUsbManager().openDevice(usbDevice);
        if (usbDeviceConnection == null) {
            throw new Exception("openDevice failed at KC501DeviceEx.onStart");
        }

        // The serial object is created but not opened here; initDevice opens it.
        serial = UsbSerialDevice.createUsbSerialDevice(usbDevice, usbDeviceConnection);

        super.onStart();
    }

    private UsbSerialDevice serial;
    /**
     * Set only by initDevice from syncOpen's result and cleared by close; every read and write
     * checks it first.
     */
    private boolean Connected;


    public boolean write(byte[] data) {
        if (!Connected)
            return false;

        // Uses a 1000 ms timeout.
        return write(data, 1000);
    }


    public boolean write(byte[] data, int timeout) {
        if (!Connected)
            return false;

        int result = serial.syncWrite(data, timeout);

        // A count of zero or less is failure; a partial write with a positive count still returns
        // true.
        return (result > 0);
    }

    public boolean write(byte[] buf, int off, int len) {
        if (!Connected)
            return false;

        return write(buf, off, len, 1000);

    }

    public boolean write(byte[] buf, int off, int len, int timeout) {
        if (!Connected)
            return false;

        int result = serial.syncWrite(buf, off, len, timeout);

        return (result > 0);

    }

    /**
     * Hex-dumps the first length bytes, e.g. {0x0A, 0xFF} with length 2 logs "0A FF ". Null or
     * empty data logs nothing.
     */
    private static void logs(String tag, byte[] data, int length) {

        if (data != null && data.length > 0) {
            StringBuilder builder = new StringBuilder(data.length * 3);
            for (int i = 0; i < length; i++) {
                builder.append(String.format(Locale.ENGLISH, "%02X ",
                        data[i] & 0xFF));
            }
            Log.d(tag, builder.toString());
        }

    }

    public int read(byte[] buf, int off, int len) {

        if (!Connected)
            return -1;

        return read(buf, off, len, DEFAULT_READ_TIMEOUT);
    }

    private int DEFAULT_TIMEOUT = 500;
    private int DEFAULT_READ_TIMEOUT = 3000;

    public int read(byte[] buf, int off, int len, int timeout) {

        if (!Connected)
            return -1;

        // The caller gets syncRead's count unchanged.
        int result = serial.syncRead(buf, off, len, timeout);

        return result;
    }


    /**
     * Reused across read(int) calls and allocated on first use with 512 bytes, so one call returns
     * at most 512 bytes.
     */
    private byte[] default_read_buf;
    private int DEFAULT_READ_BUFFER_SIZE = 512;

    public byte[] read() {
        if (!Connected)
            return new byte[]{};

        return read(DEFAULT_READ_TIMEOUT);

    }

    public byte[] read(int timeout) {
        if (!Connected)
            return new byte[]{};

        if (default_read_buf == null)
            default_read_buf = new byte[DEFAULT_READ_BUFFER_SIZE];

        int size = serial.syncRead(default_read_buf, timeout);

        if (size > 0) {
            // Copies out of the shared buffer so the caller's array is not overwritten by the next
            // read; a 20-byte read yields a 20-byte array.
            byte[] result = new byte[size];
            System.arraycopy(default_read_buf, 0, result, 0, size);
            return result;
        } else
            return new byte[]{};
    }

    /**
     * 寻找接口
     */
    private UsbInterface findInterface(UsbDevice dev) {
        // Returns the first interface whose class, subclass and protocol match. The triple wanted
        // depends only on the device vendor, so vendors 0x0483 and 0x28E9 use one triple and all
        // others use the second. A null device or no match yields null.
        if (dev == null)
            return null;

        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface usbInterface = dev.getInterface(i);
            // 精通数据传输接口以进行设备识别
            if (dev.getVendorId() == 0x0483 || dev.getVendorId() == 0x28E9) {
                if (usbInterface.getInterfaceClass() == 0x0A
                        && usbInterface.getInterfaceSubclass() == 0x0
                        && usbInterface.getInterfaceProtocol() == 0x0) {
                    return usbInterface;
                }

            } else {
                if (usbInterface.getInterfaceClass() == 0xFF
                        && usbInterface.getInterfaceSubclass() == 0x01
                        && usbInterface.getInterfaceProtocol() == 0x02) {
                    return usbInterface;
                }

            }
        }
        return null;
    }

    /**
     * Decided by vendor ID alone, so both 0x1A86 product IDs filtered by the provider map to
     * KC100.
     */
    public DeviceType getDeviceType() {
        if (usbDevice == null)
            return DeviceType.Unknown;

        int vid = usbDevice.getVendorId();

        switch (vid) {
            case 0x0483:

                return DeviceType.KC501;

            case 0x1A86:

                return DeviceType.KC100;

            case 0x28E9:

                return DeviceType.TOYOTA;

            default:
                return DeviceType.Unknown;
        }
    }

    private boolean runinitDevice;

    public boolean initDevice(int baudRate) {

        // The first call's result is cached until onStop, whatever the later baud rate. A failed
        // initDevice(9600) followed by initDevice(115200) returns false without retrying.
        if (runinitDevice)
            return initDeviceResult;

        runinitDevice = true;

        // A rate of zero or less leaves the serial object's initial rate unchanged.
        if (baudRate > 0)
            serial.setInitialBaudRate(baudRate);

        Connected = serial.syncOpen();
        this.isInit.set(Connected);
        initDeviceResult = Connected;
        return Connected;
    }

    /**
     * Differs from inikc in the flow-control value (1 rather than 0); it sets no baud rate and
     * starts no reader.
     */
    public void ini8x() {
        serial.setDataBits(8);
        serial.setParity(0);
        serial.setFlowControl(1);
    }

    public void inikc() {
        serial.setBaudRate(115200);
        serial.setDataBits(8);
        serial.setParity(0);
        serial.setFlowControl(0);

        // A reader is started only if none exists or the previous one stopped, so repeated calls
        // keep one reader on the port.
        if (usbDataBufferedReaderEx == null
                || !usbDataBufferedReaderEx.isRunning()) {
            usbDataBufferedReaderEx = new UsbDataBufferedReaderEx(serial);
            usbDataBufferedReaderEx.start();
        }
    }

    /**
     * Connected becomes false, so reads and writes stop. runinitDevice and the cached result are
     * reset only by onStop.
     */
    public boolean close() {
        if (serial != null) {
            Log.d(TAG, ">>>>>>>>>>>>>>>>>>>serial.syncClose");
            serial.syncClose();
            serial = null;
        }
        Connected = false;
        return true;
    }

    private boolean initDeviceResult;

    /**
     * Reports whether initDevice was attempted, not whether it succeeded.
     */
    public boolean isinitDevice() {
        return runinitDevice;
    }

    @Override
    protected void handleMessage(Message message) throws IOException {
    }

    @Override
    protected void onStop() {
        // Release runs in this order: serial port, client channel, buffered reader, interface,
        // then the connection itself.
        super.onStop();

        Log.d(TAG, ">>>>>>>>>停止相关服务...");

        close();

        if (usbClientChannel != null) {
            usbClientChannel.close();
            usbClientChannel = null;
        }

        if (usbDataBufferedReaderEx != null) {
            usbDataBufferedReaderEx.stop();
            usbDataBufferedReaderEx = null;
        }

        if (usbDeviceConnection != null) {
            if (usbInterface != null) {
                // The interface is released while the connection is still open, before it is
                // closed.
                usbDeviceConnection.releaseInterface(usbInterface);
                usbInterface = null;
            }
            usbDeviceConnection.close();
            usbDeviceConnection = null;
        }

        // With usbDevice null, a later onStart on this instance throws, because findInterface
        // returns null for a null device.
        if (usbDevice != null) {
            usbDevice = null;
        }

        if (syncRoot != null) {
            syncRoot = null;
        }

        this.isInit.set(false);
        runinitDevice = false;
        initDeviceResult = false;
        Log.d(TAG, ">>>>>>>>>完成停止...");
    }

}
