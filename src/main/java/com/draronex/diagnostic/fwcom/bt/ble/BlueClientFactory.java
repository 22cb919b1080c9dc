/*
 * Picks the client for a link type and holds the classic Bluetooth client. SppClient opens an
 * RFCOMM socket on the standard serial-port UUID, blocks until it is connected, and reports the
 * outcome to its ConnectionStatus. Reads and writes go straight to the socket streams. A failing
 * read or write goes through lost(), which closes the socket and reports the drop once. close()
 * clears the connected flag first, so errors caused by its own shutdown are not reported.
 */
package com.draronex.diagnostic.fwcom.bt.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.draronex.diagnostic.fwcom.communicate.ConnectionStatus;
import com.draronex.diagnostic.fwcom.communicate.IClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Makes the Bluetooth client for a link type: the BLE client is the BlueClient singleton, a
 * classic link gets a new serial-port (SPP) client.
 */
public class BlueClientFactory {

    public enum BluetoothType {
        NORMAL,
        BLE
    }

    /**
     * BLE always returns the shared singleton, so all BLE callers share one link and one listener;
     * NORMAL gets a separate new SppClient on each call.
     */
    public static IClient newBuilder(BluetoothType type) {
        if (type == BluetoothType.BLE)
            return BlueClient.getInstance();
        return new SppClient();
    }

    /**
     * RFCOMM client on the serial port profile. connect() blocks until the link is up or failed
     * and reports the outcome; a read that finds the link ended returns -1, leaves the client
     * disconnected and reports the loss.
     */
    private static class SppClient extends IClient {

        private static final String TAG = "SppClient";
        /**
         * The well-known Serial Port Profile service UUID.
         */
        private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        private volatile BluetoothSocket socket;
        private InputStream input;
        private OutputStream output;
        private volatile boolean connected;
        private String address;
        private ConnectionStatus connectionStatus;

        @Override
        public synchronized boolean connect(String address) {
            this.address = address;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
                report(false, new IOException("no bluetooth device " + address));
                return false;
            }
            BluetoothSocket s = null;
            try {
                BluetoothDevice device = adapter.getRemoteDevice(address);
                s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks until the link is made or fails; the socket is stored in the field only
                // after it succeeds.
                s.connect();
                socket = s;
                input = s.getInputStream();
                output = s.getOutputStream();
                connected = true;
            } catch (Exception e) {
                Log.d(TAG, "connect " + address + " failed: " + e.getMessage());
                // closeSocket clears the field; s is closed on its own because a socket that
                // failed to connect was never stored.
                closeSocket();
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
                report(false, e);
                return false;
            }
            // Reported after the try, so an exception thrown by the listener is not taken as a
            // failed connect; it reaches the caller.
            report(true, null);
            return true;
        }

        @Override
        public synchronized boolean close() {
            // Cleared before the socket closes, so a blocked read that fails because of this close
            // finds connected false in lost() and reports nothing.
            connected = false;
            closeSocket();
            return true;
        }

        @Override
        public boolean isConnected() {
            return connected && socket != null;
        }

        @Override
        public boolean reConnect() {
            // connect on its own replaces the socket field without closing it, so the old link is
            // closed here first.
            close();
            return connect(address);
        }

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public boolean write(byte[] data) {
            if (!isConnected() || data == null)
                return false;
            try {
                output.write(data);
                output.flush();
                return true;
            } catch (IOException e) {
                lost(e);
                return false;
            }
        }

        @Override
        public int read(byte[] buff, int index, int len) {
            if (!isConnected())
                return -1;
            try {
                // Blocks until data arrives; -1 means the stream ended, which counts as a lost
                // link.
                int count = input.read(buff, index, len);
                if (count < 0)
                    lost(new IOException("connection break"));
                return count;
            } catch (IOException e) {
                lost(e);
                return -1;
            }
        }

        @Override
        public byte[] read() {
            // Each call returns at most 512 bytes; end of stream, an error or no link give an
            // empty array.
            byte[] buffer = new byte[512];
            int count = read(buffer, 0, buffer.length);
            if (count <= 0)
                return new byte[0];
            byte[] result = new byte[count];
            System.arraycopy(buffer, 0, result, 0, count);
            return result;
        }

        @Override
        public void setonClientState(ConnectionStatus mConnectionStatus) {
            this.connectionStatus = mConnectionStatus;
        }

        private void report(boolean state, Exception status) {
            ConnectionStatus listener = connectionStatus;
            // Unlike BlueClient, exceptions from the listener are not caught and reach the caller.
            if (listener != null)
                listener.onConnectionStatus(state, status);
        }

        /**
         * The link ended while connected: the socket is closed and the loss reported. After close()
         * nothing is reported.
         */
        private void lost(Exception e) {
            // The flag check makes a loss reported only once, and never after close().
            if (!connected)
                return;
            connected = false;
            closeSocket();
            report(false, e);
        }

        private void closeSocket() {
            // The field is cleared before closing, so isConnected turns false straight away.
            BluetoothSocket s = socket;
            socket = null;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
