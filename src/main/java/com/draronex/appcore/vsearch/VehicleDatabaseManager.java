/*
 * Manages the vehicle database file and a plain-text version file in a single base directory. On
 * first use it seeds the database from the bundled asset, and it builds a VehicleSearcher bound to
 * the database path. Version strings are read and written as UTF-8 text, and DEFAULT_VERSION is
 * written whenever the database is copied from assets or the version file is missing.
 */
package com.draronex.appcore.vsearch;

import android.content.Context;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** 车型信息数据库管理
 */

public class VehicleDatabaseManager {

    private static final String VSEARCH_DB_VERSION_FILE = "version";

    private Context context;
    private String baseDir;
    private VehicleSearcher searcher;

    private static final String ASSERT_VSEARCH_DB_FILE = "vehicle.db";

    public static final String DEFAULT_VERSION = "1.0.0";

    public VehicleDatabaseManager(Context context, String baseDir) {
        this.context = context;
        this.baseDir = baseDir;

        // Only one trailing separator is removed, so "/data/x/" yields "/data/x/vehicle.db" rather
        // than a doubled separator.
        if (baseDir.endsWith(File.separator)) {
            this.baseDir = this.baseDir.substring (0, this.baseDir.length () - 1);
        }

        // The searcher only receives the path; the file may not exist yet, because copying happens
        // later in copyAssetDatabaseFileToReadableDirectory.
        searcher = new VehicleSearcher(context, getVehicleDatabasePath());
    }

    public VehicleSearcher getSearcher(){
        return searcher;
    }

    public Context getContext() {
        return context;
    }

    public String getVehicleDatabasePath() {
        return this.baseDir + File.separator + ASSERT_VSEARCH_DB_FILE;
    }

    public String getVehicleDatabaseVersionPath() {
        return this.baseDir + File.separator + VSEARCH_DB_VERSION_FILE;
    }

    //获得目前车型数据库的版本
    public String getVehicleDatabaseVersion() {
        // An empty string for a missing file is what the upgrader compares against the remote
        // version.
        File versionFile = new File(this.getVehicleDatabaseVersionPath());
        if (!versionFile.exists())
            return "";

        return FileUtils.readAllText(versionFile, "UTF-8");
    }

    /**
     * 复制assets目录下的sqlite数据库文件到可读写目录
     *
     * @return 数据库文件路径
     */
    public String copyAssetDatabaseFileToReadableDirectory() {
        String path = getVehicleDatabasePath();
        File file = new File(path);
        // An existing database is left untouched, so a file downloaded by the upgrader is not
        // overwritten by the asset copy.
        if (!file.exists()) {
            File f = file.getParentFile();
            if (!f.exists()) {
                f.mkdirs();
            }

            try {
                InputStream is = context.getAssets().open(ASSERT_VSEARCH_DB_FILE);
                // path becomes whatever saveStream returns, not necessarily the computed path.
                path = FileUtils.saveStream(is, path);
                is.close();
                // 写入版本文件默认数值
                writeVersion(DEFAULT_VERSION);
            }
            catch (IOException e) {
                // On an IOException the caller gets an empty string and no version file is
                // written.
                path = "";
                return path;
            }
        }

        // Covers the case where the database exists but its version file was never written or was
        // removed.
        File vf = new File(getVehicleDatabaseVersionPath());
        if (!vf.exists()) {
            // 写入版本文件默认数值
            writeVersion(DEFAULT_VERSION);
        }

        return path;
    }

    // 写入新车型数据版本数值
    public void writeVersion(String ver) {
        FileUtils.writeFile(getVehicleDatabaseVersionPath(), ver, false, "UTF-8");
    }
}
