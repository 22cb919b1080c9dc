package com.draronex.appcore.localvin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * An installed VIN database: a folder of the repository holding "version" and the SQLite file
 * "vin.db" with the table vin_rule(prefix TEXT, search_text TEXT). A VIN is decoded by its
 * longest matching prefix (the 3-character WMI or a longer WMI+VDS part); the search texts of
 * that prefix are the vehicle keys of the vehicle database (vinsearch.searchText).
 */
public class VINDatabase {
    public static final String DATABASE_FILE = "vin.db";

    private String path;
    private String version;

    public void setPath(String path) {
        this.path = path;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public VINSearcher getSeacher() {
        return new VINSearcher(path + File.separator + DATABASE_FILE);
    }

    /**
     * Decodes VINs against one database file.
     */
    public static class VINSearcher {
        private static final String TAG = "VINSearcher";
        private final String databaseFile;

        VINSearcher(String databaseFile) {
            this.databaseFile = databaseFile;
        }

        /**
         * The vehicle keys of the VIN, comma separated, or null when the VIN is not known.
         */
        public String findVehicle(String vin) {
            if (TextUtils.isEmpty(vin)) {
                return null;
            }
            String code = vin.replaceAll("\\s", "").toUpperCase(Locale.US);
            if (code.length() < 3 || !new File(databaseFile).exists()) {
                return null;
            }
            Set<String> keys = new LinkedHashSet<>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = SQLiteDatabase.openDatabase(databaseFile, null, SQLiteDatabase.OPEN_READONLY);
                cursor = db.rawQuery("SELECT prefix, search_text FROM vin_rule"
                        + " WHERE substr(?, 1, length(prefix)) = prefix ORDER BY length(prefix) DESC;", new String[]{code});
                int longest = -1;
                while (cursor.moveToNext()) {
                    int length = cursor.getString(0).length();
                    if (longest >= 0 && length < longest) {
                        break;
                    }
                    longest = length;
                    String key = cursor.getString(1);
                    if (!TextUtils.isEmpty(key)) {
                        keys.add(key);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "search vin failed: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            return keys.isEmpty() ? null : TextUtils.join(",", keys);
        }
    }
}
