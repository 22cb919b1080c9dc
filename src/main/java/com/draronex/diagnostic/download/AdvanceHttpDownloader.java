/*
 * Downloads each URL of a download parameter over HttpURLConnection into a temporary file beside
 * the target path, resuming from that file's length with an HTTP Range request. Once the download
 * ends without cancel or error, and any expected MD5 matches, it renames the temporary file to the
 * target. Instances come from a Netty Recycler pool: newInstance binds the action and parameter,
 * and doDownload walks the URLs and then hands the instance back to the pool, so it must not be
 * used after doDownload. Each URL goes from downloadFile to getURLConnection, then the read loop,
 * then whenDownloadWorkEnd, which reports the finished DownloadNotification. Failures may re-enter
 * downloadFile recursively through retryDownloadIfNecessaryWhenErrorOccurs, which shares the
 * retryTimes counter.
 */
package com.draronex.diagnostic.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.TempFile;
import com.draronex.diagnostic.fwcom.log.LogCollectionUtils;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import io.netty.util.Recycler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;

public class AdvanceHttpDownloader extends DownloaderBase {
    private static final String TAG = "AdvHttpDown";
    private static final int BUFFER_SIZE = 4096;
    private static final int SYNC_INTERVAL = 1024 * 1024 * 2;
    private static final int MAX_RETRY_TIMES = 4;
    /**
     * Pool of reusable downloaders; newObject runs only when the pool has none to hand out, and it
     * binds the new instance to its pool handle so recycle can give it back.
     */
    private static final Recycler<AdvanceHttpDownloader> RECYCLER = new Recycler<AdvanceHttpDownloader>() {
        @Override
        protected AdvanceHttpDownloader newObject(Handle<AdvanceHttpDownloader> handle) {
            return new AdvanceHttpDownloader(handle);
        }
    };

    /**
     * Handle given by the Recycler; recycle passes this instance back through it.
     */
    private Recycler.Handle<AdvanceHttpDownloader> handle;
    /**
     * Read buffer of BUFFER_SIZE bytes used by every read of every URL; recycle drops it and
     * newInstance allocates a fresh one.
     */
    private byte[] buffer;
    /**
     * Last progress percent posted; it is reset only in recycle, not per URL or per attempt.
     */
    private int lastProgress;
    /**
     * Log text gathered for one attempt; it is cleared at the start of each downloadFile call and
     * flushed to LogCollectionUtils on errors.
     */
    private StringBuilder sb = new StringBuilder();
    /**
     * Time in ms of the last out-of-space report, used to send at most one such report per second.
     */
    private long currentTime = 0L;
    /**
     * Retries used for the current URL; doDownload resets it to 0 per URL and the retry method
     * raises it, allowing at most MAX_RETRY_TIMES re-entries, so five attempts in all.
     */
    private int retryTimes;

    public AdvanceHttpDownloader(DownloadParameter param, IDownloadNotificationAction action) {
        super(param, action);
    }

    private AdvanceHttpDownloader(Recycler.Handle<AdvanceHttpDownloader> handle) {
        this.handle = handle;
        this.lastProgress = 0;
    }

    /**
     * Takes an instance from the pool and rebinds it to this parameter and action with the cancel
     * flag cleared; the buffer is allocated here because recycle sets it to null.
     */
    public static AdvanceHttpDownloader newInstance(DownloadParameter param, IDownloadNotificationAction action) {
        AdvanceHttpDownloader instance = RECYCLER.get();
        instance.setAction(action);
        instance.setParameter(param);
        instance.setCanceled(false);
        if (instance.buffer == null) {
            instance.buffer = new byte[BUFFER_SIZE];
        }
        return instance;
    }

    /**
     * Downloads the URLs in order and stops before the next one once cancelled; each URL starts
     * with a fresh retry count. recycle runs last, which clears the parameter and returns the
     * instance to the pool.
     */
    @Override
    protected void doDownload() {
        for (String url : getParameter().getUrls()) {
            if (isCanceled()) {
                break;
            }
            retryTimes = 0;
            downloadFile(url, getParameter().isShowProgress());
        }
        recycle();
    }

    /**
     * Downloads one URL into the target path plus a fixed suffix, then hands the result to
     * whenDownloadWorkEnd. Every exit reports through whenDownloadWorkEnd except two: the
     * throttled out-of-space skip, and a retry, where the recursive call reports instead.
     */
    private void downloadFile(String itemUrl, boolean isProgress) {
        sb.setLength(0);

        DownloadNotification itemNotification = initDownloadNotification(itemUrl);
        String localName = TempFile.getUrlFileNameEx(itemUrl);

        // Only .apk and .aab URLs are checked for free space. When space is short, an error is
        // reported unless one was reported less than 1000 ms ago; either way the URL is skipped
        // without posting a start.
        if (itemUrl.endsWith(".apk") || itemUrl.endsWith(".aab")) {
            if(!FileUtils.isHaveDownloadSpace(ContextHolder.getContext())) {
                if(System.currentTimeMillis() - currentTime > 1000) {
                    currentTime = System.currentTimeMillis();
                    itemNotification.setErrorCode(10154);
                    itemNotification.setErrorText("ENOSPC (No space left on device)");
                    itemNotification.setHasError(true);
                    whenDownloadWorkEnd(itemNotification, itemUrl, getParameter().getTargetDir() + "/" + localName, null, null, null, null);
                }
                return;
            }

        }

        // replace ".ZIP"，".zip"。
        String saveFileName = localName.replaceFirst("\\.ZIP", ".zip");
        // The target name has its first ".ZIP" lowered to ".zip" (replaceFirst takes a regex,
        // hence the escaped dot), e.g. a.ZIP becomes a.zip; data goes to a temp path beside it
        // until the end.
        itemNotification.setTargetPath(getParameter().getTargetDir() + "/" + saveFileName);
        postStart(itemNotification);
        sb.append("downloadFile>url=").append(itemUrl).append("\n");
        sb.append("downloadFile>file Path=" + itemNotification.getTargetPath()).append("\n");

        // An existing temp file means an earlier partial download, and its length becomes the
        // resume offset: 1000 bytes on disk requests bytes=1000-. Otherwise an empty file is
        // created, and failing to create it ends the URL with error 30000.
        long from_position = 0;
        boolean isExists = true;
        String tempPath = itemNotification.getTargetPath() + ".draronex";
        File itemFile = new File(tempPath);
        if (itemFile.exists()) {
            from_position = itemFile.length();
        } else {
            try {
                isExists = itemFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                LogCollectionUtils.getInstance().addLog(e.getMessage());
                isExists = false;
            }
        }
        if (!isExists) {
            sb.append("can not create local file.errorCode=30000");
            itemNotification.setErrorCode(30000);
            itemNotification.setErrorText("can not create local file.");
            itemNotification.setHasError(true);
            whenDownloadWorkEnd(itemNotification, itemUrl, tempPath, null, null, null, null);
            LogCollectionUtils.getInstance().addLog(sb.toString());
            return;
        }

        // Opened read-write and positioned at the resume offset so new bytes land after the kept
        // ones; any open or seek failure ends the URL with error 30000.
        RandomAccessFile dfile = null;
        try {
            dfile = new RandomAccessFile(tempPath, "rw");
            dfile.seek(from_position);
        } catch (FileNotFoundException e) {
            sb.append("FileNotFoundException=" + e.getMessage());
            LogCollectionUtils.getInstance().addLog(e.getMessage());
            e.printStackTrace();
            isExists = false;
        } catch (IOException e) {
            e.printStackTrace();
            sb.append("IOException=" + e.getMessage());
            isExists = false;
        }
        if (!isExists) {
            itemNotification.setErrorCode(30000);
            itemNotification.setErrorText("can not open local file.");
            LogCollectionUtils.getInstance().addLog("can not open local file.");
            sb.append("downloadFile>can not open local file.=").append("\n");
            itemNotification.setHasError(true);
            whenDownloadWorkEnd(itemNotification, itemUrl, tempPath, null, null, null, null);
            LogCollectionUtils.getInstance().addLog(sb.toString());
            return;
        }

        Log.d(TAG, "start dow:" + itemUrl);

        HttpURLConnection httpConn = null;
        InputStream input = null;
        BufferedInputStream bis = null;
        // nowSize starts at the resume offset so progress counts the bytes already on disk.
        long totalSize = 0L, nowSize = from_position;
        int receivedLen = 0;
        try {
            // getContentLength returns an int, -1 when the server sends no length; for a 206 it is
            // the length of the remaining part only.
            httpConn = getURLConnection(itemUrl, from_position, 0L);
            long fileSize = httpConn.getContentLength();
            // When resuming, a 200 reply means the server ignored the Range and is sending the
            // whole file. Unless that length equals the bytes on disk, the temp file is truncated
            // and writing starts at 0: 500 bytes on disk and a 200 of length 2000 reset to 0,
            // giving a total of 2000.
            if (from_position > 0 && fileSize != from_position && httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                from_position = 0;
                nowSize = 0;
                dfile.setLength(0);
                dfile.seek(0);
            }
            // A 200 whose length equals the resume offset (including 0 with nothing on disk) is
            // treated as nothing to fetch and goes straight to the end handling. Otherwise the
            // total is the bytes kept plus the bytes coming: resuming at 1000 plus a 206 of 3000
            // gives 4000.
            if (fileSize != from_position || httpConn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                totalSize = fileSize + from_position;
                itemNotification.setTotalSize(totalSize);

                if (totalSize != 0) {
                    input = getInputStream(httpConn);
                    bis = new BufferedInputStream(input);
                    while (true) {
                        // Cancel is checked before each read, so it takes effect within one
                        // buffer.
                        if (isCanceled(itemUrl)) {
                            break;
                        }
                        receivedLen = bis.read(buffer);
                        if (receivedLen <= 0) {
                            break;
                        }

                        nowSize += receivedLen;
                        dfile.write(buffer, 0, receivedLen);

                        itemNotification.setCurrentSize(nowSize);

                        // Stops once the known total is reached; with an unknown length (-1) the
                        // loop runs until read returns -1.
                        if (fileSize >= 0 && totalSize <= nowSize) {
                            break;
                        }

                        // Whole percent, truncated: 1500 of 4000 gives 37. A change is posted only
                        // when the percent moves and the parameter asks for progress, which keeps
                        // posts to about 100 per file.
                        int nowProgress = (int) ((double) nowSize / (double) totalSize * 100);
                        itemNotification.setProgress(nowProgress);
                        if (lastProgress != nowProgress) {
                            lastProgress = nowProgress;
                            itemNotification.setState("PROGRESS");
                            if (isProgress) {
                                postProgressChanged(itemNotification);
                            }
                        }
                    }
                    // Closed before the end handling, which hashes and renames the temp file.
                    dfile.close();
                } else {
                    itemNotification.setErrorCode(30000);
                    itemNotification.setErrorText("content length is 0.");
                    itemNotification.setHasError(true);
                    LogCollectionUtils.getInstance().addLog(itemUrl + ",content length is 0.");
                }
            } else {
                whenDownloadWorkEnd(itemNotification, itemUrl, tempPath, httpConn, input, bis, dfile);
                return;
            }
        } catch (HTTPDownloader.HttpException e) {
            e.printStackTrace();
            closeResources(httpConn, input, bis, dfile);
            if(e.getCode() == 416){
                if(itemFile.exists()) {
                    Log.d(TAG, "File download exception.........");
                    itemFile.delete();
                }
            }
            if(!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("404")) {
                Log.d(TAG, "File download exception.........");
                itemFile.delete();
            }
            sb.append("downloadFile>HttpException.=" + e.getMessage()).append("\n");
            LogCollectionUtils.getInstance().addLog(sb.toString());
            // When a retry was made, the recursive call has already reported this URL, so this
            // call returns. Otherwise the error is set on the notification and control falls
            // through to the end handling below.
            if (retryDownloadIfNecessaryWhenErrorOccurs(e, 30002, itemUrl, itemNotification, isProgress)) {
                return;
            }
        } catch (SocketException e) {
            e.printStackTrace();
            closeResources(httpConn, input, bis, dfile);
            sb.append("downloadFile>HttpException.=" + e.getMessage()).append("\n");
            LogCollectionUtils.getInstance().addLog(sb.toString());
            if (retryDownloadIfNecessaryWhenErrorOccurs(e, 30002, itemUrl, itemNotification, isProgress)) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            closeResources(httpConn, input, bis, dfile);
            sb.append("downloadFile>HttpException.=" + e.getMessage()).append("\n");
            LogCollectionUtils.getInstance().addLog(sb.toString());
            if (retryDownloadIfNecessaryWhenErrorOccurs(e, 30003, itemUrl, itemNotification, isProgress)) {
                return;
            }
        }
        Log.d(TAG, "start dow:finish->" + itemNotification.getTargetPath());
        whenDownloadWorkEnd(itemNotification, itemUrl, tempPath, httpConn, input, bis, dfile);
    }

    /**
     * Releases whichever of the four resources are non-null; close errors are printed and ignored
     * so cleanup does not throw.
     */
    private void closeResources(HttpURLConnection httpConn, InputStream input, BufferedInputStream bis, RandomAccessFile dfile) {
        if (httpConn != null) {
            httpConn.disconnect();
        }
        closeInputStream(input);
        closeInputStream(bis);
        closeOutputStream(dfile);
    }

    private void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void closeOutputStream(RandomAccessFile os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retries by calling downloadFile again on the same thread while fewer than MAX_RETRY_TIMES
     * retries are used and a network is present. The ProtocolException branch differs from the
     * general one only in its log message. With no retry left, the notification is marked
     * unfinished with the given code and the exception message, and false sends the caller on to
     * report it.
     */
    private boolean retryDownloadIfNecessaryWhenErrorOccurs(Exception e, int errCode, String itemUrl, DownloadNotification itemNotification, boolean isShow) {
        boolean result = false;

        if (e != null && e instanceof ProtocolException && retryTimes < MAX_RETRY_TIMES && isNetworkAvailable()) {
            retryTimes++;
            Log.e(TAG, "file download :unexpected end of stream.........");
            downloadFile(itemUrl, isShow);
            result = true;
        } else if (retryTimes < MAX_RETRY_TIMES && isNetworkAvailable()) {
            retryTimes++;
            Log.d(TAG, "retry(" + retryTimes + " times) downloading for " + itemUrl);
            downloadFile(itemUrl, isShow);
            result = true;
        } else {
            itemNotification.setIsfinish(false);
            itemNotification.setErrorCode(errCode);
            itemNotification.setErrorText(e.getMessage());
            itemNotification.setHasError(true);
        }
        return result;
    }

    /**
     * Ends one URL: reads the cancel state, verifies the MD5, renames the temp file to the target
     * on success, marks END, posts completion and then closes resources. Early exits pass nulls
     * for the connection and streams, which closeResources skips.
     */
    private void whenDownloadWorkEnd(DownloadNotification itemNotification, String url, String filename,
                                     HttpURLConnection httpConn, InputStream input, BufferedInputStream bis, RandomAccessFile dfile) {
        itemNotification.setCanceled(isCanceled(url));

        // The MD5 is checked only when there is no cancel, no error and a non-empty expected
        // value. The compare ignores case, and if hashing the file yields nothing the check is
        // skipped. A mismatch deletes the file and reports 30004.
        String md5_client = getParameter().fetchMD5(url);
        if (!itemNotification.isCanceled() && !itemNotification.isHasError() && !TextUtils.isEmpty(md5_client)) {
            File file = new File(filename);
            String md5_server = FileUtils.calculateFileMD5(file, BUFFER_SIZE);
            if (!TextUtils.isEmpty(md5_server)) {
                if (!md5_client.toLowerCase().equals(md5_server.toLowerCase())) {
                    itemNotification.setErrorCode(30004);
                    itemNotification.setErrorText("MD5 error");
                    itemNotification.setHasError(true);
                    FileUtils.deleteFile(filename);
                }
            }
        }
        // The rename runs only without cancel or error, so a cancelled or failed download leaves
        // its temp file for a later resume unless it was deleted above.
        if (!itemNotification.isCanceled() && !itemNotification.isHasError()) {
            Log.d(TAG, "renameFileFast:" + filename + ",to->" + itemNotification.getTargetPath());
            FileUtils.renameFileFast(filename, itemNotification.getTargetPath());
        }
        itemNotification.setState("END");
        // Double quotes in the error text become single quotes before posting.
        if (!TextUtils.isEmpty(itemNotification.getErrorText())) {
            if (itemNotification.getErrorText().contains("\"")) {
                itemNotification.setErrorText(itemNotification.getErrorText().replaceAll("\"", "\'"));
            }
        }
        Log.d(TAG, "whenDownloadWorkEnd:" + itemNotification.getTargetPath());
        postCompleted(itemNotification);

        closeResources(httpConn, input, bis, dfile);
    }

    /**
     * Builds a fresh notification per attempt, so each retry posts a new START notification
     * carrying the parameter's service name and user state.
     */
    private DownloadNotification initDownloadNotification(String itemUrl) {
        DownloadNotification notification = new DownloadNotification();
        notification.setUrl(itemUrl);
        notification.setCanceled(false);
        notification.setErrorCode(0);
        notification.setErrorText(null);
        notification.setHasError(false);
        notification.setServiceName(getParameter().getServiceName());
        notification.setTotalSize(0L);
        notification.setCurrentSize(0L);
        notification.setProgress(0);
        notification.setUserState(getParameter().getUserState());
        notification.setState("START");
        return notification;
    }

    /**
     * Clears per-download state and returns this instance to the pool; later use must go through
     * newInstance again. retryTimes, the log text and the space-report time are left as they are.
     */
    public void recycle() {
        setCanceled(false);
        setParameter(null);
        setAction(null);
        setContext(null);
        buffer = null;
        lastProgress = 0;
        handle.recycle(this);
    }

    /**
     * Opens a connection with a Range header: bytes=start-end when an end offset is given,
     * bytes=start- when only the start is positive, and none when both are 0. Redirects (301, 302,
     * 303, 307, 308) are followed by calling itself with the Location URL and the same offsets.
     * Only 200 and 206 return a connection; 416 throws code 416, and any other status or failure
     * throws 30002.
     */
    private HttpURLConnection getURLConnection(String url, long currentOffset, long blockEndiOddOffset) throws HTTPDownloader.HttpException {
        try {
            HttpURLConnection httpConnection = null;
            URL cloudUrl = null;
            long offset = currentOffset;
            int code;
            LogCollectionUtils.getInstance().addLog("开始请求：" + url);
            cloudUrl = new URL(url);
            httpConnection = (HttpURLConnection) cloudUrl.openConnection();
            httpConnection.setRequestProperty("User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(10000);
            httpConnection.setRequestProperty("connection", "close");
            // Redirects are handled below, each hop reopened with the same Range.
            httpConnection.setInstanceFollowRedirects(false);

            if (blockEndiOddOffset > 0) {
                httpConnection.setRequestProperty("Range", "bytes=" + offset + "-" + blockEndiOddOffset);
            } else if (offset > 0) {
                httpConnection.setRequestProperty("Range", "bytes=" + offset + "-");
            }

            httpConnection.connect();
            code = httpConnection.getResponseCode();
            LogCollectionUtils.getInstance().addLog( "ResponseCode=" + code);

            // Redirects are followed manually
            if (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == HttpURLConnection.HTTP_MOVED_PERM || code == 307 || code == 308) {
                LogCollectionUtils.getInstance().addLog(">>>>>>>>>>>>>>发生重定向.");
                String location = httpConnection.getHeaderField("Location");
                httpConnection.disconnect();
                if (!TextUtils.isEmpty(location)) {
                    LogCollectionUtils.getInstance().addLog( "getHeaderField url=" + location);
                    return getURLConnection(location, currentOffset, blockEndiOddOffset);
                } else {
                    LogCollectionUtils.getInstance().addLog("重定向错误，未知链接=" + location);
                    throw new HTTPDownloader.HttpException(30002, code + ":http error");
                }
            } else if (code == 416) {
                LogCollectionUtils.getInstance().addLog("code=" + code + ",文件异常.....");
                httpConnection.disconnect();
                throw new HTTPDownloader.HttpException(416, code + ":http error");
            } else if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                LogCollectionUtils.getInstance().addLog( "返回码错误:" + code);
                httpConnection.disconnect();

                throw new HTTPDownloader.HttpException(30002, code + ":http error");

            } else {
                LogCollectionUtils.getInstance().addLog( "建立链接成功:" + code);
            }
            return httpConnection;
        } catch (HTTPDownloader.HttpException exception) {
            throw exception;
        } catch (MalformedURLException exception) {
            exception.printStackTrace();
            LogCollectionUtils.getInstance().addLog("MalformedURLException:" + exception.getMessage());
            throw new HTTPDownloader.HttpException(30002, exception.getMessage());
        } catch (IOException exception) {
            LogCollectionUtils.getInstance().addLog("IOException:" + exception.getMessage());
            throw new HTTPDownloader.HttpException(30002, exception.getMessage());
        } catch (Exception e) {
            LogCollectionUtils.getInstance().addLog("Exception:" + e.getMessage());
            throw new HTTPDownloader.HttpException(30002, e.getMessage());
        }
    }

    /**
     * Wraps a failure to open the response body as HttpException 30001.
     */
    private InputStream getInputStream(HttpURLConnection httpConnection) throws HTTPDownloader.HttpException {
        InputStream input = null;
        try {
            input = httpConnection.getInputStream();
            return input;
        } catch (IOException e) {
            throw new HTTPDownloader.HttpException(30001, e.getMessage());
        }
    }

    /**
     * Treats the network as present when there is no context to ask, so retries are not blocked
     * then; otherwise it needs an active network.
     */
    private boolean isNetworkAvailable() {
        Context context = ContextHolder.getContext();
        if (context == null) {
            return true;
        }
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity.getActiveNetworkInfo() != null;
    }

    /**
     * Pauses the calling thread; an interrupt or any other exception is printed and swallowed.
     */
    private void sleep(int mtime) {
        try {
            Thread.sleep(mtime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
