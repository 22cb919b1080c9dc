/*
 * Keeps a repository folder of VIN code databases, each one a subfolder with a numeric name and a
 * "version" text file. Lookups build a VINDatabase from a subfolder path and its version text. The
 * newest database is the subfolder with the largest numeric name. Installing copies the bundled
 * asset "vindb" to vindb.zip in the repository, but only when no database exists or the embedded
 * version string sorts higher than the local one. The installer built in the constructor is handed
 * out to callers through getInstaller.
 */
package com.draronex.appcore.localvin;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VINDatabaseManager {
    private String repositoryPath;
    private VINDatabaseInstaller installer;

    /**
     * Asset name passed by installDatabaseIfNecessary to the copy routine.
     */
    private static final String ASSERT_VIN_DB_FILE = "vindb";
    /**
     * Compared with String.compareTo, not numerically, so "1.10.0" sorts below "1.9.0" because '1'
     * < '9' at index 2.
     */
    public static final String EMBEDED_VERSION = "1.1.0";

    /**
     * 构造函数，需要VIN码本地库的存放文件夹
     * @param repositoryPath - VIN码本地库的存放文件夹路径
     */
    public VINDatabaseManager(String repositoryPath) {
        this.repositoryPath = repositoryPath;
        // The installer is created once per manager and bound to the same repository path, with a
        // null second argument.
        installer = new VINDatabaseInstaller(repositoryPath, null);
    }

    /**
     * 返回指定库名称的版本信息
     * @param databaseName 数据库名称
     * @return VINDatabase 如果数据库存在，返回数据库对象；否则返回null
     */
    public VINDatabase getDatabase(String databaseName) {
        // The name is appended to the repository path with "/" and is not checked, so any
        // subfolder name is accepted.
        String databasePath = this.repositoryPath + "/" + databaseName;

        if (!FileUtils.fileExists(databasePath))
            return null;

        VINDatabase database = new VINDatabase();
        database.setPath(databasePath);

        // A database counts only if its folder holds a "version" file with non-empty text, checked
        // below.
        File versionFile = new File(databasePath + "/version");

        String version = FileUtils.readAllText(versionFile, "UTF-8");

        // An existing folder with a missing or empty version file yields null, the same result as
        // a missing folder.
        if (TextUtils.isEmpty(version))
            return null;

        database.setVersion(version);

        return database;
    }

    /**
     * 获得版本最新的本地库
     *
     * @return 数据库对象，如果存储仓库文件夹不存在，或者仓库文件夹下没有任何数据库，返回null
     */
    public VINDatabase getNewestDatabase() {
        String newestDatabase = getNewestDatabaseName();
        if (TextUtils.isEmpty(newestDatabase))
            return null;

        return getDatabase(newestDatabase);
    }

    /**
     * 获得版本最新的本地库的名称（文件夹名）
     * @return 数据库名称（文件夹名），如果存储仓库文件夹不存在，或者仓库文件夹下没有任何数据库，返回null
     */
    public String getNewestDatabaseName() {
        // Returns null when the repository folder is missing or holds no subfolder with a numeric
        // name.
        final String databasePath = this.repositoryPath;

        if (!FileUtils.fileExists(databasePath))
            return null;

        // 取名称（数字）最大的文件夹作为最新的库
        final String[] newestDatabaseName = {""};

        // The one-element array lets the anonymous filter update the running maximum, because
        // captured locals must be effectively final.
        File dir = new File(databasePath);
        // listFiles is called only for its per-entry callback; the returned array is discarded and
        // all the work happens in accept.
        dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {

                if (pathname.isFile())
                    return false;

                String name = pathname.getName();
                if (!MiscUtils.isNumeric(name))
                    return false;

                if (TextUtils.isEmpty(newestDatabaseName[0])) {
                    newestDatabaseName[0] = name;
                } else {
                    // Longer digit strings win, and equal lengths fall back to string order, so
                    // "10" beats "9" and "12" beats "11" without parsing. "09" still beats "9".
                    if (newestDatabaseName[0].length() < name.length()
                            || (newestDatabaseName[0].length() == name.length()
                            && newestDatabaseName[0].compareTo(name) < 0)) {
                        newestDatabaseName[0] = name;
                    }
                }

                return true;
            }
        });
        if (TextUtils.isEmpty(newestDatabaseName[0])) {
            return null;
        } else {
            return newestDatabaseName[0];
        }
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public VINDatabaseInstaller getInstaller() {
        return installer;
    }

    /**
     * 将VIN码数据库包（安装包附带）拷贝到仓库文件夹
     * @param context - 上下文，用于操作APK的Asset接口
     * @return 如果拷贝完成，返回存放路径；如果无需安装或读取Asset失败，则返回空串
     */
    public String installDatabaseIfNecessary(Context context) {

        // Returns "" when no install is needed or the asset cannot be read; this only copies the
        // zip package into the repository.
        return copyAssetDatabaseFileToReadableDirectory(context, ASSERT_VIN_DB_FILE);
    }

    /**
     * 从Asset文件夹拷贝VIN码数据包文件到存储路径下
     * @param context - 上下文
     * @param assetDatabaseFileName - 在Asset接口下的文件名
     * @return 数据包文件存放路径
     */
    private String copyAssetDatabaseFileToReadableDirectory(Context context, final String assetDatabaseFileName) {

        if (TextUtils.isEmpty(assetDatabaseFileName))
            return "";

        VINDatabase newestDatabase = this.getNewestDatabase();
        // Install is skipped only when a local database exists and EMBEDED_VERSION is not greater
        // as a string; for example, local "1.1.0" gives 0 and skips, while local "1.0.9" gives
        // install.
        boolean needInstall = !(newestDatabase != null && EMBEDED_VERSION.compareTo(newestDatabase.getVersion()) <= 0);

        if (!needInstall) {
            return "";
        }

        // Fixed target name, the same vindb.zip path that VINDatabaseUpgrader downloads to.
        String destinationFile = this.repositoryPath + "/vindb.zip";

        InputStream inputStream  = null;

        String vinDatabaseFilePath = "";

        try {
            inputStream = context.getAssets().open(assetDatabaseFileName);
            String savedFilePath = saveStream(inputStream, destinationFile);
            inputStream.close();
            // Takes saveStream's return value, which is null if writing failed.
            vinDatabaseFilePath = savedFilePath;
        } catch (IOException e) {
            // An IOException from opening or reading the asset closes the stream and leaves the
            // result as "".
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (Throwable e) {
            // Any other Throwable still closes the stream before it is rethrown to the caller.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            throw e;
        }
        return vinDatabaseFilePath;
    }

    /**
     * 保存Asset接口下的数据包到本地路径
     * @param inputStream - APK Asset接口下的输入流
     * @param targetFilePath - 存储的路径
     * @return 数据包文件存放的路径。如果错误，返回null
     */
    private static String saveStream(InputStream inputStream, String targetFilePath) {

        // The output file is deleted and recreated, so a failed copy can leave a partial vindb.zip
        // behind. The input stream is left open for the caller to close.
        File file = new File(targetFilePath);

        // 删除旧版数据库文件
        if (file.exists())
            file.delete();

        FileUtils.createFile(file);

        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(file);

            byte[] buffer = new byte[4096];
            int length;
            // read returns -1 at end of stream, which ends the loop. Data is copied in 4096-byte
            // chunks.
            while ((length = inputStream.read(buffer, 0, buffer.length)) > 0)
                outputStream.write(buffer, 0, length);


            return targetFilePath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
