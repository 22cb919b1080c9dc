/*
 * The first fetch is queued by onStart, and each failed fetch queues the next one after
 * RETRY_DELAY. Once a fetch succeeds, nothing queues another. Other threads read diagsFilter
 * without locking: the schedule thread swaps in a complete new list instead of changing the old
 * one. checkIsDelPackage and getDiagsFilter read that field, and uninstallRemovedPackages acts
 * once on each successful list.
 */
package com.draronex.appcore.localpack;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.dcloud.DiagConfigService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.DiagConfigModel;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.settings.ApplicationEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The packages the cloud's diagnosis configuration removes from this device (the soft codes of
 * its entries). Once a session exists the configuration is fetched; packages in it that are
 * installed get uninstalled, and they are left out of the update list. Until it is fetched, the
 * filter is empty; without a session or on a failure the fetch is tried again a minute later.
 */
public class DiagConfigManager extends ScheduleMachine {
    private static final String TAG = "DiagConfigManager";
    private static final int MSG_FETCH = 1;
    /**
     * Milliseconds.
     */
    private static final long RETRY_DELAY = 60000;

    private final ApplicationContext applicationContext;
    /**
     * It starts as the immutable empty list, so checkIsDelPackage answers false for every code
     * until a fetch succeeds.
     */
    private volatile List<String> diagsFilter = Collections.emptyList();

    public DiagConfigManager(ApplicationContext applicationContext) {
        super("DiagConfigManager");
        this.applicationContext = applicationContext;
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();
        // The fetch is queued at once, so it runs on the schedule thread and not the caller's.
        getScheduleHandler().sendEmptyMessage(MSG_FETCH);
    }

    /**
     * Whether the configuration removes this package.
     */
    public boolean checkIsDelPackage(String codeNo) {
        if (codeNo == null) {
            return false;
        }
        for (String item : diagsFilter) {
            // Codes match ignoring case: "ab12" matches the entry "AB12".
            if (codeNo.equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The codes of the packages the configuration removes.
     */
    public List<String> getDiagsFilter() {
        // The list is unmodifiable both before and after a fetch, so callers cannot change the
        // filter through it.
        return diagsFilter;
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what != MSG_FETCH) {
            return;
        }
        if (!fetch()) {
            // When the machine has stopped, no handler is available and the retries end.
            Handler handler = getScheduleHandlerIfAvailable();
            if (handler != null) {
                handler.sendEmptyMessageDelayed(MSG_FETCH, RETRY_DELAY);
            }
        }
    }

    private boolean fetch() {
        ApplicationEnvironment environment = applicationContext.getEnvironmentBuilder().getEnvironment();
        LoginServiceResult user = environment.getUser();
        // Without a logged-in user there is no session, which counts as a failure and is retried.
        if (user == null) {
            return false;
        }
        try {
            CallServiceParameter parameter = new CallServiceParameter();
            parameter.SessionID = user.SessionID;
            parameter.CultureInfo = environment.getSettings().getUserProfile().getCulture();
            parameter.Content = "";
            DiagConfigService service = new DiagConfigService(environment.getSettings().getModelProfile().getCloudPadServiceUri());
            OperatingResult<StateResult<List<DiagConfigModel>>> result = service.getConfigOper(parameter);
            // An error code, or a missing result or data, keeps the previous filter and schedules
            // a retry.
            if (result == null || result.ErrorCode != 0 || result.Result == null || result.Result.data == null) {
                return false;
            }
            List<String> codes = new ArrayList<String>();
            for (DiagConfigModel model : result.Result.data) {
                // Null entries and duplicates are skipped; contains is case-sensitive, so "AB" and
                // "ab" are both kept.
                if (model != null && model.soft_code != null && !codes.contains(model.soft_code)) {
                    codes.add(model.soft_code);
                }
            }
            // The filter is in effect before any uninstall; if an uninstall throws, the catch
            // returns false and the whole fetch is retried.
            diagsFilter = Collections.unmodifiableList(codes);
            uninstallRemovedPackages(codes);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "diagnosis configuration not fetched: " + e.getMessage(), e);
            return false;
        }
    }

    private void uninstallRemovedPackages(List<String> codes) {
        DiagnosticPackageManager manager = applicationContext.getDiagnosticPackageManager();
        DiagnosticPackageMenuNode root = applicationContext.getLocalPackageCache().getCacheObject();
        // getCacheObject can return null before the first tree load; then nothing is uninstalled,
        // but the fetch still counts as done.
        if (manager == null || root == null) {
            return;
        }
        for (String code : codes) {
            // Only codes found as installed packages in the tree are uninstalled.
            if (DiagnosticPackageMenuNode.findDiagnosticPackage(root, code) != null) {
                Log.i(TAG, "uninstalling removed package " + code);
                manager.uninstall(code);
            }
        }
    }
}
