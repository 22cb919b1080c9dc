package com.draronex.diagnostic.download.standalone;

import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.download.IDownloadNotificationAction;

/**
 * Listener of a download task: what happens to each URL, and the end of the whole task.
 */
public interface IDownloadTaskListener extends IDownloadNotificationAction {
    void onDownloadTaskCompleted(DownloaderBase downloader);
}
