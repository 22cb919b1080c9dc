package com.peldatix;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ApkVirtualDiagnosisPackageManager;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.localvin.VINUploader;
import com.draronex.appcore.session.MaintainDocManager;
import com.draronex.appcore.share.ShareUtils;
import com.draronex.dcloud.EmailCloudService;
import com.draronex.dcloud.RemoteServiceProxy;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.diagnostic.download.standalone.DownloadTaskManager;
import com.draronex.diagnostic.fs.PdfFileManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.diagnostic.fwcom.net.NetworkUtils;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.settings.ApplicationSettings;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class DiagnosticApplicationPlugin extends CordovaPlugin implements IDiagnosticApplicationPlugin, INetworkStateWatcherCallback {

    public static ApplicationContext applicationContext;
    public CordovaInterface myCordova;

    private MainThreadHandler mainThreadHandler;
    private VINUploader vinUploader;
    private DownloadTaskManager downloadTaskManager;
    private boolean isUndataServerTime;

    private void runDiagnosticPackageExImpl(final CallbackContext callbackContext, final String appId, final String linkMenuPackageId, final int mode, final String[] ps) {

        returnNoResult(callbackContext);

        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    //移动互联诊断包
                    if (ApkVirtualDiagnosisPackageManager.isApkVirtualDiagnosisPackage(appId)) {
                        //先发送诊断结束消息
                        DiagnosticMessage.EndMessage endMessage = new DiagnosticMessage.EndMessage();
                        endMessage.errorCode = 0;
                        endMessage.errorText = "R.text.DIAGNOSEEND";
                        endMessage.reportId = -1;
                        DiagnosticMessage msg = new DiagnosticMessage();
                        msg.setAppId(appId);
                        msg.setBody(JSON.toJSONString(endMessage));
                        msg.setCode(14);
                        onDiagnosticMessageArrived(msg);

                        //验证是否存在virtualPackage
                        if (!ApkVirtualDiagnosisPackageManager.runVirtualPackage(applicationContext, appId)) {
                            // virtual package missed
                            JavascriptEvent.ExternalApp externalApp = new JavascriptEvent.ExternalApp();
                            externalApp.appId = appId;
                            externalApp.packageName = ApkVirtualDiagnosisPackageManager.getVirtualPackageName(appId);
                            externalApp.url = ApkVirtualDiagnosisPackageManager.getVirtualPackageDownloadUrl(applicationContext, appId);

                            JavascriptEvent jsEvt = new JavascriptEvent();
                            jsEvt.setCode("EXT_APP_MISSED");
                            jsEvt.setData(externalApp);
                            jsEvt.setFrom("runEx");
                            retResult(JSON.toJSONString(jsEvt), true);
                        } else {
                            if (appId.equals("LXH_VIR_OBDPREVIEW")) {
                                Message msgToShow = mainThreadHandler.obtainMessage(3);
                                mainThreadHandler.sendMessageDelayed(msgToShow, 500);
                            } else if(appId.equals("LXH_VIR_PDF_FILE")) {
                                String path = ApkVirtualDiagnosisPackageManager.getProductManualLocalFilePath(applicationContext, appId);
                                JSONArray params = new JSONArray();
                                params.put(path);
                                params.put("");
                                openUrl(callbackContext, params);
                            }
                        }
                    } else if(TextUtils.isEmpty(linkMenuPackageId)) {
                        applicationContext.getDiagnosticPackageRunner().runEx(appId, mode, ps);
                    } else {
                        applicationContext.getDiagnosticPackageRunner().runLinkEx(appId, linkMenuPackageId, mode, ps);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void printPdf(CallbackContext callbackContext, JSONArray args) throws JSONException {

        boolean autoDeletePdf = true;

        if (args.length() >= 3) {
            autoDeletePdf = args.getBoolean(2);
        }

        final String path = args.getString(0);
        final int pages = args.getInt(1);
        returnNoResult(callbackContext);

        UMengHelper.onEvent(UMengEvent.ReportPDFPrint);
        Message msg = mainThreadHandler.obtainMessage(0);
        Bundle data = new Bundle();
        data.putString("path", path);
        data.putBoolean("printImg", autoDeletePdf);
        data.putInt("pages", pages);
        msg.setData(data);
        mainThreadHandler.sendMessage(msg);
    }

    private void sendEmail(CallbackContext callbackContext, JSONArray args) throws JSONException {

        returnNoResult(callbackContext);

        String[] attachments = null;

        String path = ParseUtils.getInstance().safeJSONArray2String(args, 3);
        if (!TextUtils.isEmpty(path) && args.length() >= 4) {
            int attLen = args.length() - 3;
            attachments = new String[attLen];
            for (int i = 0; i < attachments.length; ++i) {
                String p = args.getString(i + 3);
                attachments[i] = PrintAdapter.getCorrectFormatFilePath(p);
            }
        }

        final String subject = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        final String receives = ParseUtils.getInstance().safeJSONArray2String(args, 1);
        final String message = ParseUtils.getInstance().safeJSONArray2String(args, 2);

        final String[] finalAttachments = attachments;
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {

                UMengHelper.onEvent(UMengEvent.ReportPDFShare);

                JavascriptEvent.SendMailResult evtArguments = new JavascriptEvent.SendMailResult();

                try {
                    //1 检查网络配置
                    boolean networkOK = NetworkUtils.CheckNetwork(applicationContext.getContext());

                    if (networkOK) {
                        //1 获取邮件发送地址

                        final String sendUri = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getEmailSendUri();

                        EmailCloudService emailCloudService = new EmailCloudService(sendUri);

                        Map<String, String> emailInfo = new HashMap<String, String>();

                        Context ctx = applicationContext.getContext();
                        String model = DeviceCompat.getApplicationModel(ctx);
                        String serial = DeviceCompat.getSerialNo(ctx);//设备序列
                        String timestamp = "" + System.currentTimeMillis();
                        String token = "send@" + model + model + serial + timestamp;
                        String sign = FileUtils.getMD5FromString(token);

                        emailInfo.put("productId", model);
                        emailInfo.put("sno", serial);
                        emailInfo.put("model", model);
                        emailInfo.put("timestamp", timestamp);
                        emailInfo.put("sign", sign.toUpperCase());
                        emailInfo.put("subject", subject);
                        emailInfo.put("content", message);
                        emailInfo.put("emails", receives);

                        //更多附件
                        Map<String, String> fileData = null;
                        if(finalAttachments != null && finalAttachments.length > 0) {
                            fileData = new HashMap<String, String>();
                            for(String p : finalAttachments) {
                                fileData.put("attachments", p);
                            }
                        }
                        //2 发送邮件
                        evtArguments.state = emailCloudService.sendEmail(emailInfo, fileData);
                        if(evtArguments.state){
                            evtArguments.errorCode = 0;
                        }else{
                            evtArguments.errorCode = 10101;
                        }
                    } else {
                        evtArguments.state = false;
                        evtArguments.errorCode = 20001;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    evtArguments.state = false;
                    evtArguments.errorCode = 10101;
                    evtArguments.errorText = e.getMessage();
                }

                JavascriptEvent jsEvt = new JavascriptEvent();
                jsEvt.setFrom("MailSender");
                jsEvt.setData(evtArguments);
                jsEvt.setCode("SEND_MAIL_RESULT");

                retResult(jsEvt.toString(), true);
            }
        });
    }

    private void download(CallbackContext callbackContext, JSONArray args) {

        returnNoResult(callbackContext);

        myCordova.getThreadPool().submit(() -> {
            int errorCode = 0;
            try {
                List<String> urlList = new ArrayList<String>();
                for (int i = 0; i < args.length(); ++i) {
                    String url = args.getString(i);
                    urlList.add(url);
                }

                if (urlList.size() == 0) {
                    errorCode = 30101;
                    throw new Exception("no urls.");
                }

                String[] urls = new String[urlList.size()];
                urlList.toArray(urls);
                urlList.clear();

                if (downloadTaskManager == null) {
                    downloadTaskManager = new DownloadTaskManager(this);
                }

                DownloadParameter param = new DownloadParameter();
                param.setServiceName("UserDefined");
                param.setShowProgress(true);
                param.setTargetDir(applicationContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                param.setUrls(urls);

                if (!downloadTaskManager.addTask(param)) {
                    errorCode = 30102;
                    throw new Exception("add download task failed.");
                }
            } catch (Exception e) {
                e.printStackTrace();

                if (errorCode == 0) {
                    errorCode = 30103;
                }

                //错误了，立即通知结束
                JavascriptEvent.UserDownloadState userDownloadState = new JavascriptEvent.UserDownloadState();
                userDownloadState.canceled = false;
                userDownloadState.canceledNum = 0;
                userDownloadState.currentSize = 0L;
                userDownloadState.errorCode = errorCode;
                userDownloadState.errorText = e.getMessage();
                userDownloadState.failedNum = 0;
                userDownloadState.hasError = true;
                userDownloadState.state = "TASK_END";
                userDownloadState.successNum = 0;
                userDownloadState.totalSize = 0L;
                userDownloadState.url = null;

                JavascriptEvent jsEvt = new JavascriptEvent();
                jsEvt.setFrom("UserDefinedDownload");
                jsEvt.setData(userDownloadState);
                jsEvt.setCode("USER_DOWNLOAD_STATE");

                retResult(jsEvt.toString(), true);
            }
        });
    }

    private void uploadVin(CallbackContext callbackContext, JSONArray args) {

        returnNoResult(callbackContext);

        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent.UploadVinResult uploadVinResult = new JavascriptEvent.UploadVinResult();

            try {
                if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
                    final String json = ParseUtils.getInstance().safeJSONArray2String(args, 0);
                    if (TextUtils.isEmpty(json)) {
                        uploadVinResult.errorCode = 20107;
                        uploadVinResult.errorText = "";
                        uploadVinResult.state = false;
                    } else {
                        ReportVINServiceParameter param = JSON.parseObject(json, ReportVINServiceParameter.class);
                        if (param == null) {
                            uploadVinResult.errorCode = 20107;
                            uploadVinResult.errorText = "";
                            uploadVinResult.state = false;
                        } else {
                            OperatingResult result = applicationContext.getSessionManager().getCurrentSession();
                            if (result != null && result.Result != null && !TextUtils.isEmpty(((LoginServiceResult)result.Result).SessionID)) {
                                if (this.vinUploader == null) {
                                    this.vinUploader = new VINUploader(applicationContext.getEnvironmentBuilder(), ((LoginServiceResult)result.Result).SessionID, this);
                                }
                                param.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
                                param.SessionID = ((LoginServiceResult)result.Result).SessionID;
                                uploadVinResult.state = vinUploader.upload(param);

                                if (!uploadVinResult.state) {
                                    uploadVinResult.errorCode = 10102;
                                }
                            } else {
                                uploadVinResult.errorCode = 20004;
                                uploadVinResult.errorText = "";
                                uploadVinResult.state = false;
                            }
                        }
                    }
                } else {
                    uploadVinResult.errorCode = 10001;
                    uploadVinResult.state = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                uploadVinResult.errorCode = 20107;
                uploadVinResult.errorText = e.getMessage();
                uploadVinResult.state = false;
            }

            if (!uploadVinResult.state) {
                JavascriptEvent jsEvt = new JavascriptEvent();
                jsEvt.setFrom("VINUploader");
                jsEvt.setData(uploadVinResult);
                jsEvt.setCode("UPLOAD_VIN_RESULT");

                retResult(jsEvt.toString(), true);
            }
        });
    }

    private void openUrl(final CallbackContext callbackContext, JSONArray args) throws JSONException {

        // args[0] any Uri
        String path = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        // args[1] type
        String type = ParseUtils.getInstance().safeJSONArray2String(args, 1);

        boolean ret = false;

        if (!TextUtils.isEmpty(path)) {
            if (path.toLowerCase().endsWith(".pdf")) {
                if (path.startsWith("file://")) {
                    path = path.replace("file://", "");
                }

                String pdfTempPath = PdfFileManager.newPdfTempFileFullPath(cordova.getActivity());

                if (!TextUtils.isEmpty(pdfTempPath)) {
                    FileUtils.copyFile(path, pdfTempPath);

                    File temp = new File(pdfTempPath);
                    if (temp.exists()) {
                        path = pdfTempPath;
                    }
                }
            }

            ret = AppUtils.openUri(path, type, cordova.getActivity());
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, ret ? "1" : "0");
        result.setKeepCallback(false);

        callbackContext.sendPluginResult(result);
    }

    private void getMaintainDoc(CallbackContext callbackContext, JSONArray args) throws JSONException {
        returnNoResult(callbackContext);

        myCordova.getThreadPool().submit(() -> {
            //1 网络在线
            if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
                //2 session未打开则打开
                if (applicationContext.getSessionManager().getCurrentSession() == null) {
                    applicationContext.getSessionManager().login();
                } else {
                    applicationContext.getMaintainDocManager().getMaintainDoc();
                }
            } else {
                //回传网络错误
                final JavascriptEvent jsEvt = new JavascriptEvent();
                final MaintainDocManager.MaintainDocEventArguments evt = new MaintainDocManager.MaintainDocEventArguments();
                evt.setErrorCode(20001);

                jsEvt.setFrom("MaintainDocManager");
                jsEvt.setData(evt);
                jsEvt.setCode("MAINTAIN_DOC_DETAIL");

                retResult(jsEvt.toString(), true);
            }
        });
    }

    private void restAPI(final CallbackContext callbackContext, JSONArray args) throws JSONException {
        returnNoResult(callbackContext);

        final String url = ParseUtils.getInstance().safeJSONArray2String(args, 0);

        // args[1] parameter json
        String parameters = ParseUtils.getInstance().safeJSONArray2String(args, 1);
        // args[2] token
        String token = ParseUtils.getInstance().safeJSONArray2String(args, 2);

        //1 判断网络状态
        if (!applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {//没网，直接回传错误
            final JavascriptEvent.RestApiResult restApiResult = new JavascriptEvent.RestApiResult();
            restApiResult.data = null;
            restApiResult.errorCode = 10001;
            restApiResult.url = url;
            restApiResult.errorText = "R.text.NETWORKLOST";

            JavascriptEvent jsEvt = new JavascriptEvent();
            jsEvt.setFrom("RestSystem");
            jsEvt.setData(restApiResult);
            jsEvt.setCode("REST_API_RESULT");

            retResult(jsEvt.toString(), true);

        } else {//有网，发起请求
            myCordova.getThreadPool().submit(() -> {
                JavascriptEvent.RestApiResult restApiResult = new JavascriptEvent.RestApiResult();
                restApiResult.data = null;
                restApiResult.errorCode = 0;
                restApiResult.url = url;
                restApiResult.errorText = "";

                try {
                    restApiResult.data = RemoteServiceProxy.postWebService(url, null, 0,0);
                } catch (IOException e) {
                    e.printStackTrace();
                    restApiResult.errorCode = 20002;
                    restApiResult.errorText = e.getMessage();
                }

                JavascriptEvent jsEvt = new JavascriptEvent();
                jsEvt.setFrom("RestSystem");
                jsEvt.setData(restApiResult);
                jsEvt.setCode("REST_API_RESULT");

                retResult(jsEvt.toString(), true);
            });
        }
    }

    private void openSystemSettings(final CallbackContext callbackContext, JSONArray args) throws JSONException {

        boolean ret = false;

        String type = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        if (!TextUtils.isEmpty(type)) {
            if (type.startsWith("WIFI")) {
                //记住打开了WIFI设置
                if(type.equals("WIFI-15")){
                    this.isUndataServerTime = true;
                }
                ret = AppUtils.openWifiSetting(myCordova.getActivity());
            } else if (type.equals("BLUETOOTH")) {
                ret = AppUtils.openBluetoothSetting(myCordova.getActivity());
            }
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, ret ? "1" : "0");
        result.setKeepCallback(false);

        callbackContext.sendPluginResult(result);
    }

    public void shareFileToWechat(final CallbackContext callbackContext, JSONArray args){
        returnNoResult(callbackContext);

        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent javascriptEvent = new JavascriptEvent();
            JavascriptEvent.RestApiResult restApiResult = new JavascriptEvent.RestApiResult();
            javascriptEvent.setCode("WECHAT_SHARE_RESULT");
            javascriptEvent.setFrom("WechatShare");

            if(!ShareUtils.isInstallApp(cordova.getContext(), "com.tencent.mm")){
                restApiResult.errorCode = 20002;
                javascriptEvent.setData(restApiResult);

                DiagnosticApplicationPlugin.this.retResult(javascriptEvent.toString(), true);

                return;
            }
            String filePath = ParseUtils.getInstance().safeJSONArray2String(args, 0);
            File shareFile = new File(filePath);
            if (shareFile.exists()) {
                Log.e("SHARE_FILE_PATH", shareFile.getAbsolutePath());
                ShareUtils.shareWechatFriend(cordova.getActivity(), shareFile);
            }else {
                restApiResult.errorCode = 40001;
                javascriptEvent.setData(restApiResult);

                DiagnosticApplicationPlugin.this.retResult(javascriptEvent.toString(), true);
            }
        });
    }

    private void openGuide(final CallbackContext callbackContext){
        boolean ret = false;
        int needShowHelp = 1;

        //仅支持普通模式
        if(DeviceCompat.getDeviceType(myCordova.getActivity()) == DeviceCompat.DeviceType.Normal) {
            needShowHelp = 0;
            ret = AppUtils.openGuide(myCordova.getActivity());
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, ret ? "1" : "0");
        result.setKeepCallback(false);

        callbackContext.sendPluginResult(result);

        if(needShowHelp == 0){
            Message msg = mainThreadHandler.obtainMessage(3);
            mainThreadHandler.sendMessageDelayed(msg, 500);
        }
    }

    private void installMasterApp(CallbackContext callbackContext, JSONArray args){
        returnNoResult(callbackContext);

        myCordova.getThreadPool().submit(() -> {
            try {
                String filePath = args.getString(0);
                boolean isSlent = args.getBoolean(1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!isSlent) {
                        boolean canRequest = myCordova.getActivity().getPackageManager().canRequestPackageInstalls();
                        if (!canRequest) {
                            applicationContext.getAppDownloadAndInstaller().install(filePath, true);

                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            startActivityForResult(intent, 1990);
                        } else {
                            applicationContext.getAppDownloadAndInstaller().install(filePath, isSlent);
                        }
                    } else {
                        applicationContext.getAppDownloadAndInstaller().install(filePath, isSlent);
                    }
                }else {
                    applicationContext.getAppDownloadAndInstaller().install(filePath, isSlent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    //开始自检
    private void startSelfTest(final CallbackContext callbackContext, JSONArray nothing) {
        //异步返回
        returnNoResult(callbackContext);

        myCordova.getThreadPool().submit(() -> {
            boolean succeeded = applicationContext.getDiagnosticPackageRunner().runSelfTest();

            JavascriptEvent selfTestEvent = new JavascriptEvent();
            selfTestEvent.setCode("SELF_TEST_STATE");
            selfTestEvent.setData(succeeded);
            selfTestEvent.setFrom("DAVMService");

            retResult(selfTestEvent.toString(), true);
        });
    }

    //停止自检
    private void stopSelfTest(final CallbackContext callbackContext, JSONArray nothing) {
        //异步返回
        returnNoResult(callbackContext);

        myCordova.getThreadPool().submit(() -> {
            applicationContext.getDiagnosticPackageRunner().stopSelfTest();
        });
    }

    //获取深度体验剩余次数
    private void getTryoutTimes(CallbackContext callbackContext, JSONArray nothing) {
        //异步返回
        returnNoResult(callbackContext);

        myCordova.getThreadPool().submit(() -> {

            int reservedTimes = -1;
            if(!DeviceCompat.isActivated(applicationContext.getContext())) {
                int maxTimes = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getTryoutTimes().intValue();
                int usedTimes = applicationContext.getDiagnosticPackageRunner().getTryoutManager().getTryoutTimes("ANY_DIAGNOSIS_PACKAGE");
                reservedTimes = maxTimes - usedTimes;
            }

            JavascriptEvent jsEvt = new JavascriptEvent();
            jsEvt.setCode("RESERVED_TRYOUT_TIMES");
            jsEvt.setData(reservedTimes);
            jsEvt.setFrom("TryoutManager");

            retResult(jsEvt.toString(), true);
        });
    }

    private void clearActive(CallbackContext callbackContext){
        ApplicationSettings settings = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();
        settings.getUserProfile().setSerialNo("");
        settings.getUserProfile().setDeviceID("");
        settings.getUserProfile().setTel("");
        boolean ret = settings.persist();
        if(ret){
            //持久化sno
            DeviceCompat.setSerialNo(applicationContext.getContext(), "");

            //持久化device id
            DeviceCompat.setDeviceID(applicationContext.getContext(), "");
        }

        retResult(callbackContext, "" + ret, false);
    }
}
