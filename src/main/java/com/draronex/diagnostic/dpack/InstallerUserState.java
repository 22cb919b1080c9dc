package com.draronex.diagnostic.dpack;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.InstallUserData;

import java.nio.charset.StandardCharsets;

/**
 * What the package service passes through the installer with a request, as one JSON text: the
 * service function, the client id and the invoke id to answer to, and the client's user data.
 * The user data is an InstallUserData as Base64 of its JSON (see encodeUserData), so it holds no
 * comma and fits into the comma-separated install request.
 */
public class InstallerUserState {
    private static final String TAG = "InstallerUserState";

    private String serviceName;
    private long clientId;
    private String invokeId;
    private String userData;

    public static InstallerUserState build(String serviceName, long clientId, String invokeId, String userData) {
        InstallerUserState state = new InstallerUserState();
        state.serviceName = serviceName;
        state.clientId = clientId;
        state.invokeId = invokeId;
        state.userData = userData;
        return state;
    }

    /**
     * Null for an empty or unreadable text.
     */
    public static InstallerUserState fromString(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONObject json = JSON.parseObject(text);
            if (json == null) {
                return null;
            }
            InstallerUserState state = new InstallerUserState();
            state.serviceName = json.getString("serviceName");
            Long id = json.getLong("clientId");
            state.clientId = id == null ? 0 : id;
            state.invokeId = json.getString("invokeId");
            state.userData = json.getString("userData");
            return state;
        } catch (Exception e) {
            Log.e(TAG, "unreadable user state: " + e.getMessage());
            return null;
        }
    }

    /**
     * The user data of an install request for this update list entry.
     */
    public static String encodeUserData(InstallUserData data) {
        if (data == null) {
            return null;
        }
        byte[] json = JSON.toJSONString(data).getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(json, Base64.NO_WRAP);
    }

    public String getServiceName() {
        return serviceName;
    }

    public long getClientId() {
        return clientId;
    }

    public String getInvokeId() {
        return invokeId;
    }

    /**
     * The update list entry the user data carries; null when it carries none.
     */
    public InstallUserData getRemotePackageInfo() {
        if (TextUtils.isEmpty(userData)) {
            return null;
        }
        try {
            String json = new String(Base64.decode(userData, Base64.NO_WRAP), StandardCharsets.UTF_8);
            return JSON.parseObject(json, InstallUserData.class);
        } catch (Exception e) {
            Log.e(TAG, "unreadable user data: " + e.getMessage());
            return null;
        }
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        json.put("serviceName", serviceName);
        json.put("clientId", clientId);
        json.put("invokeId", invokeId);
        json.put("userData", userData);
        return json.toJSONString();
    }
}
