package com.draronex.diagnostic.fwcom;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for code that has no context of its own. DiagnosticApplication
 * calls init() first thing in onCreate.
 */
public class ContextHolder {
    private static volatile Context context;

    public static void init(Application application) {
        context = application.getApplicationContext() != null
                ? application.getApplicationContext() : application;
    }

    public static Context getContext() {
        return context;
    }
}
