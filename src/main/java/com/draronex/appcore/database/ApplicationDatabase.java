/*
 * Opens application.db at version 1 and, on first open, creates three tables. One is the report
 * table that ReportDatabase writes and reads by column name. Another is unknown_vin, and the third
 * is _IBM, whose columns are built by reflection from IDMMappingModel's declared fields.
 * executeSql gives callers a boolean instead of a thrown SQLException.
 */
package com.draronex.appcore.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * The application's own SQLite database: diagnostic reports, unknown VINs and the IDM mappings.
 */
public class ApplicationDatabase extends SQLiteOpenHelper {
    private static final String TAG = "ApplicationDatabase";
    public static final String DATABASE_NAME = "application.db";
    private static final int DATABASE_VERSION = 1;

    public ApplicationDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // These column names must match the insert list in ReportDatabase and the cases in its
        // fromCursor. time holds epoch milliseconds and the three flags hold 0 or 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + ReportDatabase.TABLE_NAME + "("
                + "report_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "rep_guid TEXT,"
                + "category TEXT,"
                + "vehicle TEXT,"
                + "packagename TEXT,"
                + "time INTEGER,"
                + "duration INTEGER,"
                + "sawn INTEGER DEFAULT 0,"
                + "synced INTEGER DEFAULT 0,"
                + "thirdsynced INTEGER DEFAULT 0,"
                + "state TEXT,"
                + "trace_file TEXT,"
                + "att_file1 TEXT,"
                + "att_file2 TEXT,"
                + "att_file3 TEXT,"
                + "remarks TEXT,"
                + "pack_id TEXT,"
                + "pack_ver TEXT,"
                + "app_ver TEXT,"
                + "ui_ver TEXT,"
                + "model TEXT,"
                + "vehSysId TEXT,"
                + "diag_path TEXT,"
                + "bill_order TEXT,"
                + "cust_name TEXT,"
                + "cust_email TEXT,"
                + "cust_tel TEXT,"
                + "cust_addr TEXT,"
                + "content BLOB);");
        db.execSQL("CREATE TABLE IF NOT EXISTS unknown_vin("
                + "reg_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "time INTEGER,"
                + "ver TEXT,"
                + "vin TEXT);");

        // The columns are the fields of IDMMappingModel, the same list DatabaseManager inserts.
        StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS _IBM(");
        // For example, fields idm and packid give "_IBM(idm TEXT,packid TEXT,);" before the
        // trailing comma is replaced. Reflection does not guarantee field order, so column order
        // may vary.
        for (Field f : IDMMappingModel.class.getDeclaredFields()) {
            builder.append(f.getName()).append(" TEXT,");
        }
        // Swaps the last comma for the closing ");", which needs at least one declared field.
        builder.replace(builder.length() - 1, builder.length(), ");");
        db.execSQL(builder.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every statement uses IF NOT EXISTS, so rerunning onCreate keeps existing tables and
        // their data but adds no new columns to them.
        onCreate(db);
    }

    /**
     * Runs one statement that returns no rows. False when it fails.
     */
    public boolean executeSql(String sql, Object[] bindArgs) {
        // getWritableDatabase opens or creates the file and runs onCreate on first use. Only
        // SQLException is caught, so other runtime errors reach the caller.
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (bindArgs == null) {
                db.execSQL(sql);
            } else {
                db.execSQL(sql, bindArgs);
            }
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "execute sql failed: " + e.getMessage());
        }
        return false;
    }
}
