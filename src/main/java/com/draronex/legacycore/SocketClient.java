/*
 * Connects a TCP socket to a "host:port" address and reads and writes through its streams. The
 * connected flag and the socket field together decide isConnected. A failed read or write goes
 * through linkLost, which clears the flag, tells the listener and closes the socket. connect and
 * close lock the instance; read and write do not.
 */
package com.draronex.legacycore;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.vci.IClientStateListener;
import com.draronex.diagnostic.fwcom.vci.IDeviceClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * TCP client of a VCI reached over the network. The address is "host:port". A read or write that
 * finds the link broken reports state 1 with its error to the state listener once; close() does
 * not report.
 */
public class SocketClient implements IDeviceClient {

    private static final String TAG = "SocketClient";
    /**
     * Milliseconds allowed for the TCP connect.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    /**
     * Read wait in milliseconds, also used when a caller passes 0 or less.
     */
    private static final int DEFAULT_READ_TIMEOUT = 1000;
    private static final int STATE_LINK_LOST = 1;

    private volatile Socket socket;
    private InputStream input;
    private OutputStream output;
    private volatile boolean connected;
    private IClientStateListener stateListener;

    @Override
    public synchronized boolean connect(String address) {
        if (isConnected())
            return true;
        // The colon must come after the first character; the last colon splits, so "fe80::1:5000"
        // gives host "fe80::1" and port 5000.
        if (TextUtils.isEmpty(address) || address.lastIndexOf(':') <= 0)
            return false;

        int split = address.lastIndexOf(':');
        try {
            String host = address.substring(0, split);
            // A non-numeric port throws here and is caught below, so connect returns false.
            int port = Integer.parseInt(address.substring(split + 1).trim());
            Socket s = new Socket();
            s.setTcpNoDelay(true);
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            socket = s;
            input = s.getInputStream();
            output = s.getOutputStream();
            // Set only after both streams are obtained, so isConnected never reports a half-built
            // link.
            connected = true;
            return true;
        } catch (Exception e) {
            Log.d(TAG, "connect " + address + " failed: " + e.getMessage());
            closeSocket();
            return false;
        }
    }

    @Override
    public synchronized void close() {
        // The flag is cleared before the socket closes, so a read that fails because of this close
        // finds connected false in linkLost and is not reported.
        connected = false;
        closeSocket();
    }

    @Override
    public boolean isConnected() {
        Socket s = socket;
        return connected && s != null && s.isConnected() && !s.isClosed();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return read(buffer, offset, length, DEFAULT_READ_TIMEOUT);
    }

    @Override
    public int read(byte[] buffer, int offset, int length, int timeout) throws IOException {
        Socket s = socket;
        if (!isConnected() || s == null)
            throw new IOException("not connected");
        try {
            s.setSoTimeout(timeout > 0 ? timeout : DEFAULT_READ_TIMEOUT);
            int count = input.read(buffer, offset, length);
            // End of stream is turned into an IOException, so the catch below reports it as a lost
            // link.
            if (count < 0)
                throw new IOException("connection closed by peer");
            return count;
        } catch (SocketTimeoutException e) {
            // A timeout means no data yet and returns 0; the link stays up.
            return 0;
        } catch (IOException e) {
            linkLost(e);
            throw e;
        }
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
            linkLost(e);
            return false;
        }
    }

    @Override
    public void setStateListener(IClientStateListener listener) {
        this.stateListener = listener;
    }

    private void linkLost(IOException e) {
        // Only the first failure is reported; close() from the listener ends the link.
        if (!connected)
            return;
        // Clearing the flag first means a second failing read or write returns early above.
        connected = false;
        IClientStateListener listener = stateListener;
        if (listener != null)
            listener.onDeviceState(STATE_LINK_LOST, e);
        closeSocket();
    }

    private void closeSocket() {
        Socket s = socket;
        // The field is cleared before closing, so isConnected turns false at once.
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
