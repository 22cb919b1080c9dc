package com.peldatix;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.util.List;

/**
 * The processes this product runs. Only the one that shows the UI may stay: a process left from an
 * earlier start would hold the VCI and the files.
 */
public class ProductConfigList {
    private static final String TAG = "ProductConfigList";

    private static ProductConfigList instance;

    public static synchronized ProductConfigList getInstance() {
        if (instance == null) {
            instance = new ProductConfigList();
        }
        return instance;
    }

    private ProductConfigList() {
    }

    /**
     * Ends every other process of this app.
     */
    public void closeOtherProcess(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        int myPid = Process.myPid();
        String packageName = activity.getPackageName();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid != myPid && info.processName != null && info.processName.startsWith(packageName)) {
                Log.d(TAG, "close process " + info.processName + " " + info.pid);
                Process.killProcess(info.pid);
            }
        }
    }
}
