package com.draronex.legacycore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UserProfile;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothSocket;

import standin.vci.StandInVci;
import standin.vci.StandInVciServer;

/**
 * Test helper: puts the stand-in VCI where the device's state and the app's settings say a VCI
 * is, so the app's own detection finds it.
 */
public final class StandInVciLinks {

    private StandInVciLinks() {
    }

    /**
     * A Wi-Fi VCI: the device has joined a network whose DHCP gateway is 127.0.0.1, and the
     * stand-in listens there on the port the Wi-Fi detection dials.
     */
    public static StandInVciServer onWifi(Context context, StandInVci vci)
            throws IOException, InterruptedException {
        StandInVciServer server = null;
        // Another test run on this machine may hold the port for a moment.
        for (long deadline = System.currentTimeMillis() + 20000; server == null; ) {
            try {
                server = new StandInVciServer(vci, "127.0.0.1", 9999);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline)
                    throw e;
                Thread.sleep(100);
            }
        }
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1, first byte lowest
        shadowOf((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setDhcpInfo(dhcp);
        return server;
    }

    /**
     * A Bluetooth VCI: adapter on, the VCI paired and the user's last Bluetooth device, with the
     * stand-in behind its RFCOMM socket. Closing the result ends the link from the VCI's side.
     */
    public static Closeable onBluetooth(Application app, ApplicationSettings settings, final StandInVci vci,
                                        String mac) throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName("VCI");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        UserProfile.FavouriteBluetoothDevice favourite = new UserProfile.FavouriteBluetoothDevice();
        favourite.setName("VCI");
        favourite.setMac(mac);
        settings.getUserProfile().setLastBluetoothDevice(favourite);

        // Robolectric hands every RFCOMM request the same socket; its two pipes are the link.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket shadow = shadowOf(socket);
        final InputStream fromApp = shadow.getOutputStreamSink();
        final OutputStream toApp = shadow.getInputStreamFeeder();
        final Thread bridge = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        int count = fromApp.read(buffer);
                        if (count < 0)
                            return;
                        byte[] answer = vci.receive(buffer, 0, count);
                        if (answer.length > 0) {
                            toApp.write(answer);
                            toApp.flush();
                        }
                    } catch (InterruptedIOException stop) {
                        return;
                    } catch (IOException e) {
                        // A pipe whose last writer thread ended; wait for the next writer.
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException stop) {
                            return;
                        }
                    }
                }
            }
        }, "StandInVciBluetooth");
        bridge.setDaemon(true);
        bridge.start();
        return new Closeable() {
            @Override
            public void close() throws IOException {
                bridge.interrupt();
                toApp.close();
            }
        };
    }
}
