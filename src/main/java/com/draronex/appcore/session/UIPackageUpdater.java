/*
 * Checks the cloud for a newer UI package after logins and reports the result to its listeners. It
 * receives SessionManager login results through loginCompleted and, from the second accepted login
 * onward, calls checkNewVersion. That call starts the machine if needed, sets busy and posts one
 * message to a private HandlerThread. WorkHandler queries UICloudService with the device's serial
 * number, model, hardware ID, OS version and characters, hands the StateResult to every listener,
 * then clears busy and stops the machine, so each check runs on a fresh start.
 */
package com.draronex.appcore.session;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.draronex.dcloud.UICloudService;
import com.draronex.dcloud.models.CheckUIParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.settings.ApplicationEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Diagnosis用户界面包更新器
 */
public class UIPackageUpdater extends MachineBase implements SessionManager.ISessionManagerCallback {
    private static final String TAG = "UIPackageUpdater";
    private static final int MESSAGE_CHECK_NEW_VERSION = 0;
    private HandlerThread workThread;
    private Handler workHandler;
    private ApplicationEnvironment environment;
    /**
     * The Result from the last accepted login, or null after a null notification; the check only
     * runs when it is non-null.
     */
    private LoginServiceResult remoteSession;
    /**
     * True from a posted check until its listeners have run, so at most one check is queued.
     */
    private AtomicBoolean busy;
    private List<IUIPackageUpdaterCallback> callbacks;
    private Context context;
    /**
     * Counts accepted login notifications since onStart; the first is only recorded, the second
     * and later trigger a check.
     */
    private int loginTimes;

    /**
     * 用户界面包更新器构造函数
     *
     * @param environment 环境对象
     */
    public UIPackageUpdater(ApplicationEnvironment environment, Context context) {
        this.environment = environment;
        this.remoteSession = null;
        this.busy = new AtomicBoolean(false);
        this.callbacks = new ArrayList<>();
        this.context = context;
    }

    /**
     * 获取更新数据通知回调列表
     */
    public List<IUIPackageUpdaterCallback> getCallbacks() {
        return callbacks;
    }

    public void addUIUpdaterListener(IUIPackageUpdaterCallback value) {
        synchronized (callbacks) {
            if (value != null && !callbacks.contains(value)) {
                callbacks.add(value);
            }
        }
    }

    public void removeUIUpdaterListener(IUIPackageUpdaterCallback value) {
        synchronized (callbacks) {
            if (value != null && callbacks.contains(value)) {
                callbacks.remove(value);
            }
        }
    }

    private void triggerCallbacks(StateResult<UIVersionModel> data) {
        List<IUIPackageUpdaterCallback> snapshot;
        synchronized (callbacks) {
            // Listeners are copied under the lock and called outside it, so they can unregister
            // during notification; one listener's exception does not stop the others.
            snapshot = new ArrayList<>(callbacks);
        }
        for (IUIPackageUpdaterCallback callback : snapshot) {
            try {
                callback.checkUICompleted(data);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    protected void onStart() {
        workThread = new HandlerThread("UIUpdater$1");
        workThread.start();
        workHandler = new WorkHandler(workThread.getLooper(), this);
        // Reset on each start, so the count of accepted logins begins again from zero.
        loginTimes = 0;
    }

    @Override
    protected void onStop() {
        workThread.quit();
        busy.set(false);
    }

    /**
     * 请求检测新版本
     */
    public synchronized void checkNewVersion() {
        // A request made while a check is pending is dropped, not queued.
        if (busy.get()) {
            return;
        }
        if (!isRunning()) {
            // The machine is started if needed before the message is posted, since workHandler is
            // created in onStart.
            start();
        }
        busy.set(true);
        workHandler.sendMessage(Message.obtain(workHandler, MESSAGE_CHECK_NEW_VERSION));
    }

    @Override
    public void loginCompleted(OperatingResult<LoginServiceResult> data) {
        if (data == null) {
            this.remoteSession = null;
        } else {
            // On an activated device, a login whose Result reports expired authorization is
            // skipped completely and does not increase loginTimes.
            if (DeviceCompat.isActivated(context) && data.Result != null && data.Result.isAuthorizationExpires()) {
                return;
            }
            loginTimes++;
            this.remoteSession = data.Result;
            // Example: the first successful login sets loginTimes to 1 and only stores the
            // session; the next one raises it to 2 and starts a check.
            if (remoteSession != null && loginTimes > 1) {
                checkNewVersion();
            }
        }
    }

    class WorkHandler extends Handler {
        private UIPackageUpdater uiPackageUpdater;

        public WorkHandler(Looper looper, UIPackageUpdater uiPackageUpdater) {
            super(looper);
            this.uiPackageUpdater = uiPackageUpdater;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_CHECK_NEW_VERSION) {
                StateResult<UIVersionModel> result = getRemoteUI();
                uiPackageUpdater.triggerCallbacks(result);
                // Clearing busy and stopping use the same lock as checkNewVersion, so a new
                // request cannot run between them; a later call finds the machine stopped and
                // starts it again.
                synchronized (uiPackageUpdater) {
                    uiPackageUpdater.busy.set(false);
                    uiPackageUpdater.stop();
                }
            } else {
                super.handleMessage(msg);
            }
        }

        private StateResult<UIVersionModel> getRemoteUI() {
            CheckUIParameter parameter = new CheckUIParameter();
            parameter.sno = uiPackageUpdater.environment.getSettings().getUserProfile().getSerialNo();

            // The model comes from the application for Wild devices; otherwise it is chosen by
            // package name.
            if (DeviceCompat.getDeviceType(uiPackageUpdater.context) == DeviceCompat.DeviceType.Wild) {
                parameter.model = DeviceCompat.getApplicationModel(uiPackageUpdater.context);
            } else {
                String packageName = AppUtils.getPackageName(uiPackageUpdater.context);
                // A switch on a null String throws NullPointerException, so a missing package name
                // is turned into the default branch.
                if (packageName == null)
                    packageName = "";
                switch (packageName) {
                    case "com.peldatix.ECUFLASH":
                        parameter.model = "ECUFLASH";
                        break;
                    default:
                        parameter.model = uiPackageUpdater.environment.getSettings().getUserProfile().getModel();
                        break;

                }
            }

            parameter.hwid = DeviceCompat.getHwidParameter();
            parameter.osv = DeviceCompat.getProductVersion();
            parameter.characters = DeviceCompat.getCharacters(uiPackageUpdater.context);
            // A new service client is built for every check from the model profile's check-UI URI,
            // and its test flag follows the environment's debug flag.
            UICloudService service = new UICloudService(uiPackageUpdater.environment.getSettings().getModelProfile().getCloudCheckUIUri());
            service.setTest(uiPackageUpdater.environment.isDebug());
            StateResult<UIVersionModel> result = service.checkUI(parameter,
                    5000, 5000);
            return result;
        }
    }
    /**
     * 用户界面包更新器回调
     */
    public interface IUIPackageUpdaterCallback {
        /**
         * 检测新版本完成通知，如果有最新的版本则含有更新数据
         */
        void checkUICompleted(StateResult<UIVersionModel> data);
    }
}
