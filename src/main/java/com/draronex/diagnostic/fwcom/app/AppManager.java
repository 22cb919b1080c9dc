package com.draronex.diagnostic.fwcom.app;

import android.content.Context;

import com.draronex.diagnostic.fwcom.MachineBase;

/**
 * Manager of the applications the app installs and starts; runs with the application context.
 */
public class AppManager extends MachineBase {
    private static final String TAG = "AppManager";

    private final Context context;

    public AppManager(Context context) {
        super(TAG);
        this.context = context;
    }
}
