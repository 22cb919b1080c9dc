/*
 * Static helpers that describe the running device and app: a text summary of version and hardware
 * fields, a debug directory path with a marker-file check under it, and boolean checks that
 * compare the package name, reported model, CPU info or SDK level against fixed values. The
 * package and model checks read the application context from ContextHolder, so that holder must be
 * set before they are called.
 */
package com.draronex.diagnostic.fwcom.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class DeviceUtil {

    /**
     * Builds newline-separated label:value lines from the app's package info and Build fields; the
     * last line has no trailing newline. Returns an empty string if the package lookup fails.
     */
    public static String getDeviceInfo() {
        PackageManager pm = ContextHolder.getContext().getPackageManager();
        StringBuilder builder = new StringBuilder();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(
                    ContextHolder.getContext().getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            builder.append("App VersionName:"+packageInfo.versionName+"\n")
                    .append("VersionCode:"+packageInfo.versionCode+ "\n")
                    .append("OS Version:"+Build.VERSION.RELEASE+"_"+Build.VERSION.SDK_INT+ "\n")
                    .append("Vendor:"+Build.MANUFACTURER+ "\n")
                    .append("Model:"+Build.MODEL+ "\n")
                    .append("CPU ABI:"+Build.CPU_ABI);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        return builder.toString();
    }

    /**
     * True only when a fixed marker file exists inside the directory resolved by
     * getDebugDir(Context).
     */
    public static boolean isNoHotVciDebug(Context context) {
        String path = getDebugDir(context) + "/vci9527.txt";
        return FileUtils.fileExists(path);
    }

    /**
     * Uses the app's internal files directory only when external storage is not mounted and is
     * removable; in every other case it uses the external storage root. Both SDK branches take the
     * path from getFilesDir.
     */
    public static String getDebugDir(Context context) {
        String base = "";
        if (!"mounted".equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                base = context.getFilesDir().getPath();
            } else {
                base = context.getFilesDir().getAbsoluteFile().getPath();
            }
        } else {
            base = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return getDebugDir(base);
    }

    /**
     * Appends the Diagnosis/debug subpath, adding a separator only when needed: "/sdcard" and
     * "/sdcard/" both give "/sdcard/Diagnosis/debug".
     */
    public static String getDebugDir(String path) {
        if (path.endsWith("/")) {
            return path + "Diagnosis/debug";
        } else {
            return path + "/Diagnosis/debug";
        }
    }

    public static boolean isH6DPhone() {
        String packageName = ContextHolder.getContext().getPackageName();
        if (packageName.equals("com.ralmezo.H6DPHONE")) return true;
        else return false;
    }

    public static boolean isH6ProMaster() {
        String packageName = ContextHolder.getContext().getPackageName();
        if (packageName.equals("com.ralmezo.H6PROMaster")) return true;
        else return false;
    }

    /**
     * True for any of three fixed package names, one of which is the same name isH6DPhone checks.
     */
    public static boolean isMobilePhoneProducts() {
        String packageName = ContextHolder.getContext().getPackageName();
        if (packageName.equals("com.ralmezo.Anyscan") ||
                packageName.equals("com.ralmezo.ASD60") ||
                packageName.equals("com.ralmezo.H6DPHONE"))
            return true;
        else
            return false;
    }

    /**
     * Scans /proc/cpuinfo line by line and returns true on the first line containing the fixed
     * marker; a missing file or read error yields false. The finally block closes both readers
     * even after the early return.
     */
    public static boolean isPX30() {
        BufferedReader reader = null;
        FileReader fr = null;
        try {
            fr = new FileReader("/proc/cpuinfo");
            reader = new BufferedReader(fr);
            String tmp = "";
            while ((tmp = reader.readLine()) != null) {
                if (tmp.contains("PX30"))
                    return true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }


    public static boolean isAnyScan() {
        String packageName = ContextHolder.getContext().getPackageName();
        if (packageName.equals("com.ralmezo.Anyscan"))
            return true;
        else
            return false;
    }

    /**
     * A null or empty model gives false; otherwise the model must equal one of two fixed names,
     * ignoring case.
     */
    public static boolean isTDS900(){
        String model = DeviceCompat.getModel(ContextHolder.getContext());
        if(TextUtils.isEmpty(model)) return false;
        return model.equalsIgnoreCase("TDS900 PRO")
                || model.equalsIgnoreCase("TDS900");
    }

    /**
     * Matches API level 29 exactly, so later versions return false.
     */
    public static boolean isAndroid10() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
    }
}
