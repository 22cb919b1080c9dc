/*
 * Carries one report of the installer to its listener as a plain mutable bean whose fields start
 * at Java defaults: null text, sizes and error code 0, success false.
 */
package com.draronex.appcore.app;

/**
 * State of an app download and install. The installer reports "DOWNLOADING", "DOWNLOADED" (the
 * package at hand, or with success false the error that stopped it), "INSTALLING" and "INSTALLED";
 * "DOWNLOADED" also announces a new version that is ready to install.
 */
public class AppDownloadAndInstallState {
    private String packageName;
    private String version;
    private String description;
    private String url;
    /**
     * In the shown installer this is only ever "DOWNLOADING", "DOWNLOADED", "INSTALLING" or
     * "INSTALLED".
     */
    private String state;
    /**
     * Bytes received so far while downloading. Once the package is at hand, it equals totalSize
     * and the APK length.
     */
    private long currentSize;
    /**
     * While downloading this is the content length the download reports. For example, currentSize
     * 512000 of 1024000 shows 50 percent.
     */
    private long totalSize;
    /**
     * Stays false on every failure report, including a failed download, which never sets it.
     */
    private boolean success;
    /**
     * 0 unless something failed: 40001 for a missing file, 1 for a failed install, or the HTTP
     * error's code for a failed download.
     */
    private int errorCode;
    private String errorText;

    /**
     * doInstall reuses one instance for its DOWNLOADED, INSTALLING and final reports, so a
     * listener that keeps the reference sees it change.
     */
    public static AppDownloadAndInstallState newInstance() {
        return new AppDownloadAndInstallState();
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
}
