package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.DeviceCompat;

import java.io.File;
import java.io.FileFilter;

/**
 * Resolves the web UI packages under "<root>/Diagnosis/UI". Each installed UI package is a
 * directory there named by its version code (the publish tag, for example "5560"), holding
 * index.html and manifest.json; the newest is the one with the greatest version.
 */
public final class UIPackageFileManager {

    private static final String UI_DIR = "UI";

    private static String getUIDir(String root) {
        if (root.endsWith("/")) {
            return root + "Diagnosis" + "/" + UI_DIR;
        } else {
            return root + "/Diagnosis" + "/" + UI_DIR;
        }
    }

    /**
     * Always the internal files directory, which the web view may load from.
     */
    public static String getUIDir(Context context) {
        return getUIDir(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? context.getFilesDir().getPath()
                : context.getFilesDir().getAbsoluteFile().getPath());
    }

    /**
     * Where a user may drop UI package zips: the shared storage root, or the app-specific external
     * directory on WildSerials devices.
     */
    public static String getUIDirFromExternalStorage(Context context) {
        final String externalFilePath = Environment.getExternalStorageDirectory().getPath();
        DeviceCompat.DeviceSerials serial = DeviceCompat.getDeviceSerials(context);
        String root = DeviceCompat.DeviceSerials.WildSerials == serial ? context.getExternalFilesDir(null).getAbsolutePath() : externalFilePath;
        return getUIDir(root);
    }

    /**
     * @return the UI package directories under uiBaseDir, null when it does not exist
     */
    public static File[] getAllUIPackageDir(String uiBaseDir) {
        File dir = new File(uiBaseDir);
        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && !file.getName().startsWith(".");
            }
        });
    }

    /**
     * @return the path of the newest UI package directory under uiBaseDir, "" when there is none
     */
    public static String getNewestUIDir(String uiBaseDir) {
        File[] dirs = getAllUIPackageDir(uiBaseDir);
        File newest = null;
        if (dirs != null) {
            for (File item : dirs) {
                if (newest == null || compareVersion(item.getName(), newest.getName()) > 0) {
                    newest = item;
                }
            }
        }
        return newest == null ? "" : newest.getPath();
    }

    public static String getNewestUIDir(Context context) {
        return getNewestUIDir(getUIDir(context));
    }

    /**
     * @return the directory of the UI package with this version code, null when it is not there
     */
    public static String getUIPackageDirByVersionCode(String uiBaseDir, int versionCode) {
        File dir = new File(uiBaseDir, String.valueOf(versionCode));
        return dir.isDirectory() ? dir.getPath() : null;
    }

    /**
     * Compares two directory names by their digit groups as numbers, left to right, so "5560"
     * follows "998" and "5.10" follows "5.9"; names without digits come first.
     */
    private static int compareVersion(String a, String b) {
        String[] as = a.split("\\D+");
        String[] bs = b.split("\\D+");
        int n = Math.max(as.length, bs.length);
        for (int i = 0; i < n; i++) {
            long x = i < as.length && !TextUtils.isEmpty(as[i]) ? parse(as[i]) : -1;
            long y = i < bs.length && !TextUtils.isEmpty(bs[i]) ? parse(bs[i]) : -1;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return a.compareTo(b);
    }

    private static long parse(String digits) {
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }
}
