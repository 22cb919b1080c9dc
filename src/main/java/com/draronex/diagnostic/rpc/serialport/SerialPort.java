package com.draronex.diagnostic.rpc.serialport;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A serial device opened as its device file (for instance /dev/ttyS4). The line settings (baud
 * rate) are the device's own: the baud rate and port index are kept for the log only.
 */
public class SerialPort {
    private static final String TAG = "SerialPort";

    private final File device;
    private final int baudrate;
    private final int index;
    private FileInputStream input;
    private FileOutputStream output;
    private final byte[] readBuffer = new byte[256];

    /**
     * Opens the device for reading and writing; throws when it cannot be opened.
     */
    public SerialPort(File device, int baudrate, int index) throws IOException {
        this.device = device;
        this.baudrate = baudrate;
        this.index = index;
        input = new FileInputStream(device);
        try {
            output = new FileOutputStream(device);
        } catch (IOException e) {
            try {
                input.close();
            } catch (IOException closeError) {
                Log.e(TAG, "close: " + closeError.getMessage());
            }
            throw e;
        }
        Log.d(TAG, "opened " + device.getPath() + " baud " + baudrate + " index " + index);
    }

    /**
     * Waits for data and returns what arrived; an empty array at the end of the stream.
     */
    public byte[] read() throws IOException {
        int count = input.read(readBuffer);
        if (count <= 0) {
            return new byte[0];
        }
        return Arrays.copyOf(readBuffer, count);
    }

    /**
     * Writes the data; false when it could not be written.
     */
    public boolean send(byte[] data) {
        if (data == null) {
            return false;
        }
        try {
            output.write(data);
            output.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "send to " + device.getPath() + " failed: " + e.getMessage());
            return false;
        }
    }

    public void close() {
        try {
            input.close();
        } catch (IOException e) {
            Log.e(TAG, "close: " + e.getMessage());
        }
        try {
            output.close();
        } catch (IOException e) {
            Log.e(TAG, "close: " + e.getMessage());
        }
    }
}
