package com.draronex.diagnostic.fwcom;

/**
 * Run-time settings of the diagnosis in progress.
 */
public class Configurations {
    private static final Configurations instance = new Configurations();

    private volatile String downloadVciPath = "";
    private volatile boolean smartEnter;

    public static Configurations getInstance() {
        return instance;
    }

    /**
     * Firmware file downloaded for the VCI of the running package; empty when the bundled one is
     * used.
     */
    public String getDownloadVciPath() {
        return downloadVciPath;
    }

    public void setDownloadVciPath(String downloadVciPath) {
        this.downloadVciPath = downloadVciPath;
    }

    /**
     * Whether the running package is the quick-enter package.
     */
    public void setSmartEnter(boolean smartEnter) {
        this.smartEnter = smartEnter;
    }
}
