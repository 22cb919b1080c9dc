/*
 * Upgrades the vehicle database in the background. upgradeIfNecessary starts the ScheduleMachine
 * worker and posts one work message unless an earlier job is still pending. On the worker,
 * handleMessage makes sure the local database exists, then asks the VIN database service for the
 * remote version. If the local version compares lower, it downloads the remote file over the
 * database path and records the new version. Afterwards it clears the pending flag and stops the
 * machine, so each request runs on a freshly started worker.
 */
package com.draronex.appcore.vsearch;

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
import com.draronex.diagnostic.fwcom.net.HttpHelper;
import com.draronex.settings.ModelProfile;

import java.util.concurrent.atomic.AtomicBoolean;

public class VehicleDatabaseUpgrader extends ScheduleMachine {

    private static final int MSG_WHAT_WORK = 1987;

    private ApplicationContext mApplicationContext;
    /**
     * True while no job is pending; it is set false just before a work message is posted and back
     * to true after the job runs.
     */
    private AtomicBoolean lastWorkEnd;

    private static final String TAG = "VDBUpgrader";

    public VehicleDatabaseUpgrader(ApplicationContext applicationContext) {
        super("VDBUPGR$1");

        mApplicationContext = applicationContext;
        lastWorkEnd = new AtomicBoolean(true);
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_WHAT_WORK:
                upgradeVehicleDatabase();

                // Reset even when upgradeVehicleDatabase returned early, so a failed check or
                // download does not block later requests.
                lastWorkEnd.set (true);
                stop ();
                break;
            default:
                break;
        }
    }

    private void upgradeVehicleDatabase() {
        VehicleDatabaseManager dbman = mApplicationContext.getVehicleDatabaseManager();

        //check Vehicle db
        dbman.copyAssetDatabaseFileToReadableDirectory();

        //check remote vehicle db
        VinDatabaseUpgradeService service;
        // If building the service throws, the error is printed and the whole check is skipped.
        try {
            String baseUrl;
            baseUrl = ModelProfile.getVinDatabaseUri();
            service = new VinDatabaseUpgradeService(baseUrl);
        }
        catch (Exception e) {
            e.printStackTrace();
            service = null;
        }
        if (service == null) {
            Log.d(TAG, "check remote vin db,but can not new VinDatabaseUpgradeService.");
            return;
        }

        StateResult<VinDatabaseVersionResult> result = service.checkVehicleDBVersion();

        // Each of these checks logs and returns, so nothing is downloaded unless the response has
        // code 0 and a non-empty version and URL.
        if (result == null) {
            Log.d(TAG, "check remote vehicle db,but no response,check network or server ready.");
            return;
        }
        else if (result.code != 0) {
            Log.d(TAG, "check remote vehicle db,but response error:" + result.code + ",is server ready?");
            return;
        }
        else if (result.data == null) {
            Log.d(TAG, "check remote vehicle db,but response data empty,is server ready?");
            return;
        }
        else if (TextUtils.isEmpty(result.data.ver)
                || TextUtils.isEmpty(result.data.url)) {
            Log.d(TAG, "check remote vehicle db,but response data is invalid.");
            return;
        }

        // version may come as key=value, keep the value part
        String remoteVersion = result.data.ver;
        // lastIndexOf keeps only the text after the final '=', so "ver=2.1.0" becomes "2.1.0" and
        // "a=b=3" becomes "3".
        if (remoteVersion.contains("=")) {
            remoteVersion = remoteVersion.substring(remoteVersion.lastIndexOf("=") + 1);
        }

        // check vin db upgrade
        String curVersion = dbman.getVehicleDatabaseVersion();
        int c = MiscUtils.numericVersionCompare(curVersion, remoteVersion);
        // Only a negative comparison triggers a download; an equal or positive result leaves the
        // local database as it is.
        if (c < 0) {
            try {
                HttpHelper.downloadFile(result.data.url, dbman.getVehicleDatabasePath(), null);
                // The version is recorded only if downloadFile returns without an HttpException,
                // so a failed download keeps the old version number.
                dbman.writeVersion(remoteVersion);
            }
            catch (HttpHelper.HttpException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * synchronized so two concurrent callers cannot both see the flag as true and post two jobs.
     */
    public synchronized void upgradeIfNecessary () {
        do {
            if (!lastWorkEnd.get()) break;

            if (!isRunning()) {
                start ();
            }

            Handler handler = getScheduleHandlerIfAvailable();
            // If no handler is available, the loop breaks before the flag is cleared, so a later
            // call can try again.
            if (handler == null) break;

            lastWorkEnd.set(false);
            handler.sendMessage(handler.obtainMessage(MSG_WHAT_WORK));

        } while (false);
    }

}
