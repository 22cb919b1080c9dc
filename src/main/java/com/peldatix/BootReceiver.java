/*
 * Reacts to three custom broadcast actions. The two diagnose and vehicle actions open
 * MainActivity, and the location action passes the LOCATION string extra to the shared
 * PositionReporter instance. Any other action is ignored.
 */
package com.peldatix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 广播接收器
 *
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String DIAGNOSE = "com.ralmezo.action.DIAGNOSE";
    private static final String VEHICLE = "com.ralmezo.action.VEHICLE";
    private static final String LOCATION = "com.draronex.location.ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action.equals(DIAGNOSE) || action.equals(VEHICLE)) {
            Intent mainActivity = new Intent(context, MainActivity.class);
            // The receiver's context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainActivity);
        } else if (action.equals(LOCATION)) {
            String location = intent.getStringExtra("LOCATION");
            PositionReporter.getInstance(context).report(location);
        }
    }
}
