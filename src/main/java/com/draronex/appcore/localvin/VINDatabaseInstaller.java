package com.draronex.appcore.localvin;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.ZipUtils;

import java.io.File;
import java.io.IOException;

/**
 * Installs a VIN database package (a zip holding vin.db) into the repository: it is unpacked
 * into a new folder named by the current time in milliseconds, which makes it the newest, and
 * the version is written beside it. Older database folders are then removed. Installs run one
 * after the other on the installer's thread, which must be started first.
 */
public class VINDatabaseInstaller extends ScheduleMachine {
    private static final String TAG = "VINDatabaseInstaller";
    private static final int WHAT_INSTALL = 1;

    private String repositoryPath;
    private IVINDatabaseInstallerListener listener;

    public VINDatabaseInstaller(String repositoryPath, IVINDatabaseInstallerListener listener) {
        super("VINDBINST$1");
        this.repositoryPath = repositoryPath;
        this.listener = listener;
    }

    public IVINDatabaseInstallerListener getListener() {
        return listener;
    }

    public void setListener(IVINDatabaseInstallerListener listener) {
        this.listener = listener;
    }

    /**
     * Queues the install of a package. False when the package is missing or the installer is not
     * running.
     */
    public boolean install(String packagePath, String version) {
        if (!FileUtils.fileExists(packagePath)) {
            return false;
        }
        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null) {
            return false;
        }
        return handler.sendMessage(handler.obtainMessage(WHAT_INSTALL, new String[]{packagePath, version}));
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what == WHAT_INSTALL) {
            String[] args = (String[]) msg.obj;
            doInstall(args[0], args[1]);
        }
    }

    private void doInstall(String packagePath, String version) {
        String nodeCode = String.valueOf(System.currentTimeMillis());
        String databasePath = repositoryPath + File.separator + nodeCode;
        Exception error = null;
        int result = 1;
        try {
            new File(databasePath).mkdirs();
            ZipUtils.unzipFile(packagePath, databasePath);
            if (!new File(databasePath, VINDatabase.DATABASE_FILE).exists()) {
                throw new IOException("no " + VINDatabase.DATABASE_FILE + " in " + packagePath);
            }
            FileUtils.writeFile(databasePath + File.separator + "version", version, false, "UTF-8");
            FileUtils.deleteFile(packagePath);
            result = 0;
        } catch (Exception e) {
            error = e;
            FileUtils.deleteDirectory(databasePath);
        }
        Log.d(TAG, "install " + packagePath + " (version " + version + ") ended with " + result);
        if (result == 0) {
            removeOlderDatabases(nodeCode);
        }
        IVINDatabaseInstallerListener l = listener;
        if (l != null) {
            l.onVINDatabaseInstalled(nodeCode, databasePath, error, result);
        }
    }

    private void removeOlderDatabases(String newest) {
        File[] dirs = new File(repositoryPath).listFiles();
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            String name = dir.getName();
            if (!dir.isDirectory() || name.equals(newest) || !name.matches("\\d+")) {
                continue;
            }
            boolean removed = FileUtils.deleteDirectory(dir.getPath());
            IVINDatabaseInstallerListener l = listener;
            if (l != null) {
                l.onVINDatabaseUninstalled(name, null, removed ? 0 : 1);
            }
        }
    }

    /**
     * VIN 数据库安装回调
     */
    public interface IVINDatabaseInstallerListener {
        /**
         * @param nodeCode name of the new database folder
         * @param path     path of the new database folder
         * @param e        the failure, or null
         * @param result   0 when installed
         */
        void onVINDatabaseInstalled(String nodeCode, String path, Exception e, int result);

        void onVINDatabaseUninstalled(String name, Exception error, int code);
    }
}
