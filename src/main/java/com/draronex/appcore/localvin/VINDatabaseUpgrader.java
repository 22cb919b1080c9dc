/*
 * Runs a one-shot check, on a ScheduleMachine worker thread, that compares the remote VIN database
 * version with the newest local one and then downloads and installs a newer one.
 * upgradeIfNecessary starts the machine when needed and posts a single WORK_CHECK_UPGRADE message.
 * handleMessage runs the check, marks the work ended and stops the machine. The package is
 * downloaded to vindb.zip in the repository of the application's VINDatabaseManager, and that
 * manager's installer is then started and asked to install it.
 */
package com.draronex.appcore.localvin;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.dcloud.VinDatabaseUpgradeService;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.VinDatabaseVersionResult;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.net.HttpHelper;
import com.draronex.settings.ModelProfile;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class VINDatabaseUpgrader extends ScheduleMachine {

    private static final String TAG = "VINUpgrader";
    private ApplicationContext mApplicationContext;
    /**
     * Is false from the moment a check is posted until handleMessage finishes it; while false,
     * upgradeIfNecessary ignores new requests.
     */
    private AtomicBoolean lastWorkEnd;

    public VINDatabaseUpgrader(ApplicationContext context) {
        super("VINDBUPGR$1");
        mApplicationContext = context;
        lastWorkEnd = new AtomicBoolean(true);
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case WORK_CHECK_UPGRADE:
                upgradeVinDatabase();
                // Is reset on every return path of upgradeVinDatabase, including early exits, so a
                // later call can queue another check.
                lastWorkEnd.set(true);
                stop();
                break;
        }
    }

    /**
     * 检查远程VIN库，并在必要时下载
     */
    private final int WORK_CHECK_UPGRADE = 1987;

    /**
     * Drops everything up to the last "=": "ver=2.3.1" becomes "2.3.1", "a=b=5" becomes "5", and a
     * string without "=" is returned unchanged.
     */
    private String fixVersion(String version) {
        int start = version.contains("=") ? version.lastIndexOf("=") + 1 : 0;
        return version.substring(start);
    }

    private void upgradeVinDatabase() {
        VinDatabaseUpgradeService vinDatabaseUpgradeService = null;
        // Any exception while building the service leaves it null, and the check ends after
        // logging.
        try
        {
            String serviceUri = ModelProfile.getVinDatabaseUri() ;
            vinDatabaseUpgradeService = new VinDatabaseUpgradeService(serviceUri);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

        if (vinDatabaseUpgradeService == null){
            Log.d(TAG, "check remote vin db,but can not new VinDatabaseUpgradeService.");
            return;
        }

        StateResult<VinDatabaseVersionResult> response = vinDatabaseUpgradeService.checkNewVersion();

        if (response == null) {
            Log.d(TAG, "check remote vin db,but no response,check network or server ready.");
            return;
        }

        // A non-zero code means the server rejected the request.
        if (response.code != 0) {
            Log.d(TAG, "check remote vin db,but response error:" + response.code + ",is server ready?");
            return;
        }

        if (response.data == null) {
            Log.d(TAG, "check remote vin db,but response data empty,is server ready?");
            return;
        }

        if (TextUtils.isEmpty(response.data.ver) || TextUtils.isEmpty(response.data.url)) {
            Log.d(TAG, "check remote vin db,but response data is invalid.");
            return;
        }

        VINDatabase newestDatabase = mApplicationContext.getVinDatabaseManager().getNewestDatabase();
        // Install happens when there is no local database, or when numericVersionCompare puts the
        // local version below the remote one. Both versions pass through fixVersion first; for
        // example, local "1.1.0" against remote "ver=1.2.0" compares "1.1.0" with "1.2.0".
        boolean needInstall = !(newestDatabase != null
                && MiscUtils.numericVersionCompare(fixVersion(newestDatabase.getVersion()), fixVersion(response.data.ver)) >= 0);

        if (!needInstall) {
            return;
        }

        // 如果本地无库，或者比远程VIN库旧，下载

        String vindb = mApplicationContext.getVinDatabaseManager().getRepositoryPath() + "/vindb.zip";
        // A leftover "vindb.zip~" file is removed before downloading.
        File vindbTmp = new File(vindb + "~");

        boolean downloadFileExists = false;

        try {
            // 删除残留的临时下载文件
            if (vindbTmp.exists())
                vindbTmp.delete();

            Log.d(TAG, "start to download new remote vin database file.");

            HttpHelper.downloadFile(response.data.url, vindb, null);

            // Success is judged only by vindb.zip existing after the download call.
            downloadFileExists = FileUtils.fileExists(vindb);
        }
        catch (HttpHelper.HttpException ex) {
            Log.d(TAG, "download new remote vin database file failed.");
            ex.printStackTrace();
        }

        if (!downloadFileExists)
            return;

        Log.d(TAG, "start to install new remote vin database(version "+response.data.ver+").");

        // 如果该文件存在，我们将安装到本地
        VINDatabaseInstaller installer = mApplicationContext.getVinDatabaseManager().getInstaller();
        // The installer is started before install is called on it, keeping that order.
        installer.start();
        installer.install(vindb, response.data.ver);
    }

    /**
     * 开始检查升级
     */
    public synchronized void upgradeIfNecessary() {

        // Together with synchronized, this makes duplicate calls return silently while a check is
        // still pending or running.
        if (!lastWorkEnd.get()) // 上次工作执行过程中，可以多次调用，而多余的调用不进行处理。
            return;

        if (!isRunning()) {
            // 启动调度线程
            start();
        }

        // 获得工作Handler
        Handler handler = getScheduleHandlerIfAvailable();
        // With no handler available, lastWorkEnd stays true, so a later call can try again.
        if (handler == null)
            return;

        // 检查
        lastWorkEnd.set(false);
        handler.sendMessage(handler.obtainMessage(WORK_CHECK_UPGRADE));
    }
}
