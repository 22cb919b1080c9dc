/*
 * Builds one lazily created OkHttpClient with a 15 s connect timeout and a 30 s read timeout,
 * shared through getInstance. It uses that client for blocking, resumable file downloads.
 * callDownloadFile derives a Range header from the current file length and picks a write offset
 * from the response code. It streams the body through a RandomAccessFile and sends progress,
 * completion or error to the callback. The finally block closes the file and the response on every
 * exit path.
 */
package com.draronex.diagnostic.fwcom.net;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Shared OkHttp client and file download over it.
 */
public class OkHttpUtil {
    private static final String TAG = "OkHttpUtil";
    private static final int BUFFER_SIZE = 8192;
    /**
     * Marked volatile for the double-checked locking in getInstance.
     */
    private static volatile OkHttpUtil instance;

    private final OkHttpClient client;

    private OkHttpUtil() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static OkHttpUtil getInstance() {
        if (instance == null) {
            synchronized (OkHttpUtil.class) {
                if (instance == null) {
                    instance = new OkHttpUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Downloads url into filePath on the calling thread. Data already in the file is kept and the
     * rest is requested with a Range header (the file is rewritten when the server sends the whole
     * body). Progress is reported in percent; a canceled download ends with onDownloadCompleted
     * (the caller checks its cancel state), a failure with onDownloadError.
     */
    public void callDownloadFile(String url, String filePath, OKHttpDownloadCallback callback) {
        File file = new File(filePath);
        // A missing path or a directory counts as 0 bytes, so no Range header is sent.
        long existing = file.isFile() ? file.length() : 0;
        Request.Builder builder = new Request.Builder().url(url);
        if (existing > 0) {
            // For example, a 1000-byte file asks for "bytes=1000-", meaning byte 1000 to the end.
            builder.header("Range", "bytes=" + existing + "-");
        }
        Response response = null;
        RandomAccessFile out = null;
        try {
            response = client.newCall(builder.build()).execute();
            // A 416 response means the requested start is at or past the end of the resource. It
            // counts as complete only when a range was actually sent.
            if (response.code() == 416 && existing > 0) {
                // the file already holds everything
                callback.onDownloadCompleted(filePath);
                return;
            }
            if (!response.isSuccessful()) {
                callback.onDownloadError("HTTP " + response.code() + " " + response.message());
                return;
            }
            ResponseBody body = response.body();
            if (body == null) {
                callback.onDownloadError("empty response");
                return;
            }
            // Only a 206 response honours the range. Any other success code carries the whole
            // body, so writing restarts at offset 0.
            long offset = response.code() == 206 ? existing : 0;
            long contentLength = body.contentLength();
            // For example, existing 1000 plus a 206 with Content-Length 3000 gives a total of
            // 4000. An unknown length (-1) gives -1 and disables progress reports.
            long total = contentLength >= 0 ? offset + contentLength : -1;

            out = new RandomAccessFile(file, "rw");
            // Truncating to the offset removes stale bytes. On a full response, the old file is
            // cut to 0 before it is rewritten.
            out.setLength(offset);
            out.seek(offset);

            InputStream in = body.byteStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            long written = offset;
            // Starts at -1 so the first computed percent is always reported.
            int lastProgress = -1;
            int len;
            while ((len = in.read(buffer)) != -1) {
                // The cancel state is checked after each read and before the chunk is written.
                if (callback.isDownloadCanceled()) {
                    out.close();
                    out = null;
                    callback.onDownloadCompleted(filePath);
                    return;
                }
                out.write(buffer, 0, len);
                written += len;
                if (total > 0) {
                    // The long arithmetic avoids overflow. For example, 2000 of 4000 gives 50,
                    // which is reported only when it differs from the last value.
                    int progress = (int) (written * 100 / total);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        callback.onDownloadProgress(progress);
                    }
                }
            }
            // The file is closed before the callback so its data is on disk. Setting the field to
            // null stops the finally block from closing it again.
            out.close();
            out = null;
            callback.onDownloadCompleted(filePath);
        } catch (IOException e) {
            Log.e(TAG, "download " + url + " failed: " + e.getMessage());
            callback.onDownloadError(e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
            if (response != null) {
                // Closing the response releases its body and connection on every exit path.
                response.close();
            }
        }
    }
}
