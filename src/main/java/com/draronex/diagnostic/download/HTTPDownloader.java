/*
 * Downloads each URL with HttpURLConnection into a TempFile record that can resume a partial file,
 * posting START, PROGRESS and END notifications through the base class. doDownload loops over the
 * URLs and then recycles. downloadFile loads any saved progress, opens a ranged connection through
 * getURLConnection, streams into the temp file with periodic syncs, then checks MD5 and posts
 * completion. Connection and stream failures surface as HttpException with a numeric code that
 * ends up in the notification. Instances come from a netty Recycler pool and keep their 8 KiB
 * buffer between uses.
 */
package com.draronex.diagnostic.download;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.TempFile;
import com.draronex.diagnostic.fwcom.io.TempFileInfo;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import io.netty.util.Recycler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * HTTP下载
 */
public class HTTPDownloader extends DownloaderBase {
    private static final String TAG = "HTTPDownloader";

    /**
     * The temp file is forced to sync after every 2 MiB written, which is 256 full 8 KiB reads.
     */
    private static final int SYNC_INTERVAL = (2 * 1024 * 1024);
    private static final int BUFFER_SIZE = (8 * 1024);
    private static final Recycler<HTTPDownloader> RECYCLER = new Recycler<HTTPDownloader>() {
        @Override
        protected HTTPDownloader newObject(Handle<HTTPDownloader> handle) {
            return new HTTPDownloader(handle);
        }
    };

    /**
     * Unlike the pooled constructor, this does not touch the buffer; recycle keeps it, so a reused
     * instance still has its array.
     */
    public static HTTPDownloader newInstance(DownloadParameter parameter, IDownloadNotificationAction action) {
        HTTPDownloader downloader = RECYCLER.get();
        downloader.setAction(action);
        downloader.setParameter(parameter);
        downloader.setCanceled(false);

        return downloader;
    }


    private Recycler.Handle<HTTPDownloader> handle;
    private byte[] buffer;

    private HTTPDownloader(Recycler.Handle<HTTPDownloader> handle) {
        this.handle = handle;
        this.buffer = new byte[BUFFER_SIZE];
    }

    /**
     * Constructor
     *
     * @param parameter: 下载参数
     * @param action:    下载时需要通知事件的接口，包括：开始，进度改变，完成
     */
    public HTTPDownloader(DownloadParameter parameter,
                          IDownloadNotificationAction action) {
        super(parameter, action);
        this.buffer = new byte[BUFFER_SIZE];
    }

    @Override
    protected void doDownload() {
        for (String url : this.getParameter().getUrls()) {
            if (this.isCanceled()) break;
            Log.i(TAG, "start to download:"+url);
            downloadFile(url);
        }
        // The parameter is cleared here, so the instance must not run again until newInstance
        // refills it.
        this.recycle();
    }

    private void downloadFile(String url) {
        // Logs whether this runs on the main thread; the network calls below block.
        Log.i(TAG, "downloadFile: " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
        final DownloadNotification notification = new DownloadNotification();
        notification.setUrl(url);
        notification.setCanceled(false);
        notification.setErrorCode(0);
        notification.setErrorText(null);
        notification.setHasError(false);
        notification.setServiceName(this.getParameter().getServiceName());
        notification.setTotalSize(0);
        notification.setCurrentSize(0);
        notification.setUserState(this.getParameter().getUserState());
        notification.setState("START");

        this.postStart(notification);

        // Seed record for the temp file; createOrLoad may replace it with saved sizes for the same
        // download, and the next line picks those up.
        TempFileInfo tfi = new TempFileInfo();
        tfi.setHash("");
        tfi.setUrl(url);
        tfi.setUsername(this.getParameter().getUsername());
        tfi.setPassword(this.getParameter().getPassword());
        tfi.setTargetPath(this.getParameter().getTargetDir() + "/" +
                TempFile.getUrlFileNameEx(url));
        tfi.setTotalSize(0);
        tfi.setCurrentSize(0);

        TempFile tempFile = TempFile.createOrLoad(tfi);
        tfi = tempFile.getFileInfo();

        long bytes_sofar = 0L;
        HttpURLConnection uRLConnection = null;
        InputStream inputStream = null;
        BufferedInputStream bis = null;

        try {
            // With a saved total the request asks for the rest: current 1000 of total 5000 sends
            // "bytes=1000-5000", while a total of 0 sends no Range.
            uRLConnection = getURLConnection(url, tfi.getCurrentSize(), tfi.getTotalSize());
            // A 200 answer carries the whole file: it is written from the start.
            if (uRLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                tfi.setCurrentSize(0);
            }

            // getContentLength gives -1 when the length is unknown. That is not 0, so the download
            // goes on, and the size break below never fires, so reading continues until the stream
            // ends.
            if (tfi.getTotalSize() == 0) {
                tfi.setTotalSize(uRLConnection.getContentLength());
            }

            notification.setTotalSize(tfi.getTotalSize());

            // Only an explicit zero length is an error, code 30000, and then nothing is read.
            if (notification.getTotalSize() == 0) {
                notification.setErrorCode(30000);
                notification.setErrorText("content length is 0.");
                notification.setHasError(true);
            } else {
                inputStream = getInputStream(uRLConnection);
                bis = new BufferedInputStream(inputStream);
                if (tempFile.open()) {
                    int len;
                    // Reading stops on cancel for this URL, or when read returns -1 at the end of
                    // the stream.
                    while (!this.isCanceled(url) && (len = inputStream.read(this.buffer)) > 0) {
                        bytes_sofar += len;
                        tempFile.write(this.buffer, 0, len);

                        if (bytes_sofar >= SYNC_INTERVAL) {
                            tempFile.sync();
                            bytes_sofar = 0;
                        }

                        // The running size comes from the record tempFile returned, not from
                        // bytes_sofar.
                        notification.setCurrentSize(tfi.getCurrentSize());
                        // Once the written size reaches the total, the loop ends before posting,
                        // so END reports the last chunk instead of PROGRESS.
                        if (tfi.getTotalSize() > 0 && tfi.getTotalSize() <= tfi.getCurrentSize()) {
                            break;
                        }

                        notification.setState("PROGRESS");
                        this.postProgressChanged(notification);
                    }
                    // Runs whenever the loop ends, cancel included, so the partial data is kept
                    // for a later resume.
                    tempFile.sync();
                    tempFile.close();
                } else {
                    // Caught by the IOException handler below, which reports code 30003.
                    throw new IOException("temp file cannot be opened");
                }
            }
        } catch (HttpException e) {
            // On failure the temp file is deleted, so the next attempt for this URL starts from
            // zero.
            tempFile.delete();
            Log.e(TAG, e.toString());
            notification.setErrorCode(e.getCode());
            notification.setErrorText(e.getMessage());
            notification.setHasError(true);
        }
        catch (IOException e) {
            tempFile.delete();
            e.printStackTrace();
            Log.e(TAG, e.toString());
            notification.setErrorCode(30003);
            notification.setErrorText(e.getMessage());
            notification.setHasError(true);
        }

        // Cancel is recorded after the transfer, whether or not it failed.
        notification.setCanceled(this.isCanceled(url));

        String md5 = this.getParameter().fetchMD5(url);
        // Runs on the target path even after an error or cancel. A mismatch replaces any earlier
        // error with 30004 and deletes the file. Case is ignored, and an empty computed checksum
        // skips the check.
        if (!TextUtils.isEmpty(md5)) {
            String fileMd5 = FileUtils.calculateFileMD5(new File(tfi.getTargetPath()), 4096);
            if (!TextUtils.isEmpty(fileMd5)) {
                if (!md5.toLowerCase().equals(fileMd5.toLowerCase())) {
                    notification.setErrorCode(30004);
                    notification.setErrorText("MD5 error");
                    notification.setHasError(true);
                    FileUtils.deleteFile(tfi.getTargetPath());
                }
            }
        }

        notification.setState("END");
        // Completion is posted before the connection and streams are released.
        this.postCompleted(notification);

        if (null != uRLConnection)
            uRLConnection.disconnect();

        if (null != inputStream)
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        if (null != bis)
            try {
                bis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    private void delete() {
    }

    /**
     * Keeps the buffer so the next pooled use needs no allocation.
     */
    public void recycle() {
        this.setCanceled(false);
        this.setParameter(null);
        this.setAction(null);
        if (handle != null) {
            handle.recycle(this);
        }
    }

    private HttpURLConnection getURLConnection(String linkURL, long pos, long size)
            throws HttpException {
        try {
            URL url = new URL(linkURL);
            HttpURLConnection httpURLConnection = (HttpURLConnection) (url.openConnection());
            httpURLConnection.setRequestProperty("Content-type", "application/json");
            // Connecting times out after 15 s, and the wait between reads after 40 s.
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setReadTimeout(40000);

            if (size > 0) {
                httpURLConnection.setRequestProperty("Range", "bytes=" + pos + "-" + size);
            }

            httpURLConnection.connect();
            int responseCode = httpURLConnection.getResponseCode();
            // Only 200 and 206 are accepted. Any other code disconnects and fails with 30002; a
            // 404, for example, gives the text "404:http error".
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                return httpURLConnection;
            } else {
                httpURLConnection.disconnect();
                //提示错误
                throw new HttpException(30002, responseCode + ":http error");
            }
        } catch (MalformedURLException e) {
            // Malformed URLs and connection I/O failures also map to 30002, so the code alone does
            // not tell them apart.
            e.printStackTrace();
            throw new HttpException(30002, e.getMessage());
        } catch (IOException e) {
            throw new HttpException(30002, e.getMessage());
        }
    }

    private InputStream getInputStream(HttpURLConnection httpURLConnection) throws HttpException {
        try {
            // A failure opening the body stream uses 30001, which separates it from connection
            // errors.
            return httpURLConnection.getInputStream();
        } catch (IOException e) {
            throw new HttpException(30001, e.getMessage());
        }
    }

    /**
     * Checked exception pairing a download error code with its message; downloadFile copies both
     * into the notification.
     */
    public static class HttpException extends Exception {
        private int code;

        public int getCode() {
            return code;
        }

        public HttpException(int code, String e) {
            super(e);
            this.code = code;
        }
    }
}
