package com.draronex.dcloud;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.diagnostic.fwcom.net.HttpHelper;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

/**
 * 远程服务代理: root of the cloud service clients. A client is bound to the address the settings
 * give; while test is on and the client names a test address, calls go there instead. Calls are
 * synchronous HTTP POSTs; a failed call (no connection, HTTP error, unreadable answer) gives null.
 */
public abstract class RemoteServiceProxy {
    private static final String TAG = "RemoteServiceProxy";

    protected static final String MIME_FORM = "application/x-www-form-urlencoded; charset=UTF-8";
    protected static final String MIME_JSON = "application/json; charset=UTF-8";

    private final String cloudServiceUri;
    private boolean test;

    public RemoteServiceProxy(String cloudServiceUri) {
        this.cloudServiceUri = cloudServiceUri;
    }

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    /**
     * @return the address used while test is on, or null when the service has none
     */
    protected abstract String getTestServiceUri();

    /**
     * The base address of the calls, e.g. "http://host/AuthService.asmx/".
     */
    protected String getServiceUri() {
        String testUri = test ? getTestServiceUri() : null;
        return TextUtils.isEmpty(testUri) ? cloudServiceUri : testUri;
    }

    /**
     * Posts a body and returns the answer's text, or null when the call failed or the answer was
     * empty.
     */
    protected static String post(String url, String mimeContentType, String body, int connectTimeout, int receiveTimeout) {
        try {
            return HttpHelper.httpString(url, "POST", mimeContentType, body, connectTimeout, receiveTimeout);
        } catch (Exception e) {
            Log.w(TAG, "POST " + url + " failed: " + e);
            return null;
        }
    }

    /**
     * Parses an answer; null when there is none or it is not of the type.
     */
    protected static <T> T parse(String text, TypeReference<T> type) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return JSON.parseObject(text, type);
        } catch (RuntimeException e) {
            Log.w(TAG, "unreadable answer: " + e.getMessage());
            return null;
        }
    }

    /**
     * Posts to any web address and returns the answer's text (null when empty).
     *
     * @param body null for none, a String as it is, else an object sent as JSON
     * @param headers request headers, or null
     * @throws IOException when the address is invalid or the call fails
     */
    public static String postWebService(String url, Object body, HashMap<String, String> headers, int connectTimeout, int receiveTimeout) throws IOException {
        new URL(url);
        String text = body == null ? null : (body instanceof String ? (String) body : JSON.toJSONString(body));
        try {
            return HttpHelper.httpString(url, "POST", text, connectTimeout, receiveTimeout, headers);
        } catch (HttpHelper.HttpException e) {
            throw new IOException("http error " + e.getCode() + ": " + e.getMessage(), e);
        }
    }
}
