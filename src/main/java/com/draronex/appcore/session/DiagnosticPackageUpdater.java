/*
 * Fetches the list of diagnostic packages from the cloud upgrade service on a worker thread, and
 * caches the last result so that checks made soon after can replay it. checkNewVersion runs after
 * each login with a session, and can also be called directly. While firstStart is set it always
 * fetches; otherwise canPull decides between a fresh fetch and replaying
 * lastDiagnosticPackageResult. A fetch resolves the user's culture to a server language code,
 * requests the update list and discards it if the culture changed mid-request. Both paths notify
 * listeners, then clear busy and stop the machine under the updater's lock.
 */
package com.draronex.appcore.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.dcloud.NetPadCloudUpgradeService;
import com.draronex.dcloud.models.AuLanguage;
import com.draronex.dcloud.models.GetLanguageInfoParameter;
import com.draronex.dcloud.models.GetUpdateListParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.fwcom.ACache;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.settings.ApplicationEnvironment;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Application diagnostic updater
 */
public class DiagnosticPackageUpdater extends MachineBase implements SessionManager.ISessionManagerCallback {
    private static final String TAG = "DiagnosticUpdater";

    private static final int MESSAGE_CHECK_NEW_VERSION = 0;
    private static final int MESSAGE_PUSH_NEW_VERSION = 1;

    /**
     * 5 * 60 * 1000 = 300000 ms, the age after which a cached result is fetched again.
     */
    private static final int PULL_INTERVAL = 5 * 60 * 1000;

    private ApplicationEnvironment environment;

    /**
     * Set only by loginCompleted; checks are refused while it is null.
     */
    private LoginServiceResult remoteSession;

    private AtomicBoolean busy;
    private HandlerThread workThread;
    private Handler workHandler;

    private List<IDiagnosticPackageUpdaterCallback> callbacks;
    private String lastCulture;
    private long lastPullTimestamp;
    /**
     * The result of the last fetch, stored even when it is null or an error; canPull forces a new
     * fetch in those cases.
     */
    private OperatingResult<List<UpdateSoftWithSecurity>> lastDiagnosticPackageResult;
    /**
     * Instantiates a new Diagnostic updater
     *
     * @param environment the environment of current application
     */
    public DiagnosticPackageUpdater(ApplicationEnvironment environment) {
        // Starts with no cache, no culture and timestamp 0, so the first canPull returns true.
        this.environment = environment;
        this.remoteSession = null;
        this.busy = new AtomicBoolean(false);
        this.callbacks = new ArrayList<IDiagnosticPackageUpdaterCallback>();

        this.lastDiagnosticPackageResult = null;
        this.lastCulture = null;
        this.lastPullTimestamp = 0;
    }

    /**
     * Set in onStart and checked in checkNewVersion; when set, canPull is skipped, so
     * lastPullTimestamp and lastCulture keep their earlier values.
     */
    private boolean firstStart=false;
    /**
     * Gets callbacks
     *
     * @return the callbacks
     */
    public List<IDiagnosticPackageUpdaterCallback> getCallbacks() {
        return this.callbacks;
    }

    /**
     * Adds a callback for diagnostic updater
     *
     * @param listener the object of listener
     */
    public void addDiagnosticUpdaterListener(IDiagnosticPackageUpdaterCallback listener) {
        synchronized (this.callbacks) {
            if (listener != null && !this.callbacks.contains(listener)) {
                this.callbacks.add(listener);
            }
        }
    }

    /**
     * Remove a callback for diagnostic updater
     *
     * @param listener the object of listener
     */
    public void removeDiagnosticUpdaterListener(IDiagnosticPackageUpdaterCallback listener) {
        synchronized (this.callbacks) {
            if (listener != null && this.callbacks.contains(listener)) {
                this.callbacks.remove(listener);
            }
        }
    }

    /**
     * Listeners are called on the worker thread from a copy of the list, so they may add or remove
     * listeners while being notified; an exception from one is printed and the others are still
     * called.
     */
    private void triggerCallbacks(OperatingResult<List<UpdateSoftWithSecurity>> data) {
        List<IDiagnosticPackageUpdaterCallback> snapshot;
        synchronized (this.callbacks) {
            snapshot = new ArrayList<IDiagnosticPackageUpdaterCallback>(this.callbacks);
        }
        for (IDiagnosticPackageUpdaterCallback callback : snapshot) {
            try {
                callback.checkDiagnosticCompleted(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        this.firstStart = true;
        this.workThread = new HandlerThread("DiagnosticUpdater$1");
        this.workThread.start();
        this.workHandler = new WorkHandler(this.workThread.getLooper(), this);
    }

    @Override
    protected void onStop() {
        // Quits the worker looper and clears busy so that the next check can post.
        this.workThread.quit();
        this.busy.set(false);
    }

    /**
     * Check new version
     */
    public synchronized void checkNewVersion() {
        // A check is ignored while one is in flight or while there is no session.
        if (this.busy.get() || this.remoteSession == null) {
            return;
        }

        if (!this.isRunning()) {
            this.start();
        }

        this.busy.set(true);

        // The decision is made on the calling thread before posting, so canPull's side effects on
        // the cache happen here, not on the worker.
        if(this.firstStart) {
            this.workHandler.sendMessage(Message.obtain(this.workHandler, MESSAGE_CHECK_NEW_VERSION));
        }else {
            if (canPull()) {
                this.workHandler.sendMessage(Message.obtain(this.workHandler, MESSAGE_CHECK_NEW_VERSION));
            } else {
                this.workHandler.sendMessage(Message.obtain(this.workHandler, MESSAGE_PUSH_NEW_VERSION));
            }
        }
    }

    /**
     * A null result clears the session; otherwise Result becomes the session, and a non-null
     * session triggers an immediate check.
     */
    @Override
    public void loginCompleted(OperatingResult<LoginServiceResult> data) {
        if (data == null) {
            this.remoteSession = null;
        } else {
            this.remoteSession = data.Result;
            if (this.remoteSession != null) {
                checkNewVersion();
            }
        }
    }

    /**
     * Decides whether the package list must be fetched again or the cached result can be pushed
     */
    private boolean canPull() {
        String newCulture = this.environment.getSettings().getUserProfile().getCulture();
        long newTimestamp = System.currentTimeMillis();
        boolean needPull = false;

        // Example: last pull at 0 ms, now 200000 ms, same culture, cached result with ErrorCode 0
        // and two items gives no pull from this test; at 400000 ms the age exceeds 300000 and a
        // pull is needed.
        if (this.lastDiagnosticPackageResult == null ||
                this.lastDiagnosticPackageResult.ErrorCode != 0 ||
                this.lastDiagnosticPackageResult.Result == null ||
                this.lastDiagnosticPackageResult.Result.size() == 0 ||
                ((newTimestamp - this.lastPullTimestamp) > PULL_INTERVAL) ||
                TextUtils.isEmpty(this.lastCulture) ||
                !this.lastCulture.equals(newCulture)) {
            needPull = true;
        }

        // The pre-culture is saved only after a completed fetch, so an empty value or one that
        // differs from the current culture means the cached list may be for another language.
        String prevCulture = environment.getSettings().getUserProfile().getPreCulture();
        if (TextUtils.isEmpty(prevCulture)) {
            needPull = true;
        }

        if (!TextUtils.equals(prevCulture, newCulture)) {
            needPull = true;
        }

        if (needPull) {
            this.lastPullTimestamp = newTimestamp;
            // Either branch leaves lastCulture equal to the current culture.
            if (TextUtils.isEmpty(this.lastCulture)) {
                this.lastCulture = newCulture;
            } else {
                if (!this.lastCulture.equals(newCulture)) {
                    this.lastCulture = newCulture;
                }
            }
            // The cached list is emptied and dropped, so a replay can't serve stale data while the
            // new fetch runs.
            if(this.lastDiagnosticPackageResult!=null){
                if(this.lastDiagnosticPackageResult.Result!=null){
                    this.lastDiagnosticPackageResult.Result.clear();
                    this.lastDiagnosticPackageResult.Result=null;
                    this.lastDiagnosticPackageResult=null;
                }
            }
        }

        return needPull;
    }

    /**
     * The implementation interface for processing callback listener
     */
    public interface IDiagnosticPackageUpdaterCallback {
        /**
         * on check diagnostic version completed
         *
         * @param data the data of operating result
         */
        public void checkDiagnosticCompleted(OperatingResult<List<UpdateSoftWithSecurity>> data);
    }

    /**
     * The implementation handler for processing callback
     */
    class WorkHandler extends Handler {

        private DiagnosticPackageUpdater diagnosticPackageUpdater;

        /**
         * Instantiates a new Work handler
         *
         * @param looper                the looper
         * @param diagnosticPackageUpdater the diagnostic updater
         */
        public WorkHandler(Looper looper, DiagnosticPackageUpdater diagnosticPackageUpdater) {
            super(looper);
            this.diagnosticPackageUpdater = diagnosticPackageUpdater;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The fetched result, whether null, an error or a list, becomes the new cache and
                // goes to the listeners.
                case MESSAGE_CHECK_NEW_VERSION:
                    OperatingResult<List<UpdateSoftWithSecurity>> operatingResult = getRemoteDiagnosticPackages();
                    if (operatingResult != null) {
                        Log.d(TAG, "-----GetUpdateList.Code " + operatingResult.ErrorCode);

                        if (operatingResult.Result != null) {
                            Log.d(TAG, "-----GetUpdateList.Result " + operatingResult.Result.size());
                            if (operatingResult.Result.size() > 0) {
                                // Builds a string of package codes, each followed by ", ", for
                                // example "A1, B2, ", and caches it; an empty list leaves the
                                // previous cached string in place.
                                StringBuilder builder = new StringBuilder();
                                for (UpdateSoftWithSecurity item : operatingResult.Result) {
                                    builder.append(item.CodeNo);
                                    builder.append(", ");
                                }
                                ACache.get(ContextHolder.getContext()).put("RemotePackageCodeCache", builder.toString());
                            }
                        }
                    }
                    this.diagnosticPackageUpdater.lastDiagnosticPackageResult=operatingResult;
                    this.diagnosticPackageUpdater.triggerCallbacks(operatingResult);
                    synchronized (this.diagnosticPackageUpdater) {
                        this.diagnosticPackageUpdater.busy.set(false);
                        this.diagnosticPackageUpdater.stop();
                    }
                    break;
                case MESSAGE_PUSH_NEW_VERSION:
                    // Replays the cached result without any network call; canPull chose this path
                    // only when the cache held a successful non-empty list.
                    this.diagnosticPackageUpdater.triggerCallbacks(this.diagnosticPackageUpdater.lastDiagnosticPackageResult);
                    synchronized (this.diagnosticPackageUpdater) {
                        this.diagnosticPackageUpdater.busy.set(false);
                        this.diagnosticPackageUpdater.stop();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Returns null without a session, an error result with code 20009 when no language list
         * comes back, 20010 when the culture matches no language or changed during the request,
         * 20011 when the update list response is null, and otherwise the service's response.
         */
        private OperatingResult<List<UpdateSoftWithSecurity>> getRemoteDiagnosticPackages() {
            LoginServiceResult user = this.diagnosticPackageUpdater.remoteSession;
            if (user == null) {
                return null;
            }
            // A new service instance is built for each fetch, with its test mode following the
            // environment's debug flag.
            NetPadCloudUpgradeService upgradeService = new NetPadCloudUpgradeService(this.diagnosticPackageUpdater.environment.getSettings().getModelProfile().getCloudUpgradeServiceUri());
            upgradeService.setTest(this.diagnosticPackageUpdater.environment.isDebug());
            List<AuLanguage> languageInfo = this.getLanguageInfo(upgradeService, user.SerialNo, user.SessionID);
            if (languageInfo == null) {
                return new OperatingResult<List<UpdateSoftWithSecurity>>(20009);
            }

            GetUpdateListParameter parameter = new GetUpdateListParameter();
            parameter.CultureInfo = this.diagnosticPackageUpdater.environment.getSettings().getUserProfile().getCulture();
            String languageCode = "";
            // The loop does not stop at a match, so when several server languages match the
            // culture, the last one wins.
            for (int i = 0; i < languageInfo.size(); i++) {
                if (MiscUtils.matchCulture(MiscUtils.fixCulture(languageInfo.get(i).Code), parameter.CultureInfo)) {
                    languageCode = languageInfo.get(i).Code;
                }
            }

            if (TextUtils.isEmpty(languageCode)) {
                languageInfo.clear();
                return new OperatingResult<List<UpdateSoftWithSecurity>>(20010);
            }

            parameter.LanguageCode = languageCode;
            // One entry per package code is requested.
            parameter.NumPerCode = 1;
            parameter.ProductSN = user.SerialNo;
            parameter.Server = "EN";
            parameter.Ticket = user.SessionID;

            OperatingResult<List<UpdateSoftWithSecurity>> operatingResult = upgradeService.getUpdateListEx(parameter);
            // A null or failed response is logged as an analytics event, but a non-null failure is
            // still returned and cached.
            if (operatingResult == null || operatingResult.ErrorCode != 0) {
                UMengHelper.onEvent(UMengEvent.UpdateListErr);
            }

            // the culture changed while the request was running
            String newCulture = this.diagnosticPackageUpdater.environment.getSettings().getUserProfile().getCulture();
            // Checked before the null test, so a culture change during the request takes
            // precedence over a missing response.
            if (!parameter.CultureInfo.equals(newCulture)) {
                languageInfo.clear();
                return new OperatingResult<List<UpdateSoftWithSecurity>>(20010);
            }

            if (operatingResult == null) {
                languageInfo.clear();
                return new OperatingResult<List<UpdateSoftWithSecurity>>(20011);
            }

            languageInfo.clear();

            // Recording the culture used for this fetch makes later canPull calls replay the cache
            // while the culture stays the same.
            if (!TextUtils.isEmpty(parameter.CultureInfo)) {
                this.diagnosticPackageUpdater.environment.getSettings().getUserProfile().setPreCulture(parameter.CultureInfo);
            }

            return operatingResult;
        }

        /**
         * Returns the service's language list, or null when the response or its Result is null.
         */
        private List<AuLanguage> getLanguageInfo(NetPadCloudUpgradeService upgradeService, String productSn, String sessionId) {
            GetLanguageInfoParameter parameter = new GetLanguageInfoParameter();
            parameter.ProductSN = productSn;
            parameter.CultureInfo = this.diagnosticPackageUpdater.environment.getSettings().getUserProfile().getCulture();
            parameter.Server = "";
            parameter.Ticket = sessionId;

            OperatingResult<List<AuLanguage>> operatingResult = upgradeService.getLanguageInfo(parameter);
            if (operatingResult == null) {
                return null;
            }

            return operatingResult.Result;
        }
    }
}
