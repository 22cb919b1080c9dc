/*
 * A subclass implements doDownload, which runs on the caller's thread after download() zeroes the
 * three counters. As each URL proceeds, the subclass reports it through postStart,
 * postProgressChanged and postCompleted, and only postCompleted changes the counters. Cancellation
 * is kept apart from the counters as a global flag plus a set of single URLs, which the subclass
 * checks through isCanceled(url). Fields are volatile or atomic, so another thread may swap the
 * action or cancel while a download runs. Listener exceptions are logged and swallowed, so they
 * never stop the download.
 */
package com.draronex.diagnostic.download;

import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the downloaders: the parameter, where notifications go, cancellation (of everything or
 * of single URLs) and the count of completed, failed and cancelled URLs of the last download().
 */
public abstract class DownloaderBase {
    private static final String TAG = "DownloaderBase";

    private volatile DownloadParameter parameter;
    private volatile IDownloadNotificationAction action;
    private volatile Context context;
    private volatile boolean canceled;
    /**
     * Synchronized so that cancel() from another thread and isCanceled(url) on the download thread
     * share the set; download() never clears it, so single cancellations carry over to later
     * downloads.
     */
    private final Set<String> canceledUrls = Collections.synchronizedSet(new HashSet<String>());
    private final AtomicInteger completedNum = new AtomicInteger();
    private final AtomicInteger failedNum = new AtomicInteger();
    private final AtomicInteger cancelledNum = new AtomicInteger();

    /**
     * Leaves parameter and action null; with a null action every post method only counts.
     */
    protected DownloaderBase() {
    }

    protected DownloaderBase(DownloadParameter parameter, IDownloadNotificationAction action) {
        this.parameter = parameter;
        this.action = action;
    }

    public DownloadParameter getParameter() {
        return parameter;
    }

    public void setParameter(DownloadParameter parameter) {
        this.parameter = parameter;
    }

    public void setAction(IDownloadNotificationAction action) {
        this.action = action;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * true cancels every URL; false clears all cancellation, also of single URLs.
     */
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
        // Only false clears single URLs, so cancel("a"), setCanceled(true), setCanceled(false)
        // leaves "a" no longer cancelled.
        if (!canceled) {
            canceledUrls.clear();
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Cancels one URL of the download.
     */
    public void cancel(String url) {
        if (url != null) {
            canceledUrls.add(url);
        }
    }

    public boolean isCanceled(String url) {
        // With canceled false and "a" in the set, isCanceled("a") is true and isCanceled("b")
        // false; a null url depends on the flag alone.
        return canceled || (url != null && canceledUrls.contains(url));
    }

    public int getCompletedNum() {
        return completedNum.get();
    }

    public int getFailedNum() {
        return failedNum.get();
    }

    public int getCancelledNum() {
        return cancelledNum.get();
    }

    /**
     * Downloads every URL of the parameter on the calling thread.
     */
    public void download() {
        // Reset before doDownload so the counts describe only this call.
        completedNum.set(0);
        failedNum.set(0);
        cancelledNum.set(0);
        doDownload();
    }

    protected abstract void doDownload();

    protected void postStart(DownloadNotification notification) {
        // Read the volatile field once so a concurrent setAction(null) cannot null it between the
        // check and the call.
        IDownloadNotificationAction target = action;
        if (target == null) {
            return;
        }
        try {
            target.onDownloadStart(this, notification);
        } catch (Exception e) {
            Log.e(TAG, "onDownloadStart failed: " + e.getMessage(), e);
        }
    }

    protected void postProgressChanged(DownloadNotification notification) {
        IDownloadNotificationAction target = action;
        if (target == null) {
            return;
        }
        try {
            target.onDownloadProgressChanged(this, notification);
        } catch (Exception e) {
            Log.e(TAG, "onDownloadProgressChanged failed: " + e.getMessage(), e);
        }
    }

    /**
     * Counts the URL as cancelled, failed or completed, then reports it.
     */
    protected void postCompleted(DownloadNotification notification) {
        // Cancelled wins over error, so a notification with both flags counts once, as cancelled;
        // each call adds exactly one, so a URL reported twice counts twice.
        if (notification.isCanceled()) {
            cancelledNum.incrementAndGet();
        } else if (notification.isHasError()) {
            failedNum.incrementAndGet();
        } else {
            completedNum.incrementAndGet();
        }
        // Counting happens before the listener check, so counts stay right without a listener.
        IDownloadNotificationAction target = action;
        if (target == null) {
            return;
        }
        try {
            target.onDownloadCompleted(this, notification);
        } catch (Exception e) {
            Log.e(TAG, "onDownloadCompleted failed: " + e.getMessage(), e);
        }
    }
}
