package com.draronex.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Profile storage
 * Keeps the application profile (profile.json, see ProfileFileManager) and the small ADAS,
 * area-allow and third-party activation files. The profile is loaded once and then served from
 * memory; every method holds one lock, so the main thread and a worker may load at the same time.
 *
 * The static server addresses of ModelProfile (VIN database, ECU data) are not bean properties.
 * A saved profile may still give them as "vinDatabaseUri" and "ecuDataUri" inside "modelProfile"
 * (case ignored); such a value wins over the default for as long as that file is loaded, and is
 * written back on save.
 */
public final class ApplicationProfileStorage {
    private static final String TAG = "ApplicationProfileStorage";

    static final String KEY_VIN_DATABASE_URI = "vinDatabaseUri";
    static final String KEY_ECU_DATA_URI = "ecuDataUri";
    private static final String KEY_MODEL_PROFILE = "modelProfile";

    private static final Object lock = new Object();
    private static Context context;
    private static ApplicationProfile profile;
    /**
     * The static addresses the loaded file gives, by key
     */
    private static volatile Map<String, String> savedStaticUris = new HashMap<>();

    private ApplicationProfileStorage() {
    }

    /**
     * Loads the profile
     * Builds the defaults (which also set the ModelProfile statics), reads the saved profile,
     * fills what it lacks from the defaults and saves it when anything was filled or no file was
     * there.
     *
     * @param force true to read the file again instead of returning the loaded profile
     */
    public static ApplicationProfile load(Context ctx, boolean force) {
        synchronized (lock) {
            if (profile != null && !force) {
                return profile;
            }
            context = ctx;
            ApplicationProfile defaultProfile = ApplicationProfileDefaultValueParser.getDefaultApplicationProfile(ctx);
            String text = readText(ProfileFileManager.getProfileFile(ctx));
            ApplicationProfile loaded = ApplicationProfile.fromJSON(text);
            boolean needSave;
            if (loaded == null) {
                Log.d(TAG, "no saved profile, using the defaults");
                loaded = defaultProfile;
                savedStaticUris = new HashMap<>();
                needSave = true;
            } else {
                needSave = ApplicationProfile.upgrade(defaultProfile, loaded);
                savedStaticUris = readStaticUris(text);
            }
            loaded.setChanged(false);
            profile = loaded;
            if (needSave) {
                writeProfile(ctx, profile);
            }
            return profile;
        }
    }

    /**
     * Saves the profile
     * Writes the loaded profile; the last change time is stamped when it was changed.
     *
     * @return false when nothing is loaded or the file could not be written
     */
    public static boolean save() {
        synchronized (lock) {
            if (profile == null || context == null) {
                return false;
            }
            if (profile.isChanged()) {
                profile.setLastChangeTime(new java.util.Date());
            }
            boolean result = writeProfile(context, profile);
            if (result) {
                profile.setChanged(false);
            }
            return result;
        }
    }

    /**
     * The value a saved profile gives for a static ModelProfile address, null when it gives none.
     */
    static String getSavedStaticUri(String key) {
        String value = savedStaticUris.get(key);
        return TextUtils.isEmpty(value) ? null : value;
    }

    public static AdasProfile getAdasCfg() {
        synchronized (lock) {
            String text = readText(ProfileFileManager.getAdasAbsoluteFile(getContext()));
            return parse(text, AdasProfile.class);
        }
    }

    public static void saveAdasCfg(AdasProfile adasProfile) {
        synchronized (lock) {
            if (adasProfile == null) {
                return;
            }
            writeText(ProfileFileManager.getAdasAbsoluteFile(getContext()), JSON.toJSONString(adasProfile));
        }
    }

    public static void clearAdasCfg() {
        synchronized (lock) {
            deleteFile(ProfileFileManager.getAdasAbsoluteFile(getContext()));
        }
    }

    /**
     * @return the saved area-allow JSON, null when there is none
     */
    public static String getAreaAllowInfoJsonCfg() {
        synchronized (lock) {
            return readText(ProfileFileManager.getAreaAllowInfoAbsoluteFile(getContext()));
        }
    }

    public static void saveAreaAllowInfoJsonCfg(String strCfgJson) {
        synchronized (lock) {
            writeText(ProfileFileManager.getAreaAllowInfoAbsoluteFile(getContext()), strCfgJson == null ? "" : strCfgJson);
        }
    }

    /**
     * @return the saved third-party activation as clazz, null when there is none
     */
    public static <T> T getThirdActivateProfile(Class<T> clazz) {
        synchronized (lock) {
            String text = readText(ProfileFileManager.getThirdActivateAbsoluteFile(getContext()));
            return parse(text, clazz);
        }
    }

    public static <T> boolean saveThirdActivateCfg(T t) {
        synchronized (lock) {
            if (t == null) {
                return false;
            }
            return writeText(ProfileFileManager.getThirdActivateAbsoluteFile(getContext()), JSON.toJSONString(t));
        }
    }

    public static void clearThirdActivate() {
        synchronized (lock) {
            deleteFile(ProfileFileManager.getThirdActivateAbsoluteFile(getContext()));
        }
    }

    private static Context getContext() {
        return context != null ? context : ContextHolder.getContext();
    }

    private static boolean writeProfile(Context ctx, ApplicationProfile applicationProfile) {
        String text = applicationProfile.toString();
        if (!savedStaticUris.isEmpty()) {
            JSONObject json = JSON.parseObject(text);
            JSONObject modelProfile = json.getJSONObject(KEY_MODEL_PROFILE);
            if (modelProfile != null) {
                modelProfile.putAll(savedStaticUris);
                text = JSON.toJSONString(json, SerializerFeature.WriteMapNullValue);
            }
        }
        return writeText(ProfileFileManager.getProfileFile(ctx), text);
    }

    private static Map<String, String> readStaticUris(String text) {
        Map<String, String> uris = new HashMap<>();
        try {
            JSONObject modelProfile = JSON.parseObject(text).getJSONObject(KEY_MODEL_PROFILE);
            if (modelProfile != null) {
                // matched with case ignored, as the bean properties are
                for (String name : modelProfile.keySet()) {
                    String value = modelProfile.getString(name);
                    for (String key : new String[]{KEY_VIN_DATABASE_URI, KEY_ECU_DATA_URI}) {
                        if (key.equalsIgnoreCase(name) && !TextUtils.isEmpty(value)) {
                            uris.put(key, value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "read static uris failed: " + e.getMessage());
        }
        return uris;
    }

    private static <T> T parse(String text, Class<T> clazz) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return JSON.parseObject(text, clazz);
        } catch (Exception e) {
            Log.e(TAG, "parse " + clazz.getSimpleName() + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * @return the file's text, null when it does not exist or cannot be read
     */
    static String readText(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "read " + path + " failed: " + e.getMessage());
            return null;
        }
    }

    static boolean writeText(String path, String text) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write " + path + " failed: " + e.getMessage());
            return false;
        }
    }

    private static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            Log.e(TAG, "delete " + path + " failed");
        }
    }
}
