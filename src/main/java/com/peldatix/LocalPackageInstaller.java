package com.peldatix;

import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Installs the package archives (*.zip) that were copied into the package root. checkout() finds
 * them, install() hands each to the package manager; the results come as PACKAGE_INSTALL_RESULT
 * like any install, and the archives are deleted after their install.
 */
public class LocalPackageInstaller {
    private static final String TAG = "LocalPackageInstaller";

    private final List<File> archives = new ArrayList<File>();

    /**
     * Looks for archives in the package root; the number found.
     */
    public int checkout() {
        archives.clear();
        String root = DiagnosticPackageFileManager.getInstalledPackageExternalRoot(ContextHolder.getContext());
        File[] files = new File(root.replace("/Vehicles", "")).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().toLowerCase().endsWith(".zip");
            }
        });
        if (files != null) {
            Arrays.sort(files);
            archives.addAll(Arrays.asList(files));
        }
        Log.d(TAG, archives.size() + " local package archives in " + root);
        return archives.size();
    }

    /**
     * Installs the archives found by checkout() under the install root. They are installed in any
     * order, so each is installed even when packages it depends on come later.
     */
    public void install(ApplicationContext applicationContext, String installRoot) {
        DiagnosticPackageManager manager = applicationContext.getDiagnosticPackageManager();
        if (manager == null) {
            Log.w(TAG, "package manager not available");
            return;
        }
        for (File archive : archives) {
            if (!manager.install(archive.getAbsolutePath(), installRoot, true, null)) {
                Log.w(TAG, "install not accepted: " + archive);
            }
        }
    }
}
