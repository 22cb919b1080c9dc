package com.ralmezo.platform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test double of the native engine's comm side, used with @Config(shadows = ShadowMyExport.class)
 * so the Java comm layer runs without libdraronex: the library is not loaded and the natives the
 * VCI paths call act as the engine does (the contract the C stand-in implements). initComm and
 * closeComm drive BluetoothComm (comm 0), UsbComm (3) and SocketComm (4, 6); initBox (whose
 * answer shareGetVciType/Version give) and shareForceDownloadVci ask the VCI on the selected comm
 * in the VCI's frames (A5 5A | cmd | len BE | payload | sum8; answer cmd|0x80, status first).
 */
@Implements(MyExport.class)
public class ShadowMyExport {

    private static final int ANSWER_TIMEOUT_MS = 3000;
    private static final int DOWNLOAD_CHUNK = 512;

    private static volatile int comm = -1;
    private static volatile byte vciType;
    private static volatile short vciVersion;

    @Implementation
    protected static void __staticInitializer__() {
        MyExport.TAG = "MyExport";
        MyExport.connectState = ConnectState.ERROR_NONE;
        MyExport.CURRENT_CONNECT_TYPE = MyExport.COMM_TYPE_BT;
    }

    @Implementation
    protected static void setContext(android.content.Context context, android.content.res.AssetManager manager) {
    }

    @Implementation
    protected static void ignoreDownloadVci(boolean ignore) {
    }

    @Implementation
    protected static boolean initComm(int commType, String para) {
        switch (commType) {
            case MyExport.COMM_TYPE_BT:
                return BluetoothComm.connect(para);
            case MyExport.COMM_TYPE_USB:
                return UsbComm.connect(para);
            case MyExport.COMM_TYPE_VDISOCKET:
            case MyExport.COMM_TYPE_SOCKET:
                return SocketComm.connect(para);
            default:
                return false;
        }
    }

    @Implementation
    protected static void setComm(int commType) {
        comm = commType;
    }

    @Implementation
    protected static void closeComm(int commType) {
        if (commType == MyExport.COMM_TYPE_BT)
            BluetoothComm.close();
        else if (commType == MyExport.COMM_TYPE_USB)
            UsbComm.close();
        else if (commType == MyExport.COMM_TYPE_VDISOCKET || commType == MyExport.COMM_TYPE_SOCKET)
            SocketComm.close();
    }

    @Implementation
    protected static HashMap<String, String> initBox() {
        byte[] answer = exchange(0x01, new byte[0]);
        if (answer == null || answer.length < 5 || answer[0] != 0)
            return null;
        vciType = answer[1];
        vciVersion = (short) (((answer[2] & 0xFF) << 8) | (answer[3] & 0xFF));
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("SerialNo", new String(answer, 4, answer.length - 4, StandardCharsets.US_ASCII));
        result.put("VciType", String.valueOf(vciType & 0xFF));
        return result;
    }

    /**
     * As the last identification (initBox) found it.
     */
    @Implementation
    protected static byte shareGetVciType() {
        return vciType;
    }

    @Implementation
    protected static short shareGetVciVersion() {
        return vciVersion;
    }

    @Implementation
    protected static boolean shareForceDownloadVci(byte type, String file) {
        byte[] image;
        try {
            image = Files.readAllBytes(new File(file).toPath());
        } catch (IOException e) {
            return false;
        }
        int size = image.length;
        if (!ok(exchange(0x03, new byte[]{0, type, (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size})))
            return false;
        for (int offset = 0; offset < size; offset += DOWNLOAD_CHUNK) {
            int count = Math.min(DOWNLOAD_CHUNK, size - offset);
            byte[] payload = new byte[4 + count];
            payload[0] = (byte) (offset >> 24);
            payload[1] = (byte) (offset >> 16);
            payload[2] = (byte) (offset >> 8);
            payload[3] = (byte) offset;
            System.arraycopy(image, offset, payload, 4, count);
            if (!ok(exchange(0x04, payload)))
                return false;
        }
        if (!ok(exchange(0x05, new byte[0])))
            return false;
        // The VCI runs the new firmware: identify it again for its version.
        initBox();
        return true;
    }

    private static boolean ok(byte[] answer) {
        return answer != null && answer.length > 0 && answer[0] == 0;
    }

    /**
     * Sends one frame on the selected comm and returns the payload of its answer, null when
     * nothing (whole) came back in time.
     */
    private static byte[] exchange(int cmd, byte[] payload) {
        byte[] frame = new byte[6 + payload.length];
        frame[0] = (byte) 0xA5;
        frame[1] = 0x5A;
        frame[2] = (byte) cmd;
        frame[3] = (byte) (payload.length >> 8);
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        int sum = 0;
        for (int i = 2; i < frame.length - 1; i++)
            sum += frame[i] & 0xFF;
        frame[frame.length - 1] = (byte) sum;

        int selected = comm;
        clear(selected);
        if (!send(selected, frame))
            return null;
        byte[] in = new byte[0];
        long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            char c = receive(selected);
            if (c == 0xFFFF) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return null;
                }
                continue;
            }
            in = Arrays.copyOf(in, in.length + 1);
            in[in.length - 1] = (byte) c;
            if (in.length >= 5 && in.length == 6 + (((in[3] & 0xFF) << 8) | (in[4] & 0xFF))) {
                if ((in[2] & 0xFF) != (cmd | 0x80))
                    return null;
                return Arrays.copyOfRange(in, 5, in.length - 1);
            }
        }
        return null;
    }

    private static void clear(int selected) {
        if (selected == MyExport.COMM_TYPE_BT)
            BluetoothComm.clearBuffer();
        else if (selected == MyExport.COMM_TYPE_USB)
            UsbComm.clearBuffer();
        else
            SocketComm.clearBuffer();
    }

    private static boolean send(int selected, byte[] frame) {
        if (selected == MyExport.COMM_TYPE_BT)
            return BluetoothComm.sendData(frame);
        if (selected == MyExport.COMM_TYPE_USB)
            return UsbComm.sendData(frame);
        if (selected == MyExport.COMM_TYPE_VDISOCKET || selected == MyExport.COMM_TYPE_SOCKET)
            return SocketComm.sendData(frame);
        return false;
    }

    private static char receive(int selected) {
        if (selected == MyExport.COMM_TYPE_BT)
            return BluetoothComm.getData();
        if (selected == MyExport.COMM_TYPE_USB)
            return UsbComm.getData();
        return SocketComm.getData();
    }
}
