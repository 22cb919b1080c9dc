/*
 * Resolves where diagnostic reports and trace logs go and builds fresh file names for them. Each
 * kind has a String-root builder that appends Diagnosis/<kind>, plus Context variants that pick
 * the root. That root is the secure partition when Utils.isSecurePartitionValid() returns true,
 * otherwise app-specific external files, or internal files when removable external storage is
 * unmounted. The ...ExternalStorage variants choose by DeviceCompat serial instead: WildSerials
 * devices use app-specific external files, and others use the shared external storage root.
 * Nothing here creates directories.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.fwcom.DeviceCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DiagnosticReportFileManager {

    public static final String REPORT_DIR = "reports";
    public static final String TRACE_DIR = "traces";

    /**
     * For the root "/sdcard" this gives "/sdcard/Diagnosis/reports"; a trailing slash on the root
     * does not double the separator.
     */
    public static String getReportDir(String root) {
        if (root.endsWith("/")) {
            return root + "Diagnosis" + "/" + REPORT_DIR;
        } else {
            return root + "/Diagnosis" + "/" + REPORT_DIR;
        }
    }

    public static String getReportDir(Context context) {
        if(Utils.isSecurePartitionValid()){
            return getReportDir("/diagnose/Draronex");
        } else {
            String root = null;
            // Internal files are used only when external storage is both not mounted and
            // removable; a non-removable volume always takes the getExternalFilesDir branch.
            if (!"mounted".equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
                root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getFilesDir().getPath() : context.getFilesDir().getAbsoluteFile().getPath();
            } else {
                root = context.getExternalFilesDir(null).getPath();
            }
            return getReportDir(root);
        }
    }

    public static String getExternalStorageReportDir(Context context) {
        final String externalFilePath = Environment.getExternalStorageDirectory().getPath();
        DeviceCompat.DeviceSerials serial = DeviceCompat.getDeviceSerials(context);
        // WildSerials devices get the app-specific external directory, and every other serial gets
        // the top of shared external storage.
        String root = DeviceCompat.DeviceSerials.WildSerials == serial ? context.getExternalFilesDir(null).getAbsolutePath() : externalFilePath;
        return getReportDir(root);
    }

    public static String getTraceDir(String root) {
        if (root.endsWith("/")) {
            return root + "Diagnosis" + "/" + TRACE_DIR;
        } else {
            return root + "/Diagnosis" + "/" + TRACE_DIR;
        }
    }

    public static String getTraceDir(Context context) {
        if(Utils.isSecurePartitionValid()){
            return getTraceDir("/diagnose/Draronex");
        } else {
            String root = null;
            if (!"mounted".equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
                root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getFilesDir().getPath() : context.getFilesDir().getAbsoluteFile().getPath();
            } else {
                root = context.getExternalFilesDir(null).getPath();
            }
            return getTraceDir(root);
        }
    }

    public static String getExternalStorageTraceDir(Context context) {
        final String externalFilePath = Environment.getExternalStorageDirectory().getPath();
        DeviceCompat.DeviceSerials serial = DeviceCompat.getDeviceSerials(context);
        String root = DeviceCompat.DeviceSerials.WildSerials == serial ? context.getExternalFilesDir(null).getAbsolutePath() : externalFilePath;
        return getTraceDir(root);
    }


    /**
     * The file name is the current epoch milliseconds plus ".rpt", so two calls within the same
     * millisecond return the same path.
     */
    public static String newReportTempFile(String root) {
        return getReportDir(root) + "/" + getReportTempFileName();
    }

    public static String newReportTempFile(Context context) {
        return getReportDir(context) + "/" + getReportTempFileName();
    }

    public static String newReportTempFileFromExternalStorage(Context context) {
        final String externalFilePath = Environment.getExternalStorageDirectory().getPath();
        DeviceCompat.DeviceSerials serial = DeviceCompat.getDeviceSerials(context);
        String root = DeviceCompat.DeviceSerials.WildSerials == serial ? context.getExternalFilesDir(null).getAbsolutePath() : externalFilePath;
        return getReportDir(root) + "/" + getReportTempFileName();
    }

    private static String getReportTempFileName() {
        long timestamp = System.currentTimeMillis();
        return timestamp + ".rpt";
    }


    /**
     * Traces are grouped by packageId, as <root>/Diagnosis/traces/<packageId>/<yyMMddHHmmss>.log;
     * the packageId folder is not created here.
     */
    public static String newTraceFile(String packageId, String root) {
        return getTraceDir(root) + "/" + packageId + "/" + getTraceFileName();
    }

    public static String newTraceFile(String packageId, Context context) {
        return getTraceDir(context) + "/" + packageId + "/" + getTraceFileName();
    }

    public static String newTraceFileFromExternalStorage(String packageId, Context context) {
        final String externalFilePath = Environment.getExternalStorageDirectory().getPath();
        DeviceCompat.DeviceSerials serial = DeviceCompat.getDeviceSerials(context);
        String root = DeviceCompat.DeviceSerials.WildSerials == serial ? context.getExternalFilesDir(null).getAbsolutePath() : externalFilePath;
        return getTraceDir(root) + "/" + packageId + "/" + getTraceFileName();
    }

    /**
     * The name has one-second resolution in the default time zone, so two traces for the same
     * package within a second get the same name.
     */
    private static String getTraceFileName() {
        Date date = new Date();

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyMMddHHmmss");
        String fileName = sdf1.format(date) + ".log";

        return fileName;
    }

}
