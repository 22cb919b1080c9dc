package com.draronex.settings;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;

import java.util.List;

/**
 * Product decoupling profile storage
 * Keeps the diagnostic decoupling config the upgrade service gives for this product in
 * decoupling.json (ProfileFileManager): a list of {"function": name, "cultures": [culture...]},
 * one per function the product supports; no cultures means every culture.
 */
public final class ProductDecouplingProfileStorage {
    private static final String TAG = "ProductDecouplingProfileStorage";

    private static JSONArray profile;

    private ProductDecouplingProfileStorage() {
    }

    public static synchronized void saveDiagnosticDecouplingProfile(List list) {
        JSONArray array = list == null ? new JSONArray() : (JSONArray) JSON.toJSON(list);
        if (ApplicationProfileStorage.writeText(
                ProfileFileManager.getDecouplingConfigAbsoluteFile(ContextHolder.getContext()), array.toJSONString())) {
            profile = array;
        }
    }

    /**
     * Which diagnostic functions are supported
     *
     * @return one byte per function, 1 when the saved config lists it for the culture, else 0
     * (also when no config was saved)
     */
    public static synchronized byte[] isDiagnosticSupportFunction(String culture, String[] functions) {
        byte[] result = new byte[functions == null ? 0 : functions.length];
        JSONArray config = getProfile();
        if (config == null) {
            return result;
        }
        for (int index = 0; index < result.length; index++) {
            for (int i = 0; i < config.size(); i++) {
                JSONObject item = config.getJSONObject(i);
                if (item != null && TextUtils.equals(item.getString("function"), functions[index])
                        && matchCulture(item.getJSONArray("cultures"), culture)) {
                    result[index] = 1;
                    break;
                }
            }
        }
        return result;
    }

    public static synchronized void clearProfileCache() {
        profile = null;
    }

    private static boolean matchCulture(JSONArray cultures, String culture) {
        if (cultures == null || cultures.isEmpty()) {
            return true;
        }
        for (int i = 0; i < cultures.size(); i++) {
            // "en" matches "en-US" and the other way round.
            String item = cultures.getString(i);
            if (item != null && culture != null && (item.equalsIgnoreCase(culture)
                    || culture.toLowerCase().startsWith(item.toLowerCase() + "-")
                    || item.toLowerCase().startsWith(culture.toLowerCase() + "-"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray getProfile() {
        if (profile == null) {
            String text = ApplicationProfileStorage.readText(
                    ProfileFileManager.getDecouplingConfigAbsoluteFile(ContextHolder.getContext()));
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            try {
                profile = JSON.parseArray(text);
            } catch (RuntimeException e) {
                Log.e(TAG, "read decoupling profile failed: " + e.getMessage());
            }
        }
        return profile;
    }
}
