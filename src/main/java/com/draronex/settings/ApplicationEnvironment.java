/*
 * Holds runtime state as plain fields with getters and setters: the settings object, a debug flag,
 * version name and code, network availability, netport type, the logged-in user and four
 * local-service flags. Only getUiVersionName derives a value, walking from the settings to their
 * UI package. Fields that can change while the app runs are volatile, so a write on one thread is
 * visible to readers on others; the rest carry no such guarantee.
 */
package com.draronex.settings;

import com.draronex.dcloud.models.LoginServiceResult;

/**
 * Application environment
 * Runtime state shared by the managers: the settings, the app version, the network and the state
 * of the local services. Built by ApplicationEnvironmentBuilder; not persisted.
 */
public final class ApplicationEnvironment {

    /**
     * Source for getUiVersionName; may be null, which that method treats the same as no UI package
     * recorded.
     */
    private ApplicationSettings settings;
    private boolean debug;
    /**
     * App version name
     */
    private String appVersion;
    private int appVersionCode;
    /**
     * Volatile so a thread calling isNetworkAvailable sees the latest value written by another
     * thread.
     */
    private volatile boolean networkAvailable;
    /**
     * Netport device type
     */
    private int netportType;
    /**
     * Logged-in user
     */
    private volatile LoginServiceResult user;

    /**
     * Volatile like the network flag; each flag is written and read on its own, so a reader may
     * see one service updated before another.
     */
    private volatile boolean davmServiceAvailable;
    private volatile boolean dpackServiceAvailable;
    private volatile boolean downloadServiceAvailable;
    private volatile boolean rpcServiceAvailable;

    public ApplicationSettings getSettings() {
        return settings;
    }

    public void setSettings(ApplicationSettings settings) {
        this.settings = settings;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public boolean isNetworkAvailable() {
        return networkAvailable;
    }

    public void setNetworkAvailable(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
    }

    public int getNetportType() {
        return netportType;
    }

    public void setNetportType(int netportType) {
        this.netportType = netportType;
    }

    public LoginServiceResult getUser() {
        return user;
    }

    public void setUser(LoginServiceResult user) {
        this.user = user;
    }

    /**
     * Version of the UI package
     * The version of the installed UI package recorded in the profile, null when none is.
     */
    public String getUiVersionName() {
        // Without settings there is no profile to consult, so the result is null, the same as when
        // no UI package is recorded.
        if (settings == null) {
            return null;
        }
        UIPackage uiPackage = settings.getUIPackage();
        // getUIPackage can give null, and the check keeps that from becoming a
        // NullPointerException.
        return uiPackage == null ? null : uiPackage.getVersionName();
    }

    public boolean isDavmServiceAvailable() {
        return davmServiceAvailable;
    }

    public void setDavmServiceAvailable(boolean davmServiceAvailable) {
        this.davmServiceAvailable = davmServiceAvailable;
    }

    public boolean isDpackServiceAvailable() {
        return dpackServiceAvailable;
    }

    public void setDpackServiceAvailable(boolean dpackServiceAvailable) {
        this.dpackServiceAvailable = dpackServiceAvailable;
    }

    public void setDownloadServiceAvailable(boolean downloadServiceAvailable) {
        this.downloadServiceAvailable = downloadServiceAvailable;
    }

    public void setRpcServiceAvailable(boolean rpcServiceAvailable) {
        this.rpcServiceAvailable = rpcServiceAvailable;
    }
}
