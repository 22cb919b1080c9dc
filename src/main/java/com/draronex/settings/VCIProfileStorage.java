package com.draronex.settings;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;

/**
 * VCI hot-update profile storage
 * Reads hotvci.json (ProfileFileManager) once and keeps it until clearProfileCache.
 */
public final class VCIProfileStorage {
    private static final String TAG = "VCIProfileStorage";

    private static VCIProfile profile;

    private VCIProfileStorage() {
    }

    /**
     * @return the VCI profile, null when there is no file or it cannot be read
     */
    public static synchronized VCIProfile getVCIProfile() {
        if (profile == null) {
            String text = ApplicationProfileStorage.readText(
                    ProfileFileManager.getVCIHotUpdateConfigAbsoluteFile(ContextHolder.getContext()));
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            try {
                profile = JSON.parseObject(text, VCIProfile.class);
            } catch (RuntimeException e) {
                Log.e(TAG, "read VCI profile failed: " + e.getMessage());
            }
        }
        return profile;
    }

    public static synchronized void clearProfileCache() {
        profile = null;
    }
}
