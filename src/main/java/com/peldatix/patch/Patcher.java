package com.peldatix.patch;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the app's patches at the moments the activities report. This build has no patch, so
 * the list is empty.
 */
public class Patcher {
    private static final String TAG = "Patcher";

    private static Patcher instance;

    private final List<IPatch> patches = new ArrayList<>();

    public static synchronized Patcher getInstance() {
        if (instance == null) {
            instance = new Patcher();
        }
        return instance;
    }

    private Patcher() {
    }

    /**
     * Applies every patch; one that fails is logged and the others still run.
     */
    public void patch(IPatch.PatchOpportunities opportunity, Activity activity, Object argument) {
        for (IPatch item : patches) {
            try {
                item.patch(opportunity, activity, argument);
            } catch (RuntimeException e) {
                Log.e(TAG, "patch " + item.getClass().getSimpleName() + " failed: " + e.getMessage());
            }
        }
    }
}
