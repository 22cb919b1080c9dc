package com.draronex.appcore.database;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers of the application data: a copy of the application database for the storage
 * browser, and a log of profile errors.
 */
public class AppFileHelper {
    private static final String TAG = "AppFileHelper";
    private static final String PROFILE_LOG_FILE = "profile.log";

    /**
     * Copies the application database into the package root, so the storage browser can reach
     * it. Returns the path of the copy, or null when there is nothing to copy or it fails.
     */
    public static String copyDataBase() {
        Context context = ContextHolder.getContext();
        File source = context.getDatabasePath(ApplicationDatabase.DATABASE_NAME);
        if (!source.exists()) {
            return null;
        }
        String target = DiagnosticPackageFileManager.getInstalledPackageRoot(context) + File.separator + source.getName();
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(source);
            String saved = FileUtils.saveStream(inputStream, target);
            return TextUtils.isEmpty(saved) ? null : saved;
        } catch (Exception e) {
            Log.e(TAG, "copy database failed: " + e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignore) {
                }
            }
        }
        return null;
    }

    /**
     * Appends one time-stamped line to the profile log in the profile directory.
     */
    public static void saveProfileFile(String text) {
        Context context = ContextHolder.getContext();
        String dir = ProfileFileManager.getProfileDir(context);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        FileUtils.writeFile(dir + File.separator + PROFILE_LOG_FILE, time + " " + text + "\n", true, "UTF-8");
    }
}
