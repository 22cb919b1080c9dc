package com.draronex.appcore.ecudata;

/**
 * An ECU data file to fetch from the cloud storage: its bucket, region and key, the local folder
 * it goes to (empty: the user data folder) and whether the page wants progress events.
 */
public class DownloadOSSFileParameter {
    private String bucket;
    private String key;
    private String region;
    private String storageDir;
    private boolean showProgress;

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getStorageDir() {
        return storageDir;
    }

    public void setStorageDir(String storageDir) {
        this.storageDir = storageDir;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }
}
