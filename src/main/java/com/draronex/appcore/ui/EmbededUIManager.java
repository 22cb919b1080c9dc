/*
 * Works only on the asset ui.zip. releaseEmbededUISync copies it to the app's cache folder, and
 * getUIVserion reads versionName from the first manifest.json found in it, caching the answer for
 * the life of the object. Both methods open the asset afresh and close it themselves.
 */
package com.draronex.appcore.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The UI package embedded in the APK assets ("ui.zip", laid out like a downloaded UI package:
 * one folder holding manifest.json and index.html).
 */
public class EmbededUIManager {
    private static final String TAG = "EmbededUIManager";
    public static final String ASSET_UI_PACKAGE = "ui.zip";
    private static final String MANIFEST_FILE = "manifest.json";

    private Context context;
    private String uiVersion;

    public EmbededUIManager(ApplicationContext applicationContext) {
        this.context = applicationContext.getContext();
    }

    /**
     * Copies the embedded package to the cache folder. Returns the path of the copy, or null when
     * the APK has none or the copy fails.
     */
    public String releaseEmbededUISync() {
        // The copy always goes to the same cache file, so each call replaces the previous one.
        String target = context.getCacheDir().getPath() + File.separator + ASSET_UI_PACKAGE;
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(ASSET_UI_PACKAGE);
            // The old copy is deleted only after the asset opens; a missing asset throws
            // IOException from open first, which leaves an earlier copy in place.
            FileUtils.deleteFile(target);
            String saved = FileUtils.saveStream(inputStream, target);
            // An empty path from saveStream is returned as null, so callers only need to test for
            // null.
            return TextUtils.isEmpty(saved) ? null : saved;
        } catch (IOException e) {
            Log.e(TAG, "release embedded ui failed: " + e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
        }
        return null;
    }

    /**
     * The versionName of the embedded package's manifest, or "0" when it has none.
     */
    public synchronized String getUIVserion() {
        // The first answer is cached, including "0" from a failed read, so later calls never
        // reopen the asset.
        if (uiVersion == null) {
            uiVersion = readManifestVersion();
        }
        return uiVersion;
    }

    private String readManifestVersion() {
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(context.getAssets().open(ASSET_UI_PACKAGE));
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // Matches manifest.json at the top level or inside any folder, such as
                // "ui/manifest.json", but not "ui/mymanifest.json", since the name must follow a
                // slash. The first match ends the scan.
                if (!entry.isDirectory() && (name.equals(MANIFEST_FILE) || name.endsWith("/" + MANIFEST_FILE))) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int length;
                    // read returns -1 at the end of the current entry, so this gathers only the
                    // manifest's bytes.
                    while ((length = zip.read(buffer)) > 0) {
                        bytes.write(buffer, 0, length);
                    }
                    JSONObject manifest = JSON.parseObject(bytes.toString("UTF-8"));
                    String version = manifest == null ? null : manifest.getString("versionName");
                    // A manifest with no versionName or an empty one gives "0", as do a missing
                    // manifest and any read or parse error.
                    return TextUtils.isEmpty(version) ? "0" : version;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "read embedded ui version failed: " + e.getMessage());
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignore) {
                }
            }
        }
        return "0";
    }
}
