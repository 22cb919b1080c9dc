package com.draronex.diagnostic.fs.manager;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;

import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storages the user maintains
 * The directories the storage browser offers to the user.
 */
public class UserMaintainFileStorage {

    /**
     * Resolves each repository, an absolute path or a directory name, to the existing
     * directories of that name: beside the installed packages ("DRARONEX" is the package root
     * itself) and under the external "Diagnosis" directory. Debug builds also get the whole
     * external storage.
     *
     * @return the absolute directory paths, each once
     */
    public static String[] getUserMaintainStorages(String[] repositories, Activity activity, boolean debug) {
        List<String> dirs = new ArrayList<>();
        if (debug) {
            add(dirs, Environment.getExternalStorageDirectory());
        }
        String[] bases = new String[]{
                new File(DiagnosticPackageFileManager.getInstalledPackageRoot(activity)).getParent(),
                DiagnosticPackageFileManager.getExternalRoot(activity)
        };
        if (repositories != null) {
            for (String repository : repositories) {
                if (TextUtils.isEmpty(repository)) {
                    continue;
                }
                if (repository.startsWith(File.separator)) {
                    add(dirs, new File(repository));
                    continue;
                }
                for (String base : bases) {
                    if (base != null) {
                        add(dirs, new File(base, repository));
                    }
                }
            }
        }
        return dirs.toArray(new String[0]);
    }

    private static void add(List<String> dirs, File dir) {
        if (dir.isDirectory() && !dirs.contains(dir.getAbsolutePath())) {
            dirs.add(dir.getAbsolutePath());
        }
    }
}
