package com.peldatix;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.app.AppDownloadAndInstallState;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.dcloud.UICloudService;
import com.draronex.dcloud.models.AccountActivateParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.download.standalone.DownloadTaskManager;
import com.draronex.diagnostic.dpack.v1.DiagnosticPackageParserV1;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.settings.ApplicationSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class DiagnosticApplicationPlugin extends CordovaPlugin implements IDiagnosticApplicationPlugin, INetworkStateWatcherCallback {

    public CordovaInterface myCordova;
    public static ApplicationContext applicationContext;

    private CallbackContext eventCallbackContext;
    private MainThreadHandler mainThreadHandler;
    private DiagnosticApplication myApplication;
    private CallbackContext currentCallback = null;

    private DownloadTaskManager downloadTaskManager;

    private void RepairDownload(final  CallbackContext callbackContext, JSONArray data) {

        // The argument gets ".pdf" appended, and only the part after the last '/' is used as the
        // local name. For example, "x/y/manual" gives "manual.pdf". With no '/', lastIndexOf
        // returns -1, so the whole string is kept.
        final String file = ParseUtils.getInstance().safeJSONArray2String(data, 0) + ".pdf";
 
        String fileName = file.substring(file.lastIndexOf("/") + 1);

        boolean isFind = false;

        // 读取之前保存到文件
        String[] fileList = new File(applicationContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()).list();

        for (String f : fileList) {
            if (f.equals(fileName)) {
                isFind = true;
                break;
            }
        }

        // If the PDF is already in the downloads directory, it is opened directly. The caller gets
        // "1" or "0" for the open result, and currentCallback also receives
        // EVENT_VERSION_PDF_RESULT.
        if (isFind) {

            boolean isSuccess = AppUtils.openUri(applicationContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fileName, "2", ContextHolder.getContext());
            PluginResult result1 = new PluginResult(PluginResult.Status.OK, isSuccess ? "1" : "0");
            result1.setKeepCallback(false);
            callbackContext.sendPluginResult(result1);

            JavascriptEvent j = new JavascriptEvent();
            j.setCode("EVENT_VERSION_PDF_RESULT");
            j.setData("正在打开文件");

            this.retResult(this.currentCallback, j.toString(), true);

        }else{
            // A missing file is downloaded on the Cordova thread pool. Failures come back only as
            // a USER_DOWNLOAD_REPAIRDOWNLOAD event with state TASK_END, not through
            // callbackContext.
            myCordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {

                    int errorCode = 0;

                    try{


                        JSONArray data1 = new JSONArray();

                        data1.put(file);

                        List<String> urls = new ArrayList<String>();

                        for (int i = 0; i < data1.length(); i++) {
                            urls.add(data1.getString(i) );
                        }

                        // Error codes: 30101 means no URL, 30102 means the task was rejected, and
                        // 30103 covers any other exception (set in the catch block).
                        if (urls.size() == 0) {
                            errorCode = 30101;
                            throw new Exception("no urls.");
                        }

                        String[] array = new String[urls.size()];
                        urls.toArray(array);
                        urls.clear();

                        // The task manager is created on first use and reused by later calls.
                        if (downloadTaskManager == null) {
                            downloadTaskManager = new DownloadTaskManager(DiagnosticApplicationPlugin.this);
                        }

                        DownloadParameter downloadParameter = new DownloadParameter();
                        downloadParameter.setServiceName("UserDefined");
                        downloadParameter.setShowProgress(true);
                        downloadParameter.setTargetDir(applicationContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                        downloadParameter.setUrls(array);

                        boolean isOK = downloadTaskManager.addTask(downloadParameter);
                        if (!isOK) {
                            errorCode = 30102;
                            throw new Exception("add download task failed.");
                        }

                    } catch (Exception ex) {

                        ex.printStackTrace();

                        // Code 0 means the exception did not come from one of the checks above, so
                        // it is reported as 30103.
                        if (errorCode == 0) {
                            errorCode = 30103;
                        }

                        JavascriptEvent.UserDownloadState state = new JavascriptEvent.UserDownloadState();
                        state.canceled = false;
                        state.canceledNum = 0;
                        state.currentSize = 0;
                        state.errorCode = errorCode;
                        state.errorText = ex.getMessage();
                        state.failedNum = 0;
                        state.hasError = true;
                        state.state = "TASK_END";
                        state.successNum = 0;
                        state.totalSize = 0;
                        state.url = null;

                        JavascriptEvent j = new JavascriptEvent<JavascriptEvent.UserDownloadState>();
                        j.setFrom("UserDefinedDownload");
                        j.setData(state);
                        j.setCode("USER_DOWNLOAD_REPAIRDOWNLOAD");

                        retResult(j.toString(), true);

                    }

                }
            });

        }



    }



    private void loginDownload(final CallbackContext callbackContext, final JSONArray data) {

        // The JS callback is closed right away. The login result arrives later as an
        // EVENT_USER_ADVANCED_LOGIN event on the event channel.
        this.returnNoResult(callbackContext);

        cordova.getThreadPool().submit(() -> {
            String dataStr = ParseUtils.getInstance().safeJSONArray2String(data, 0);
            String accountNumber = ParseUtils.getInstance().safeString2JSONObject(dataStr, "accountNumber");
            String accountPassword = ParseUtils.getInstance().safeString2JSONObject(dataStr, "accountPassword");

            //进行登录
            String deviceId = DeviceCompat.getSerialNo(applicationContext.getContext());
            String loginResult =  applicationContext.getEcuDataManager().login(accountNumber, accountPassword, deviceId);
            JavascriptEvent successEvent = new JavascriptEvent();
            successEvent.setCode("EVENT_USER_ADVANCED_LOGIN");
            successEvent.setData(loginResult);
            retResult(successEvent.toString(), true);

        });
    }

    private void bindSerialNo(CallbackContext callbackContext, JSONArray data) throws JSONException {
        // The callback is closed before binding, so the caller learns nothing about whether the
        // bind succeeded.
        this.returnNoResult(callbackContext);
        String serialNo = ParseUtils.getInstance().safeJSONArray2String(data, 0);
        applicationContext.getBoschVdiManager().bindSerialNo(serialNo);
    }

    /**
     * private methods
     */
    private void quitApp(CallbackContext callbackContext, JSONArray data) {
        // Message 3 is handled on the main thread after 200 ms, so this call returns before the
        // app quits. The caller gets no plugin result.
        Message message = mainThreadHandler.obtainMessage(3);
        mainThreadHandler.sendMessageDelayed(message, 200);
    }

    /**
     * Process UI download completed result.
     * @param errorCode
     * @param errorText
     * @param success
     * @param path
     */
    private void processCheckUICompletedResult(int errorCode, String errorText, boolean success, String path) {
        // When the UI download fails but a newer UI already exists locally, that path is reported
        // as a success with code 0.
        if (errorCode > 0) {
            String tempPath = getLocalNewestUI();
            if (!TextUtils.isEmpty(tempPath)) {
                errorCode = 0;
                errorText = "ok";
                success = true;
                path = tempPath;
            }
        }

        JavascriptEvent.PackageInstallResult result = new JavascriptEvent.PackageInstallResult();
        result.errorText = errorText;
        result.errorCode = errorCode;
        result.success = success;
        result.path = path;

        JavascriptEvent message = new JavascriptEvent();
        message.setFrom("downloadAndInstallUI");
        message.setData(result);
        message.setCode("UI_INSTALL_RESULT");

        this.retResult(message.toString(), true);
    }

    private void sendDownloadProgressChangedEvent(DownloadNotification notification) {
        // Progress notifications are dropped when no front end has registered for events.
        if (this.eventCallbackContext == null) return;
        JavascriptEvent.DownloadProgressResult r = new JavascriptEvent.DownloadProgressResult();
        r.currentSize = notification.getCurrentSize();
        r.owner = notification.getServiceName();
        r.totalSize = notification.getTotalSize();
        r.url = notification.getUrl();
        r.progress = notification.getProgress();

        JavascriptEvent j = new JavascriptEvent();
        j.setCode("DOWNLOAD_PROGRESS_RESULT");
        j.setData(r);
        j.setFrom("downloader");

        retResult(j.toString(), true);
    }

    /**
     * 返回无结果的
     * @param callbackContext
     */
    private void returnNoResult(CallbackContext callbackContext) {

        // A null callback is ignored. NO_RESULT with keepCallback false closes the JS callback
        // without a value.
        if (callbackContext == null) return;

        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);

    }

    /**
     * 获取车辆节点
     * @param root
     * @return
     */
    private DiagnosticPackageMenuNode getVehiclesNode(DiagnosticPackageMenuNode root) {
        // Depth-first search for the first node whose text is "Vehicles". Each node's direct
        // children are compared before descending into that child. Returns null when nothing
        // matches.
        if (root == null) {

            return null;
        }

        if (root.getText().equals("Vehicles")) {

            return root;
        }

        if (root.getChildren() == null || root.getChildren().size() == 0) {

            return null;
        }

        DiagnosticPackageMenuNode node = null;
        for (DiagnosticPackageMenuNode n : root.getChildren()) {
            if (n.getText().equals("Vehicles")) {
                node = n;
                break;
            }

            node = getVehiclesNode(n);
            if (node != null) break;
        }

        return node;
    }

    /**
     * 修复低于V4.0.3的软件版本的功能配置pdf无路径的问题
     * @param root
     */
    private void fixFunctionPdfFileForVersionLowerThan_V4_0_3(DiagnosticPackageMenuNode root) {
        if (root == null) {

            return;
        }

        int diagnosticVersionCode = AppUtils.getVersionCode(applicationContext.getContext());

        // The fix is applied to every tree passed in; the version code read above does not gate
        // it.
        fixFunctionPdfFile(root);
    }

    /**
     * Fills in the missing function pdf path of SchemaV1 packages below the given node.
     * @param root
     */
    private void fixFunctionPdfFile(DiagnosticPackageMenuNode root) {

        if (root == null) {

            return;
        }

        // Type 0 nodes are only walked into. Type 1 nodes carry package info and are the only ones
        // that get changed.
        if (root.getType() == 0) {
            if (root.getChildren() == null || root.getChildren().size() == 0) {

                return;
            }

            for (DiagnosticPackageMenuNode n : root.getChildren()) {
                fixFunctionPdfFile(n);
            }

        } else if (root.getType() == 1) {

            if (root.getPackageInfo() == null) {

                return;
            }

            // Only SchemaV1 packages whose function PDF path is empty are filled in. An existing
            // path is never overwritten.
            if (!root.getPackageInfo().getSchema().equals("SchemaV1")) {

                return;
            }

            if (!TextUtils.isEmpty(root.getPackageInfo().getFuncPdfPath())) {

                return;
            }

            File dir = new File(root.getPackageInfo().getInstallPath());
            // The selected culture is converted with reverseCulture before the lookup. If no PDF
            // is found, the path stays empty.
            String culture = MiscUtils.reverseCulture(root.getPackageInfo().getSelectedCulture());
            File pdfFile = DiagnosticPackageParserV1.findOutFunctionPdfFile(dir, culture);
            if (pdfFile != null) {
                root.getPackageInfo().setFuncPdfPath(pdfFile.getAbsolutePath());
            }
        }
    }

    /**
     * DiagnosticUserMessage: DiagnosticPath
     * @param path
     */
    private void processDiagnosticUserMessageForDiagnosticPath(String path) {
        Log.d("PluginCore", "diag path:" + path);

        JavascriptEvent event = new JavascriptEvent();
        event.setCode("DIAGNOSTIC_PATH");
        event.setData(path);
        event.setFrom("DAVMService");
        retResult(event.toString(), true);
    }

    /**
     * DiagnosticUserMessage: ScanningVinBegin
     */
    private void processDiagnosticUserMessageForScanningVinBegin() {
        Log.d("PluginCore", "vin scan begin");

        JavascriptEvent event = new JavascriptEvent();
        event.setCode("VIN_SCAN_BEGIN");
        event.setData("");
        event.setFrom("DAVMService");
        retResult(event.toString(), true);
    }

    /**
     * DiagnosticUserMessage: ScanningVinEnd
     * @param vin
     */
    private void processDiagnosticUserMessageForScanningVinEnd(String vin) {
        Log.d("PluginCore", "scanned vin:" + vin);
        JavascriptEvent event = new JavascriptEvent();
        event.setCode("VIN_SCAN_END");
        event.setData(vin);
        event.setFrom("DAVMService");
        retResult(event.toString(), true);
    }

    /**
     * DiagnosticUserMessage: VinDetail
     * @param model
     */
    private void processDiagnosticUserMessageForVinDetail(String model) {
        Log.d("PluginCore", "vin detail:" + model);

        DiagnosticMessage.VinDetailMessage detail = null;
        // An empty model sends the event with null data instead of parsing it.
        if (!TextUtils.isEmpty(model)) {
            detail = JSON.parseObject(model, DiagnosticMessage.VinDetailMessage.class);
        }

        JavascriptEvent event = new JavascriptEvent();
        event.setCode("VIN_DETAIL");
        event.setFrom("DiagnosticPackageRunner");
        event.setData(detail);
        retResult(event.toString(), true);
    }

    /**
     * 自检结果消息编号
     * @param selfTestResult: 自检结果集合（json）
     */
    private void processDiagnosticUserMessageForSelfTestResultNew(String selfTestResult)
    {
        JavascriptEvent event = new JavascriptEvent();
        event.setCode("EVENT_SELF_TEST_RESULT_NEW");
        event.setData(selfTestResult);
        // Unlike the per-item self-test event, this one goes to currentCallback rather than the
        // general event channel.
        retResult(this.currentCallback, event.toString(), true);
    }

    /**
     * DiagnosticUserMessage: SelfTestResult
     * @param item
     * @param result
     */
    private void processDiagnosticUserMessageForSelfTestResult(int item, boolean result) {

        Log.d("PluginCore", "self testing for " + item + ":" + (result ? "PASS" : "NOT PASS"));
        JavascriptEvent.SelfTestItemResult selfTestItemResult = new JavascriptEvent.SelfTestItemResult();
        selfTestItemResult.item = item;
        selfTestItemResult.state = result;

        JavascriptEvent event = new JavascriptEvent();
        event.setCode("SELF_TEST_RESULT");
        event.setFrom("DiagnosticPackageRunner");
        event.setData(selfTestItemResult);
        retResult(event.toString(), true);
    }

    /**
     * 删除ECU数据本地备份数据
     * @param callbackContext
     * @param data
     * @throws JSONException
     */
    private void delEcuDataLocalBackups(CallbackContext callbackContext, JSONArray data) throws JSONException {
        // Expects the first array element to be an object with "path"; otherwise this throws
        // JSONException. The caller receives "1" or "0".
        String path = data.getJSONObject(0).getString("path");
        boolean result = applicationContext.getEcuDataManager().delEcuDataLocalBackups(path);

        PluginResult result1 = new PluginResult(PluginResult.Status.OK, result ? "1" : "0");
        result1.setKeepCallback(false);
        callbackContext.sendPluginResult(result1);

    }

    /**
     * 激活
     */
    private void activateInformation(String data) {

        String hwid = DeviceCompat.getHwidParameter();
        String isAccount = ParseUtils.getInstance().safeString2JSONObject(data, "isAccount");
        String isEmail = ParseUtils.getInstance().safeString2JSONObject(data, "isEmail");
        // If the system settings hold no serial number, a timestamp-based one is used instead, so
        // it differs on every call.
        String serialNo = Settings.System.getString(applicationContext.getContext().getContentResolver(), "draronex_serialno");

        if (TextUtils.isEmpty(serialNo)) {
            serialNo = "draronex_" + System.currentTimeMillis();
        }

        AccountActivateParameter parameter = new AccountActivateParameter(hwid, isEmail, serialNo, isAccount);

        String uri = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudCheckUIUri();

        UICloudService service = new UICloudService(uri);

        StateResult result = service.activateAccount(parameter);

        int state = 0;

        // State becomes 1 only when the cloud returns a non-empty id and storing it locally
        // succeeds. This also guarantees a non-empty id for the write loop there.
        if (result != null && !TextUtils.isEmpty((String) result.data)) {
            boolean success = doSomethingAfterAccountActivate((String)result.data);

            if (success) {
                state = 1;
            }
        }

        JavascriptEvent<Integer> event = new JavascriptEvent();
        event.setData(state);
        Log.i("PluginCore", "account activate result. " + event.getData());
        event.setCode("EVENT_ACTIVATECALL_BACK");
        event.setFrom("activateInformation");

        // The result is sent to the front end before the settings are saved and processes are
        // killed.
        retResult(this.currentCallback, event.toString(), true);

        //激活成功后的逻辑
        if (state != 0) {
            ApplicationSettings settings = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();
            settings.getUserProfile().setDeviceID((String)result.data);
            settings.persist();

            applicationContext.getSessionManager().forceLogin();

            ActivityManager am = (ActivityManager) myApplication.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses= am.getRunningAppProcesses();
            int initPid = -1;
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals("com.d.padinitwizard")) {
                    initPid = appProcess.pid;
                    android.os.Process.killProcess(appProcess.pid);
                    break;
                }
            }

            android.os.Process.killProcess(initPid);

            am = (ActivityManager) myApplication.getSystemService(Context.ACTIVITY_SERVICE);
            am.restartPackage("com.d.padinitwizard");

        }

    }

    /**
     * 账户激活成功后做一些事情
     * @param id
     */
    private boolean doSomethingAfterAccountActivate(String id) {
        // Returns false only when there is no application context. Otherwise it always returns
        // true.
        if (applicationContext == null) {
            return false;
        }

        ContentResolver cr = applicationContext.getContext().getContentResolver();
        // The write is repeated until a non-empty value reads back. The id must therefore be
        // non-empty, or the loop never ends.
        do {
            Settings.System.putString(cr, "draronex_deviceid", id);
        } while (TextUtils.isEmpty(Settings.System.getString(cr, "draronex_deviceid")));

        long valueTime = new Date().getTime();
        Settings.System.putLong(cr, "draronex_activetime", valueTime);
        Settings.System.putInt(cr, "draronex_isactivated", 1);
        //最后同步时间设置成当前激活时间
        Settings.System.putLong(cr, "draronex_lastsynctime", new Date().getTime());

        return true;
    }

    public <T> void notifyEventToFrontEndpoint(JavascriptEvent<T> event) {
        // Events sent this way go out through the shared event channel and keep the callback
        // alive.
        this.retResult(event.toString(), true);
    }

    @Override
    public void checkApplicationCompleted(OperatingResult<CheckAppVersionServiceResult> result, boolean isAutoCheck) {
        // A failed check, no upgrade, or expired authorization all end here. Automatic checks stay
        // silent; a manual check reports 20003 "DO NOT NEED UPDATE".
        if (result == null || result.ErrorCode != 0 || !result.Result.NeedUpgrade
                || applicationContext.getSessionManager().isAuthorizationExpires()) {
            if (isAutoCheck) {
                // nothing to do now

            } else {
                updateReturn("updateVersionAction", "VERSION_CHECK_RESULT", 20003, "DO NOT NEED UPDATE");
            }

            return;
        }

        if (result.Result.NeedUpgrade != null && result.Result.NeedUpgrade) {

            // The new version is announced with zero sizes and success false. Only the
            // description, version and URL from the cloud result carry data.
            AppDownloadAndInstallState state = AppDownloadAndInstallState.newInstance();
            state.setErrorCode(0);
            state.setErrorText("");
            state.setPackageName(state.getPackageName());
            state.setCurrentSize(0);
            state.setState("DOWNLOADED");
            state.setSuccess(false);
            state.setTotalSize(0);
            state.setDescription(result.Result.Description);
            state.setVersion(result.Result.NewVersion);
            state.setUrl(result.Result.URL);

            JavascriptEvent event = new JavascriptEvent();
            event.setFrom("AppDownloadAndInstaller");
            event.setData(state);
            event.setCode("NEW_APP_PREPARED");
            retResult(event.toString(), true);
        }
    }

    @Override
    public void checkDiagnosticCompleted(OperatingResult<List<UpdateSoftWithSecurity>> result) {
        // stop signal listening
        applicationContext.getNetworkInterfaceManager().isStartSignalListion(false);

        // Signal listening is stopped before this check, so it stops even when no front end is
        // listening for events.
        if (eventCallbackContext == null) return;

        // Only a failed check produces an event here. A successful result (ErrorCode 0) sends
        // nothing to the front end.
        if (result == null || result.ErrorCode != 0) {
            JavascriptEvent event = new JavascriptEvent<>();
            event.setFrom("updateDiagnosticPackages");
            event.setCode("LOAD_DIAGNOSIS_PACKAGE_RESULT");
            OperatingResult<Void> returnResult = new OperatingResult();

            if (result == null) {
                returnResult.ErrorCode = 20001;
            } else {
                // These four codes are shared with other callers and are forwarded as they are.
                // Every other positive code is remapped into the 202xx range below.
                switch (result.ErrorCode) {
                    case 20001:
                    case 20009:
                    case 20010:
                    case 20011:
                        returnResult.ErrorCode = result.ErrorCode;
                        break;
                    default:
                        if (result.ErrorCode > 0) {
                            // Adds (code - 5) + 20201 to the fresh result's code. For example,
                            // cloud code 7 adds 20203. Zero and negative codes never reach this
                            // branch's addition, so they leave the fresh code unchanged.
                            returnResult.ErrorCode += (result.ErrorCode - 5) + 20201;
                        }
                        break;
                }
            }

            event.setData(returnResult);
            retResult(event.toString(), true);
        }
    }

    @Override
    public void loginCompleted(OperatingResult<LoginServiceResult> loginResult) {
        // Without a registered event channel the login result is dropped and not mapped.
        if (eventCallbackContext == null) return;

        JavascriptEvent event = new JavascriptEvent<>();
        event.setFrom("login");
        event.setCode("LOGIN_RESULT");

        // cannot visit network
        if (loginResult == null) {
            // A null result means the cloud could not be reached. It is reported as 20001
            // ERR_CLOUD_CONNECTION_LOST.
            loginResult = new OperatingResult();
            loginResult.ErrorCode = 20001; // err cloud connection lost
            loginResult.Message = "ERR_CLOUD_CONNECTION_LOST";
        } else if (loginResult.ErrorCode > 0) {
            // shift error code into the login error range

            if (loginResult.ErrorCode < 20101) {
                // Login codes below 20101 are moved into the login range by adding 20100, so 3
                // becomes 20103. Codes already at 20101 or above pass through unchanged, and so do
                // negative codes.
                loginResult.ErrorCode += 20100;
            }
        }

        event.setData(loginResult);
        retResult(event.toString(), true);
    }
}
