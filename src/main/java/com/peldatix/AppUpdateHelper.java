package com.peldatix;

import android.app.Activity;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Helps the page update the app.
 */
public class AppUpdateHelper {

    /**
     * Answers "1" when this app may install an update package, else "0" (Android 8.0 and later
     * ask the user to allow installs from this app first).
     */
    public static void checkApp(CallbackContext callbackContext, Activity activity) {
        boolean canInstall = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
        if (callbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, canInstall ? "1" : "0");
            result.setKeepCallback(false);
            callbackContext.sendPluginResult(result);
        }
    }
}
