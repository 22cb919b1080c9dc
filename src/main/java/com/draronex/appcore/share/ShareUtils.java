/*
 * Static helpers that check whether an app is installed, build a shareable URI for a file, and
 * open another app's share screen with that file attached and a MIME type taken from its
 * extension.
 */
package com.draronex.appcore.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

/**
 * Sharing files with other apps.
 */
public class ShareUtils {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String WECHAT_SHARE_TO_FRIEND = "com.tencent.mm.ui.tools.ShareImgUI";
    private static final String FILE_PROVIDER_AUTHORITY = "com.peldatix";

    public static boolean isInstallApp(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, which is turned
            // into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens WeChat's "send to friend" screen with the file attached.
     */
    public static void shareWechatFriend(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The component is explicit, so startActivity throws ActivityNotFoundException when that
        // app or screen is absent; isInstallApp can be checked first.
        intent.setComponent(new ComponentName(WECHAT_PACKAGE, WECHAT_SHARE_TO_FRIEND));
        intent.setType(getMimeType(file));
        intent.putExtra(Intent.EXTRA_STREAM, getUri(activity, file));
        // Lets the receiving app read a content URI it would otherwise have no permission for.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * A content URI from the app's file provider on Android 7 and later, a file URI before.
     */
    public static Uri getUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FileProvider needs this authority to match a provider declared in the manifest and
            // the file to lie under one of its configured paths; otherwise it throws
            // IllegalArgumentException.
            return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        }
        return Uri.fromFile(file);
    }

    private static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        }
        return type == null ? "*/*" : type;
    }
}
