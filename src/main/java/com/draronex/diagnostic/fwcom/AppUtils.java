package com.draronex.diagnostic.fwcom;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

/**
 * Information about installed applications and starting them.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";

    /**
     * Authority of the app's FileProvider (declared in the manifest).
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.peldatix";

    /**
     * The device's setup guide (the vendor's initialisation wizard).
     */
    private static final String GUIDE_PACKAGE_NAME = "com.d.padinitwizard";

    private static volatile String currentAppPackageName;

    public static void setCurrentAppPackageName(String packageName) {
        currentAppPackageName = packageName;
    }

    /**
     * The package name set by the main activity, else the context's.
     */
    public static String getPackageName(Context context) {
        if (!TextUtils.isEmpty(currentAppPackageName)) {
            return currentAppPackageName;
        }
        return context != null ? context.getPackageName() : null;
    }

    public static String getVerName(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static int getVersionCode(Context context) {
        return getVersionCode(context, context.getPackageName());
    }

    /**
     * Version code of an installed package, 0 when it is not installed.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info != null ? info.versionCode : 0;
    }

    public static boolean isPackageExists(Context context, String packageName) {
        return !TextUtils.isEmpty(packageName) && getPackageInfo(context, packageName) != null;
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Shows the home screen (the launcher).
     */
    public static void goLauncher3(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(activity, intent);
    }

    /**
     * Starts the launch activity of an installed package; false when it has none.
     */
    public static boolean launchMainActivity(String packageName, Activity activity) {
        if (TextUtils.isEmpty(packageName) || activity == null) {
            return false;
        }
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Log.d(TAG, "no launch activity in " + packageName);
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return startActivity(activity, intent);
    }

    public static boolean openBluetoothSetting(Activity activity) {
        return startActivity(activity, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    public static boolean openWifiSetting(Activity activity) {
        return startActivity(activity, new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Opens the device's setup guide; false when the device has none.
     */
    public static boolean openGuide(Activity activity) {
        return launchMainActivity(GUIDE_PACKAGE_NAME, activity);
    }

    /**
     * Opens a web address or a local file with the app the system picks. type is the page's hint;
     * the path itself decides: a URI with a scheme other than file is viewed as it is, a file is
     * shared through the FileProvider with the MIME type of its extension.
     */
    public static boolean openUri(String path, String type, Context context) {
        if (TextUtils.isEmpty(path) || context == null) {
            return false;
        }
        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        if (!TextUtils.isEmpty(scheme) && !"file".equalsIgnoreCase(scheme)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return startActivity(context, intent);
        }
        String filePath = "file".equalsIgnoreCase(scheme) ? uri.getPath() : path;
        return openFile(filePath, getMimeType(filePath), context);
    }

    /**
     * Opens a local file for viewing; false when it is missing, cannot be shared or no app takes it.
     */
    static boolean openFile(String filePath, String mimeType, Context context) {
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "file not shared by the provider: " + filePath);
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return startActivity(context, intent);
    }

    private static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        String ext = path.substring(dot + 1).toLowerCase(Locale.ENGLISH);
        if ("pdf".equals(ext)) {
            return "application/pdf";
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    private static boolean startActivity(Context context, Intent intent) {
        if (context == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e(TAG, "cannot start " + intent + ": " + e.getMessage());
            return false;
        }
    }
}
