/*
 * Keeps one SQLite row per download URL holding the target path, sizes, hash and last write time,
 * so a transfer's progress can be saved, read back and removed. A lazily created singleton owns
 * the DBHelper. Every public operation holds the shared obj lock while it opens the database, runs
 * its statement and closes it again. saveOrupdate counts the rows for a URL and then calls update
 * or save, both of which depend on that lock already being held.
 */
package com.draronex.diagnostic.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.TempFileInfo;

import java.util.Date;

public class DowLoadLogHelper {

    private DBHelper dbHelper = null;
    private static DowLoadLogHelper loadLogHelper;
    /**
     * One lock guards all database access, so the count in saveOrupdate and the write after it
     * cannot interleave with another call of this class.
     */
    private static final Object obj = new Object();

    private DowLoadLogHelper() {
        dbHelper = new DBHelper();
    }

    /**
     * Synchronized so that two first callers cannot create two helpers; the first call builds
     * DBHelper with ContextHolder's context, which must already be set.
     */
    public static synchronized DowLoadLogHelper getInstance() {
        if (loadLogHelper == null) {
            loadLogHelper = new DowLoadLogHelper();
        }
        return loadLogHelper;
    }

    class DBHelper extends SQLiteOpenHelper {

        public static final String DB_TABLENAME = "dowlog";

        public DBHelper() {
            // The database file is dowlog.db at schema version 1.
            super(ContextHolder.getContext(), "dowlog" + ".db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuffer sb = new StringBuffer();
            sb.append("create table if not exists ");
            sb.append(DB_TABLENAME);
            sb.append(" (");
            // url is the primary key, so each URL has at most one row and delete removes zero or
            // one.
            sb.append("url text primary key ,");
            // Declared INTEGER, yet path strings are stored here; SQLite keeps values that are not
            // numeric as text, and getRecord reads them back with getString.
            sb.append("targetPath INTEGER,");
            sb.append("totalSize INTEGER,");
            sb.append("currentSize INTEGER,");
            sb.append("hash text,");
            sb.append("lastWriteTime text ");
            sb.append(")");
            System.out.println(sb.toString());
            db.execSQL(sb.toString());
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table if exists " + DB_TABLENAME);
        }
    }

    public void saveOrupdate(TempFileInfo fileInfo) {
        synchronized (obj) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // A readable database is enough for the count; it is closed before update or save
            // opens a writable one.
            Cursor c = db.rawQuery("select count(*)from " + DBHelper.DB_TABLENAME + " where url=?", new String[]{fileInfo.getUrl()});
            c.moveToFirst();
            long count = c.getLong(0);
            c.close();
            db.close();
            ContentValues contentValues = getContentValues(fileInfo);
            if (count > 0) {
                update(contentValues, fileInfo.getUrl());
            } else {
                save(contentValues);
            }
        }
    }

    /*
     * 删除文件信息
     */
    public int delete(String url) {
        synchronized (obj) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int num = db.delete(DBHelper.DB_TABLENAME,
                    "url=?", new String[]
                            {
                                    url
                            });
            db.close();
            return num;
        }
    }

    /*
     * 保存
     */
    private void save(ContentValues contentValues) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insert(DBHelper.DB_TABLENAME, null, contentValues);
        db.close();
    }

    private ContentValues getContentValues(TempFileInfo fileInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("url", fileInfo.getUrl());
        contentValues.put("targetPath", fileInfo.getTargetPath());
        contentValues.put("totalSize", fileInfo.getTotalSize());
        contentValues.put("currentSize", fileInfo.getCurrentSize());
        contentValues.put("hash", fileInfo.getHash());
        // The current epoch milliseconds, stored as text; getRecord does not read this column
        // back.
        contentValues.put("lastWriteTime", new Date().getTime()+"");
        return contentValues;
    }

    /*
     * 修改
     */
    private void update(ContentValues contentValues, String filename) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(DBHelper.DB_TABLENAME, contentValues, "url=?", new String[]{filename});
        db.close();
    }

    /**
     * Returns null when no row matches. This read runs under the obj lock.
     */
    public TempFileInfo getRecord(String url) {
        synchronized (obj) {
            String sql = "select * from " + DBHelper.DB_TABLENAME + " where url=?";
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.rawQuery(sql, new String[]{String.valueOf(url)});
            TempFileInfo fileInfo = null;
            // Only the first match is read; because url is the primary key there is at most one.
            if (c.moveToNext()) {
                fileInfo = new TempFileInfo();
                fileInfo.setUrl(c.getString(c.getColumnIndex("url")));
                fileInfo.setTargetPath(c.getString(c.getColumnIndex("targetPath")));
                fileInfo.setTotalSize(c.getLong(c.getColumnIndex("totalSize")));
                fileInfo.setCurrentSize(c.getLong(c.getColumnIndex("currentSize")));
                fileInfo.setHash(c.getString(c.getColumnIndex("hash")));
            }
            c.close();
            db.close();
            return fileInfo;
        }
    }
}
