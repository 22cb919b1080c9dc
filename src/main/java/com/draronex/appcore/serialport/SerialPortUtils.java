/*
 * Opens a serial port as a process-wide singleton and reassembles the incoming bytes into checked
 * frames. open builds the port and, by default, starts a reader thread running run(). That thread
 * reads chunks and feeds each byte to parse. parse keeps bytes in mBody until they form a
 * three-byte header, a two-byte big-endian payload length, the payload and a one-byte additive
 * checksum, then hands each valid frame to ISerialMessage. Reopening drops the old port and
 * thread. The screen is kept on while the port is open and released on close.
 */
package com.draronex.appcore.serialport;

import android.util.Log;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.app.ScreenWakeupLocker;
import com.draronex.diagnostic.rpc.serialport.SerialPort;
import com.draronex.legacycore.PrintLogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SerialPortUtils implements Runnable {

    private final static String TAG = "SerialPort";
    /**
     * Written by open and close on the caller's thread and read by the reader loop, hence
     * volatile.
     */
    private volatile boolean isReceive;
    /**
     * Identifies the one reader allowed to keep running, so replacing or nulling it makes an older
     * thread exit its loop.
     */
    private volatile Thread readerThread;
    private SerialPort serialPort;
    private byte by0 = (byte) 0x80;
    private byte by1 = (byte) 0x50;
    private byte by2 = (byte) 0x54;
    /**
     * Partial frame buffer, synchronized because open and close clear it from a thread other than
     * the reader.
     */
    private List<Byte> mBody = Collections.synchronizedList(new ArrayList<Byte>());
    /**
     * Set only by the open overload that takes a listener. When it is null, valid frames are
     * checked and then dropped.
     */
    ISerialMessage iSerialMessage;
    boolean isPrint;

    private SerialPortUtils() {
        Log.d(TAG, ">>>>>>>>>>Create SerialPortUtils");
    }

    @Override
    public void run() {

        while (isReceive && serialPort != null && Thread.currentThread() == readerThread) {
            try {
                //读串口数据
                byte[] buffer = serialPort.read();
                logs(buffer, TAG + ":read->", buffer.length);

                // Checked again after the blocking read, so a reader replaced meanwhile does not
                // push bytes into the new reader's buffer.
                if (buffer != null && buffer.length > 0 && Thread.currentThread() == readerThread) {
                    for (int i = 0; i < buffer.length; i++) {
                        parse(buffer[i]);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, ">>>>>>>>>>接收异常：");
                e.printStackTrace();
            }
        }
        Log.e(TAG, ">>>>>>>>>>退出数据接收...");
    }

    private void parse(byte b) {
        mBody.add(b);

        // Slides the window one byte at a time until the header matches. For example, input 00 80
        // 50 drops 00, and the next 54 completes the header.
        if (mBody.size() == 3) {
            if (mBody.get(0) != by0 || mBody.get(1) != by1 || mBody.get(2) != by2) {
                mBody.remove(0);
            }
        }

        if (mBody.size() > 5) {
            // Big-endian payload length plus 6 for the header, length and checksum bytes. So
            // length bytes 00 04 mean a 10-byte frame.
            int len = (mBody.get(3) & 0xff) << 8 | mBody.get(4) & 0xff;
            len += 6;

            // A declared frame over 255 bytes is treated as a false header. It is discarded with
            // one more byte if the next three bytes are not a header, and scanning resumes.
            if (len > 0xff) {
                mBody.remove(0);
                mBody.remove(0);
                mBody.remove(0);
                if (mBody.get(0) != by0 || mBody.get(1) != by1 || mBody.get(2) != by2) {
                    mBody.remove(0);
                }
                return;
            }

            if (len == mBody.size()) {
                int count = mBody.size();
                byte[] buffers = new byte[count];
                for (int j = 0; j < count; ++j) {
                    buffers[j] = mBody.get(j);
                }
                // The buffer is cleared before the callback, so the next byte starts a fresh frame
                // even if the listener is slow.
                if (checkCmd(buffers)) {
                    mBody.clear();
                    if (iSerialMessage != null) {
                        iSerialMessage.onReceive(buffers);
                    }
                } else {
                    Log.e("error", ">>>>>>>>>>未知的命令");
                    LogBody();
                    Log.e("error", ">>>>>>>>>>未知的命令");
                    mBody.clear();
                }
            }
        }
    }

    private void LogBody() {
        int count = mBody.size();
        StringBuilder builder = new StringBuilder(count * 3);
        for (int j = 0; j < mBody.size(); ++j) {
            builder.append(String.format(Locale.ENGLISH, "%02X ", mBody.get(j) & 0xFF));
        }
        Log.e("error", builder.toString() + "," + System.currentTimeMillis());
    }

    /**
     * Sums all bytes except the last as signed values and keeps the low 8 bits, which equals the
     * unsigned sum mod 256. For example, 80 50 54 00 00 sums to -128+80+84 = 36, so the last byte
     * must be 0x24.
     */
    private static boolean checkCmd(byte[] data) {

        int i, total;
        for (i = 0, total = 0; i < data.length - 1; ++i) {
            total += data[i];
        }

        total &= 0xFF;
        return total == (data[data.length - 1] & 0xFF);
    }

    /**
     * Prints only the first count bytes, and nothing unless logging was enabled at the last open.
     */
    private void logs(byte[] data, String tag, int count) {
        if (!isPrint) {
            return;
        }
        if (data != null && data.length > 0) {
            StringBuilder builder = new StringBuilder(data.length * 3);
            for (int i = 0; i < count; ++i) {
                builder.append(String.format(Locale.ENGLISH, "%02X ", data[i] & 0xFF));
            }
            Log.d(tag, builder.toString() + "," + System.currentTimeMillis());
        }
    }

    /**
     * The holder class creates the instance on first use, with thread-safe initialization
     * guaranteed by class loading.
     */
    public static SerialPortUtils getInstance() {
        return SerialPortUtilsHolder.INSTANCE;
    }

    public void open(String deviceName, int baudrate, int ucSerialNumberIdx)
            throws IOException {
        open(deviceName, baudrate, ucSerialNumberIdx, true);
    }

    public void open(String deviceName, int baudrate, int ucSerialNumberIdx, ISerialMessage mSerialMessage)
            throws IOException {
        this.iSerialMessage = mSerialMessage;
        open(deviceName, baudrate, ucSerialNumberIdx, true);
    }

    /**
     * A previous port is closed first, and nulling readerThread makes its reader exit. With
     * isThread false no reader is started and the buffer is not cleared. The logging flag is
     * refreshed on each call.
     */
    public void open(String deviceName, int baudrate, int ucSerialNumberIdx, boolean isThread)
            throws IOException {
        if (serialPort != null) {
            isReceive = false;
            readerThread = null;
            serialPort.close();
            serialPort = null;
        }
        isPrint = PrintLogUtils.getInstance().isPrint();
        this.serialPort = new SerialPort(new File(deviceName), baudrate,
                ucSerialNumberIdx);
        isReceive = true;
        if (isThread) {
            mBody.clear();
            Log.e(TAG, ">>>>>>>>>>开始接收数据...");
            readerThread = new Thread(this);
            readerThread.start();
        }
        ScreenWakeupLocker.getInstance().keepScreenOn(ContextHolder.getContext());
    }

    /**
     * Only valid between open and close, because serialPort is null before open and after close.
     */
    public boolean send(byte[] data) {
        return serialPort.send(data);
    }

    /**
     * The reader leaves its loop only after its current read returns. Failures are swallowed, and
     * the screen lock is released even when no port was open.
     */
    public void close() {
        try {
            if (serialPort != null) {
                isReceive = false;
                mBody.clear();
                serialPort.close();
                serialPort = null;
            }
            ScreenWakeupLocker.getInstance().keepScreenOff();
        } catch (Exception e) {
        }
    }

    private static class SerialPortUtilsHolder {
        private static final SerialPortUtils INSTANCE = new SerialPortUtils();
    }
}
