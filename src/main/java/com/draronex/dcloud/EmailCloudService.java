package com.draronex.dcloud;

import android.util.Log;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fwcom.net.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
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
     * Sends a mail: without files as a form, with one as a multipart form (the mail's fields and
     * the file as "file"). HttpHelper posts one file, so of several files only the first is sent.
     *
     * @param emailInfo the mail's fields
     * @param fileData  files to attach (name to local path), or null
     * @return true when the service answered with code 0
     */
    public boolean sendEmail(Map<String, String> emailInfo, Map<String, String> fileData) {
        String url = fetchServiceUri("send");
        String answer;
        try {
            if (fileData == null || fileData.isEmpty()) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> field : emailInfo.entrySet()) {
                    if (field.getValue() == null) continue;
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(field.getValue(), "UTF-8"));
                }
                answer = post(url, MIME_FORM, form.toString(), 0, 30000);
            } else {
                String path = fileData.values().iterator().next();
                answer = HttpHelper.uploadFile(path, url, new HashMap<String, String>(emailInfo), null);
            }
        } catch (UnsupportedEncodingException e) {
            return false;
        } catch (Exception e) {
            Log.w(TAG, "send failed: " + e);
            return false;
        }
        StateResult<String> result = parse(answer, new TypeReference<StateResult<String>>() {
        });
        return result != null && result.code == 0;
    }

    @Override
    protected String getTestServiceUri() {
        return null;
    }
}
