/*
 * Keeps one broadcast receiver for scan-result and Wi-Fi-state broadcasts and asks the system to
 * scan. Each result broadcast is turned into a list of WifiInformation for the notification.
 * startScan registers the receiver and stopScan unregisters it, and both lock the instance. The
 * notification can be swapped at any time, so each callback reads it once into a local.
 */
package com.draronex.diagnostic.fwcom.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for Wi-Fi networks between startScan and stopScan: every scan result the system
 * broadcasts and every change of the Wi-Fi state (android.net.wifi.WifiManager.WIFI_STATE_*)
 * goes to the notification. A scan is started again whenever Wi-Fi comes on.
 */
public class WifiScanner {

    public interface IWifiScannerNotification {
        void onWifiStateChanged(int wifiState);

        void onWifiScanResult(List<WifiInformation> networks);
    }

    private final Context context;
    private final android.net.wifi.WifiManager wifiManager;
    /**
     * Volatile so a setter on one thread is seen by the receiver thread; callbacks copy it to a
     * local so the null check and the call use the same value.
     */
    private volatile IWifiScannerNotification notification;
    private BroadcastReceiver receiver;

    WifiScanner(Context context, android.net.wifi.WifiManager wifiManager) {
        this.context = context;
        this.wifiManager = wifiManager;
    }

    public void setNotification(IWifiScannerNotification notification) {
        this.notification = notification;
    }

    public synchronized void startScan() {
        // With no WifiManager nothing is registered, so no notification ever arrives.
        if (wifiManager == null)
            return;
        // The receiver is registered only on the first call; later calls just request another
        // scan, so broadcasts are not delivered twice.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                        postScanResult();
                    } else if (android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                        int state = intent.getIntExtra(android.net.wifi.WifiManager.EXTRA_WIFI_STATE,
                                android.net.wifi.WifiManager.WIFI_STATE_UNKNOWN);
                        IWifiScannerNotification n = notification;
                        if (n != null)
                            n.onWifiStateChanged(state);
                        // Turning Wi-Fi on requests a scan here, so results arrive without calling
                        // startScan again.
                        if (state == android.net.wifi.WifiManager.WIFI_STATE_ENABLED)
                            wifiManager.startScan();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
            context.registerReceiver(receiver, filter);
        }
        wifiManager.startScan();
    }

    public synchronized void stopScan() {
        if (receiver != null) {
            // Clearing the field lets a later startScan register again; calling stopScan twice, or
            // before startScan, does nothing.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void postScanResult() {
        IWifiScannerNotification n = notification;
        if (n == null)
            return;
        List<WifiInformation> networks = new ArrayList<WifiInformation>();
        List<ScanResult> results = wifiManager.getScanResults();
        // A null result list still leads to an empty list being delivered.
        if (results != null) {
            for (ScanResult result : results) {
                // Entries with a null or empty SSID are dropped, so a scan holding only such
                // entries delivers an empty list.
                if (TextUtils.isEmpty(result.SSID))
                    continue;
                WifiInformation information = new WifiInformation();
                information.ssid = result.SSID;
                information.bssid = result.BSSID;
                information.level = result.level;
                information.capabilities = result.capabilities;
                networks.add(information);
            }
        }
        n.onWifiScanResult(networks);
    }
}
