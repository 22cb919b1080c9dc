/*
 * Holds the mutable state of one download notification and pools instances with Netty's Recycler.
 * newInstance takes an object bound to a pool handle, while the public constructor makes unpooled
 * ones with a null handle. recycle clears this class's fields and the inherited
 * ServiceInvokeNotification fields, then hands pooled objects back. After that, the pool may give
 * the object to another caller, so the old holder must stop using it.
 */
package com.draronex.diagnostic.fwcom.servicedriver.download;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

import io.netty.util.Recycler;

/**
 * State of one download: START, PROGRESS (progress in percent, sizes in bytes) and END (with the
 * outcome) for each URL; a download service adds FINISH once all URLs of a request are done.
 */
public class DownloadNotification extends ServiceInvokeNotification {
    /**
     * The Recycler calls newObject only when its pool is empty, passing the handle that ties the
     * object to the pool.
     */
    private static final Recycler<DownloadNotification> RECYCLER = new Recycler<DownloadNotification>() {
        @Override
        protected DownloadNotification newObject(Handle<DownloadNotification> handle) {
            return new DownloadNotification(handle);
        }
    };

    /**
     * Null for objects from the public constructor, in which case recycle only clears the fields.
     */
    private final Recycler.Handle<DownloadNotification> handle;
    private String url;
    private String state;
    private int progress;
    private long totalSize;
    private long currentSize;
    private String targetPath;
    private String userState;
    private boolean install;
    private boolean isfinish;

    public DownloadNotification() {
        this.handle = null;
    }

    private DownloadNotification(Recycler.Handle<DownloadNotification> handle) {
        this.handle = handle;
    }

    /**
     * The returned object may be one that an earlier recycle cleared and returned.
     */
    public static DownloadNotification newInstance() {
        return RECYCLER.get();
    }

    /**
     * Clears the notification and, when it came from newInstance(), returns it to the pool.
     */
    public void recycle() {
        // Fields are reset before the object goes back, so the next newInstance starts blank.
        url = null;
        state = null;
        progress = 0;
        totalSize = 0;
        currentSize = 0;
        targetPath = null;
        userState = null;
        install = false;
        isfinish = false;
        // The inherited fields are cleared as well, so no service name, ids, error or cancel flag
        // carries over to the next use.
        setServiceName(null);
        setInvokeId(null);
        setClientId(0);
        setErrorCode(0);
        setErrorText(null);
        setHasError(false);
        setCanceled(false);
        if (handle != null) {
            // Only pooled objects go back, since the handle is non-null only for objects made
            // through the Recycler.
            handle.recycle(this);
        }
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

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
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

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public String getUserState() {
        return userState;
    }

    public void setUserState(String userState) {
        this.userState = userState;
    }

    public void setInstall(boolean install) {
        this.install = install;
    }

    public void setIsfinish(boolean isfinish) {
        this.isfinish = isfinish;
    }
}
