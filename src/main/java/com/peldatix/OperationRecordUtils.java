package com.peldatix;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;

import java.util.List;

/**
 * Keeps the operation records (the diagnosis logs the engine sends) in two places: the
 * "OperatingRecord" preference, read first, and "<operating record dir>/file.json".
 */
public class OperationRecordUtils {
    private static final String TAG = "OperationRecordUtils";

    private static final String KEY_OPERATING_RECORD = "OperatingRecord";
    private static final String RECORD_FILE_NAME = "/file.json";

    /**
     * Saves the whole list, newest first, to the preference and the record file.
     */
    public static void saveRecordTempData(List<DiagnosisLog> records, String operatingRecordPath) {
        String json = JSON.toJSONString(records);
        SharedPreferencesHelper.getInstance().put(KEY_OPERATING_RECORD, json);
        DiagnosticPackageFileManager.saveFile(json, operatingRecordPath + RECORD_FILE_NAME);
    }

    /**
     * Takes the records of the record file into the preference, when it has none, so they outlive
     * the clearing of the legacy app data that follows.
     */
    public static void copyOldRecord(Context context) {
        String cached = (String) SharedPreferencesHelper.getInstance().get(KEY_OPERATING_RECORD, "");
        if (!TextUtils.isEmpty(cached)) {
            return;
        }
        String path = DiagnosticPackageFileManager.getOperatingRecordPath(context) + RECORD_FILE_NAME;
        String records = DiagnosticPackageFileManager.readLocalJson(path);
        if (!TextUtils.isEmpty(records)) {
            SharedPreferencesHelper.getInstance().put(KEY_OPERATING_RECORD, records);
            Log.d(TAG, "old operation records kept from " + path);
        }
    }
}
