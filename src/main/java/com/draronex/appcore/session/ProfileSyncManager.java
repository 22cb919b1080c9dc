/*
 * On each successful login while the manager runs, copies the phone number the server returned
 * into the user profile, persists the settings and passes the persist outcome to every listener.
 * Only the login callback drives it, and listeners are kept in a list guarded by its own lock.
 */
package com.draronex.appcore.session;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the user profile in line with the account the server reports at each login while the
 * manager runs, and tells its listeners whether that worked.
 */
public class ProfileSyncManager extends MachineBase implements SessionManager.ISessionManagerCallback {
    private static final String TAG = "ProfileSyncManager";
    private ApplicationEnvironment environment;
    private List<IProfileSyncCallback> callbacks;

    public ProfileSyncManager(ApplicationEnvironment environment) {
        this.environment = environment;
        this.callbacks = new ArrayList<>();
    }

    public void addProfileSyncListener(IProfileSyncCallback value) {
        synchronized (callbacks) {
            if (value != null && !callbacks.contains(value)) {
                callbacks.add(value);
            }
        }
    }

    public void removeProfileSyncListener(IProfileSyncCallback value) {
        synchronized (callbacks) {
            if (value != null && callbacks.contains(value)) {
                callbacks.remove(value);
            }
        }
    }

    /**
     * Runs on the session manager's work thread. A failed login is not a sync and is ignored.
     */
    @Override
    public void loginCompleted(OperatingResult<LoginServiceResult> data) {
        // Not running, a null login, a nonzero error code or no result skips the sync completely,
        // and no listener is called.
        if (!isRunning() || data == null || data.ErrorCode != 0 || data.Result == null) {
            return;
        }
        boolean successed;
        try {
            UserProfile profile = environment.getSettings().getUserProfile();
            // An empty phone leaves the stored number alone, but the settings are still persisted
            // and listeners are still told.
            if (!TextUtils.isEmpty(data.Result.Phone)) {
                profile.setTel(data.Result.Phone);
            }
            // The result of persist decides success. Any exception while reading or saving the
            // profile counts as failure rather than escaping the login callback.
            successed = environment.getSettings().persist();
        } catch (Exception e) {
            Log.e(TAG, "profile sync failed: " + e.getMessage());
            successed = false;
        }
        triggerCallbacks(successed);
    }

    private void triggerCallbacks(boolean successed) {
        List<IProfileSyncCallback> snapshot;
        synchronized (callbacks) {
            // Callbacks run on a copy, outside the lock, and an exception from one listener does
            // not stop the rest.
            snapshot = new ArrayList<>(callbacks);
        }
        for (IProfileSyncCallback callback : snapshot) {
            try {
                callback.syncCompleted(successed);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * 配置同步回调
     */
    public interface IProfileSyncCallback {
        /**
         * 同步完成通知
         */
        void syncCompleted(boolean successed);
    }
}
