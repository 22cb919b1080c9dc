/*
 * Tracks open activities through one shared instance whose methods all lock it. The list keeps the
 * order in which activities were added and holds no nulls and no duplicates. The current activity
 * is set separately and is cleared when that activity is removed.
 */
package com.draronex.diagnostic.fwcom;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's open activities in creation order and the one resumed last.
 */
public class ActivityManager {
    private static final String TAG = "ActivityManager";
    private static final ActivityManager instance = new ActivityManager();

    private final List<Activity> activities = new ArrayList<>();
    private Activity currentActivity;

    public static ActivityManager getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        // Adding an activity that is already listed does nothing, so it keeps its old place and
        // does not become the top.
        if (activity != null && !activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
        // Clearing the field keeps getCurrentActivity() from returning an activity that was
        // already removed.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    public synchronized void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public synchronized Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The activity added last that is still open, or null.
     */
    public synchronized Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }
}
