/*
 * Uses DatabaseManager's executeSql, rawQuery and update for the report table. insertReport
 * ensures a guid, inserts, then reads the new id back by that guid. getReports counts the matching
 * rows, then fetches them newest first, optionally paged. All updates go through updateReport
 * under a lock on DatabaseManager.class. fromCursor maps whatever columns a query selected onto a
 * DiagnosticReportModel by name, and getReportContentDetail unzips and parses the content blob
 * into a ReportTempData.
 */
package com.draronex.appcore.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.report.ReportTempData;
import com.draronex.diagnostic.fwcom.io.ZipUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Stores diagnostic reports in the application database. Values always go in as bound
 * parameters; the field list and condition of getReports are SQL fragments of the caller.
 */
public class ReportDatabase extends DatabaseManager {
    private static final String TAG = "ReportDatabase";
    public static final String TABLE_NAME = "diagnostic_report";

    public ReportDatabase(Context context) {
        super(context);
    }

    /**
     * Inserts the report and sets its reportId (and a rep_guid when it has none).
     */
    public boolean insertReport(DiagnosticReportModel model) {
        if (model == null) {
            return false;
        }
        // The guid is the only key used to find the new row again, so it is filled before
        // inserting.
        if (TextUtils.isEmpty(model.rep_guid)) {
            model.rep_guid = UUID.randomUUID().toString();
        }
        // The column list and args must keep the same order and length (28 values); adding a
        // column means changing both, together with the table in ApplicationDatabase.
        String sql = "INSERT INTO " + TABLE_NAME + "(rep_guid,category,vehicle,packagename,time,duration,sawn,synced,"
                + "thirdsynced,state,trace_file,att_file1,att_file2,att_file3,remarks,pack_id,pack_ver,app_ver,ui_ver,"
                + "model,vehSysId,diag_path,bill_order,cust_name,cust_email,cust_tel,cust_addr,content)"
                + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        // A missing time is stored as the current epoch milliseconds, but model.time itself stays
        // null.
        Object[] args = new Object[]{
                model.rep_guid, model.category, model.vehicle, model.packagename,
                model.time == null ? System.currentTimeMillis() : model.time.getTime(),
                model.duration, model.sawn ? 1 : 0, model.synced ? 1 : 0, model.thirdsynced ? 1 : 0,
                model.state, model.trace_file, model.att_file1, model.att_file2, model.att_file3,
                model.remarks, model.pack_id, model.pack_ver, model.app_ver, model.ui_ver, model.model,
                model.vehSysId, model.diag_path, model.bill_order, model.cust_name, model.cust_email,
                model.cust_tel, model.cust_addr, model.content};
        if (!executeSql(sql, args)) {
            return false;
        }
        // If the row cannot be found again, reportId becomes -1 and the result is false even
        // though the insert ran. When guids repeat, the cursor's first row wins.
        model.reportId = getReportIdByGuid(model.rep_guid);
        return model.reportId > 0;
    }

    /**
     * Returns the id of the report with this guid, or -1.
     */
    public int getReportIdByGuid(String guid) {
        int id = -1;
        Cursor cursor = rawQuery("SELECT report_id FROM " + TABLE_NAME + " WHERE rep_guid=?;", new String[]{guid});
        if (cursor == null) {
            return id;
        }
        try {
            // No matching row leaves id at -1.
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return id;
    }

    /**
     * The whole row, content included, or null.
     */
    public DiagnosticReportModel getReport(int reportId) {
        DiagnosticReportModel model = null;
        // SELECT * brings every column, so fromCursor fills every stored field.
        Cursor cursor = rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE report_id=?;", new String[]{String.valueOf(reportId)});
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                model = fromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return model;
    }

    /**
     * The report detail stored in the content of the report, or null.
     */
    public ReportTempData getReportContentDetail(int reportId) {
        byte[] content = null;
        Cursor cursor = rawQuery("SELECT content FROM " + TABLE_NAME + " WHERE report_id=?;", new String[]{String.valueOf(reportId)});
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                content = cursor.getBlob(0);
            }
        } finally {
            cursor.close();
        }
        // A NULL or zero-length blob means no detail.
        if (content == null || content.length == 0) {
            return null;
        }
        try {
            // Any unzip or parse failure is printed and gives null.
            return JSON.parseObject(ZipUtils.decompressForGzip(content), ReportTempData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rows newest first. total counts every matching row; pageSize 0 or less returns all rows.
     */
    public SearchResult<DiagnosticReportModel> getReports(String fields, String condition, int pageIndex, int pageSize) {
        // A null or empty condition selects every row.
        String where = TextUtils.isEmpty(condition) ? "" : " WHERE " + condition;
        int total = 0;
        // The count uses the same WHERE as the row query, so total covers all matches regardless
        // of paging.
        Cursor countCursor = rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + where + ";", null);
        if (countCursor == null) {
            return null;
        }
        try {
            if (countCursor.moveToFirst()) {
                total = countCursor.getInt(0);
            }
        } finally {
            countCursor.close();
        }

        // fields is a column list such as "report_id,category,time". Columns without a case in
        // fromCursor are skipped.
        String sql = "SELECT " + fields + " FROM " + TABLE_NAME + where + " ORDER BY time DESC";
        String[] args = null;
        if (pageSize > 0) {
            sql += " LIMIT ? OFFSET ?";
            // For example, pageIndex 2 with pageSize 20 gives LIMIT 20 OFFSET 40, rows 41 to 60. A
            // negative pageIndex counts as 0, but the result still reports the index passed in.
            args = new String[]{String.valueOf(pageSize), String.valueOf(Math.max(pageIndex, 0) * pageSize)};
        }
        Cursor cursor = rawQuery(sql + ";", args);
        if (cursor == null) {
            return null;
        }
        List<DiagnosticReportModel> rows = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                rows.add(fromCursor(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        SearchResult<DiagnosticReportModel> result = new SearchResult<>();
        result.setData(rows.toArray(new DiagnosticReportModel[rows.size()]));
        result.setPageIndex(pageIndex);
        result.setPageSize(pageSize);
        result.setTotal(total);
        return result;
    }

    public boolean removeReport(int reportId) {
        // Returns true whenever the statement runs, even if no row had that id.
        return executeSql("DELETE FROM " + TABLE_NAME + " WHERE report_id=?;", new Object[]{reportId});
    }

    public boolean addAdditionInformation(int reportId, String orderNo, String customerName, String customerEmail,
                                          String customerPhoneNo, String customerAddr, String attFile1,
                                          String attFile2, String attFile3, String remarks) {
        // Every column is written, so a null argument clears that column.
        ContentValues values = new ContentValues();
        values.put("bill_order", orderNo);
        values.put("cust_name", customerName);
        values.put("cust_email", customerEmail);
        values.put("cust_tel", customerPhoneNo);
        values.put("cust_addr", customerAddr);
        values.put("att_file1", attFile1);
        values.put("att_file2", attFile2);
        values.put("att_file3", attFile3);
        values.put("remarks", remarks);
        return updateReport(reportId, values);
    }

    /**
     * Replaces the remarks and the stored detail (gzip-compressed JSON) of the report.
     */
    public boolean addAdditionInformation(int reportId, String remarks, byte[] content) {
        ContentValues values = new ContentValues();
        // A null remarks or content clears that column.
        values.put("remarks", remarks);
        values.put("content", content);
        return updateReport(reportId, values);
    }

    public boolean syncReport(int reportId) {
        ContentValues values = new ContentValues();
        // Sets the flag to 1; nothing in this class resets it to 0.
        values.put("synced", 1);
        return updateReport(reportId, values);
    }

    public boolean syncthirdReport(int reportId) {
        ContentValues values = new ContentValues();
        values.put("thirdsynced", 1);
        return updateReport(reportId, values);
    }

    private boolean updateReport(int reportId, ContentValues values) {
        // Updates from any code that also synchronizes on DatabaseManager.class never overlap this
        // one.
        synchronized (DatabaseManager.class) {
            boolean ok = update(TABLE_NAME, values, "report_id=?", new String[]{String.valueOf(reportId)});
            // A false result from update is only logged at debug level and passed back unchanged.
            if (!ok) {
                Log.d(TAG, "no report updated for id " + reportId);
            }
            return ok;
        }
    }

    /**
     * Columns left out of the query keep the model defaults.
     */
    private DiagnosticReportModel fromCursor(Cursor cursor) {
        DiagnosticReportModel model = new DiagnosticReportModel();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            switch (name) {
                case "report_id": model.reportId = cursor.getInt(i); break;
                case "rep_guid": model.rep_guid = cursor.getString(i); break;
                case "category": model.category = cursor.getString(i); break;
                case "vehicle": model.vehicle = cursor.getString(i); break;
                case "packagename": model.packagename = cursor.getString(i); break;
                // A NULL time stays null instead of becoming Date(0).
                case "time": model.time = cursor.isNull(i) ? null : new Date(cursor.getLong(i)); break;
                case "duration": model.duration = cursor.getInt(i); break;
                // The flags are true for any non-zero value, and a NULL reads as 0, so false.
                case "sawn": model.sawn = cursor.getInt(i) != 0; break;
                case "synced": model.synced = cursor.getInt(i) != 0; break;
                case "thirdsynced": model.thirdsynced = cursor.getInt(i) != 0; break;
                case "state": model.state = cursor.getString(i); break;
                case "trace_file": model.trace_file = cursor.getString(i); break;
                case "att_file1": model.att_file1 = cursor.getString(i); break;
                case "att_file2": model.att_file2 = cursor.getString(i); break;
                case "att_file3": model.att_file3 = cursor.getString(i); break;
                case "remarks": model.remarks = cursor.getString(i); break;
                case "pack_id": model.pack_id = cursor.getString(i); break;
                case "pack_ver": model.pack_ver = cursor.getString(i); break;
                case "app_ver": model.app_ver = cursor.getString(i); break;
                case "ui_ver": model.ui_ver = cursor.getString(i); break;
                case "model": model.model = cursor.getString(i); break;
                case "vehSysId": model.vehSysId = cursor.getString(i); break;
                case "diag_path": model.diag_path = cursor.getString(i); break;
                case "bill_order": model.bill_order = cursor.getString(i); break;
                case "cust_name": model.cust_name = cursor.getString(i); break;
                case "cust_email": model.cust_email = cursor.getString(i); break;
                case "cust_tel": model.cust_tel = cursor.getString(i); break;
                case "cust_addr": model.cust_addr = cursor.getString(i); break;
                case "content": model.content = cursor.getBlob(i); break;
                // Columns without a case are skipped, and TPMSRunParameter is never filled here.
                default: break;
            }
        }
        return model;
    }
}
