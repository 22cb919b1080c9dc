package com.draronex.diagnostic.fwcom.socket;

import java.io.Serializable;

/**
 * VDI broadcast response
 * The answer of a VDI to the discovery broadcast; kept in the user profile so the detector can
 * connect to the last VDI found. An empty ip means none was found.
 */
public class BroadcastResponse
        implements Serializable {

    private String ip;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
