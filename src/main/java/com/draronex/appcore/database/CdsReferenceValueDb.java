/*
 * Stores reference values in SQLite, keyed by a path and an item, in the table cds_tab_reference
 * inside cdsref.db. The helper's onCreate is empty, so the constructor creates the table itself
 * with CREATE TABLE IF NOT EXISTS. Every operation opens the writable database and closes it in
 * finally, so nothing stays open between calls. Batch writes run inside one transaction, and
 * lookups either fill in a ReferenceDataBean or return all items for one path.
 */
package com.draronex.appcore.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.HashMap;

public class CdsReferenceValueDb {

    private static final String TABLE_NAME = "cds_tab_reference";

    private DatabaseHelper mDatabaseHelper;


    /**
     * Carries one row. Path and item form the key, and select(ReferenceDataBean) fills refValue in
     * place.
     */
    public static class ReferenceDataBean {

        private String path;
        private String item;
        private String refValue;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getItem() {
            return item;
        }

        public void setItem(String item) {
            this.item = item;
        }

        public String getRefValue() {
            return refValue;
        }

        public void setRefValue(String value) {
            refValue = value;
        }
    }

    public CdsReferenceValueDb(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        // The table is created here and not in onCreate, so it is also added to an existing
        // cdsref.db that lacks it.
        initDb();
    }

    private void initDb() {
        if (mDatabaseHelper != null) {
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            createCdsReferenceTable(db);
        }
    }

    private void createCdsReferenceTable(SQLiteDatabase db) {
        try {
            // The composite primary key lets one item name occur once per path, and that
            // uniqueness is what REPLACE relies on.
            String strSql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(cds_path VARCHAR NOT NULL,cds_item VARCHAR NOT NULL,cds_ref_value VARCHAR,CONSTRAINT PK_path_item PRIMARY KEY(cds_path,cds_item));";
            db.execSQL(strSql);
        } catch (SQLException e) {
            e.printStackTrace();


        }
    }

    public boolean insertOrUpdate(final ReferenceDataBean[] datas) {

        // A null or empty array returns false without opening the database.
        if (datas == null || datas.length <= 0)
            return false;

        if (mDatabaseHelper != null) {
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            try {
                // REPLACE removes any existing row with the same path and item and inserts the new
                // one. For example, writing ("p","i","2") over ("p","i","1") leaves a single row
                // with "2".
                String strSql = "REPLACE INTO cds_tab_reference(cds_path,cds_item,cds_ref_value) VALUES(?,?,?);";
                SQLiteStatement statement = db.compileStatement(strSql);

                db.beginTransaction();

                for (ReferenceDataBean bean : datas) {
                    statement.bindString(1, bean.getPath());
                    statement.bindString(2, bean.getItem());
                    // bindString throws on null, so a null refValue fails the whole batch.
                    statement.bindString(3, bean.getRefValue());

                    statement.executeInsert();
                }
                // If an exception occurs before this line, endTransaction in the catch rolls back
                // every row of the batch and the method returns false.
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                return false;
            }finally {
                if (db != null) {
                    db.close();
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Deletes by path and item in one transaction. Keys with no matching row just delete nothing.
     */
    public boolean delete(final ReferenceDataBean[] data) {

        if (data == null || data.length <= 0)
            return false;

        if (mDatabaseHelper != null) {
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            try {
                String strSql = "DELETE FROM cds_tab_reference WHERE cds_path=? AND cds_item=?;";
                SQLiteStatement statement = db.compileStatement(strSql);

                db.beginTransaction();
                for (ReferenceDataBean bean : data) {
                    statement.bindString(1, bean.getPath());
                    statement.bindString(2, bean.getItem());

                    statement.executeUpdateDelete();
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                return false;
            }finally {
                if (db != null) {
                    db.close();
                }
            }
            return true;
        }

        return false;
    }


    /**
     * Returns true whenever the helper exists, even if no row matched or the query failed. In
     * those cases refValue keeps whatever value the caller put in it.
     */
    public boolean select(ReferenceDataBean data) {

        if (data == null)
            return false;

        if (mDatabaseHelper != null) {
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            try {
                String strSql = "SELECT cds_ref_value FROM cds_tab_reference WHERE cds_path=? AND cds_item=? limit 1;";
                Cursor cursor = db.rawQuery(strSql, new String[]{data.getPath(), data.getItem()});
                if (cursor.moveToNext()) {
                    // Only the first match is read, and the primary key makes it the only one.
                    data.setRefValue(cursor.getString(0));
                }

                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if (db != null) {
                    db.close();
                }
            }
            return true;
        }

        return false;
    }

    public HashMap<String, String> select(String strCdsPath) {

        // Maps each item to its reference value for the given path. It is returned empty for an
        // empty path, for no rows, or on error.
        HashMap<String, String> hashMap = new HashMap<String, String>();

        if (TextUtils.isEmpty(strCdsPath)) {
            return hashMap;
        }

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        if (null == db) {

            return hashMap;
        }

        try {

            String strSql = "SELECT cds_item,cds_ref_value FROM cds_tab_reference WHERE cds_path=?;";
            Cursor cursor = db.rawQuery(strSql, new String[]{strCdsPath});
            while (cursor.moveToNext()) {
                hashMap.put(cursor.getString(0), cursor.getString(1));
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return hashMap;
    }

    public int selectCount(String strCdsPath) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        if (null == db)
            return 0;

        int counter = 0;
        try {
            // Returns 0 for a path with no rows and also when the query fails.
            String strSql = "SELECT COUNT(1) FROM cds_tab_reference WHERE cds_path=?";
            Cursor cursor = db.rawQuery(strSql, new String[]{strCdsPath});
            if (cursor.moveToNext()) {
                counter = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (db != null) {
                db.close();
            }
        }
        return counter;
    }

    /** Database to complete business **/
    private class DatabaseHelper extends SQLiteOpenHelper {
        /** database name **/
        public static final String DATABASE_NAME = "cdsref.db";
        public static final int DATABASE_VERSION = 1;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
        }

    }
}
