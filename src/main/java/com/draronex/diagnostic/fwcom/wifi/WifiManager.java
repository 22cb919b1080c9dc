package com.draronex.diagnostic.fwcom.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * Wi-Fi switching, scanning and joining a network. WifiConnect adds (or updates) the network
 * with its password and joins it; the progress goes to the OnConnectState: connecting while the
 * system works on it, success once it is connected to that network, failure when the password is
 * refused, the network cannot be added or the attempt ends disconnected.
 */
public class WifiManager {

    private static final String TAG = "WifiManager";

    public enum WifiConnectState {
        CONNECTED,
        CONNECTFAIL,
        PASSERROR
    }

    public interface IWifiConnectState {
        void Callback(WifiConnectState wifiConnectState);
    }

    public interface OnConnectState {
        void onFailed(NetworkInfo info);

        void onSuccess(NetworkInfo info);

        void onConnecting(NetworkInfo info);
    }

    private final Context context;
    private final android.net.wifi.WifiManager wifiManager;
    private WifiScanner scanner;
    private volatile OnConnectState onConnectState;
    private BroadcastReceiver connectReceiver;

    public WifiManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.wifiManager = (android.net.wifi.WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public synchronized WifiScanner getScanner() {
        if (scanner == null)
            scanner = new WifiScanner(context, wifiManager);
        return scanner;
    }

    public boolean isWifiEnabled() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    public boolean enableWifi(boolean enable) {
        return wifiManager != null && wifiManager.setWifiEnabled(enable);
    }

    public void setOnConnectState(OnConnectState onConnectState) {
        this.onConnectState = onConnectState;
    }

    /**
     * Joins the network; an empty password means an open network.
     */
    public synchronized void WifiConnect(String ssid, String password) {
        if (wifiManager == null || TextUtils.isEmpty(ssid)) {
            postFailed(null);
            return;
        }
        final String quotedSsid = "\"" + ssid + "\"";
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quotedSsid;
        if (TextUtils.isEmpty(password)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = "\"" + password + "\"";
        }

        int networkId = -1;
        List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
        if (configured != null) {
            for (WifiConfiguration existing : configured) {
                if (quotedSsid.equals(existing.SSID)) {
                    config.networkId = existing.networkId;
                    networkId = wifiManager.updateNetwork(config);
                    break;
                }
            }
        }
        if (networkId == -1)
            networkId = wifiManager.addNetwork(config);
        if (networkId == -1) {
            Log.d(TAG, "network " + ssid + " could not be added");
            postFailed(null);
            return;
        }

        listenForConnection(quotedSsid);
        wifiManager.disconnect();
        if (!wifiManager.enableNetwork(networkId, true) || !wifiManager.reconnect()) {
            stopListening();
            postFailed(null);
        }
    }

    private void listenForConnection(final String quotedSsid) {
        stopListening();
        connectReceiver = new BroadcastReceiver() {
            private boolean connecting;

            @Override
            public void onReceive(Context context, Intent intent) {
                if (android.net.wifi.WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    int error = intent.getIntExtra(android.net.wifi.WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
                    if (error == android.net.wifi.WifiManager.ERROR_AUTHENTICATING) {
                        stopListening();
                        postFailed(null);
                    }
                    return;
                }
                NetworkInfo info = intent.getParcelableExtra(android.net.wifi.WifiManager.EXTRA_NETWORK_INFO);
                if (info == null)
                    return;
                switch (info.getState()) {
                    case CONNECTING:
                        connecting = true;
                        postConnecting(info);
                        break;
                    case CONNECTED:
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null && quotedSsid.equals(wifiInfo.getSSID())) {
                            stopListening();
                            postSuccess(info);
                        }
                        break;
                    case DISCONNECTED:
                        if (connecting) {
                            stopListening();
                            postFailed(info);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(android.net.wifi.WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        context.registerReceiver(connectReceiver, filter);
    }

    private synchronized void stopListening() {
        if (connectReceiver != null) {
            context.unregisterReceiver(connectReceiver);
            connectReceiver = null;
        }
    }

    private void postConnecting(NetworkInfo info) {
        OnConnectState listener = onConnectState;
        if (listener != null)
            listener.onConnecting(info);
    }

    private void postSuccess(NetworkInfo info) {
        OnConnectState listener = onConnectState;
        if (listener != null)
            listener.onSuccess(info);
    }

    private void postFailed(NetworkInfo info) {
        OnConnectState listener = onConnectState;
        if (listener != null)
            listener.onFailed(info);
    }
}
