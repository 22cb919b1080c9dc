/*
 * Mutable bean for one download's URL, target path, sizes and hash; TempFile advances currentSize
 * as it writes, and createOrLoad copies totalSize, currentSize and hash from a stored record with
 * the same URL and target path.
 */
package com.draronex.diagnostic.fwcom.io;

/**
 * State of a resumable download: where it goes, how big it is and how much is written.
 */
public class TempFileInfo {
    private String url;
    private String targetPath;
    /**
     * Zero or less means the size is unknown, so TempFile never counts the download as complete.
     */
    private long totalSize;
    /**
     * Also the resume offset: TempFile truncates and seeks the file to it on open.
     */
    private long currentSize;
    private String hash;
    private String username;
    private String password;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
