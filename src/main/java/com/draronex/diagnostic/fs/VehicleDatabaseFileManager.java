/*
 * Resolves the vehicle database directory <root>/Diagnosis/vdb. It makes the same root choices as
 * the VIN database manager but uses a different leaf, so the two databases sit side by side.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.fwcom.DeviceCompat;

public class VehicleDatabaseFileManager {

    public static final String DATABASE_DIR = "vdb";

    public static String getDatabaseDir(String root) {
        if (root.endsWith("/")) {
            return root + "Diagnosis" + "/" + DATABASE_DIR;
        } else {
            return root + "/Diagnosis" + "/" + DATABASE_DIR;
        }
    }

    /**
     * Uses the secure partition root when the check passes, otherwise app-specific external files,
     * or internal files if removable external storage is unmounted.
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
     * storage root, so on a device with a valid secure partition this differs from
     * getDatabaseDir(Context).
     */
    public static String getExternalStorageDatabaseDir(Context context) {
        final String externalFilePath = Environment.getExternalStorageDirectory().getPath();
        DeviceCompat.DeviceSerials serial = DeviceCompat.getDeviceSerials(context);
        String root = DeviceCompat.DeviceSerials.WildSerials == serial ? context.getExternalFilesDir(null).getAbsolutePath() : externalFilePath;
        return getDatabaseDir(root);
    }

}
