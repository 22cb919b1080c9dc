/*
 * Reads the device's IPv4 default gateway, interface netmask and first or second DNS server as
 * dotted text. Gateway and DNS come from the link properties that getLinkProperties finds through
 * ConnectivityManager. That lookup uses the active network when given null, or the network whose
 * interface name matches. The netmask comes straight from NetworkInterface. Each public method
 * returns "" when no context, network, interface or IPv4 value is found, or when the lookup
 * throws.
 */
package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;

/**
 * IPv4 settings of the device's network interfaces, as dotted text ("" when unknown).
 */
public class IPUtils {
    private static final String TAG = "IPUtils";

    /**
     * Gateway of the default route of the active network.
     */
    public static String getGateWay() {
        // Passing null selects the active network; IPv6 default routes are skipped, so the first
        // default route with an IPv4 gateway wins.
        LinkProperties lp = getLinkProperties(null);
        if (lp == null) {
            return "";
        }
        for (RouteInfo route : lp.getRoutes()) {
            InetAddress gateway = route.getGateway();
            if (route.isDefaultRoute() && gateway instanceof Inet4Address) {
                return gateway.getHostAddress();
            }
        }
        return "";
    }

    /**
     * Netmask of the interface's IPv4 address, e.g. "255.255.255.0".
     */
    public static String getIpAddrMaskForInterfaces(String interfaceName) {
        try {
            NetworkInterface ni = NetworkInterface.getByName(interfaceName);
            if (ni == null) {
                return "";
            }
            for (InterfaceAddress address : ni.getInterfaceAddresses()) {
                if (address.getAddress() instanceof Inet4Address) {
                    // Only the interface's first IPv4 address is used, and further addresses are
                    // ignored.
                    int prefix = address.getNetworkPrefixLength();
                    long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
                    return MiscUtils.longToIP(mask);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getIpAddrMaskForInterfaces: " + e.getMessage());
        }
        return "";
    }

    public static String getLocalDNS(String interfaceName) {
        return getDns(interfaceName, 0);
    }

    public static String getLocalDNS2(String interfaceName) {
        return getDns(interfaceName, 1);
    }

    private static String getDns(String interfaceName, int index) {
        LinkProperties lp = getLinkProperties(interfaceName);
        if (lp == null) {
            return "";
        }
        // i counts only IPv4 servers, so index 1 means the second IPv4 server even when an IPv6
        // server sits between them in the list.
        int i = 0;
        for (InetAddress dns : lp.getDnsServers()) {
            if (dns instanceof Inet4Address) {
                if (i == index) {
                    return dns.getHostAddress();
                }
                i++;
            }
        }
        return "";
    }

    /**
     * Link properties of the network on the named interface, or of the active network for null.
     */
    private static LinkProperties getLinkProperties(String interfaceName) {
        // Without a context from ContextHolder nothing can be looked up, and callers then return
        // "".
        Context context = ContextHolder.getContext();
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return null;
            }
            if (interfaceName == null) {
                Network active = cm.getActiveNetwork();
                return active == null ? null : cm.getLinkProperties(active);
            }
            // Every network is scanned, and the first one whose link properties report the
            // requested interface name is returned.
            Network[] networks = cm.getAllNetworks();
            for (Network network : networks) {
                LinkProperties lp = cm.getLinkProperties(network);
                if (lp != null && interfaceName.equals(lp.getInterfaceName())) {
                    return lp;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getLinkProperties: " + e.getMessage());
        }
        return null;
    }
}
