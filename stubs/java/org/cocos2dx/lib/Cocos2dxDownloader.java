package org.cocos2dx.lib;

import android.content.Context;

/**
 * Stand-in for the cocos2d-x downloader class (no registry serves it), with only the member the
 * project calls: it keeps the application context that the native engine's downloads run in.
 */
public class Cocos2dxDownloader {

    private static Context context;

    public static void setContext(Context value) {
        context = value == null ? null : value.getApplicationContext() != null
                ? value.getApplicationContext() : value;
    }
}
