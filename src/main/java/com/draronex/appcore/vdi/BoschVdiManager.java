/*
 * Binding is split in two steps: bindSerialNo only queues the serial on the schedule handler, and
 * handleMessage does the blocking work when that message arrives, through discover and
 * broadcastAddresses. The listener list is shared between the caller's side and handleMessage and
 * is guarded by its own monitor. connectStateListener is set by init and read at the end of each
 * bind, so init must come before a bind for a success to be reported to it.
 */
package com.draronex.appcore.vdi;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.socket.BroadcastResponse;
import com.draronex.diagnostic.fwcom.socket.ISocketConnectState;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationSettings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Binds the app to a VDI (a network VCI reached on TCP port 2021) by its serial number. The serial
 * is broadcast as ASCII on UDP port 2021 of every local IPv4 network; the VDI with that serial
 * answers with it, and the address it answers from is kept in the user profile as the broadcast
 * response the detector connects to. The outcome goes to the listeners; a bind that found the VDI
 * is also reported to the connect-state listener given to init().
 */
public class BoschVdiManager extends ScheduleMachine {

    private static final String TAG = "BoschVdiManager";
    private static final int MSG_BIND = 1;
    /**
     * Destination port of the broadcast query.
     */
    private static final int DISCOVERY_PORT = 2021;
    /**
     * Total listening window in milliseconds; the deadline is only checked between receives, so a
     * bind that finds nothing may take up to about 3.5 seconds.
     */
    private static final int DISCOVERY_TIME = 3000;
    /**
     * Each receive waits at most 500 ms, so a silent network gives about six timeouts in one
     * window.
     */
    private static final int RECEIVE_TIMEOUT = 500;

    private final ApplicationEnvironment environment;
    /**
     * Read and written only under its own monitor.
     */
    private final List<IBindVdiResult> listeners = new ArrayList<IBindVdiResult>();
    /**
     * Volatile so the read at the end of handleMessage sees the value init wrote without taking a
     * lock.
     */
    private volatile ISocketConnectState connectStateListener;

    public BoschVdiManager(ApplicationEnvironment environment) {
        super(TAG);
        this.environment = environment;
    }

    /**
     * The application context is kept as the ISocketConnectState that hears about a successful
     * bind.
     */
    public void init(ApplicationContext applicationContext) {
        this.connectStateListener = applicationContext;
    }

    /**
     * Null and already-registered listeners are ignored, so each listener is called once per bind.
     */
    public void addEventListener(IBindVdiResult listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * The machine is started on demand; if it still has no handler, the request is dropped and no
     * listener hears of it.
     */
    public void bindSerialNo(String serialNo) {
        if (!isRunning())
            start();
        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null)
            return;
        handler.obtainMessage(MSG_BIND, serialNo).sendToTarget();
    }

    @Override
    protected void handleMessage(Message msg) {
        // Any other message is ignored.
        if (msg.what != MSG_BIND)
            return;
        String serialNo = (String) msg.obj;
        BindResult result = new BindResult();
        result.serialNo = serialNo;
        // A null or empty serial skips the network entirely; the trimmed serial is broadcast,
        // while result.serialNo keeps the text as given.
        result.ip = TextUtils.isEmpty(serialNo) ? null : discover(serialNo.trim());
        // Success means an address came back.
        result.isBin = !TextUtils.isEmpty(result.ip);

        // Only a found VDI replaces the stored response; a failed bind leaves the earlier address
        // in the profile.
        if (result.isBin) {
            BroadcastResponse response = new BroadcastResponse();
            response.setIp(result.ip);
            ApplicationSettings settings = environment.getSettings();
            settings.getUserProfile().setBocshResponse(response);
            settings.getUserProfile().setChanged(true);
            settings.persist();
        }
        Log.d(TAG, "bind vdi " + serialNo + ": " + result.ip);

        // Listeners are called on a copy, outside the lock, so one that adds a listener during its
        // callback does not disturb the loop.
        List<IBindVdiResult> copy;
        synchronized (listeners) {
            copy = new ArrayList<IBindVdiResult>(listeners);
        }
        for (IBindVdiResult listener : copy) {
            // A listener that throws is logged and the remaining ones are still called.
            try {
                listener.onBindVdiResult(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The connect state is reported after the listeners and only for a found VDI; a failure is
        // never reported to it.
        ISocketConnectState stateListener = connectStateListener;
        if (result.isBin && stateListener != null)
            stateListener.onConnectState(true);
    }

    /**
     * The address of the VDI that answered with this serial, null when none did in time.
     */
    private String discover(String serialNo) {
        // Characters outside ASCII are replaced by '?' in the query.
        byte[] query = serialNo.getBytes(StandardCharsets.US_ASCII);
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // Needed before sending to a broadcast address.
            socket.setBroadcast(true);
            socket.setSoTimeout(RECEIVE_TIMEOUT);
            // One query per broadcast address; with none, nothing is sent and the loop just waits
            // out the window and gives null.
            for (InetAddress broadcast : broadcastAddresses())
                socket.send(new DatagramPacket(query, query.length, broadcast, DISCOVERY_PORT));

            byte[] buffer = new byte[256];
            long end = System.currentTimeMillis() + DISCOVERY_TIME;
            while (System.currentTimeMillis() < end) {
                // A new packet on each pass, because receive shrinks a packet's length to the last
                // datagram's size; replies longer than 256 bytes are cut off.
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    // A timeout only sends the loop back to check the deadline.
                    continue;
                }
                String answer = new String(reply.getData(), reply.getOffset(), reply.getLength(),
                        StandardCharsets.US_ASCII).trim();
                // Replies with any other serial are skipped; matching ignores case and surrounding
                // whitespace, so query "ab12" matches reply "AB12\r\n".
                if (serialNo.equalsIgnoreCase(answer))
                    return reply.getAddress().getHostAddress();
            }
        } catch (Exception e) {
            // Failure to create the socket, list interfaces or send ends here and gives null, the
            // same as no answer.
            Log.e(TAG, "vdi discovery failed: " + e.getMessage());
        } finally {
            if (socket != null)
                socket.close();
        }
        return null;
    }

    private static List<InetAddress> broadcastAddresses() throws Exception {
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        // getNetworkInterfaces can return null when the device has no interfaces.
        while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface item = interfaces.nextElement();
            if (!item.isUp() || item.isLoopback())
                continue;
            for (InterfaceAddress address : item.getInterfaceAddresses()) {
                if (address.getBroadcast() != null)
                    addresses.add(address.getBroadcast());
            }
        }
        return addresses;
    }
}
