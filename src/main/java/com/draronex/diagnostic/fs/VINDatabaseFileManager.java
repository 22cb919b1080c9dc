/*
 * Resolves the directories for the VIN database (vindb) and VIN scan data (vinscan), both under
 * <root>/Diagnosis. The Context variants use the secure partition root when
 * Utils.isSecurePartitionValid() returns true, otherwise app-specific external files, or internal
 * files when removable external storage is unmounted. The ExternalStorage variants choose by
 * DeviceCompat serial instead. Paths are only built, never created.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.fwcom.DeviceCompat;

public class VINDatabaseFileManager {

    public static final String DATABASE_DIR = "vindb";
    public static final String VIN_SCAN_PATH_DIR = "vinscan";

    public static String getDatabaseDir(String root) {
        if (root.endsWith("/")) {
            return root + "Diagnosis" + "/" + DATABASE_DIR;
        } else {
            return root + "/Diagnosis" + "/" + DATABASE_DIR;
        }
    }
    /**
     * Uses the same join rule as getDatabaseDir, so the root "/x/" gives "/x/Diagnosis/vinscan".
     */
    public static String getVinScanPathDir(String root){
        if (root.endsWith("/")) {
            return root + "Diagnosis" + "/" + VIN_SCAN_PATH_DIR;
        } else {
            return root + "/Diagnosis" + "/" + VIN_SCAN_PATH_DIR;
        }
    }
    /**
     * Chooses the root exactly as DiagnosticReportFileManager.getReportDir(Context) does, so
     * reports and VIN data share one Diagnosis tree.
     */
    public static String getDatabaseDir(Context context) {
        if(Utils.isSecurePartitionValid()){
            return getDatabaseDir("/diagnose/Draronex");
        } else {
            String root = null;
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
                root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getFilesDir().getPath() : context.getFilesDir().getAbsoluteFile().getPath();
            } else {
                root = context.getExternalFilesDir(null).getPath();
            }
            return getDatabaseDir(root);
        }
    }

    /**
     * WildSerials devices use app-specific external files, and other serials use the shared
     * storage root, which can differ from the directory given by getDatabaseDir(Context).
     */
    public static String getExternalStorageDatabaseDir(Context context) {
        final String externalFilePath = Environment.getExternalStorageDirectory().getPath();
        DeviceCompat.DeviceSerials serial = DeviceCompat.getDeviceSerials(context);
        String root = DeviceCompat.DeviceSerials.WildSerials == serial ? context.getExternalFilesDir(null).getAbsolutePath() : externalFilePath;
        return getDatabaseDir(root);
    }

    /**
     * Chooses the root as getDatabaseDir(Context) does, so the scan directory sits beside vindb
     * under the same Diagnosis folder.
     */
    public static String getVinScanPathDir(Context context){
        if(Utils.isSecurePartitionValid()){
            return getVinScanPathDir("/diagnose/Draronex");
        } else {
            String root = null;
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
                root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getFilesDir().getPath() : context.getFilesDir().getAbsoluteFile().getPath();
            } else {
                root = context.getExternalFilesDir(null).getPath();
            }
            return getVinScanPathDir(root);
        }
    }

    /**
     * Uses the serial-based root choice, which is independent of the secure-partition check.
     */
    public static String getExternalStorageVinScanPathDir(Context context){
        final String externalFilePath = Environment.getExternalStorageDirectory().getPath();
        DeviceCompat.DeviceSerials serial = DeviceCompat.getDeviceSerials(context);
        String root = DeviceCompat.DeviceSerials.WildSerials == serial ? context.getExternalFilesDir(null).getAbsolutePath() : externalFilePath;
        return getVinScanPathDir(root);
    }

}
