// Stand-in for the UMeng analytics SDK (not served by any registry): a plain local replacement.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the UMeng common SDK's UMConfigure (no registry serves the SDK): the members the
 * project calls; it records the configuration in the log and sends nothing.
 */
public class UMConfigure {
    private static final String TAG = "UMConfigure";

    public static final int DEVICE_TYPE_PHONE = 1;

    private static boolean logEnabled;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void preInit(Context context, String appKey, String channel) {
        if (logEnabled) {
            Log.d(TAG, "preInit " + appKey + " channel " + channel);
        }
    }

    public static void init(Context context, int deviceType, String pushSecret) {
        if (logEnabled) {
            Log.d(TAG, "init device type " + deviceType);
        }
    }
}
