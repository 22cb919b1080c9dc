/*
 * Collects distinct permissions through builder(), add(), setListener() and setRequester().
 * request() then checks each permission and only asks for the missing ones, using the requester
 * when one is set and ActivityCompat otherwise. The listener gets the result at once when nothing
 * is missing, when there is no activity or when the request throws. Otherwise the caller must pass
 * the activity's onRequestPermissionsResult to this object before the listener is told. Each
 * report lists every managed permission in the order it was added.
 */
package com.draronex.diagnostic.fwcom;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests a set of runtime permissions and always reports the outcome of a request to its
 * listener: at once when every permission is already granted or the request cannot be made,
 * otherwise when onRequestPermissionsResult() hands over the system's answer.
 */
public class AdvancePermissionManager {
    private static final String TAG = "AdvancePermissionManager";
    public static final int REQUEST_CODE = 0x5A1;

    private final List<String> permissions = new ArrayList<>();
    private IAdvancePermissionManagerListener listener;
    private IAdvancePermissionManagerRequester requester;
    private Context context;

    public interface IAdvancePermissionManagerListener {
        void onRequestPermissionsResultCompleted(int requestCode, String[] permissions, int[] grantResults);
    }

    public interface IAdvancePermissionManagerRequester {
        void doRequestPermissions(Activity activity, String[] permissions, int requestCode);
    }

    private AdvancePermissionManager() {
    }

    public static AdvancePermissionManager builder() {
        return new AdvancePermissionManager();
    }

    public AdvancePermissionManager add(String permission) {
        if (permission != null && !permissions.contains(permission)) {
            permissions.add(permission);
        }
        return this;
    }

    public AdvancePermissionManager setListener(IAdvancePermissionManagerListener listener) {
        this.listener = listener;
        return this;
    }

    public AdvancePermissionManager setRequester(IAdvancePermissionManagerRequester requester) {
        this.requester = requester;
        return this;
    }

    /**
     * Asks for the permissions not granted yet, through the requester when one is set.
     */
    public AdvancePermissionManager request(Activity activity) {
        if (activity != null) {
            // The application context is kept for isGranted(), so the permission checks do not
            // hold on to the activity. Without an activity, ContextHolder's context is used.
            context = activity.getApplicationContext();
        }
        String[] all = permissions.toArray(new String[0]);
        List<String> missing = new ArrayList<>();
        for (String permission : all) {
            if (!isGranted(permission)) {
                missing.add(permission);
            }
        }
        // With no activity nothing can be asked for, so the listener gets the current states, and
        // any missing permission is reported as denied.
        if (missing.isEmpty() || activity == null) {
            notifyListener(REQUEST_CODE, all, currentResults(all));
            return this;
        }
        String[] toRequest = missing.toArray(new String[0]);
        try {
            if (requester != null) {
                requester.doRequestPermissions(activity, toRequest, REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(activity, toRequest, REQUEST_CODE);
            }
        } catch (Exception e) {
            Log.e(TAG, "permission request failed: " + e.getMessage());
            // The listener still hears about a failed request, with the states as they are now.
            notifyListener(REQUEST_CODE, all, currentResults(all));
        }
        return this;
    }

    /**
     * Takes the system's answer and reports every managed permission with its current state.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        String[] all = this.permissions.toArray(new String[0]);
        // Starting from the current states covers permissions the system's answer leaves out. The
        // answer's entries are then written over them by index. This works because "all" was
        // copied from this.permissions in the same order. Example: with [CAMERA, LOCATION] managed
        // and an answer for LOCATION only, just index 1 is replaced.
        int[] results = currentResults(all);
        if (permissions != null && grantResults != null) {
            // The loop stops at the shorter of the two arrays, so arrays of unequal length cannot
            // index past either one.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                int index = this.permissions.indexOf(permissions[i]);
                if (index >= 0) {
                    results[index] = grantResults[i];
                }
            }
        }
        notifyListener(requestCode, all, results);
    }

    public boolean isGranted(String permission) {
        Context ctx = context != null ? context : ContextHolder.getContext();
        // With no context at all, every permission counts as not granted.
        return ctx != null && ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private int[] currentResults(String[] all) {
        int[] results = new int[all.length];
        for (int i = 0; i < all.length; i++) {
            results[i] = isGranted(all[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        return results;
    }

    private void notifyListener(int requestCode, String[] all, int[] results) {
        if (listener != null) {
            listener.onRequestPermissionsResultCompleted(requestCode, all, results);
        }
    }
}
