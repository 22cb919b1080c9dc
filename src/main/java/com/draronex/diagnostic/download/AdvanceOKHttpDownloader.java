/*
 * Downloads each URL of a DownloadParameter through OkHttpUtil into a ".tmp" file beside the
 * target path, then checks that file and renames it into place. doDownload walks the URLs in order
 * and resets the retry counter for each one. okDownloadFile builds a fresh DownloadNotification,
 * posts START and hands the transfer to a callback. That callback reports progress, retries
 * through retryDownloadIfNecessaryWhenErrorOccurs and finishes in whenDownloadWorkEnd, which
 * checks cancel and MD5, renames the file and posts completion. Instances come from a netty
 * Recycler pool: newInstance fills one and recycle clears it before returning it.
 */
package com.draronex.diagnostic.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.TempFile;
import com.draronex.diagnostic.fwcom.net.OKHttpDownloadCallback;
import com.draronex.diagnostic.fwcom.net.OkHttpUtil;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import io.netty.util.Recycler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ProtocolException;

public class AdvanceOKHttpDownloader extends DownloaderBase {
    private static final String TAG = "AdvHttpDown";
    private static final int SYNC_INTERVAL = (2 * 1024 * 1024);
    private static final int BUFFER_SIZE = 4096;
    /**
     * Counts retries, not attempts: with 4, one URL gets at most five attempts on the counted
     * retry path.
     */
    private static final int MAX_RETRY_TIMES = 4;

    /**
     * newObject runs only when the pool has no free instance, and the handle it receives lets
     * recycle put that instance back.
     */
    private static final Recycler<AdvanceOKHttpDownloader> RECYCLER = new Recycler<AdvanceOKHttpDownloader>() {
        @Override
        protected AdvanceOKHttpDownloader newObject(Handle<AdvanceOKHttpDownloader> handle) {
            return new AdvanceOKHttpDownloader(handle);
        }
    };

    /**
     * Null for instances built with the public constructor, so recycle does not return those to
     * the pool.
     */
    private Recycler.Handle<AdvanceOKHttpDownloader> handle;
    private byte[] buffer;
    /**
     * Shared by every URL of one run and reset only by recycle; it is used to drop repeated
     * progress callbacks.
     */
    private int lastProgress;
    /**
     * doDownload sets this to 0 before each URL, and the counted retry path increments it.
     */
    private int retryTimes;
    /**
     * Time in milliseconds of the last no-space report, used to limit those reports to one per
     * second.
     */
    private long currentTime = 0;

    public AdvanceOKHttpDownloader(DownloadParameter parameter, IDownloadNotificationAction action) {
        super(parameter, action);
    }

    private AdvanceOKHttpDownloader(Recycler.Handle<AdvanceOKHttpDownloader> handle) {
        this.handle = handle;
        this.lastProgress = 0;
    }

    /**
     * A recycled instance may still carry the cancel flag, so it is cleared here; the buffer is
     * allocated again because recycle drops it.
     */
    public static AdvanceOKHttpDownloader newInstance(DownloadParameter parameter, IDownloadNotificationAction action) {
        AdvanceOKHttpDownloader downloader = RECYCLER.get();
        downloader.setAction(action);
        downloader.setParameter(parameter);
        downloader.setCanceled(false);
        if (null == downloader.buffer) {
            downloader.buffer = new byte[BUFFER_SIZE];
        }
        return downloader;
    }

    @Override
    protected void doDownload() {
        for (String url : this.getParameter().getUrls()) {
            if (this.isCanceled()) break;

            retryTimes = 0;
            okDownloadFile(url, getParameter().isShowProgress());
        }
        // The parameter and action are cleared here, so this instance must not be used after
        // doDownload returns.
        this.recycle();
    }

    private void okDownloadFile(String url, boolean isShowProgress) {
        Log.i(TAG, "download file, url: " + url);

        final DownloadNotification notification = this.initDownloadNotification(url);

        final String urlFileNameEx = TempFile.getUrlFileNameEx(url);

        // Only ".apk" and ".aab" URLs are checked for free space. If the check fails, at most one
        // error is posted per second: a second such URL 300 ms later returns below without posting
        // anything.
        if ((url.endsWith(".apk") || url.endsWith(".aab")) && !FileUtils.isHaveDownloadSpace(ContextHolder.getContext())) {
            if (System.currentTimeMillis() - currentTime > 1000) {
                currentTime = System.currentTimeMillis();
                notification.setErrorCode(10154);
                notification.setErrorText("ENOSPC (No space left on device)");
                notification.setHasError(true);
                // hasError is already set, so whenDownloadWorkEnd skips MD5 and rename and only
                // posts END with code 10154.
                whenDownloadWorkEnd(notification, url, getParameter().getTargetDir() + "/" + urlFileNameEx);
            }
            return;
        }
        // Only the first literal ".ZIP" is lowered, so "FW.ZIP" becomes "FW.zip" in the target
        // path.
        final String fileNameEx = urlFileNameEx.replaceFirst("\\.ZIP", ".zip");
        notification.setTargetPath(getParameter().getTargetDir() + "/" + fileNameEx);

        this.postStart(notification);

        // An existing temp file from an earlier attempt is reused as is; the data reaches the
        // target name only through the rename at the end.
        final String tempSaveFilePath = notification.getTargetPath() + ".tmp";
        File file = new File(tempSaveFilePath);
        boolean isFileExist = false;
        if (!file.exists()) {
            try {
                isFileExist = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            isFileExist = true;
        }
        // Covers both createNewFile returning false and createNewFile throwing; either way the URL
        // ends with error 30000 and no request is made.
        if (!isFileExist) {
            notification.setErrorCode(30000);
            notification.setErrorText("Can not create local file.");
            notification.setHasError(true);
            whenDownloadWorkEnd(notification, url, tempSaveFilePath);
            return;
        }
        OkHttpUtil.getInstance().callDownloadFile(url, tempSaveFilePath, new OKHttpDownloadCallback() {
            @Override
            public boolean isDownloadCanceled() {
                return AdvanceOKHttpDownloader.this.isCanceled();
            }

            @Override
            public void onDownloadCompleted(String filePath) {
                // The key for the cancel and MD5 lookups is the target directory joined with the
                // file name from the URL, without the ".ZIP" change.
                String url1 = getParameter().getTargetDir() + "/" + TempFile.getUrlFileNameEx(url);
                whenDownloadWorkEnd(notification, url1, filePath);
            }

            @Override
            public void onDownloadError(String errorMsg) {
                // A true result means a new attempt was started, so this attempt must not post
                // completion.
                boolean result = retryDownloadIfNecessaryWhenErrorOccurs(new Exception(errorMsg), 30002, url, notification, isShowProgress);
                if (!result) {
                    // The retry helper has set hasError, so the null temp path is never read: MD5
                    // and rename are both skipped.
                    whenDownloadWorkEnd(notification, getParameter().getTargetDir() + "/" + TempFile.getUrlFileNameEx(url), null);
                }
            }

            @Override
            public void onDownloadProgress(int progress) {
                if (notification == null) {
                    return;
                }
                // Two callbacks that both report 37 are posted only once.
                if (lastProgress == progress) {
                    return;
                }
                lastProgress = progress;
                notification.setProgress(lastProgress);
                // Progress is on a 0 to 100 scale: a value of 37 becomes currentSize 37 of
                // totalSize 100, not bytes.
                notification.setCurrentSize(progress);
                notification.setTotalSize(100);
                notification.setState("PROGRESS");
                // The notification is still updated when progress display is off; only the posting
                // is skipped.
                if (isShowProgress) {
                    postProgressChanged(notification);
                }

            }
        });
    }

    /**
     * Each close is separate and skips null, so one failed close does not stop the others.
     */
    private void closeResources(InputStream inputStream, BufferedInputStream bis, RandomAccessFile fileOutputStream) {

        closeInputStream(inputStream);
        closeInputStream(bis);
        closeOutputStream(fileOutputStream);
    }

    private void closeInputStream(InputStream inputStream) {
        if (null != inputStream) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void closeOutputStream(RandomAccessFile fileOutputStream) {
        if (null != fileOutputStream) {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean retryDownloadIfNecessaryWhenErrorOccurs(Exception e, int errorCode, String url, DownloadNotification notification, boolean isShowProgress) {
        final String urlFileNameEx = TempFile.getUrlFileNameEx(url);

        // A ProtocolException with a network present restarts the URL without counting toward
        // retryTimes.
        if (null != e && (e instanceof ProtocolException) && isNetworkAvailable()) {
            Log.i(TAG, String.format("%s download unexpected end of steam .", urlFileNameEx));
            okDownloadFile(url, isShowProgress);

            return true;
        }
        // 当发生其他异常且网络可用时，最多重试4次，仍然失败则记录错误
        else {
            // Other failures retry while the count is below 4 and a network exists: counts 0
            // through 3 each start a new attempt, and the fifth failure falls through. Each retry
            // posts a new START and reuses the temp file.
            if (retryTimes < MAX_RETRY_TIMES && isNetworkAvailable()) {
                retryTimes++;
                Log.i(TAG, String.format("%s retry(" + retryTimes + " times) download .", urlFileNameEx));
                okDownloadFile(url, isShowProgress);

                return true;
            }

            // Out of retries or offline: the given code (30002 from the callback) and the message
            // are stored for whenDownloadWorkEnd.
            notification.setIsfinish(false);
            notification.setErrorCode(errorCode);
            notification.setErrorText(e.getMessage());
            notification.setHasError(true);

            return false;
        }
    }

    private void whenDownloadWorkEnd(DownloadNotification notification, String url, String tmpFile) {
        whenDownloadWorkEnd(notification, url, tmpFile, null, null, null);
    }

    private void whenDownloadWorkEnd(DownloadNotification notification, String url, String tmpFile,
                                     InputStream inputStream, BufferedInputStream bis, RandomAccessFile fileOutputStream) {
        // 下载任务结束时，检查是否被取消。
        notification.setCanceled(this.isCanceled(url));

        // 下载任务结束时，检查md5
        String md5 = this.getParameter().fetchMD5(url);

        // MD5 is checked only if the download was neither canceled nor failed and a checksum
        // exists for this key. Case is ignored, and an empty computed checksum skips the check, so
        // the file is accepted.
        if (!notification.isCanceled() && !notification.isHasError() && !TextUtils.isEmpty(md5)) {
            String fileMd5 = FileUtils.calculateFileMD5(new File(tmpFile), BUFFER_SIZE);

            if (!TextUtils.isEmpty(fileMd5) && !md5.toLowerCase().equals(fileMd5.toLowerCase())) {
                notification.setErrorCode(30004);
                notification.setErrorText("MD5 error");
                notification.setHasError(true);
                // The mismatching temp file is removed so that a later attempt does not reuse it.
                FileUtils.deleteFile(tmpFile);
            }
        }

        // 如果文件都正常的话，重命名要下载的文件的temp文件
        if (!notification.isCanceled() && !notification.isHasError()) {
            FileUtils.renameFileFast(tmpFile, notification.getTargetPath());
        }

        // 更新状态，通知调用方
        notification.setState("END");
        // Each double quote in the error text becomes a single quote, e.g. a"b becomes a'b.
        if (!TextUtils.isEmpty(notification.getErrorText()) && notification.getErrorText().contains("\"")) {
            notification.setErrorText(notification.getErrorText().replaceAll("\"", "'"));
        }

        // In this class the stream arguments are always null, so the close step that follows does
        // nothing.
        this.postCompleted(notification);

        // 释放资源
        this.closeResources(inputStream, bis, fileOutputStream);
    }

    /**
     * Each attempt, retries included, gets a new notification with zero sizes, no error and state
     * START.
     */
    private DownloadNotification initDownloadNotification(String url) {
        DownloadNotification notification = new DownloadNotification();
        notification.setUrl(url);
        notification.setCanceled(false);
        notification.setErrorCode(0);
        notification.setErrorText(null);
        notification.setHasError(false);
        notification.setServiceName(this.getParameter().getServiceName());
        notification.setTotalSize(0);
        notification.setCurrentSize(0);
        notification.setProgress(0);
        notification.setUserState(this.getParameter().getUserState());
        notification.setState("START");

        return notification;
    }

    public void recycle() {
        this.setCanceled(false);
        this.setParameter(null);
        this.setAction(null);
        this.setContext(null);
        this.buffer = null;
        this.lastProgress = 0;
        if (null != handle) {
            handle.recycle(this);
        }
    }

    /**
     * With no context it assumes a network. Otherwise it only checks that an active network entry
     * exists, not that the network is connected.
     */
    private boolean isNetworkAvailable() {
        Context context = ContextHolder.getContext();
        if (null == context) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = manager.getActiveNetworkInfo();
        if (active != null) {
            return true;
        }
        return false;
    }
}
