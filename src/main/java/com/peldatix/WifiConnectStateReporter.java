/*
 * Turns a Wi-Fi connection outcome into a WIFI_CONNECT_STATE event, sends its fastjson form to the
 * plugin, and then unregisters itself from the plugin's WifiManager.
 */
package com.peldatix;

import com.draronex.diagnostic.fwcom.wifi.WifiManager;

class WifiConnectStateReporter implements WifiManager.IWifiConnectState {
    final DiagnosticApplicationPlugin plugin;

    WifiConnectStateReporter(final DiagnosticApplicationPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void Callback(WifiManager.WifiConnectState wifiConnectState) {
        JavascriptEvent javascriptEvent = new JavascriptEvent().setCode("WIFI_CONNECT_STATE");
        // CONNECTED becomes 0, CONNECTFAIL 1 and PASSERROR 2; any other state leaves data null.
        if (wifiConnectState == WifiManager.WifiConnectState.CONNECTED) {
            javascriptEvent.setData(0);
        } else if (wifiConnectState == WifiManager.WifiConnectState.CONNECTFAIL) {
            javascriptEvent.setData(1);
        } else if (wifiConnectState == WifiManager.WifiConnectState.PASSERROR) {
            javascriptEvent.setData(2);
        }
        javascriptEvent.setFrom("WifiManager");
        // Uses toString rather than toStringJson, because data here is an Integer, which
        // toStringJson's String cast cannot take.
        this.plugin.retResult(javascriptEvent.toString(), true);
        // Once the listener is cleared, later state changes are not reported until a listener is
        // set again.
        this.plugin.wifiManager.setOnConnectState(null);
    }
}
