/*
 * Runs an application update check on a dedicated worker thread and hands the version result to
 * registered listeners. checkNewVersion takes the login session, sets the busy flag, starts the
 * machine if it is not running and posts one message. On the worker thread, the handler does four
 * steps in order: it asks the auth service for the latest app version, fetches the product manual
 * URL, fetches the decoupling config and reports version info. It then passes only the version
 * result to the listeners, clears busy and stops. loginCompleted keeps remoteSession current, and
 * the listener list is guarded by its own lock.
 */
package com.draronex.appcore.session;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.NetPadCloudUpgradeService;
import com.draronex.dcloud.models.CheckAppVersionServiceParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.DiagnosticDecouplingParameter;
import com.draronex.dcloud.models.GetLatestProductPdfParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ProductManualResult;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;
import com.draronex.settings.ProductDecouplingProfileStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Application app updater
 */
public class ApplicationUpdater extends MachineBase implements SessionManager.ISessionManagerCallback {
    private static final String TAG = "AppUpdater";

    /**
     * The only message type handleMessage acts on; any other value goes to the base Handler.
     */
    private static final int MESSAGE_CHECK_NEW_VERSION = 0;

    private ApplicationEnvironmentBuilder environmentBuilder;
    private ApplicationEnvironment environment;

    /**
     * Session used as the ticket for cloud requests; set by loginCompleted, or lazily from the
     * environment's user in checkNewVersion, and read on the worker thread.
     */
    private LoginServiceResult remoteSession;

    private NetPadCloudAuthService authService;
    private NetPadCloudUpgradeService upgradeService;

    /**
     * True from the moment a check is posted until the handler finishes it, so repeated
     * checkNewVersion calls do not queue overlapping checks.
     */
    private AtomicBoolean busy;
    private HandlerThread workThread;
    private Handler workHandler;

    /**
     * Guarded by synchronizing on the list itself; duplicates and null are rejected on add.
     */
    private List<IApplicationUpdaterCallback> callbacks;

    /**
     * Runs on the worker thread; skipped offline, when the device gives no report parameters, or
     * when nothing has changed since the last accepted report.
     */
    public void reportAppVersionInfo() {
        if(!this.environment.isNetworkAvailable()){
            return;
        }

        Map<String, Object> params = DeviceCompat.getVersionReportParameters();
        if (params == null) {
            return;
        }
        params.put("sno", DeviceCompat.getSerialNo(ContextHolder.getContext()));
        params.put("appVersion", this.environment.getAppVersion());
        params.put("uiVersion", this.environment.getUiVersionName());

        String json = JSON.toJSONString(params);
        // The MD5 of the JSON payload serves as a change fingerprint: if it equals the saved hash
        // of the last accepted report, the request is skipped.
        String md5 = FileUtils.getMD5FromString(json);
        String md5Old = DeviceCompat.getLastVersionReportRequestParams();
        if(md5.equals(md5Old)){
            return;
        }

        Log.d(TAG, "reportAppVersionInfo:->req:" + json);

        NetPadCloudAuthService authService = getAuthService();
        OperatingResult result = authService.reportVersionInfo(json);

        Log.d(TAG, "reportAppVersionInfo:->result:" + JSON.toJSONString(result));
        if (result == null) {
            return;
        }

        if (result.ErrorCode != 0) {
            return;
        }

        // The hash is stored only after an ErrorCode of 0, so a failed or null response leaves the
        // old hash and the same data is sent again on the next check.
        DeviceCompat.saveLastVersionReportRequestParams(md5);
    }

    /**
     * Fetches this device's decoupling profile and persists it; offline, null or non-zero
     * ErrorCode responses leave the stored profile unchanged.
     */
    public void getDiagnosticDecouplingConfig() {
        if(!this.environment.isNetworkAvailable()){
            return;
        }

        DiagnosticDecouplingParameter decouplingParameter = new DiagnosticDecouplingParameter();
        decouplingParameter.sno = DeviceCompat.getSerialNo(ContextHolder.getContext());

        DeviceCompat.DeviceType type = DeviceCompat.getDeviceType(ContextHolder.getContext());
        // Devices of type Wild are identified by their application model; all others by their
        // hardware model.
        if (DeviceCompat.getDeviceType(ContextHolder.getContext()) == DeviceCompat.DeviceType.Wild) {
            decouplingParameter.productModelCode = DeviceCompat.getApplicationModel(ContextHolder.getContext());
        } else {
            decouplingParameter.productModelCode = DeviceCompat.getModel(ContextHolder.getContext());
        }

        Log.d(TAG, "getDecouplingConfig:->req:" + JSON.toJSONString(decouplingParameter));

        NetPadCloudUpgradeService upgradeService = getUpgradeService();
        OperatingResult result = upgradeService.getDiagnosticDecouplingConfig(decouplingParameter);

        Log.d(TAG, "getDecouplingConfig:->result:" + JSON.toJSONString(result));
        if (result == null) {
            return;
        }

        if (result.ErrorCode != 0) {
            return;
        }

        // Result is treated as a raw List and handed straight to the profile storage.
        ProductDecouplingProfileStorage.saveDiagnosticDecouplingProfile((List) result.Result);
    }

    /**
     * Returns the manual download URL, or null when the model profile does not mark PDF support (a
     * null flag counts as unsupported), when there is no session, or when the response or its
     * Result is null.
     */
    public String getRemoteProductManual() {
            if (environment.getSettings().getModelProfile().getSupportPDFFile() == null || !environment.getSettings().getModelProfile().getSupportPDFFile()) {
            return null;
       }

        Context context = this.environmentBuilder.getContext();

        String language = this.environment.getSettings().getUserProfile().getCulture();

        GetLatestProductPdfParameter parameter = new GetLatestProductPdfParameter();
        parameter.ProductSN = DeviceCompat.getSerialNo(context);
        // The manual code is the model in upper case with spaces removed plus "_UM"; for example a
        // model "ab 12" gives "AB12_UM".
        parameter.Code = DeviceCompat.getModel(context).toUpperCase().replaceAll(" ", "") + "_UM";
        parameter.Timestamp = System.currentTimeMillis();
        parameter.LanguageCode = language;
        LoginServiceResult session = this.remoteSession;
        if (session == null) {
            return null;
        }
        parameter.Ticket = session.SessionID;

        Log.d(TAG, "getProductManual:->req:" + JSON.toJSONString(parameter));

        OperatingResult result = getUpgradeService().getLatestProductPdf(parameter);

        Log.d(TAG, "getProductManual:->result:" + JSON.toJSONString(result));
        if (result == null) {
            return null;
        }

        if (result.Result == null) {
            return null;
        }

        // The URL is written under a key suffixed with the upper-cased language code and under a
        // generic key, so the generic key always holds the most recently fetched language.
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance().setFileName("DRARONEX");
        helper.put("LXH_VIR_PDF_FILE_" + parameter.LanguageCode.toUpperCase(), ((ProductManualResult) result.Result).downloadUrl);
        helper.put("LXH_VIR_PDF_FILE", ((ProductManualResult) result.Result).downloadUrl);

        return ((ProductManualResult) result.Result).downloadUrl;
    }

    /**
     * Both cloud services are built once here from the model profile URIs, so a later change to
     * those URIs does not affect an existing updater.
     */
    public ApplicationUpdater(ApplicationEnvironmentBuilder environmentBuilder) {
        this.environmentBuilder = environmentBuilder;

        this.environment = this.environmentBuilder.getEnvironment();
        this.remoteSession = null;
        this.busy = new AtomicBoolean(false);
        this.callbacks = new ArrayList<IApplicationUpdaterCallback>();

        this.authService = new NetPadCloudAuthService(this.environment.getSettings().getModelProfile().getCloudPadServiceUri());
        this.upgradeService = new NetPadCloudUpgradeService(this.environment.getSettings().getModelProfile().getCloudUpgradeServiceUri());
    }

    /**
     * Gets auth service
     *
     * @return the auth service
     */
    public NetPadCloudAuthService getAuthService() {
        return this.authService;
    }

    /**
     * Gets upgrade service
     *
     * @return the upgrade service
     */
    public NetPadCloudUpgradeService getUpgradeService() {
        return this.upgradeService;
    }

    /**
     * Gets callbacks
     *
     * @return the callbacks
     */
    public List<IApplicationUpdaterCallback> getCallbacks() {
        return this.callbacks;
    }

    /**
     * Adds a callback for application app updater
     *
     * @param listener the object of listener
     */
    public void addAppUpdaterListener(IApplicationUpdaterCallback listener) {
        synchronized (this.callbacks) {
            if (listener != null && !this.callbacks.contains(listener)) {
                this.callbacks.add(listener);
            }
        }
    }

    /**
     * Remove a callback for application app updater
     *
     * @param listener the object of listener
     */
    public void removeAppUpdaterListener(IApplicationUpdaterCallback listener) {
        synchronized (this.callbacks) {
            if (listener != null && this.callbacks.contains(listener)) {
                this.callbacks.remove(listener);
            }
        }
    }

    /**
     * Listeners are called on the worker thread from a copy of the list, so one can add or remove
     * listeners during notification; an exception from one listener is ignored so the rest are
     * still called.
     */
    private void triggerCallbacks(OperatingResult<CheckAppVersionServiceResult> data, boolean isAuto) {
        List<IApplicationUpdaterCallback> snapshot;
        synchronized (this.callbacks) {
            snapshot = new ArrayList<IApplicationUpdaterCallback>(this.callbacks);
        }
        for (IApplicationUpdaterCallback callback : snapshot) {
            try {
                callback.checkApplicationCompleted(data, isAuto);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates the worker thread and the handler that checkNewVersion posts to; the handler's
     * looper is this thread's.
     */
    @Override
    protected void onStart() {
        this.workThread = new HandlerThread("AppUpdater$1");
        this.workThread.start();
        this.workHandler = new WorkHandler(this.workThread.getLooper(), this);
    }

    /**
     * Quitting the looper ends the worker thread; clearing busy lets a later checkNewVersion post
     * again.
     */
    @Override
    protected void onStop() {
        this.workThread.quit();
        this.busy.set(false);
    }

    /**
     * Initiates a request for the latest version
     *
     * @param isAuto the type of log, true = auto check updater
     */
    public synchronized void checkNewVersion(boolean isAuto) {
        // Falls back to the environment's current user when loginCompleted has not supplied a
        // session; with neither, no check is made.
        if (this.remoteSession == null) {
            this.remoteSession = this.environment.getUser();
        }

        if (this.busy.get() || this.remoteSession == null) {
            return;
        }

        // The handler stops the machine after every check, so most calls restart it here, which
        // also gives a new workHandler.
        if (!this.isRunning()) {
            this.start();
        }

        this.busy.set(true);

        Message message = Message.obtain(this.workHandler, MESSAGE_CHECK_NEW_VERSION);
        // The flag travels boxed in msg.obj and is unboxed in handleMessage.
        message.obj = isAuto;
        this.workHandler.sendMessage(message);
    }

    /**
     * A null result clears the session. On an activated device, a result whose authorization has
     * expired is ignored and the previous session is kept; otherwise data.Result replaces the
     * session, even when it is null.
     */
    @Override
    public void loginCompleted(OperatingResult<LoginServiceResult> data) {
        if (data == null) {
            this.remoteSession = null;
        } else {

            if(DeviceCompat.isActivated(environmentBuilder.getContext())) {
                if (data.Result != null && data.Result.isAuthorizationExpires()) {
                    return;
                }
            }
            this.remoteSession = data.Result;
        }
    }

    /**
     * The implementation handler for processing callback
     */
    class WorkHandler extends Handler {

        private ApplicationUpdater applicationUpdater;

        /**
         *
         * @param looper the instance of looper
         * @param applicationUpdater the instance of application app updater
         */
        public WorkHandler(Looper looper, ApplicationUpdater applicationUpdater) {
            super(looper);
            this.applicationUpdater = applicationUpdater;
        }

        @Override
        public void handleMessage(Message msg) {
            // Each check runs these steps one after another on the worker thread; a slow network
            // call delays the listeners until all four are done.
            switch (msg.what) {
                case MESSAGE_CHECK_NEW_VERSION:

                    boolean isAuto = (boolean) msg.obj;

                    OperatingResult<CheckAppVersionServiceResult> operatingResult = getRemoteMasterApplication();
                    getRemoteProductManual();
                    getDiagnosticDecouplingConfig();
                    reportAppVersionInfo();
                    this.applicationUpdater.triggerCallbacks(operatingResult, isAuto);

                    // Holding the updater lock, the same lock checkNewVersion uses, makes clearing
                    // busy and stopping one step, so a concurrent checkNewVersion sees either a
                    // busy updater or a stopped one that it restarts.
                    synchronized (this.applicationUpdater) {
                        this.applicationUpdater.busy.set(false);
                        this.applicationUpdater.stop();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Reads remoteSession when the message is handled rather than when it was posted, so a
         * session cleared in between yields null for the listeners.
         */
        private OperatingResult<CheckAppVersionServiceResult> getRemoteMasterApplication() {
            LoginServiceResult user = this.applicationUpdater.remoteSession;
            if (user == null) {
                return null;
            }

            CheckAppVersionServiceParameter ownerUser = new CheckAppVersionServiceParameter();
            ownerUser.CultureInfo = this.applicationUpdater.environment.getSettings().getUserProfile().getCulture();
            ownerUser.SessionID = user.SessionID;
            ownerUser.Characters = DeviceCompat.getCharacters(ContextHolder.getContext());
            ownerUser.ClientID = DeviceCompat.getDeviceID(ContextHolder.getContext());
            ownerUser.CurrentVersion = AppUtils.getVersionCode(ContextHolder.getContext());
            if (ownerUser.CurrentVersion == 0) {
                ownerUser.CurrentVersion = AppUtils.getVersionCode(ContextHolder.getContext());
            }
            ownerUser.OSVersion = DeviceCompat.getProductVersion();
            // An empty product version falls back to the Android release string.
            if (TextUtils.isEmpty(ownerUser.OSVersion)) {
                ownerUser.OSVersion = Build.VERSION.RELEASE;
            }
            ownerUser.PID = DeviceCompat.getApplicationModel(ContextHolder.getContext());
            ownerUser.ProductID = ownerUser.PID;

            Log.d(TAG, "checkAppVersion:->req:" + JSON.toJSONString(ownerUser));

            NetPadCloudAuthService authService = ApplicationUpdater.this.getAuthService();
            OperatingResult operatingResult = authService.checkAppVersion(ownerUser);

            Log.d(TAG, "checkAppVersion:->result:" + JSON.toJSONString(operatingResult));

            // A null response or null Result is passed through unchanged, so listeners may receive
            // null or an error result.
            if(operatingResult==null || operatingResult.Result==null)
                return operatingResult;

            CheckAppVersionServiceResult result = (CheckAppVersionServiceResult)operatingResult.Result;
            // a result for another package is not meant for this application
            if(!TextUtils.isEmpty(result.PackageName) &&
                    !result.PackageName.equals(ContextHolder.getContext().getPackageName())){
                return null;
            }
            return operatingResult;
        }
    }

    /**
     * The implementation interface for processing callback listener
     */
    public interface IApplicationUpdaterCallback {
        /**
         * On service check new version operation completed
         *
         * @param data the data of operating result
         * @param isAuto true = auto check updater
         */
        public void checkApplicationCompleted(OperatingResult<CheckAppVersionServiceResult> data, boolean isAuto);
    }
}
