package com.draronex.diagnostic.fwcom.wifi;

/**
 * One network of a Wi-Fi scan as the page gets it: name, access point address, signal level in
 * dBm and the security capabilities text (e.g. "[WPA2-PSK-CCMP][ESS]").
 */
public class WifiInformation {
    public String ssid;
    public String bssid;
    public int level;
    public String capabilities;
}
