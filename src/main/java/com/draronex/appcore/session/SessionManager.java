/*
 * Keeps one device login session with the cloud auth service alive while the machine is running,
 * and notifies listeners after each attempt. login() and forceLogin() post a MESSAGE_LOGIN to a
 * private HandlerThread, and the busy flag stops a second request from being posted while one is
 * queued or running. On success, WorkHandler updates the environment's user, settings, upgrade URL
 * and timestamp file, then queues a MESSAGE_AUTO check every 15 minutes that logs in again once
 * more than 30 minutes have passed. Network-available events and onStart also call login(), which
 * only acts once at least ten minutes have passed since the last successful login.
 */
package com.draronex.appcore.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.LoginServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.UserProfile;
import com.ralmezo.umeng.UMengHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Diagnosis会话管理器
 */
public class SessionManager extends MachineBase implements INetworkStateWatcherCallback {
    private static final String TAG = "SessionManager";
    /**
     * What codes for WorkHandler: MESSAGE_LOGIN runs one login attempt, and MESSAGE_AUTO runs the
     * periodic check that may start the next one.
     */
    private static final int MESSAGE_LOGIN = 0;
    private static final int MESSAGE_AUTO = 1;

    /**
     * 自动登录检测间隔
     */
    private static final int AUTO_LOGIN_CHECK_INTERVAL = 15 * 60 * 1000;

    /**
     * 自动登录间隔
     */
    private static final int AUTO_LOGIN_INTERVAL = 30 * 60 * 1000;
    private HandlerThread workThread;
    private Handler workHandler;
    /**
     * Set true just before a login message is posted and cleared by the handler after listeners
     * are notified, so login() and forceLogin() are ignored in between.
     */
    private AtomicBoolean busy;
    private NetPadCloudAuthService authService;
    private ApplicationEnvironmentBuilder environmentBuilder;
    /**
     * Wall-clock milliseconds of the last login with ErrorCode 0; it stays zero until then and is
     * only written on the work thread.
     */
    private long lastLoginTime;
    private OperatingResult<LoginServiceResult> currentSession;
    /**
     * Starts true and is recomputed only after a login with ErrorCode 0, so a failed attempt keeps
     * the previous value.
     */
    private boolean isAuthorizationExpires=true;
    private List<ISessionManagerCallback> callbacks;

    /**
     * 会话管理器构造函数
     *
     * @param environmentBuilder 环境构造器
     */
    public SessionManager(ApplicationEnvironmentBuilder environmentBuilder) {
        this.environmentBuilder = environmentBuilder;
        busy = new AtomicBoolean(false);
        callbacks = new ArrayList<>();

        // The endpoint is read once here, so a later change to the model profile's pad service URI
        // needs a new SessionManager; the debug flag is applied again before every login.
        this.authService = new NetPadCloudAuthService(environmentBuilder.getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri());
        this.authService.setTest(this.environmentBuilder.getEnvironment().isDebug());
    }

    /**
     * 获取最后的一次登录会话信息
     *
     * @return 最后的一次登录会话信息
     */
    public OperatingResult<LoginServiceResult> getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(OperatingResult<LoginServiceResult> value) {
        currentSession = value;
    }

    /**
     * 获取登录结果通知回调列表
     */
    public List<ISessionManagerCallback> getCallbacks() {
        return callbacks;
    }

    public void addSessionListener(ISessionManagerCallback value) {
        synchronized (callbacks) {
            if (value != null && !callbacks.contains(value)) {
                callbacks.add(value);
            }
        }
    }

    public void removeSessionListener(ISessionManagerCallback value) {
        synchronized (callbacks) {
            if (value != null && callbacks.contains(value)) {
                callbacks.remove(value);
            }
        }
    }

    private void triggerCallbacks(OperatingResult<LoginServiceResult> data) {
        List<ISessionManagerCallback> snapshot;
        synchronized (callbacks) {
            // Listeners are copied under the lock and called outside it, so a listener can add or
            // remove itself during notification without a ConcurrentModificationException.
            snapshot = new ArrayList<>(callbacks);
        }
        for (ISessionManagerCallback callback : snapshot) {
            try {
                callback.loginCompleted(data);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    protected void onStart() {
        // All login network calls and file writes run on this thread's looper, off the caller's
        // thread.
        workThread = new HandlerThread("SessionManager$1");
        workThread.start();
        workHandler = new WorkHandler(workThread.getLooper(), this);
        environmentBuilder.addNetworkStateListener(this);
        // Without a network, the first login waits for onNetworkAvailable instead.
        if (environmentBuilder.getEnvironment().isNetworkAvailable()) {
            login();
        }
    }

    @Override
    protected void onStop() {
        environmentBuilder.removeNetworkStateListener(this);
        // Quitting the looper drops any queued login or auto-check message, which ends the
        // periodic check chain.
        workThread.quit();
        // Cleared so that login() works again after a restart, even if a login was pending when
        // stopped.
        busy.set(false);
    }

    /**
     * 强制进行登录操作
     */
    public void forceLogin() {
        if (isRunning() && !busy.get()) {
            // Unlike login(), this skips the ten-minute throttle but never creates a device ID, so
            // it is a no-op until one is stored.
            if (TextUtils.isEmpty(environmentBuilder.getEnvironment().getSettings().getUserProfile().getDeviceID())) {
                return;
            }
            busy.set(true);
            // Drops any queued auto check so that, after this login schedules its own, only one
            // MESSAGE_AUTO chain exists.
            removeCurrentAllMessages();
            workHandler.sendMessage(Message.obtain(workHandler, MESSAGE_LOGIN));
        }
    }

    /**
     * 请求登录
     */
    public void login() {
        if (isRunning() && !busy.get() && canDoLogin()) {
            if (TextUtils.isEmpty(environmentBuilder.getEnvironment().getSettings().getUserProfile().getDeviceID())) {
                // On first use, the serial number and device ID are read from the device and
                // persisted before the request is queued, so doLogin finds a client ID.
                String serialNo = DeviceCompat.getSerialNo(environmentBuilder.getContext());
                String deviceId = DeviceCompat.getDeviceID(environmentBuilder.getContext());
                environmentBuilder.getEnvironment().getSettings().getUserProfile().setSerialNo(serialNo);
                environmentBuilder.getEnvironment().getSettings().getUserProfile().setDeviceID(deviceId);
                environmentBuilder.getEnvironment().getSettings().persist();
            }
            busy.set(true);
            removeCurrentAllMessages();
            workHandler.sendMessage(Message.obtain(workHandler, MESSAGE_LOGIN));
        }
    }

    private void removeCurrentAllMessages() {
        workHandler.removeMessages(MESSAGE_LOGIN);
        workHandler.removeMessages(MESSAGE_AUTO);
    }

    @Override
    public void onNetworkAvailable() {
        // Goes through the normal throttle, so a network flap within ten minutes of a successful
        // login does not log in again.
        login();
    }

    @Override
    public void onNetworkUnavailable() {
    }

    private boolean canDoLogin() {
        // Elapsed time is cut to whole seconds and must exceed 600: 600,999 ms gives 600 and is
        // refused, and 601,000 ms gives 601 and is allowed. A null session or zero lastLoginTime
        // always allows a login.
        return currentSession == null || lastLoginTime == 0 || ((System.currentTimeMillis() - lastLoginTime) / 1000 > 10 * 60);
    }

    private boolean canDoLoginAuto() {
        // Compared in milliseconds against 30 minutes; the 15-minute check that lands before that
        // point only reschedules itself.
        return (System.currentTimeMillis() - lastLoginTime) > AUTO_LOGIN_INTERVAL;
    }
    public boolean isAuthorizationExpires(){
        return isAuthorizationExpires;
    }
    /**
     * Runs on workThread; every field it changes on SessionManager is written from that thread.
     */
    class WorkHandler extends Handler {
        private SessionManager sessionManager;

        public WorkHandler(Looper looper, SessionManager sessionManager) {
            super(looper);
            this.sessionManager = sessionManager;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LOGIN: {
                    // doLogin returns a result in every branch, so the null checks below do not
                    // apply to results from doLogin.
                    OperatingResult<LoginServiceResult> result = doLogin();
                    if (result != null && result.ErrorCode == 0) {
                        // Authorization counts as valid only when the device is activated, the
                        // server returned a Result, and that Result does not report expiry.
                        isAuthorizationExpires = !DeviceCompat.isActivated(environmentBuilder.getContext())
                                ||result.Result==null
                                ||result.Result.isAuthorizationExpires();
                        UMengHelper.syncLoginResult(result.Result);
                        String serialNo = DeviceCompat.getSerialNo(ContextHolder.getContext());
                        AppUtils.getPackageName(ContextHolder.getContext());
                        // A device of type Wild with no serial number takes the serial number that
                        // the server returned.
                        if (result.Result != null && TextUtils.isEmpty(serialNo) && DeviceCompat.getDeviceType(ContextHolder.getContext()).equals(DeviceCompat.DeviceType.Wild)) {
                            DeviceCompat.setSerialNo(ContextHolder.getContext(), result.Result.SerialNo);
                        }
                        String filePth = sessionManager.environmentBuilder.getEnvironment().getSettings().getModelProfile().getCloudUpgradeServiceUri();
                        // The upgrade URI is replaced only when the server names an upgrade server
                        // that the current URI does not already start with, and only outside
                        // ECU-flash diagnosis.
                        if (result.Result != null && !TextUtils.isEmpty(result.Result.UpgradeServer)
                                && !filePth.startsWith(result.Result.UpgradeServer)
                                && !ModelProfile.isDiagnosisEcuFlash()) {
                            // The server value S becomes S/UpgradeService.asmx/, and S/ becomes
                            // S/UpgradeService.asmx/ too, so the path has exactly one slash.
                            if (!result.Result.UpgradeServer.endsWith("/")) {
                                filePth = result.Result.UpgradeServer + "/UpgradeService.asmx/";
                            } else {
                                filePth = result.Result.UpgradeServer + "UpgradeService.asmx/";
                            }
                            sessionManager.environmentBuilder.getEnvironment().getSettings().getModelProfile().setCloudUpgradeServiceUri(filePth);
                            sessionManager.environmentBuilder.getEnvironment().getSettings().persist();
                        }

                        String dir = DiagnosticPackageFileManager.getOperatingRecordPath(ContextHolder.getContext());
                        String timeStampJsonfilePath = dir+"/Timestamp.json";
                        if (result.Result != null) {
                            // The server timestamp is written as text to Timestamp.json in the
                            // operating-record folder.
                            DiagnosticPackageFileManager.saveFile(result.Result.Timestamp+"", timeStampJsonfilePath);
                        }
                        lastLoginTime = System.currentTimeMillis();
                        // Each successful login starts a new 15-minute check; failed logins
                        // schedule none.
                        Message autoCheck = Message.obtain(workHandler, MESSAGE_AUTO);
                        workHandler.sendMessageDelayed(autoCheck, AUTO_LOGIN_CHECK_INTERVAL);

                        // A user profile with no serial number takes the serial number from the
                        // server.
                        if (result.Result != null && TextUtils.isEmpty(sessionManager.environmentBuilder.getEnvironment().getSettings().getUserProfile().getSerialNo())) {
                            sessionManager.environmentBuilder.getEnvironment().getSettings().getUserProfile().setSerialNo(result.Result.SerialNo);
                            sessionManager.environmentBuilder.getEnvironment().getSettings().persist();
                        }
                    }
                    // Runs for failed results as well, so the environment's user becomes the
                    // failed result's Result.
                    sessionManager.environmentBuilder.getEnvironment().setUser(result == null ? null : result.Result);
                    sessionManager.setCurrentSession(result);
                    // The session is stored before listeners run, so getCurrentSession() inside a
                    // callback already returns this result.
                    sessionManager.triggerCallbacks(result);
                    // Cleared only after the callbacks return, so a login() or forceLogin() made
                    // from inside a callback is ignored.
                    sessionManager.busy.set(false);
                    if (result != null && result.ErrorCode == 0 && result.Result != null) {
                        // Nickname and account name are saved after busy is cleared; a failure to
                        // persist is printed and does not affect the session already delivered.
                        try {
                            UserProfile profile = sessionManager.environmentBuilder.getEnvironment().getSettings().getUserProfile();
                            profile.setNickName(result.Result.NickName);
                            profile.setAccountName(result.Result.AccountName);
                            sessionManager.environmentBuilder.getEnvironment().getSettings().persist();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case MESSAGE_AUTO: {
                    if (sessionManager.canDoLoginAuto()) {
                        // login() still applies its own checks, so this call does nothing if a
                        // login is already pending.
                        sessionManager.login();
                    } else {
                        workHandler.sendMessageDelayed(Message.obtain(workHandler, MESSAGE_AUTO), AUTO_LOGIN_CHECK_INTERVAL);
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Builds the login request from the stored device ID and culture and returns an
         * OperatingResult that is never null.
         */
        private OperatingResult<LoginServiceResult> doLogin() {
            OperatingResult<LoginServiceResult> result = new OperatingResult<>();
            ApplicationEnvironment environment = sessionManager.environmentBuilder.getEnvironment();
            ApplicationSettings settings = environment.getSettings();
            NetPadCloudAuthService authService = sessionManager.authService;
            LoginServiceParameter parameter = new LoginServiceParameter();
            parameter.ClientID = settings.getUserProfile().getDeviceID();
            if (TextUtils.isEmpty(parameter.ClientID)) {
                // Falls back to reading the device ID directly, without persisting it, for example
                // after forceLogin.
                parameter.ClientID = DeviceCompat.getDeviceID(ContextHolder.getContext());
            }

            // 传一个固定值，防止C++崩溃
            parameter.NetworkTag = "EN";
            parameter.CultureInfo = settings.getUserProfile().getCulture();
            if (!environment.isNetworkAvailable()) {
                // No network gives ErrorCode 11 without calling the service.
                result.ErrorCode = 11;
                Log.e(TAG, "-----No network, login failed");
            } else if (!TextUtils.isEmpty(parameter.ClientID)) {
                authService.setTest(environment.isDebug());
                result = authService.login(parameter);
                if (result == null) {
                    // A null reply from the service is also turned into code 11, so callers never
                    // see a null result.
                    result = new OperatingResult<>(11);
                }
            } else {
                // A request with no client ID is not sent and gets code 13.
                result.ErrorCode = 13;
            }
            return result;
        }
    }
    /**
     * 会话管理回调
     */
    public interface ISessionManagerCallback {
        /**
         * 登录完成通知
         *
         * @param data 操作结果
         */
        void loginCompleted(OperatingResult<LoginServiceResult> data);
    }
}
