package com.draronex.diagnostic.fwcom;

/**
 * Whether this application model reads and writes its XML data itself (set from the model
 * profile defaults).
 */
public class DeviceCompatRWXml {
    private static final DeviceCompatRWXml instance = new DeviceCompatRWXml();

    private volatile boolean rwXml;

    public static DeviceCompatRWXml getInstance() {
        return instance;
    }

    public void setRwXml(boolean rwXml) {
        this.rwXml = rwXml;
    }
}
