/*
 * Resolves the paths of profile and configuration JSON files. profile.json and surface.json sit in
 * <root>/Diagnosis/profile, on internal files or, for the ...FromExternalStorage variants, on
 * external storage, and these paths are built without creating anything. The other named config
 * files go through getConfigAbsoluteFilePath, which uses <files>/profile with no Diagnosis level
 * and creates that directory first. The two groups therefore live in different directories.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.fwcom.DeviceCompat;

import java.io.File;

/**
 * Profile file manager
 */
public final class ProfileFileManager {
    // The profile directory
    public static final String PROFILE_DIR = "profile";
    // The default profile json file
    public static final String PROFILE_FILE_NAME = "profile.json";
    public static final String PROFILE_CONFIGURATION_NAME = "surface.json";

    private static final String PROFILE_ADAS_FILE = "adas.json";
    private static final String PROFILE_AREA_ALLOW_INFO_FILE = "areaallowinfo.json";
    private static final String PROFILE_THIRD_ACTIVE_FILE = "thirdactivate.json";
    public static final String PROFILE_VIC_HOT_UPDATE_FILE = "hotvci.json";
    public static final String PROFILE_DECOUPLING_UPDATE_FILE = "decoupling.json";
    public static String getProfileDir(String root){
        if (root.endsWith("/")) {
            return root + "Diagnosis" + "/" + PROFILE_DIR;
        } else {
            return root + "/Diagnosis" + "/" + PROFILE_DIR;
        }
    }
    /**
     * The SDK check only chooses between two forms of the same internal files path; there is no
     * secure-partition branch for profiles.
     */
    public static String getProfileDir(Context context){
        String root;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            root = context.getFilesDir().getPath();
        } else {
            root = context.getFilesDir().getAbsoluteFile().getPath();
        }
        return getProfileDir(root);
    }
    /**
     * Gives the same directory as getProfileDir(Context); only the file name, surface.json,
     * differs.
     */
    public static String getProfileCONFIGURATION(Context context){
        String root;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            root = context.getFilesDir().getPath();
        } else {
            root = context.getFilesDir().getAbsoluteFile().getPath();
        }
        return getProfileDir(root) + "/" + PROFILE_CONFIGURATION_NAME;
    }

    public static String getProfileFile(String root) {
        return getProfileDir(root)+"/"+PROFILE_FILE_NAME;
    }

    public static String getProfileFile(Context context) {
        return getProfileDir(context)+"/"+PROFILE_FILE_NAME;
    }

    /**
     * This variant always uses the shared external storage root, unlike the Context overload,
     * which may use app-specific external files.
     */
    public static String getProfileFileFromExternalStorage() {
        final String externalFilePath = Environment.getExternalStorageDirectory().getPath();
        return getProfileDir(externalFilePath)+"/"+PROFILE_FILE_NAME;
    }

    /**
     * WildSerials devices read the profile from app-specific external files, and all other serials
     * read it from the shared storage root.
     */
    public static String getProfileFileFromExternalStorage(final Context context) {
        final String externalFilePath = Environment.getExternalStorageDirectory().getPath();
        DeviceCompat.DeviceSerials serial = DeviceCompat.getDeviceSerials(context);
        String root = DeviceCompat.DeviceSerials.WildSerials == serial ? context.getExternalFilesDir(null).getAbsolutePath() : externalFilePath;
        return getProfileDir(root) + "/" + PROFILE_FILE_NAME;
    }

    public static String getAdasAbsoluteFile(Context context) {
        return getConfigAbsoluteFilePath(context, PROFILE_ADAS_FILE);
    }

    public static String getAreaAllowInfoAbsoluteFile(Context context) {
        return getConfigAbsoluteFilePath(context, PROFILE_AREA_ALLOW_INFO_FILE);
    }

    public static String getThirdActivateAbsoluteFile(Context context) {
        return getConfigAbsoluteFilePath(context, PROFILE_THIRD_ACTIVE_FILE);
    }

    public static String getVCIHotUpdateConfigAbsoluteFile(Context context) {
        return getConfigAbsoluteFilePath(context , PROFILE_VIC_HOT_UPDATE_FILE);
    }

    public static String getDecouplingConfigAbsoluteFile(Context context) {
        return getConfigAbsoluteFilePath(context , PROFILE_DECOUPLING_UPDATE_FILE);
    }

    /**
     * Builds <files>/profile/<fileName>, so getAdasAbsoluteFile gives <files>/profile/adas.json,
     * without the Diagnosis level that getProfileDir adds.
     */
    public static String getConfigAbsoluteFilePath(Context context, String fileName) {
        String root;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            root = context.getFilesDir().getPath();
        } else {
            root = context.getFilesDir().getAbsoluteFile().getPath();
        }
        String dirPath = root + File.separator + PROFILE_DIR;
        File dir = new File(dirPath);
        // mkdirs runs when the path is missing or is not a directory; the path is returned whether
        // or not creation succeeds.
        if (!dir.isDirectory() || !dir.exists()) {
            dir.mkdirs();
        }
        return dirPath + File.separator + fileName;
    }

}
