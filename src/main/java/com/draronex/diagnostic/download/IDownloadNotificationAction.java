package com.draronex.diagnostic.download;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

/**
 * Receives what a downloader reports for each URL, on the downloader's thread.
 */
public interface IDownloadNotificationAction {
    void onDownloadStart(DownloaderBase downloader, DownloadNotification notification);

    void onDownloadProgressChanged(DownloaderBase downloader, DownloadNotification notification);

    void onDownloadCompleted(DownloaderBase downloader, DownloadNotification notification);
}
