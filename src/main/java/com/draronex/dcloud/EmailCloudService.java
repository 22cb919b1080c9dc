/*
 * sendEmail picks the request's encoding by whether files are given: a URL-encoded form through
 * the shared post with a 30-second receive timeout, or a multipart body built wholly in memory and
 * sent over a connection from HttpHelper with 40000 as its timeout. Either answer is parsed as a
 * state result and only code 0 counts as sent. Every failure, from reading a file to the
 * connection or an unreadable answer, ends as false.
 */
package com.draronex.dcloud;

import android.util.Log;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fwcom.net.HttpHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;

/**
 * 邮件发送服务客户端
 */
public class EmailCloudService extends StateCloudService {
    private static final String TAG = "EmailCloudService";

    public EmailCloudService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * Sends a mail: without files as a form, with files as one multipart form (the mail's fields,
     * then each file as a part named by its key).
     *
     * @param emailInfo the mail's fields
     * @param fileData  files to attach (name to local path), or null
     * @return true when the service answered with code 0
     */
    public boolean sendEmail(Map<String, String> emailInfo, Map<String, String> fileData) {
        String url = fetchServiceUri("send");
        String answer;
        try {
            // A null or empty file map means a plain form.
            if (fileData == null || fileData.isEmpty()) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> field : emailInfo.entrySet()) {
                    // Fields with null values are left out, here and in the multipart body.
                    if (field.getValue() == null) continue;
                    if (form.length() > 0) form.append('&');
                    // Keys and values are URL-encoded as UTF-8, so "a b&c" is sent as "a+b%26c".
                    form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(field.getValue(), "UTF-8"));
                }
                // A failed post gives null, which parse turns into null and so false.
                answer = post(url, MIME_FORM, form.toString(), 0, 30000);
            } else {
                answer = postMultipart(url, emailInfo, fileData);
            }
        } catch (UnsupportedEncodingException e) {
            return false;
        } catch (Exception e) {
            // Errors reading attachments or talking to the service end here.
            Log.w(TAG, "send failed: " + e);
            return false;
        }
        StateResult<String> result = parse(answer, new TypeReference<StateResult<String>>() {
        });
        return result != null && result.code == 0;
    }

    private static String postMultipart(String url, Map<String, String> fields, Map<String, String> files) throws Exception {
        // The boundary is the current time in milliseconds as digits.
        String boundary = "" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() == null) continue;
            // Each text field is one part: delimiter line, Content-Disposition with its name, a
            // blank line, then the value; names and values are written as they are.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                    + field.getValue() + "\r\n").getBytes("UTF-8"));
        }
        for (Map.Entry<String, String> file : files.entrySet()) {
            // The part's filename is only the last element of the local path.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
                    + new File(file.getValue()).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            // Each file is read whole into memory, so the complete body and its byte count are
            // known before connecting.
            body.write(Files.readAllBytes(new File(file.getValue()).toPath()));
            body.write("\r\n".getBytes("UTF-8"));
        }
        // The closing delimiter ends with "--".
        body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        // The buffered body's size is handed over as the request length, together with the
        // boundary.
        HttpURLConnection connection = HttpHelper.getURLConnectionForUploading(url, body.size(), 40000, "POST", boundary);
        try {
            // The request body is written and the stream closed before the answer is read.
            try (OutputStream out = HttpHelper.getOutputStream(connection)) {
                body.writeTo(out);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = HttpHelper.getInputStream(connection)) {
                byte[] buffer = new byte[2048];
                // Reads until read gives 0 or -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            return answer.toString("UTF-8");
        } finally {
            // The connection is released on every path, including failed writes or reads.
            connection.disconnect();
        }
    }

    @Override
    protected String getTestServiceUri() {
        return null;
    }
}
