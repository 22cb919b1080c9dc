package com.peldatix;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import com.draronex.appcore.ApkVirtualDiagnosisPackageManager;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.recyclerview.activity.UrlFileDownloadDialog;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.ThirdActivateAccountServiceResult;
import com.draronex.diagnostic.download.standalone.DownloadTaskManager;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.PdfFileManager;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.legacycore.BluetoothLegacyVCIChannel;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * @Desc 提供cordova与本地的接口实现
 **/
public class DiagnosticApplicationPlugin extends CordovaPlugin implements
        IDiagnosticApplicationPlugin, INetworkStateWatcherCallback {
    public CordovaInterface myCordova;
    private DownloadTaskManager downloadTaskManager;

    /**
     * Long-lived event channel. Worker tasks use it to send their results as JavascriptEvent JSON
     * after the per-call context has been answered.
     */
    private CallbackContext eventCallbackContext;
    private DiagnosticApplication myApplication;
    private MainThreadHandler mainThreadHandler;

    /**
     * Static, so it is shared by every plugin instance. The instance methods read it through this.
     */
    public static ApplicationContext applicationContext;

    /**
     * start download UI for update
     */
    private void downloadAndInstallUI(CallbackContext callbackContext, JSONArray args) {
        this.myCordova.getThreadPool().submit(() -> {
            this.applicationContext.getUiPackageUpdater().checkNewVersion();
        });
    }

    private void downloadAndInstallAllPackages(CallbackContext callbackContext, JSONArray args) {
        // The call is answered before the work is queued, so the caller never waits for the
        // download to finish.
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                applicationContext.getDiagnosticPackageUpdaterManager().downloadAndInstallAll();
            }
        });
    }

    /**
     * @Desc cordova下载
     * @Param [callbackContext, args]
     * @return void
     **/
    private void downloadAndInstallPackage(CallbackContext callbackContext, final JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(() -> {
            // The first argument is passed unchanged to the updater as the package id string.
            String pkgIds = ParseUtils.getInstance().safeJSONArray2String(args, 0);
            this.applicationContext.getDiagnosticPackageUpdaterManager().downloadAndInstall(pkgIds);
        });
    }

    /**
     * @Desc cordova取消下载
     * @Param [callbackContext, args]
     * @return void
     **/
    private void downloadCancel(final CallbackContext callbackContext, final JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(() -> {
            String pkgIds = ParseUtils.getInstance().safeJSONArray2String(args, 0);

            // The cancel outcome is reported through the event channel, not the call's own
            // context, which has already been answered.
            boolean isOk = this.applicationContext
                    .getDiagnosticPackageUpdaterManager()
                    .downloadCancel(pkgIds);

            JavascriptEvent<Boolean> event = new JavascriptEvent<>();
            event.setCode("PREPARE_LOCAL_UI_PACKAGE_COMPLETED");
            event.setData(isOk);
            event.setFrom("downloadCancel");
            PluginResult result = new PluginResult(PluginResult.Status.OK, event.toString());
            this.eventCallbackContext.sendPluginResult(result);
        });
    }

    /**
     * @Desc 运行诊断软件
     * @Param [callbackContext, args]
     * @return void
     **/

    private void runDiagnosticPackage(CallbackContext callbackContext, JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String pkgId = ParseUtils.getInstance().safeJSONArray2String(args, 0);
                applicationContext.getDiagnosticPackageRunner().run(pkgId);
            }
        });
    }

    /**
     * @Desc 激活第三方
     * @Param [callbackContext, jsonArray]
     * @return void
     **/
    private void activateThird(CallbackContext callbackContext, final JSONArray jsonArray) throws JSONException {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                ThirdActivateAccountParameter p = new ThirdActivateAccountParameter();
                // All six activation fields are read from the JSON object at index 0 of the
                // arguments.
                org.json.JSONObject pJson = ParseUtils.getInstance().safeJSONArray2JSONObject(jsonArray, 0);

                p.AType = ParseUtils.getInstance().safeJSONObject2String(pJson, "AType");
                p.SerialNo = ParseUtils.getInstance().safeJSONObject2String(pJson, "SerialNo");
                p.ThirdCode = ParseUtils.getInstance().safeJSONObject2String(pJson, "ThirdCode");
                p.Station = ParseUtils.getInstance().safeJSONObject2String(pJson, "Station");
                p.StationName = ParseUtils.getInstance().safeJSONObject2String(pJson, "StationName");
                p.CultureInfo = ParseUtils.getInstance().safeJSONObject2String(pJson, "CultureInfo");

                OperatingResult result = applicationContext.getThirdServiceManager().activateThird(p);
                JavascriptEvent<OperatingResult> event = new JavascriptEvent<>();
                event.setCode("EVENT_THIRD_ACTIVATE");
                event.setFrom("activateThird");

                // A null service result is replaced by ErrorCode 10001, so JavaScript always
                // receives an OperatingResult. The activation config is saved only when ErrorCode
                // is 0, Result is non-null and IsOK is set. The cast assumes Result is a
                // ThirdActivateAccountServiceResult.
                if (result == null) { // case: 10001
                    result = new OperatingResult<>();
                    result.ErrorCode = 10001;
                } else {
                    if (result.ErrorCode == 0 && result.Result != null
                            && ((ThirdActivateAccountServiceResult) result.Result).IsOK) { // 激活成功
                        applicationContext.getThirdServiceManager().saveThirdActivateCfg(p);
                    }
                }

                event.setData(result);
                retResult(event.toString(), true);
            }
        });
    }

    private void isActivateThird(CallbackContext callbackContext, JSONArray jsonArray) {
        // Runs on the calling thread; the status is returned through this call's own context.
        boolean isActivate = this.applicationContext.getThirdServiceManager().isActivateThird();
        JavascriptEvent<Boolean> event = new JavascriptEvent<>();
        event.setCode("EVENT_GET_THIRD_ACTIVATE_STATUS");
        event.setData(new Boolean(isActivate));
        event.setFrom("isActivateThird");
        this.retResult(callbackContext, event.toString(), false);
    }

    /**
     * @Desc 检查安卓应用的外部存储管理权限
     * @Param [callbackContext, jsonArray]
     * @return void
     **/
    private void isExternalStorageManager(CallbackContext callbackContext, JSONArray jsonArray) {
        // Before API 30 there is no all-files-access permission, so the status is reported as
        // true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Build.VERSION_CODES.R is defined in API level 30.
            result = Environment.isExternalStorageManager();
        }

        JavascriptEvent<Boolean> event = new JavascriptEvent<>();
        event.setCode("EVENT_GET_EXTERNAL_STATUS");
        event.setData(new Boolean(result));
        event.setFrom("isExternalStorageManager");
        this.retResult(callbackContext, event.toString(), false);

    }

    private void requestStoragePermission(CallbackContext callbackContext, JSONArray jsonArray) {
        this.returnNoResult(callbackContext);
    }

    private void diagnosticBack(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(() -> {
            this.applicationContext.getDiagnosticPackageRunner().back();
        });
    }

    private void diagnosticBackEx(CallbackContext callbackContext, final JSONArray args) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(() -> {
            try {
                // If the first argument is missing or not an int, the error is only printed and
                // backEx is not called.
                int key = args.getInt(0);
                applicationContext.getDiagnosticPackageRunner().backEx(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    private void forceStop(CallbackContext callbackContext, JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(() -> {
            this.applicationContext.getDiagnosticPackageRunner().forceStop();
        });
    }

    private void diagnosticSelect(CallbackContext callbackContext, final JSONArray args) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                org.json.JSONObject json = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
                int key = ParseUtils.getInstance().safeJSONObject2Int(json, "key");
                int[] pars = ParseUtils.getInstance().safeJSONObject2ArrInt(json, "params");
                applicationContext.getDiagnosticPackageRunner().select(key, pars);
            }
        });
    }

    private void diagnosticSelectEx(CallbackContext callbackContext, final JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                org.json.JSONObject json = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
                // pt is read first and passed as the first runner argument, ahead of key and
                // params.
                int ptType = ParseUtils.getInstance().safeJSONObject2Int(json, "pt");
                int key = ParseUtils.getInstance().safeJSONObject2Int(json, "key");
                int[] pars = ParseUtils.getInstance().safeJSONObject2ArrInt(json, "params");
                applicationContext.getDiagnosticPackageRunner().selectEx(ptType, key, pars);
            }
        });
    }

    private void diagnosticInput(CallbackContext callbackContext, final JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(() -> {
            org.json.JSONObject json = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
            String[] pars = ParseUtils.getInstance().safeJSONObject2ArrString(json, "params");
            // An input with an empty params array is dropped without calling the runner and
            // without any event. diagnosticInputEx has no such check and forwards empty arrays.
            if (pars.length == 0) {
                return;
            }

            int key = ParseUtils.getInstance().safeJSONObject2Int(json, "key");
            this.applicationContext.getDiagnosticPackageRunner().input(key, pars);
        });
    }

    private void diagnosticInputEx(CallbackContext callbackContext, final JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(() -> {
            org.json.JSONObject json = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
            int ptType = ParseUtils.getInstance().safeJSONObject2Int(json, "pt");
            int key = ParseUtils.getInstance().safeJSONObject2Int(json, "key");
            String[] pars = ParseUtils.getInstance().safeJSONObject2ArrString(json, "params");

            Log.i("diagnosticInputEx", "ptType = " + ptType + "key = " + key);
            this.applicationContext.getDiagnosticPackageRunner().inputEx(ptType, key, pars);
        });
    }

    private void diagnosticSelectList(CallbackContext callbackContext, final JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(() -> {
            org.json.JSONObject json = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
            int key = ParseUtils.getInstance().safeJSONObject2Int(json, "key");
            // selectedCount is passed separately from the items array; the runner receives both as
            // given.
            int selectedCount = ParseUtils.getInstance().safeJSONObject2Int(json, "selectedCount");
            int[] items = ParseUtils.getInstance().safeJSONObject2ArrInt(json, "items");
            this.applicationContext.getDiagnosticPackageRunner().selectList(key, selectedCount, items);
        });
    }

    private void diagnosticSelectListEx(CallbackContext callbackContext, final JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(() -> {
            org.json.JSONObject json = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
            int pt = ParseUtils.getInstance().safeJSONObject2Int(json, "pt");
            int key = ParseUtils.getInstance().safeJSONObject2Int(json, "key");
            int selectedCount = ParseUtils.getInstance().safeJSONObject2Int(json, "selectedCount");
            int[] items = ParseUtils.getInstance().safeJSONObject2ArrInt(json, "items");
            this.applicationContext.getDiagnosticPackageRunner().selectListEx(pt, key, selectedCount, items);
        });
    }

    private void prepareLocalUIPackage(CallbackContext callbackContext, final JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(() -> {
            applicationContext.getUiPackageInstaller().prepareUIPackage();

            // The UI package is prepared regardless. The completion event is skipped when no event
            // channel has been registered.
            if (this.eventCallbackContext == null) {
                return;
            }

            JavascriptEvent<Boolean> event = new JavascriptEvent<>();
            event.setCode("PREPARE_LOCAL_UI_PACKAGE_COMPLETED");
            event.setData(true);
            event.setFrom("UiPackageInstaller");
            this.retResult(event.toString(), true);
        });
    }

    private void checkUpdateVersionInfo(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // Order matters here. No network reports 20001. A missing user, a missing session
                // or expired authorization reports 20003. Only when all of these pass does the
                // updater check run.
                if (!applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
                    updateReturn("updateVersionAction", "VERSION_CHECK_RESULT", 20001, "ERR_CLOUD_CONNECTION_LOST");
                    return;
                }

                OperatingResult<LoginServiceResult> loginResult = applicationContext.getSessionManager().getCurrentSession();
                if (myApplication.getEnvironment().getUser() == null || loginResult == null || applicationContext.getSessionManager().isAuthorizationExpires()) { // expires
                    updateReturn("updateVersionAction", "VERSION_CHECK_RESULT", 20003, "DO NOT NEED UPDATE");

                    return;
                }

                applicationContext.getApplicationUpdater().checkNewVersion(false);
            }
        });
    }

    private void startUrlDownload(CallbackContext callbackContext, JSONArray args) {
        UrlFileDownloadDialog downloadDialog = new UrlFileDownloadDialog(this.myCordova.getActivity());
        // This callback runs only when the dialog returns a URL. Each URL becomes a one-element
        // list for the download task.
        downloadDialog.setInputResult(url -> {
            // 开始下载
            this.myCordova.getThreadPool().submit(() -> {
                // The START event is sent before the download task is queued, so it fires even if
                // addTask later fails.
                JavascriptEvent.UserDownloadState state = new JavascriptEvent.UserDownloadState();
                state.state = "START";
                state.url = url;

                JavascriptEvent<JavascriptEvent.UserDownloadState> event = new JavascriptEvent<>();
                event.setFrom("UserUrlDownload");
                event.setData(state);
                event.setCode("URL_DOWNLOAD_START");
                this.retResult(event.toString(), true);

                String[] urls = new String[]{url};

                // The manager is created on the first URL download and reused for every later one.
                if (this.downloadTaskManager == null) {
                    this.downloadTaskManager = new DownloadTaskManager(this);
                }

                DownloadParameter downloadParameter = new DownloadParameter();
                downloadParameter.setServiceName("UserDefined");
                downloadParameter.setShowProgress(true);
                // The external storage root is the default. WildSerials devices use the
                // app-specific external files dir instead. Either way "Diagnosis" is appended, so
                // a root of "/sdcard" gives "/sdcard/Diagnosis".
                String targetDir = Environment.getExternalStorageDirectory().getPath();
                if (DeviceCompat.getDeviceSerials(ContextHolder.getContext()) == DeviceCompat.DeviceSerials.WildSerials) {
                    targetDir = ContextHolder.getContext().getExternalFilesDir(null).getAbsolutePath();
                }

                targetDir += File.separator + "Diagnosis";

                File dir = new File(targetDir);
                // The result of mkdirs is not checked. If the task cannot be added, that is only
                // logged, and JavaScript has already received START.
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                downloadParameter.setTargetDir(targetDir);
                downloadParameter.setUrls(urls);
                boolean isAddRet = downloadTaskManager.addTask(downloadParameter);
                if (!isAddRet) {
                    Log.e("downloadTaskManager", "add download task failed.");
                }
            });
        });
        downloadDialog.show();
    }

    /**
     * Despite the parameter names, the second argument becomes the event code, the third the
     * ErrorCode and the fourth the Message. For example, (…, "VERSION_CHECK_RESULT", 20001,
     * "ERR_CLOUD_CONNECTION_LOST") yields code VERSION_CHECK_RESULT with ErrorCode 20001.
     */
    private void updateReturn(String actionName, String err_cloud_connection_lost, int could_not_prepare_update, String err_cloud_connection_lost2) {
        JavascriptEvent<OperatingResult> event = new JavascriptEvent<>();
        event.setFrom(actionName);
        event.setCode(err_cloud_connection_lost);
        OperatingResult entryData = new OperatingResult();
        entryData.ErrorCode = could_not_prepare_update;
        entryData.Message = err_cloud_connection_lost2;
        event.setData(entryData);
        this.retResult(event.toString(), true);
    }

    /**
     * NO_RESULT is sent at once; the data arrives later as events. Cached package JSON is posted
     * only when non-empty, and the channel state is refreshed in every case.
     */
    private void getLocalPackages(final CallbackContext callbackContext, final JSONArray args) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        callbackContext.sendPluginResult(pluginResult);

        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String cache = applicationContext.getLocalPackageCache().getCacheJson();
                if (!TextUtils.isEmpty(cache)) {
                    postLocalPackageCacheUpdated(cache);
                }

                refreshChanneState();
            }
        });
    }

    /**
     * With several channels, null entries and BluetoothLegacyVCIChannel entries are skipped. A
     * single channel is passed to onChannelOpened as is, even if it is a Bluetooth one. A null or
     * empty list reports nothing.
     */
    private void refreshChanneState() {
        List<VCIChannelImpl> channels = applicationContext.getLegacyVCIDetector().getAvailableChannels();
        if (channels != null && channels.size() != 0) {
            if (channels.size() > 1) {
                for (VCIChannelImpl ch : channels) {
                    if (ch == null) {
                        continue;
                    }

                    if (ch instanceof BluetoothLegacyVCIChannel) {
                        continue;
                    }

                    onChannelOpened(ch);
                }
            } else {
                onChannelOpened(channels.get(0));
            }
        }
    }

    private void enterMainApplication(final CallbackContext callbackContext, final JSONArray args) {
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String uiIndex = UIPackageFileManager.getNewestUIDir(myCordova.getContext()) + "/index.html";
                MainActivity activity = ((MainActivity) myCordova.getActivity());
                activity.loadUrl("file://" + uiIndex);
                activity.setInMainPage(true);

                // Exclusive apps are stopped before the vehicle database copy and the upgrades
                // begin.
                ApkVirtualDiagnosisPackageManager.killExclusiveApps(applicationContext.getContext());

                applicationContext.getVehicleDatabaseManager().copyAssetDatabaseFileToReadableDirectory(); // 从assets的资源目录复制车辆数据库到可读目录

                // 检查VIN库及车型库是否已经升级
                if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) { // 如果网络可用则开始升级
                    // 1. 检查VIN库
                    Log.d("PluginCore", "start to check new version of vin database remote.");
                    applicationContext.getVinDatabaseUpgrader().upgradeIfNecessary();

                    // 2. 检查车型库
                    Log.d("PluginCore", "start to check new version of vehicle database remote.");
                    applicationContext.getVehicleDatabaseUpgrader().upgradeIfNecessary();
                }

                // Pauses this worker for 2 s between the database upgrade checks and the legacy
                // package scan. An interrupt is only logged and the sequence continues.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // 启动时扫描已安装的APP是否存在诊断包
                    applicationContext.getLocalPackageManager().scanLegacyAppInstalledPackagesIfNecessary();
                } else {
                    applicationContext.getLocalPackageManager().scanLegacyAppInstalledPackagesIfNecessary();
                }

                Log.d("PluginCore", "start to scan legacy packages.");
                // The PDF directory is emptied on every entry into the main application.
                PdfFileManager.clearPdfDir(myCordova.getActivity());

                // 启动VCI检测
                try {
                    // A second 2 s pause comes before VCI detection. Interruption is handled the
                    // same way.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 如果自动连接获取为空，则进入检测环节。
                if (null == applicationContext.getLegacyVCIDetector().detectBt()) {
                    applicationContext.getLegacyVCIDetector().startDetect();
                }
            }
        });

        // Posts message 7 to the main-thread handler 1.5 s after the background task is queued. It
        // does not wait for that task, so the handler may run while the database upgrades and
        // scans are still in progress.
        Message msg = mainThreadHandler.obtainMessage(7);
        mainThreadHandler.sendMessageDelayed(msg, 1500);
    }

    private void installLocalPackage(final CallbackContext callbackContext, final JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                LocalPackageInstaller installer = new LocalPackageInstaller();
                // checkout returns the number of packages found. The count event is sent before
                // installing, and only if an event channel exists. Nothing is installed when the
                // count is 0 or less.
                int num = installer.checkout();
                if (eventCallbackContext != null) {
                    JavascriptEvent<Integer> cacheEvent = new JavascriptEvent<>();
                    cacheEvent.setCode("LOCAL_PACKAGE_NUM");
                    cacheEvent.setData(num);
                    cacheEvent.setFrom("LocalPackageInstaller");

                    retResult(cacheEvent.toString(), true);
                }

                if (num > 0) {
                    // Debug environments install to the external package root; all others install
                    // to the internal one.
                    String targetPath = myApplication.getEnvironment().isDebug() ?
                            DiagnosticPackageFileManager.getInstalledPackageExternalRoot(myCordova.getContext()) :
                            DiagnosticPackageFileManager.getInstalledPackageRoot(applicationContext.getContext());
                    // Installs start 5 s after the count is reported. An interrupt is only logged,
                    // and the install still runs.
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    installer.install(applicationContext, targetPath);
                }
            }
        });
    }

    private void coolMethod(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // getString throws JSONException when there is no first argument, and that exception
        // propagates to the caller.
        String message = args.getString(0);
        if (message != null && message.length() > 0) {
            callbackContext.success(message);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "{\"msg\":\"wowowo\"}");
            this.eventCallbackContext.sendPluginResult(pluginResult);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void installPackages(CallbackContext callbackContext, JSONArray args) throws JSONException {
        int lengthOfArgs = args.length();
        String[] files = new String[lengthOfArgs];

        for (int i = 0; i < lengthOfArgs; ++i) {
            files[i] = args.getString(i);
        }
    }

    private void uninstallPackage(CallbackContext callbackContext, JSONArray args) throws JSONException {
        String pkgId = args.getString(0);
        // The package is uninstalled first and then added to the upgrade cache.
        this.applicationContext.getDiagnosticPackageManager().uninstall(pkgId);
        applicationContext.getDiagnosticPackageUpdaterManager().addPackageToUpgradeCache(pkgId);
    }

    private void checkActivated(CallbackContext callbackContext, JSONArray args) {
        // The activation state is returned as the string "1" or "0", not as a boolean.
        callbackContext.success(DeviceCompat.isActivated(ContextHolder.getContext()) ? "1" : "0");
    }
}
