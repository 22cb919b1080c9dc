/*
 * Abstract base for data access classes that share the single ApplicationDatabase from
 * DatabaseFactory. executeSql, rawQuery and executeInsertIDM serialize on the DatabaseManager
 * class lock. update does not take that lock. executeInsertIDM builds its REPLACE statement for
 * _IBM from IDMMappingModel's declared fields through reflection, so column names must equal the
 * field names.
 */
package com.draronex.appcore.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

public abstract class DatabaseManager {

    private static final String TAG = "DatabaseManager";

    private ApplicationDatabase applicationDatabase;

    protected DatabaseManager(Context context) {

        // The database comes from the factory's shared instance, so all subclasses use the same
        // connection.
        applicationDatabase = DatabaseFactory.getInstance();
    }

    protected boolean executeSql(String sql, Object[] bindArgs) {
        synchronized (DatabaseManager.class) {
            return applicationDatabase.executeSql(sql, bindArgs);
        }
    }

    /**
     * Returns the row id of the last inserted element. It returns 0 for an empty list and -1 if
     * anything throws, in which case the whole batch is rolled back.
     */
    protected long executeInsertIDM(List<IDMMappingModel> reportModel) {
        long rowid = 0;
        SQLiteDatabase db = null;
        String insertSql = null;
        StringBuilder builder = new StringBuilder();
        builder.append("REPLACE INTO _IBM").append(" (");

        Field[] fields = IDMMappingModel.class.getDeclaredFields();
        int fieldSize = fields.length;
        // For fields a and b this yields "REPLACE INTO _IBM (a,b)  VALUES (?,?);". The trailing
        // commas are removed by the two replace calls.
        for (Field f : fields) {
            builder.append(f.getName()).append(",");
        }

        builder.replace(builder.length() - 1, builder.length(), "");
        builder.append(") ").append(" VALUES ").append("(");
        for (int i = 0; i < fieldSize; i++) {
            builder.append("?,");
        }
        builder.replace(builder.length() - 1, builder.length(), "");
        builder.append(")").append(";");
        insertSql = builder.toString();

        Log.i(TAG, "insert sql : " + insertSql);
        // The lock is the one every other call takes: the shared database is closed below.
        synchronized (DatabaseManager.class) {
            try {
                db = applicationDatabase.getWritableDatabase();
                try (final SQLiteStatement insertStatement = db.compileStatement(insertSql)) {
                    // use transaction insert
                    db.beginTransaction();
                    try {
                    for (IDMMappingModel elem : reportModel) {
                        int index = 0, stepIndex = 0;
                        while (index < fieldSize) {
                            stepIndex = index + 1;
                            // The same fields array supplies both the column list and the values,
                            // so their order always matches. Each field is cast to String, so a
                            // field of another type throws, and a null value makes bindString
                            // throw.
                            insertStatement.bindString(stepIndex, (String) fields[index].get(elem));
                            index = stepIndex;
                        }
                        rowid = insertStatement.executeInsert();
                        if (rowid < 0) {
                            Log.i(TAG, "insert fail ! ");
                        }
                    }
                    db.setTransactionSuccessful();
                    } finally {
                        // Without setTransactionSuccessful having run, this end call rolls back
                        // every row of the batch.
                        db.endTransaction();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                rowid = -1;
            } finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return rowid;
    }

    /**
     * query data of table
     *
     * @param sql       query sql
     * @param columns selection arguments bound to the query
     * @return cursor
     */
    protected Cursor rawQuery(String sql, String[] columns) {
        synchronized (DatabaseManager.class) {
            SQLiteDatabase db = null;
            try {
                db = applicationDatabase.getReadableDatabase();
                 // Reopens the shared database if an earlier caller closed it.
                 if (!db.isOpen()) {
                    applicationDatabase.onOpen(db);
                }
                // The caller owns the cursor and must close it. Null means the query failed.
                return db.rawQuery(sql, columns);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Apostrophes become '^'. For example "O'Neil" returns "O^Neil", and null or empty input comes
     * back unchanged.
     */
    public static String replaceSpecificCharacters(String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }

        int mark = data.indexOf('\'');
        if (mark > -1)
            return data.replace('\'', '^');

        return data;
    }

    public boolean update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (values == null) {
            return false;
        }

        SQLiteDatabase db = null;
        try {
            db = applicationDatabase.getReadableDatabase();
            if (!db.isOpen()) {
                applicationDatabase.onOpen(db);
            }
            int ret = db.update(table, values, whereClause, whereArgs);
            // Returns true only when at least one row changed. No match and errors both return
            // false.
            if (ret > 0) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
