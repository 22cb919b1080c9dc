/*
 * Static HTTP helpers built on HttpURLConnection: resumable downloads into a TempFile, text
 * requests that return the response body as UTF-8, and multipart uploads of one local file. A
 * download loads or creates a TempFile record for the URL and target path. It then asks
 * getURLConnectionForDownloading for a connection that resumes from the record's current size,
 * takes the total from Content-Length when none is stored, and streams 16 KB chunks into the temp
 * file while reporting progress. The text and upload paths build a connection with
 * getURLConnection or getURLConnectionForUploading, write any body through getOutputStream and
 * read the reply through getInputStream. Failures surface as HttpException carrying either an HTTP
 * status or a fixed 100xx code. HttpDownloadRunnable and HttpUploadRunnable wrap one transfer for
 * a thread and report STATE_START, then STATE_SUCCESS or STATE_FAILED, to a notifier.
 */
package com.draronex.diagnostic.fwcom.net;

import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.io.TempFile;
import com.draronex.diagnostic.fwcom.io.TempFileInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * HTTP帮助类
 */
@Deprecated
public class HttpHelper {
    /**
     * State codes passed to the runnables' notifiers. The shown runnables send START before the
     * transfer, DOWNLOADING with each download progress report, and SUCCESS or FAILED at the end.
     */
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_START = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_UPLOADING = 3;
    public static final int STATE_SUCCESS = 4;
    public static final int STATE_FAILED = 5;

    /**
     * Starting capacity of the httpString receive buffer. It doubles each time the free space runs
     * out, so 4096 grows to 8192, then 16384.
     */
    private static final int DEFAULT_RECEIVE_BUFFER_SIZE = 4096;

    /**
     * Checked error raised by the helpers here. The code is either an HTTP status, from
     * getURLConnectionForDownloading or checkUpload, or a fixed code: 10000 when no connection was
     * made or the content length is 0, 10001 for read and download I/O failures, 10002 when the
     * request body stream can't be opened, and 10011 to 10014 for the upload steps.
     */
    public static class HttpException extends Exception {
        /**
         * 错误编码
         */
        private int code;

        /**
         * 返回错误编码
         */
        public int getCode() {
            return code;
        }


        public HttpException(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /**
     * 下载进度监听
     */
    public interface IDownloadProgressListener {
        /**
         * 当下载进度更改后，报告当前下载状态给上层调用者
         *
         * @param remoteUrl      文件下载的URL
         * @param localPath      文件保存的本地文件保存路径
         * @param currentSize    当前已经接收成功的文件大小
         * @param contentLength （http协议的）内容总长度
         */
        void onDownloadFileProgressChanged(String remoteUrl, String localPath, long currentSize, long contentLength);
    }

    /**
     * 基于http协议流程处理的文件下载
     *
     * @param remoteUrl  下载的远程url绝对路径
     * @param localPath  文件保存的本地文件保存路径
     * @param onProgress 下载进度监听
     */
    @SuppressWarnings("IOResourceOpenedButNotSafelyClosed")
    public static void downloadFile(String remoteUrl, String localPath,
                                    IDownloadProgressListener onProgress) throws HttpException {
        // create temp file info object
        TempFileInfo fileInfo = new TempFileInfo();
        fileInfo.setHash("");
        fileInfo.setUrl(remoteUrl);
        fileInfo.setUsername("");
        fileInfo.setPassword("");
        fileInfo.setTargetPath(localPath);
        fileInfo.setTotalSize(0);
        fileInfo.setCurrentSize(0);

        // create or load temp file
        TempFile tmpFile = TempFile.createOrLoad(fileInfo);
        // From here on fileInfo is the record held by the TempFile, not the zeroed one built
        // above. Its current and total sizes drive the resume request and the loop checks below.
        fileInfo = tmpFile.getFileInfo();

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;

        try {
            // A total of 0 means nothing is known yet, so no Range header is sent and the total is
            // taken from the response. With a stored record of, for example, current 1000 and
            // total 5000, the request carries Range bytes=1000-5000.
            long contentLength = fileInfo.getTotalSize();
            urlConnection = getURLConnectionForDownloading(
                    remoteUrl,
                    fileInfo.getCurrentSize(),
                    contentLength,
                    3000,
                    "GET");

            // getURLConnectionForDownloading returns null for a malformed URL or an I/O error
            // while connecting. A status other than 200 or 206 instead throws HttpException with
            // the status as its code, and that passes straight out of this method.
            if (urlConnection == null) {
                throw new HttpException(10000, "downloadFile urlConnection is null .");
            }

            // getContentLength returns -1 when the server sends no length. In that case the total
            // becomes -1, which the checks below treat as unknown. Only a real length of 0 stops
            // at the next check.
            if (contentLength == 0) {
                contentLength = urlConnection.getContentLength();
                fileInfo.setTotalSize(contentLength);
            }

            if (contentLength == 0) {
                throw new HttpException(10000, "content length is 0.");
            }

            // A failure to open the body stream raises HttpException 10001 here. It leaves
            // unchanged, because only IOException is caught below.
            inputStream = getInputStream(urlConnection);

            // If open returns false, nothing is written and an IOException is thrown, which leaves
            // as code 10001.
            if (tmpFile.open()) {
                try {
                    byte[] buffer = new byte[16 * 1024];
                    int r;

                    while ((r = inputStream.read(buffer)) > 0) {
                        tmpFile.write(buffer, 0, r);
                        tmpFile.sync();

                        // The loop ends at end of stream or once current size reaches a known
                        // total. The chunk that reaches the total is not reported to the listener.
                        if (fileInfo.getTotalSize() < 0 || fileInfo.getTotalSize() > fileInfo.getCurrentSize()) {
                            if (onProgress != null) {
                                try {
                                    onProgress.onDownloadFileProgressChanged(remoteUrl, localPath, fileInfo.getCurrentSize(), fileInfo.getTotalSize());
                                }
                                catch (Exception e) {
                                    // A listener failure is printed and ignored, so it can't abort
                                    // the download.
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            break;
                        }
                    }
                    // At end of stream an unknown total becomes the size received, so the record is
                    // dropped on close and the next download starts from zero.
                    if (fileInfo.getTotalSize() < 0) {
                        fileInfo.setTotalSize(fileInfo.getCurrentSize());
                    }
                } finally {
                    tmpFile.close();
                }
            } else {
                throw new IOException("temp file open failed");
            }
        } catch (IOException e) {
            // Only IOException is converted to code 10001 here. HttpExceptions thrown above leave
            // with their own codes, including an HTTP status.
            e.printStackTrace();
            throw new HttpException(10001, e.getMessage());
        } finally {
            // The connection is disconnected and the stream closed whether the download succeeded
            // or failed. A close failure is ignored.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // nothing
                }
            }
        }
    }

    /**
     * 完美分片下载文件
     *
     * @param remoteUrl  下载的远程url绝对路径
     * @param localPath  文件保存的本地文件保存路径
     * @param onProgress 下载进度监听
     */
    @SuppressWarnings("IOResourceOpenedButNotSafelyClosed")
    public static void downloadFlawlessFile(String remoteUrl, String localPath, IDownloadProgressListener onProgress) throws HttpException {

        // Builds the same starting record and resume request as downloadFile. The differences are
        // that the temp file is opened with openRandom, renameDownloadFile is called on
        // completion, and the catch below is broader.
        TempFileInfo fileInfo = new TempFileInfo();
        fileInfo.setHash("");
        fileInfo.setUrl(remoteUrl);
        fileInfo.setUsername("");
        fileInfo.setPassword("");
        fileInfo.setTargetPath(localPath);
        fileInfo.setTotalSize(0);
        fileInfo.setCurrentSize(0);

        TempFile tmpFile = TempFile.createOrLoad(fileInfo);
        fileInfo = tmpFile.getFileInfo();

        HttpURLConnection    urlConnection = null;
        InputStream          inputStream   = null;

        try {
            long contentLength = fileInfo.getTotalSize();
            urlConnection = getURLConnectionForDownloading(
                    remoteUrl,
                    fileInfo.getCurrentSize(),
                    contentLength,
                    3000,
                    "GET");

            if (urlConnection == null) {
                throw new HttpException(10000, "downloadFlawlessFile urlConnection is null .");
            }

            if (contentLength == 0) {
                contentLength = urlConnection.getContentLength();
                fileInfo.setTotalSize(contentLength);
            }

            if (contentLength == 0) {
                throw new HttpException(10000, "content length is 0.");
            }

            inputStream = getInputStream(urlConnection);
            // 写入文件数据到本地文件中
            if (tmpFile.openRandom()) {
                try {
                    byte[] buffer = new byte[16 * 1024];
                    int r;

                    while ((r = inputStream.read(buffer)) > 0) {
                        tmpFile.write(buffer, 0, r);
                        tmpFile.sync();
                        if (onProgress != null) {
                            try {
                                onProgress.onDownloadFileProgressChanged(remoteUrl, localPath, fileInfo.getCurrentSize(), fileInfo.getTotalSize());
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Unlike downloadFile, every chunk is reported, including the last one. The
                        // file is renamed when a known total is reached inside this loop, or at end
                        // of stream when the total is unknown.
                        if (fileInfo.getTotalSize() > 0 && fileInfo.getTotalSize() <= fileInfo.getCurrentSize()) {
                            // 下载完成
                            tmpFile.renameDownloadFile();
                            break;
                        }
                    }
                    // With an unknown total (-1 from a missing Content-Length), the loop can only
                    // end at end of stream. So the received size becomes the total, and the file
                    // is renamed here instead of inside the loop.
                    if (fileInfo.getTotalSize() < 0) {
                        fileInfo.setTotalSize(fileInfo.getCurrentSize());
                        tmpFile.renameDownloadFile();
                    }
                } finally {
                    tmpFile.close();
                }
            }
        } catch (Exception e) {
            // Catching Exception here also rewraps the HttpExceptions thrown above. A bad HTTP
            // status, a null connection or a zero length all leave this method as code 10001,
            // keeping the original message.
            e.printStackTrace();
            throw new HttpException(10001, e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends one request and returns the whole response body decoded as UTF-8. It returns null when
     * the status is not 200 or the body is empty. The connection from getURLConnection is not yet
     * connected, so the request can still be given a body before the response is read.
     */
    public static String httpString(
            String url,
            String method,
            String mimeContentType,
            String jsonObject,
            int connectTimeout,
            int receiveTimeout
    ) throws HttpException, IOException {
        HttpURLConnection httpConnection = getURLConnection(
                url,
                connectTimeout,
                receiveTimeout,
                method,
                mimeContentType);
        if (httpConnection == null) {
            throw new HttpException(10000, "httpString urlConnection is null .");
        }
        // A body is sent only for a non-empty jsonObject with method exactly "POST", the one
        // method for which getURLConnection enables output. Content-Length is set before
        // getOutputStream, because request headers can no longer be changed once the request has
        // started.
        if (!TextUtils.isEmpty(jsonObject) && method.equals("POST")) {
            byte[]       buff   = jsonObject.getBytes("UTF-8");
            OutputStream output = null;
            httpConnection.setRequestProperty("Content-Length", String.valueOf(buff.length));
            output = getOutputStream(httpConnection);
            output.write(buff);
            output.flush();
            output.close();
        }

        // Getting the input stream sends the request if no body was written. HttpURLConnection
        // throws from getInputStream for statuses of 400 and up, so those arrive as HttpException
        // 10001 before the status check below.
        InputStream input          = getInputStream(httpConnection);
        String      httpResultText = null;

        if (httpConnection.getResponseCode() == 200) {
            String contentEncoding = httpConnection.getContentEncoding();
            if (contentEncoding != null && !contentEncoding.trim().equals("")) {
                // 如果服务端数据经过 gzip 压缩时，将在 Header 中附带此属性值
                if (contentEncoding.indexOf("gzip") >= 0) {
                    // Any Content-Encoding containing "gzip" wraps the stream, so the bytes
                    // collected below are already decompressed.
                    input = new GZIPInputStream(input);
                }
            }

            // bufferSize holds the free space left in bufferBytes, not its length. totalSize
            // counts the bytes filled so far and is also the offset for the next read.
            byte[] bufferBytes = new byte[DEFAULT_RECEIVE_BUFFER_SIZE];
            int    bufferSize  = bufferBytes.length;
            int    totalSize   = 0, readSize;

            try {
                while (true) {
                    // While space is left, bytes are read straight into the free tail. Once the
                    // buffer is full, up to 512 bytes are read aside, and the buffer grows only if
                    // that read returns data. A body that exactly fills the buffer therefore ends
                    // without growing it.
                    if (bufferSize > 0) {
                        readSize = input.read(bufferBytes, totalSize, bufferSize);
                    } else {
                        // 当空间不够用时，将缓冲区扩大一倍
                        byte[] fragsBytes = new byte[512];
                        readSize = input.read(fragsBytes, 0, fragsBytes.length);
                        if (readSize > 0) {
                            int currentSize = bufferBytes.length;
                            // Worked example: with 4096 bytes filled and 300 more read aside, the
                            // array grows to 8192 and the free space becomes 4096. The 300 bytes
                            // land at index 4096, and after the update below totalSize is 4396
                            // with 3796 free.
                            int newSize     = currentSize * 2;
                            bufferSize += (newSize - currentSize);
                            bufferBytes = Arrays.copyOf(bufferBytes, newSize);
                            for (int i = 0; i < readSize; i++) {
                                bufferBytes[currentSize + i] = fragsBytes[i];
                            }
                        }
                    }

                    // read returns -1 at end of stream, which ends the loop. A read of zero bytes
                    // would end it too.
                    if (readSize > 0) {
                        totalSize += readSize;
                        bufferSize -= readSize;
                    } else {
                        break;
                    }
                }

                // Decoding only after every byte has been collected keeps a multi-byte UTF-8
                // character that spans two reads intact. A read exception is printed and
                // rethrown to the caller.
                if (totalSize > 0) {
                    // 解析返回的文本
                    httpResultText = new String(bufferBytes, 0, totalSize, "UTF-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                // The stream and the connection are both released whether the decoding succeeds or
                // throws.
                input.close();
                httpConnection.disconnect();
            }
        } else {
            // For a non-200 status that did not make getInputStream throw, such as 204, the body
            // is not read and null is returned.
            input.close();
            httpConnection.disconnect();
        }

        return httpResultText;
    }

    /**
     * Same flow as the other httpString, but with a fixed JSON content type plus caller-supplied
     * headers.
     */
    @SuppressWarnings("all")
    public static String httpString(String url, String method, String jsonObject,
                                                    int connectionTimeout, int readTimeout, HashMap<String, String> headers) throws HttpException, IOException {
        HttpURLConnection httpConnection = getURLConnection(url, connectionTimeout, readTimeout, method, "application/json;charset=UTF-8");
        if (httpConnection == null) {
            throw new HttpException(10000, "httpString urlConnection is null .");
        }
        // Headers are applied after getURLConnection's defaults, so an entry with the same name
        // replaces Content-Type, Connection, Charset or User-Agent. A Content-Length entry is
        // overwritten again when a POST body is written below.
        if (headers != null) {
            for (Map.Entry<String,String> head : headers.entrySet()) {
                httpConnection.setRequestProperty(head.getKey(), head.getValue());
            }
        }
        if (!TextUtils.isEmpty(jsonObject) && method.equals("POST")) {
            byte[]       buff   = jsonObject.getBytes("UTF-8");
            OutputStream output = null;
            httpConnection.setRequestProperty("Content-Length", String.valueOf(buff.length));
            output = getOutputStream(httpConnection);
            output.write(buff);
            output.flush();
            output.close();
        }

        InputStream input          = getInputStream(httpConnection);
        String      httpResultText = null;

        // Response handling matches the other httpString: gzip unwrapping, a buffer that doubles
        // from 4096 bytes, UTF-8 decoding, and null for an empty body or a status other than 200.
        if (httpConnection.getResponseCode() == 200) {
            String contentEncoding = httpConnection.getContentEncoding();
            if (contentEncoding != null && !contentEncoding.trim().equals("")) {
                // 如果服务端数据经过 gzip 压缩时，将在 Header 中附带此属性值
                if (contentEncoding.indexOf("gzip") >= 0) {
                    input = new GZIPInputStream(input);
                }
            }

            byte[] bufferBytes = new byte[DEFAULT_RECEIVE_BUFFER_SIZE];
            int    bufferSize  = bufferBytes.length;
            int    totalSize   = 0, readSize;

            try {
                while (true) {
                    if (bufferSize > 0) {
                        readSize = input.read(bufferBytes, totalSize, bufferSize);
                    } else {
                        // 当空间不够用时，将缓冲区扩大一倍
                        byte[] fragsBytes = new byte[512];
                        readSize = input.read(fragsBytes, 0, fragsBytes.length);
                        if (readSize > 0) {
                            int currentSize = bufferBytes.length;
                            int newSize     = currentSize * 2;
                            bufferSize += (newSize - currentSize);
                            bufferBytes = Arrays.copyOf(bufferBytes, newSize);
                            for (int i = 0; i < readSize; i++) {
                                bufferBytes[currentSize + i] = fragsBytes[i];
                            }
                        }
                    }

                    if (readSize > 0) {
                        totalSize += readSize;
                        bufferSize -= readSize;
                    } else {
                        break;
                    }
                }

                if (totalSize > 0) {
                    // 解析返回的文本
                    httpResultText = new String(bufferBytes, 0, totalSize, "UTF-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                input.close();
                httpConnection.disconnect();
            }
        } else {
            input.close();
            httpConnection.disconnect();
        }

        return httpResultText;
    }

    /**
     * Posts one local file as multipart/form-data, preceded by one text part per postItems entry.
     * It returns the first 2048 bytes at most of a 200 response, decoded as UTF-8, or null if that
     * reply is empty. The total body length is worked out up front from the prebuilt head, the
     * file length and the closing boundary.
     */
    public static String uploadFile(String pathFrom, String httpPostUrl, HashMap<String, String> postItems, String postFileName) throws HttpException {
        String      line        = "\r\n";
        String      twoHyphens  = "--";
        // The boundary is the current time in milliseconds, written as decimal text.
        String      boundary    = "" + System.currentTimeMillis();
        String      newHead     = "";
        OutputStream output      = null;
        HttpURLConnection httpConnection = null;
        RandomAccessFile file = null;

        try {
            // Parts follow HashMap iteration order, so their order in the body is not fixed. Each
            // part starts with CRLF, two hyphens, the boundary and CRLF, then its
            // Content-Disposition header, a blank line and the raw value.
            if (postItems != null && postItems.size() > 0) {
                for (String key : postItems.keySet()) {
                    newHead += line + twoHyphens + boundary + line;
                    newHead += String.format(Locale.ENGLISH, "Content-Disposition: form-data; name=\"%s\"" + line + line + "%s", key, postItems.get(key));
                }
            }

            newHead += line + twoHyphens + boundary + line;
            // The file part's filename is postFileName, or the last path segment of pathFrom when
            // postFileName is null or empty.
            newHead += String.format(Locale.ENGLISH, "Content-Disposition: form-data; name=\"file\"; filename=\"%s\"" + line + "Content-Type: application/octet-stream" + line + "Content-Transfer-Encoding: binary" + line + line,
                    TextUtils.isEmpty(postFileName)? new File(pathFrom).getName() : postFileName);

            // 首个分隔符前不需要换行
            if (newHead.startsWith("\r\n")) newHead = newHead.substring(2);

            // Example with one item id=7, boundary B and file a.log: the head is --B, CRLF, the id
            // header, a blank line, 7, then CRLF --B CRLF and the three file headers, ending in a
            // blank line. The body then closes with CRLF --B-- CRLF.
            byte[] head = newHead.getBytes("UTF-8");
            byte[] end  = (line + twoHyphens + boundary + twoHyphens + line).getBytes("UTF-8");
            // The file is opened before connecting, so a missing file fails as IOException code
            // 10012 without any network request.
            file = new RandomAccessFile(pathFrom, "r");

            // The declared length is head bytes plus file bytes plus tail bytes, which relies on
            // the file keeping its size until the copy below. The connect timeout is 40 seconds.
            httpConnection = getURLConnectionForUploading(
                    httpPostUrl,
                    head.length + file.length() + end.length,
                    40000,
                    "POST",
                    boundary);
            // getURLConnectionForUploading has already connected by this point. It returns null on
            // a malformed URL or a connect failure.
            if (httpConnection == null) {
                throw new HttpException(10000, "uploadFile urlConnection is null .");
            }

            // 请求中的流（内存）
            output = getOutputStream(httpConnection);

            // 写入头部信息
            output.write(head, 0, head.length);

            System.gc();
            byte[] buffer = new byte[2 * 1024];
            int readSize;
            // The file is streamed in 2 KB reads straight into the request, so it is never held in
            // memory whole.
            while ( (readSize = file.read(buffer)) > 0) {
                output.write(buffer, 0, readSize);
            }

            // 写入尾部信息
            output.write(end, 0, end.length);
            output.flush();
            output.close();
            // Nulling output and file after closing them keeps the outer finally from closing them
            // a second time.
            output = null;

            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignore) {
                } finally {
                    file = null;
                }
            }

            System.gc();

            InputStream responseStream = null;
            try {
                // This HttpException is not an IOException, so it skips both catch blocks and
                // leaves with code 10013 once the finally blocks have run. An IOException while
                // reading the status becomes 10014 instead.
                if (httpConnection.getResponseCode() != 200) {
                    throw new HttpException(10013, "reponseCode=" + httpConnection.getResponseCode());
                }
                responseStream = getInputStream(httpConnection);

                byte[] buffer2 = new byte[2 * 1024];
                int    totalSize_buffer = 0;
                int readSize_buffer;
                // Each read fills buffer2 from the current offset, asking for the space left. Once
                // the buffer is full the requested length is 0, read returns 0 and the loop
                // breaks, so a 3000-byte reply yields only its first 2048 bytes. End of stream
                // (-1) ends the loop earlier.
                while ((readSize_buffer = responseStream.read(buffer2, totalSize_buffer, buffer2.length - totalSize_buffer)) >= 0) {
                    if (totalSize_buffer < buffer2.length) {
                        totalSize_buffer += readSize_buffer;
                    }
                    else {
                        break;
                    }
                }

                if (totalSize_buffer > 0) {
                    return new String(buffer2, 0, totalSize_buffer, "UTF-8");
                }
            } catch (IOException e) {
                throw new HttpException(10014, e.getMessage());
            } finally {
                // Setting httpConnection to null here stops the outer finally from disconnecting
                // it again, including when the return above runs.
                if (httpConnection != null) {
                    try {
                        httpConnection.disconnect();
                    } catch (Exception ignore2) {
                    } finally {
                        httpConnection = null;
                    }
                }

                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (Exception ignore2) {
                    } finally {
                        responseStream = null;
                    }
                }

                System.gc();
            }
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is a subclass of IOException, so its catch has to come
            // first. It maps to 10011, while other I/O errors, such as a missing file or a failed
            // write, map to 10012.
            throw new HttpException(10011, e.getMessage());
        } catch (IOException e) {
            throw new HttpException(10012, e.getMessage());
        } finally {
            if (httpConnection != null) {
                try {
                    httpConnection.disconnect();
                } catch (Exception ignore) {
                } finally {
                    httpConnection = null;
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    output = null;
                }
            }
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignore) {
                } finally {
                    file = null;
                }
            }

            System.gc();
        }
        // Reached only when a 200 response had an empty body.
        return null;
    }

    /**
     * 获取一个HttpURLConnection连接对象
     *  @param url              连接地址
     *
     * @param connectTimeout   超时时间
     */
    @SuppressWarnings("IOResourceOpenedButNotSafelyClosed")

    public static HttpURLConnection getURLConnectionForDownloading(
            String url,
            long offset,        // 起始
            long end,           // 结束
            int connectTimeout,
            String method
    ) throws HttpException {
        // Opens and connects a connection, asking for bytes offset through end when end is
        // positive. It returns the connection only for status 200 or 206. Any other status
        // disconnects and throws with the status as the code, while a malformed URL or an I/O
        // error returns null. No read timeout is set here.
        URL url2 = null;

        try {
            url2 = new URL(url);
            HttpURLConnection httpConnection = (HttpURLConnection)url2.openConnection();

            // 连接超时处理
            if (connectTimeout <= 0) {
                // A non-positive timeout falls back to 3000 ms, and an empty method falls back to
                // GET.
                connectTimeout = 3 * 1000;
            }

            if (TextUtils.isEmpty(method)) {
                method = "GET";
            }

            httpConnection.setConnectTimeout(connectTimeout);
            // With end 0, meaning no total is known yet, the whole resource is requested without a
            // Range header.
            if (end > 0) {
                // 分片下载
                httpConnection.setRequestProperty("Range", "bytes="+offset+"-"+end);
            }
            httpConnection.setRequestMethod(method);
            httpConnection.connect();

            int responseCode = httpConnection.getResponseCode();
            if (responseCode != 200 && responseCode != 206) {
                httpConnection.disconnect();
                // HttpException is not an IOException, so the catches below don't stop it and it
                // reaches the caller.
                throw new HttpException(responseCode, "http error");
            }

            return httpConnection;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 获取一个HttpURLConnection连接对象
     *  @param url              连接地址
     *
     * @param connectTimeout   超时时间
     */
    @SuppressWarnings("IOResourceOpenedButNotSafelyClosed")
    public static HttpURLConnection getURLConnectionForUploading(
            String url,
            long contentLength,
            int connectTimeout,
            String method,
            String boundary
    ) {
        // Builds a multipart upload request with the given boundary and declared length, enables
        // input and output, and connects before returning. A malformed URL or an I/O failure
        // returns null, and an empty method falls back to GET.
        URL url2 = null;

        try {
            url2 = new URL(url);
            HttpURLConnection httpConnection = (HttpURLConnection)url2.openConnection();

            // 连接超时处理
            if (connectTimeout <= 0) {
                connectTimeout = 3 * 1000;
            }
            if (TextUtils.isEmpty(method)) {
                method = "GET";
            }

            httpConnection.setConnectTimeout(connectTimeout);

            httpConnection.setRequestProperty("Content-Length", String.valueOf(contentLength));
            httpConnection.setRequestMethod(method);
            httpConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            httpConnection.setRequestProperty("Connection", "Keep-Alive");
            httpConnection.setRequestProperty("Charset", "UTF-8");
            httpConnection.setRequestProperty("User-Agent", "(Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36)");
            httpConnection.setDoOutput(true);//允许输出
            httpConnection.setDoInput(true);//允许输入
            httpConnection.setUseCaches(false);//不允许使用缓存
            // A chunk length of 0 asks HttpURLConnection for its default chunk size. The body is
            // then streamed as it is written instead of being buffered whole before sending.
            httpConnection.setChunkedStreamingMode(0);//分块传输请求体
            httpConnection.connect();
            return httpConnection;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 获取一个HttpURLConnection连接对象
     *  @param url               连接地址
     *
     * @param connectionTimeout   超时时间
     */
    @SuppressWarnings({"IOResourceOpenedButNotSafelyClosed", "SameReturnValue"})
    public static HttpURLConnection getURLConnection(
            String url,
            int connectionTimeout,
            int readTimeout,
            String method,
            String mimeContentType
    ) {
        // Configures the connection but does not connect it, so callers can still add headers and
        // write a body. Returns null on a malformed URL or an I/O error, such as an unsupported
        // method name passed to setRequestMethod.
        URL url2;

        try {
            url2 = new URL(url);
            HttpURLConnection httpConnection = (HttpURLConnection)url2.openConnection();

            // 连接超时处理
            if (connectionTimeout <= 0) {
                // 默认 3 秒
                connectionTimeout = 3 * 1000;
            }
            if (TextUtils.isEmpty(method)) {
                method = "GET";
            }

            httpConnection.setConnectTimeout(connectionTimeout);
            // A non-positive readTimeout leaves the connection's default read timeout in place.
            if (readTimeout > 0) {
                httpConnection.setReadTimeout(readTimeout);
            }

            httpConnection.setRequestMethod(method);
            if (!TextUtils.isEmpty(mimeContentType)) {
                httpConnection.setRequestProperty("Content-Type", mimeContentType);
            }

            // 模拟浏览器的请求头
            httpConnection.setRequestProperty("Connection", "Keep-Alive");
            httpConnection.setRequestProperty("Charset", "UTF-8");
            httpConnection.setRequestProperty("User-Agent",
                    "(Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36 LXH)");



            // Output is enabled only for the exact string "POST", which matches the body check in
            // httpString.
            if(method.equals("POST")){
                httpConnection.setDoOutput(true);
            }
            httpConnection.setDoInput(true);
            httpConnection.setUseCaches(false);
            return httpConnection;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 检查响应码，失败时抛出异常
     * @param connection 远程http连接器
     */
    public static void checkUpload(HttpURLConnection connection) throws HttpException {
        try {
            // Returns normally for 200 or 206. Any other status disconnects and throws with the
            // status as code. An IOException while reading the status leaves as code 10014.
            int devReponseCode = connection.getResponseCode();
            if (devReponseCode == 200 || devReponseCode == 206) {
                return;
            }

            connection.disconnect();
            throw new HttpException(devReponseCode, connection.getResponseMessage());
        } catch (IOException e) {
            throw new HttpException(10014, e.getMessage());
        }
    }

    /**
     * 返回远程输入流对象
     * @param connection 远程http连接器
     */
    public static InputStream getInputStream(HttpURLConnection connection) throws HttpException {
        // Wraps any IOException as code 10001. For HttpURLConnection this includes statuses of 400
        // and up, which make getInputStream throw.
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            throw new HttpException(10001, e.getMessage());
        }
    }

    /**
     * 返回远程输出流对象
     * @param connection 远程http连接器
     */
    public static OutputStream getOutputStream(HttpURLConnection connection) throws HttpException {
        // Wraps any IOException as code 10002. On a connection that is not yet connected, this
        // call also starts the request.
        try {
            return connection.getOutputStream();
        } catch (IOException e) {
            throw new HttpException(10002, e.getMessage());
        }
    }

    /**
     * Runnable that downloads remoteUri to localUri with downloadFile, passing itself as the
     * progress listener. remoteUri and localUri must be set before run. notifier may be null, in
     * which case nothing is reported.
     */
    public static class HttpDownloadRunnable implements Runnable, HttpHelper.IDownloadProgressListener {
        private String remoteUri;
        private String localUri;
        private IHttpDownloadNotifier notifier;

        @Override
        public void onDownloadFileProgressChanged(String remoteUrl, String localPath, long currentSize, long contentLength) {
            if (notifier != null) {
                // Progress goes out as STATE_DOWNLOADING with the message current/total, for
                // example 16384/-1 while the total is unknown.
                notifier.onHttpDownloadStateChanged(remoteUri, STATE_DOWNLOADING, currentSize + "/" + contentLength, null);
            }
        }

        public String getRemoteUri() {
            return remoteUri;
        }

        public void setRemoteUri(String remoteUri) {
            this.remoteUri = remoteUri;
        }

        public String getLocalUri() {
            return localUri;
        }

        public void setLocalUri(String localUri) {
            this.localUri = localUri;
        }

        public IHttpDownloadNotifier getNotifier() {
            return notifier;
        }

        public void setNotifier(IHttpDownloadNotifier notifier) {
            this.notifier = notifier;
        }

        @Override
        public void run() {
            // An exception thrown by the notifier in postStart or postSuccess is caught here too.
            // So the notifier can receive FAILED after START, or after a SUCCESS call that threw.
            try {
                postStart();
                downloadFile(remoteUri, localUri, this);
                postSuccess();
            }
            catch (Exception ex) {
                postFailed(ex);
            }
        }

        protected void postStart() {
            if (notifier != null) {
                notifier.onHttpDownloadStateChanged(remoteUri, STATE_START, "start", null);
            }
        }

        protected void postSuccess() {
            if (notifier != null) {
                notifier.onHttpDownloadStateChanged(remoteUri, STATE_SUCCESS, "success", null);
            }
        }

        protected void postFailed(Exception ex) {
            if (notifier != null) {
                notifier.onHttpDownloadStateChanged(remoteUri, STATE_FAILED, "failed", ex);
            }
        }

        public interface IHttpDownloadNotifier {
            void onHttpDownloadStateChanged(String remoteUri, int state, String message, Exception ex);
        }
    }

    /**
     * Runnable that uploads localUri to remoteUri with uploadFile, sending formDatas as text parts
     * and newFileName as the file part's name. Events are keyed by localUri, no progress is
     * reported, and the server's reply text is discarded.
     */
    public static class HttpUploadRunnable implements Runnable {
        private String remoteUri;
        private String localUri;
        private HashMap<String, String> formDatas;
        private String newFileName;
        private IHttpUploadNotifier notifier;

        public String getRemoteUri() {
            return remoteUri;
        }

        public void setRemoteUri(String remoteUri) {
            this.remoteUri = remoteUri;
        }

        public String getLocalUri() {
            return localUri;
        }

        public void setLocalUri(String localUri) {
            this.localUri = localUri;
        }

        public IHttpUploadNotifier getNotifier() {
            return notifier;
        }

        public void setNotifier(IHttpUploadNotifier notifier) {
            this.notifier = notifier;
        }

        public HashMap<String, String> getFormDatas() {
            return formDatas;
        }

        public void setFormDatas(HashMap<String, String> formDatas) {
            this.formDatas = formDatas;
        }

        public String getNewFileName() {
            return newFileName;
        }

        public void setNewFileName(String newFileName) {
            this.newFileName = newFileName;
        }

        @Override
        public void run() {
            // Any failure, including an HttpException for a non-200 reply, is passed to postFailed
            // along with the exception.
            try {
                postStart();
                uploadFile(localUri, remoteUri, formDatas, newFileName);
                postSuccess();
            }
            catch (Exception ex) {
                postFailed(ex);
            }
        }

        protected void postStart() {
            if (notifier != null) {
                notifier.onHttpUploadStateChanged(localUri, STATE_START, "start", null);
            }
        }

        protected void postSuccess() {
            if (notifier != null) {
                notifier.onHttpUploadStateChanged(localUri, STATE_SUCCESS, "success", null);
            }
        }

        protected void postFailed(Exception ex) {
            if (notifier != null) {
                notifier.onHttpUploadStateChanged(localUri, STATE_FAILED, "failed", ex);
            }
        }

        public interface IHttpUploadNotifier {
            void onHttpUploadStateChanged(String localUri, int state, String message, Exception ex);
        }
    }
}
