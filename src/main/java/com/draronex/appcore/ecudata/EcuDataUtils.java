package com.draronex.appcore.ecudata;

import android.text.TextUtils;

import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.diagnostic.fs.UserSharedFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The local ECU data files. They live under the backups root (the user data folder): a file of
 * the cloud store keeps its key as path below the root, a downloaded file lies in the root by its
 * name.
 */
public class EcuDataUtils {

    /**
     * The backups root, ending with "/".
     */
    public static String getBackupsPath() {
        return UserSharedFileManager.getUserDataDir(ContextHolder.getContext()) + "/";
    }

    /**
     * Lists a folder (empty path: the backups root). Files are kept when their name contains the
     * keyword (any case; empty keyword: all). With searchSubdir the files of all sub-folders are
     * searched and no folders are listed.
     */
    public static EcuDataLocalModel listLocalBackups(String path, String keyword, boolean searchSubdir) {
        File dir = new File(TextUtils.isEmpty(path) ? getBackupsPath() : path);
        dir.mkdirs();
        EcuDataLocalModel model = new EcuDataLocalModel();
        model.parentPath = dir.getPath();
        String key = TextUtils.isEmpty(keyword) ? "" : keyword.toLowerCase(Locale.US);
        collect(dir, key, searchSubdir, model);
        return model;
    }

    private static void collect(File dir, String keyword, boolean searchSubdir, EcuDataLocalModel model) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File child : children) {
            if (child.isDirectory()) {
                if (searchSubdir) {
                    collect(child, keyword, true, model);
                } else {
                    EcuDataLocalModel.Dir item = new EcuDataLocalModel.Dir();
                    item.path = child.getPath();
                    item.dirName = child.getName();
                    model.dirs.add(item);
                }
            } else if (child.getName().toLowerCase(Locale.US).contains(keyword)) {
                EcuDataLocalModel.EcuFile item = new EcuDataLocalModel.EcuFile();
                item.filePath = child.getPath();
                item.fileName = child.getName();
                item.size = child.length();
                model.files.add(item);
            }
        }
    }

    /**
     * Deletes a local file or folder. True when it is gone.
     */
    public static boolean delLocalBackups(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            FileUtils.deleteDirectory(path);
        } else {
            file.delete();
        }
        return !file.exists();
    }

    /**
     * Marks the files of a cloud folder listing that have a local copy.
     */
    public static void checkLocalExists(List<ListFileResult.ObjectSummary> items) {
        if (items == null) {
            return;
        }
        for (ListFileResult.ObjectSummary item : items) {
            if (item != null && !TextUtils.isEmpty(item.key)) {
                item.localExists = isLocal(item.key);
            }
        }
    }

    /**
     * Marks the files of a QC listing that have a local copy.
     */
    public static void checkLocalExists2(List<ECUDataListResult.EcuFile> files) {
        if (files == null) {
            return;
        }
        for (ECUDataListResult.EcuFile file : files) {
            if (file != null && !TextUtils.isEmpty(file.FileName)) {
                file.localExists = isLocal(file.FileName);
            }
        }
    }

    private static boolean isLocal(String key) {
        String root = getBackupsPath();
        return new File(root + key).isFile() || new File(root + new File(key).getName()).isFile();
    }
}
