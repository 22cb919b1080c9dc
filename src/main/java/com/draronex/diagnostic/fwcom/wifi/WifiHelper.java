package com.draronex.diagnostic.fwcom.wifi;

import android.content.Context;
import android.net.DhcpInfo;

import java.util.Locale;

/**
 * Wi-Fi facts the VCI detection needs. A Wi-Fi VCI is an access point: once the device has joined
 * its network, the VCI is the gateway that network's DHCP handed out.
 */
public class WifiHelper {

    private final Context context;

    public WifiHelper(Context context) {
        this.context = context;
    }

    /**
     * The gateway address of the joined Wi-Fi network (e.g. "192.168.4.1"), null when the device
     * has no Wi-Fi or holds no DHCP lease.
     */
    public String getVciIp() {
        android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager)
                context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            return null;
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null || dhcpInfo.gateway == 0)
            return null;
        int address = dhcpInfo.gateway;
        // DhcpInfo holds the address with its first byte lowest.
        return String.format(Locale.ENGLISH, "%d.%d.%d.%d", address & 0xFF, (address >> 8) & 0xFF,
                (address >> 16) & 0xFF, (address >> 24) & 0xFF);
    }
}
