/*
 * Locates, creates and clears the user data directory <root>/Diagnosis/UserData. The root follows
 * the same rule as the PDF directory: shared external storage, or internal files when removable
 * external storage is unmounted.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.fwcom.io.FileUtils;

public class UserSharedFileManager {

    public static final String USER_DATA_DIR = "UserData";

    public static String getUserDataDir(String root) {
        if (root.endsWith("/")) {
            return root + "Diagnosis" + "/" + USER_DATA_DIR;
        } else {
            return root + "/Diagnosis" + "/" + USER_DATA_DIR;
        }
    }

    public static String getUserDataDir(final Context context) {
        String root = null;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
            Environment.isExternalStorageRemovable()) {
            root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getFilesDir().getPath() : context.getFilesDir().getAbsoluteFile().getPath();
        } else {
            root = Environment.getExternalStorageDirectory().getPath();
        }
        return getUserDataDir(root);
    }

    /**
     * Creating and clearing each resolve the path again, so a change in storage state between
     * calls can make them act on different directories.
     */
    public static String makeSureUserDataDir(final Context context) {
        String dir = getUserDataDir(context);
        return FileUtils.createDir(dir);
    }

    public static void clearUserDataDir(final Context context) {
        String dir = getUserDataDir(context);
        FileUtils.deleteDirectory(dir);
    }

}
