/*
 * Stores and reads rows of the unknown_vin table by building SQL text by hand and passing it to
 * executeSql and rawQuery from DatabaseManager. Inserts write time, ver and vin, and empty text
 * becomes SQL NULL. getRecords returns one page of rows, newest first, together with the total
 * number of matching rows from getCount. fromCursor fills only the model fields whose columns
 * appear in the query, so callers can select a subset of columns.
 */
package com.draronex.appcore.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class UnknownVinDatabase extends DatabaseManager {

    public UnknownVinDatabase(Context context) {
        super(context);
    }

    public boolean insert(UnknownVinModel model) {
        return insert(model.vin, model.ver, model.time);
    }

    public boolean insert(String vin, String ver, long time){
        StringBuilder sbuilder = new StringBuilder("INSERT INTO unknown_vin");
        sbuilder.append("(time,").append("ver,").append("vin)");
        sbuilder.append(" VALUES(").append(time).append(",");
        // A null or empty ver is written as NULL rather than ''. Otherwise it is quoted, so "a'b"
        // becomes 'a''b'.
        sbuilder.append(TextUtils.isEmpty(ver) ? "NULL" : "'" + escape(ver) + "'").append(",");
        sbuilder.append((!TextUtils.isEmpty(vin)) ? "'" + escape(vin) + "'" : "NULL").append(");");
        boolean result = false;
        try {
            // Any exception is printed and swallowed, so callers only see false.
            result = this.executeSql(sbuilder.toString(), null);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    public boolean delete(String vin) {
        return executeSql("DELETE FROM unknown_vin WHERE vin='" + escape(vin) + "';", null);
    }

    // doubles single quotes so a value cannot break out of its SQL string literal
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public int getCount(String condition) {
        int count = 0;
        StringBuilder sbuilder = new StringBuilder();
        sbuilder.append("SELECT COUNT(*) FROM unknown_vin ");
        // The condition is placed after WHERE as raw SQL, so the caller must pass a valid
        // fragment. A null or empty condition counts every row.
        sbuilder.append((TextUtils.isEmpty(condition) ? "" : "WHERE " + condition)).append(";");

        Cursor cursor = null;
        try {
            cursor = this.rawQuery(sbuilder.toString(), null);

            // count stays 0 if the query fails or returns no row.
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MiscUtils.closeObject(cursor);
        return count;
    }

    public SearchResult<UnknownVinModel> getRecords(String fields, String condition, int pageIndex, int pageSize) {
        String where = TextUtils.isEmpty(condition) ? "" : "WHERE " + condition;
        // The total uses the same condition without LIMIT, so it counts every matching row, not
        // just this page.
        int count = getCount(condition);

        StringBuilder sbuilder = new StringBuilder();
        sbuilder.append("SELECT ").append(fields).append(" FROM unknown_vin ").append(where);
        sbuilder.append(" ORDER BY time DESC LIMIT ").append(pageSize);

        // pageIndex is zero-based. For example, pageIndex 2 and pageSize 10 give OFFSET 20, which
        // returns rows 21 to 30 in time-descending order.
        sbuilder.append(" OFFSET ").append(pageIndex * pageSize).append(";");


        Cursor cursor = null;
        try {
            cursor = this.rawQuery(sbuilder.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor == null) {
            // null means the query itself failed. An empty page still returns a result.
            return null;
        }

        List<UnknownVinModel> temp = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                UnknownVinModel model = fromCursor(cursor);
                temp.add(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MiscUtils.closeObject(cursor);


        SearchResult<UnknownVinModel> result = new SearchResult<>();
        // The array is sized to the rows read, so an empty page yields a zero-length array rather
        // than null.
        result.setData(new UnknownVinModel[temp.size()]);

        if (temp.size() > 0) {
            temp.toArray(result.getData());
        }
        temp.clear();
        result.setPageIndex(pageIndex);
        result.setPageSize(pageSize);
        result.setTotal(count);
        return result;
    }

    /**
     * Columns missing from the selected fields keep the model's defaults. For example, fields
     * "vin,time" leave reg_id and ver unset.
     */
    private UnknownVinModel fromCursor(Cursor cursor) {
        UnknownVinModel model = new UnknownVinModel();
        int index = -1;

        index = cursor.getColumnIndex("reg_id");
        if (index > -1) {
            model.reg_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("ver");
        if (index > -1) {
            model.ver = cursor.getString(index);
        }
        index = cursor.getColumnIndex("time");
        if (index > -1) {
            model.time = cursor.getLong(index);
        }
        index = cursor.getColumnIndex("vin");
        if (index > -1) {
            model.vin = cursor.getString(index);
        }

        return model;
    }
}
