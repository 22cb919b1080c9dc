package com.draronex.diagnostic.fwcom.net;

/**
 * Progress and outcome of OkHttpUtil.callDownloadFile.
 */
public interface OKHttpDownloadCallback {
    boolean isDownloadCanceled();

    void onDownloadCompleted(String filePath);

    void onDownloadError(String errorMsg);

    /**
     * @param progress percent, 0..100
     */
    void onDownloadProgress(int progress);
}
