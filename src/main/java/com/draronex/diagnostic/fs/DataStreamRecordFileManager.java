package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Environment;

import com.draronex.diagnostic.fwcom.DeviceCompat;

import java.io.File;

/**
 * Resolves the data stream folder "<root>/Diagnosis/datastreams", where CSV exports (and
 * records) are written. The folder is created when missing.
 */
public class DataStreamRecordFileManager {

    private static final String EXPORT_DIR = "datastreams";

    public static String getExternalStorageDataStreamExportDir(Context context) {
        final String externalFilePath = Environment.getExternalStorageDirectory().getPath();
        DeviceCompat.DeviceSerials serial = DeviceCompat.getDeviceSerials(context);
        // Same root choice as the other external storage folders: the app-specific external
        // directory on WildSerials devices, the shared storage root elsewhere.
        String root = DeviceCompat.DeviceSerials.WildSerials == serial ? context.getExternalFilesDir(null).getAbsolutePath() : externalFilePath;
        String dir = (root.endsWith("/") ? root + "Diagnosis" : root + "/Diagnosis") + "/" + EXPORT_DIR;
        new File(dir).mkdirs();
        return dir;
    }
}
