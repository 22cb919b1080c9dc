/*
 * Builds on-disk paths for the installed-package cache, the package download directory and the
 * package root. The root is a fixed secure-partition root when Utils.isSecurePartitionValid()
 * returns true, and otherwise the app's internal files directory. The String-root overloads do the
 * path joining, and the Context overloads only pick a root and delegate, so both give paths of the
 * same shape. Only the cache directory and the operating-record directory are created on demand.
 * The file also offers a background text writer and a whole-file UTF-8 reader for local JSON.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.fwcom.AppUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;

public final class DiagnosticPackageFileManager {

    // The directory of the installed package cache
    public static final String INSTALLED_PAKCAGE_CACHE_DIR = "packcache";
    public static final String INSTALLED_PAKCAGE_CACHE_FILE_NAME = "installedpackages.json";

    // The temporary directory for downloaded package
    public static final String DOWNLOAD_PACKAGE_CACHE_DIR = "Download";

    /**
     * @see #getInstalledPackageExternalRoot(Context)
     */
    public static String getInstalledPackageCacheDir(String root) {
        // The trailing-slash check keeps a single separator before the "Diagnosis" level, so
        // "/data/files" and "/data/files/" both give "/data/files/Diagnosis/packcache".
        String dir;
        if (root.endsWith("/")) {
            dir = root + "Diagnosis" + "/" + INSTALLED_PAKCAGE_CACHE_DIR;
        } else {
            dir = root + "/Diagnosis" + "/" + INSTALLED_PAKCAGE_CACHE_DIR;
        }
        // mkdir creates only the final directory level, and the path string is returned whether or
        // not creation succeeded.
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdir();
        }
        return dir;
    }

    /**
     * The SDK check only chooses between getPath and the absolute-file path of the same internal
     * files directory, so both branches name one location.
     */
    public static String getInstalledPackageCacheDir(Context context) {
        if(Utils.isSecurePartitionValid()){
            return getInstalledPackageCacheDir("/diagnose/Draronex");
        }else {
            return getInstalledPackageCacheDir(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? context.getFilesDir().getPath()
                    : context.getFilesDir().getAbsoluteFile().getPath());
        }
    }

    /**
     * Calling this creates the cache directory as a side effect of
     * getInstalledPackageCacheDir(String).
     */
    public static String getInstalledPackageCacheFile(String root) {
        return getInstalledPackageCacheDir(root) + "/" + INSTALLED_PAKCAGE_CACHE_FILE_NAME;
    }

    public static String getInstalledPackageCacheFile(Context context) {
        return getInstalledPackageCacheDir(context) + "/" + INSTALLED_PAKCAGE_CACHE_FILE_NAME;
    }

    /**
     * Resolves exactly the same path as getInstalledPackageCacheFile(Context), including the
     * secure-partition choice, whatever the name suggests.
     */
    public static String getInstalledPackageCacheFileFromExternalStorage(Context context) {
        return getInstalledPackageCacheFile(context);
    }

    /**
     * Uses the same Diagnosis layout as the cache directory, but only joins strings and creates
     * nothing on disk.
     */
    public static String getDownloadPackageCacheDir(String root) {
        return root.endsWith("/")
                ? root + "Diagnosis" + "/" + DOWNLOAD_PACKAGE_CACHE_DIR
                : root + "/Diagnosis" + "/" + DOWNLOAD_PACKAGE_CACHE_DIR;
    }

    /**
     * The root is chosen as in getInstalledPackageCacheDir(Context), so the download and cache
     * directories always sit under the same Diagnosis folder.
     */
    public static String getDownloadPackageCacheDir(Context context) {
        if(Utils.isSecurePartitionValid()){
            return getDownloadPackageCacheDir("/diagnose/Draronex");
        }else {
            return getDownloadPackageCacheDir(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? context.getFilesDir().getPath()
                    : context.getFilesDir().getAbsoluteFile().getPath());
        }
    }

    public static String getDownloadPackageCacheFromExternalStorage(Context context) {
        return getDownloadPackageCacheDir(context);
    }

    private static final boolean USE_RELEASE_PATH_FOREVER = true;

    /**
     * @see #getInstalledPackageExternalRoot(Context)
     */
    public static String getInstalledPackageRoot(Context context) {
        if(Utils.isSecurePartitionValid()){
            return getInstalledPackageSecureRoot();
        }else {
            return getInstalledPackageInternalRoot(context);
        }
    }

    /**
     * @see #getInstalledPackageExternalRoot(Context)
     */
    public static String getInstalledPackageInternalRoot(Context context) {
        // This value is read first but is used only when the package name matches the check below.
        final String externalFilePath = Environment.getExternalStorageDirectory().getPath();
        String root;
        // A package name containing "a30uk", compared in lower case, puts the root on shared
        // external storage; any other package uses the internal files directory.
        if (AppUtils.getPackageName(context).toLowerCase().contains("a30uk")) {
            root = externalFilePath;
        } else {
            root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? context.getFilesDir().getPath()
                    : context.getFilesDir().getAbsoluteFile().getPath();
        }
        // This path has no "Diagnosis" level. The result is "<root>/DRARONEX", the same shape as the
        // secure root "/diagnose/Draronex/DRARONEX".
        return root + "/DRARONEX";
    }

    public static String getInstalledPackageSecureRoot() {
        return "/diagnose/Draronex/DRARONEX";
    }

    public static String getInstalledPackageExternalRoot(Context context) {
        return getInstalledPackageRoot(context);
    }

    /**
     * Always returns the shared external storage root plus "Diagnosis/", ending in a separator,
     * with no secure-partition branch, whatever context is passed.
     */
    public static String getExternalRoot(Context context) {
        String path = Environment.getExternalStorageDirectory().getPath();
        return path + "/Diagnosis" + File.separator;
    }

    /**
     * Because getExternalRoot already ends in a separator, appending gives
     * <external>/Diagnosis/.nomedia/OperatingRecord, and mkdirs creates any missing parents.
     */
    public static String getOperatingRecordPath(Context context){
        String root = getExternalRoot(context);
        root = root + ".nomedia" + File.separator + "OperatingRecord";
        File file = new File(root);
        if (!file.exists()) {
            file.mkdirs();
        }
        return root;
    }

    /**
     * Writes info to savaPath on a new thread and returns at once, so the caller is not told when
     * or whether the write finished; the file is overwritten, not appended, and failures are only
     * printed.
     */
    public static void saveFile(final String info, final String savaPath) {
        new Thread() {
            @Override
            public void run() {
                // savaPath must contain a "/"; the parent directory is everything before the last
                // one, so "/a/b/c.json" gives "/a/b".
                int index=savaPath.lastIndexOf("/");
                String catalog=savaPath.substring(0, index);
                File file = new File(catalog);
                if (!file.exists()) {
                    file = new File(catalog);
                    file.mkdirs();
                }
                file = new File(savaPath);
                try (BufferedWriter fw = new BufferedWriter(new FileWriter(file))) {
                    for (int i = 0; i < info.length(); i++) {
                        fw.write(info.charAt(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Returns the whole file decoded as UTF-8, or "" when the file does not exist; if an exception
     * occurs, the stack trace is printed and json is returned as it stands at that point.
     */
    public static String readLocalJson(String path){
        String json = "";
        try {
            File file = new File(path);
            if(file.exists()){
                try (InputStream is = new FileInputStream(path)) {
                    // The buffer is sized from available() and filled by a single read call.
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    json = new String(buffer, "UTF-8");
                }
            }else{
                return "";
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
}
