package com.peldatix;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.app.AppDownloadAndInstallState;
import com.draronex.appcore.battery.BatteryEntity;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.appcore.localpack.LocalPackageManager;
import com.draronex.appcore.localvin.VINUploader;
import com.draronex.appcore.session.MaintainDocManager;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyClientBaseImpl;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

/**
 * This class bridges native events to the web page. Each handler wraps its data in a
 * JavascriptEvent with a from/code pair that the page dispatches on, then passes it to retResult
 * with true.
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin implements IDiagnosticApplicationPlugin, INetworkStateWatcherCallback {

    /**
     * Application Context
     */
    public static ApplicationContext applicationContext = null;
    /**
     * Its thread pool runs the ECU QC list callback.
     */
    public CordovaInterface myCordova;
    /**
     * 是否请求服务器时间
     */
    private boolean isUndataServerTime;
    /**
     * These are stamped onto every operating record saved by saveRecord.
     */
    private String diagnosePackageName;
    private String diagnosePackageVersion;

    /**
     * 当下载开始的时候触发该事件。
     *
     * @param downloader 执行下载的下载器。
     * @param state      下载的状态。
     */
    @Override
    public void onDownloadStart(DownloaderBase downloader, DownloadNotification state) {
        // At start no sizes or counts are known, so they are all zero and no error text is set.
        JavascriptEvent.UserDownloadState userDownloadState = new JavascriptEvent.UserDownloadState();
        userDownloadState.canceled = state.isCanceled();
        userDownloadState.canceledNum = 0;
        userDownloadState.currentSize = 0;
        userDownloadState.errorCode = 0;
        userDownloadState.failedNum = 0;
        userDownloadState.hasError = false;
        userDownloadState.state = "START";
        userDownloadState.successNum = 0;
        userDownloadState.totalSize = 0;
        userDownloadState.url = state.getUrl();

        JavascriptEvent<JavascriptEvent.UserDownloadState> event = new JavascriptEvent<>();
        event.setFrom("UserDefinedDownload");
        event.setData(userDownloadState);
        event.setCode("USER_DOWNLOAD_STATE");
        retResult(event.toString(), true);
    }

    /**
     * 当下载进度发生改变进度发生改变触发该事件。
     *
     * @param downloader 执行下载的下载器。
     * @param state      下载的状态。
     */
    @Override
    public void onDownloadProgressChanged(DownloaderBase downloader, DownloadNotification state) {
        JavascriptEvent.UserDownloadState userDownloadState = new JavascriptEvent.UserDownloadState();
        userDownloadState.canceled = state.isCanceled();
        userDownloadState.canceledNum = 0;
        userDownloadState.currentSize = state.getCurrentSize();
        userDownloadState.errorCode = state.getErrorCode();
        userDownloadState.errorText = state.getErrorText();
        userDownloadState.failedNum = 0;
        userDownloadState.hasError = state.isHasError();
        userDownloadState.state = "PROGRESS";
        userDownloadState.successNum = 0;
        userDownloadState.totalSize = state.getTotalSize();
        userDownloadState.url = state.getUrl();

        JavascriptEvent<JavascriptEvent.UserDownloadState> event = new JavascriptEvent<>();
        event.setFrom("UserDefinedDownload");
        event.setData(userDownloadState);
        event.setCode("USER_DOWNLOAD_STATE");
        retResult(event.toString(), true);
    }

    /**
     * 当下载完成的时候触发该事件。
     *
     * @param downloader 执行下载的下载器。
     * @param state      下载的状态。
     */
    @Override
    public void onDownloadCompleted(DownloaderBase downloader, DownloadNotification state) {
        JavascriptEvent.UserDownloadState userDownloadState = new JavascriptEvent.UserDownloadState();
        userDownloadState.canceled = state.isCanceled();
        userDownloadState.canceledNum = 0;
        userDownloadState.currentSize = state.getCurrentSize();
        userDownloadState.errorCode = state.getErrorCode();
        userDownloadState.errorText = state.getErrorText();
        userDownloadState.failedNum = 0;
        userDownloadState.hasError = state.isHasError();
        userDownloadState.state = "COMPLETED";
        userDownloadState.successNum = 0;
        userDownloadState.totalSize = state.getTotalSize();
        userDownloadState.url = state.getUrl();
        // The target file is reported only for a download that was neither canceled nor failed.
        if (!userDownloadState.canceled && !userDownloadState.hasError) {
            // The target path is the app's external Downloads directory plus everything after the
            // URL's last '/'. Example: a URL ending in "/pkg/update.zip" gives
            // "<downloads>/update.zip". A URL with no '/' gives index -1 + 1 = 0, so the whole URL
            // is used as the file name.
            userDownloadState.targetFile = applicationContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + userDownloadState.url.substring(userDownloadState.url.lastIndexOf("/") + 1);
        }

        JavascriptEvent<JavascriptEvent.UserDownloadState> event = new JavascriptEvent<>();
        event.setFrom("UserDefinedDownload");
        event.setData(userDownloadState);
        event.setCode("USER_DOWNLOAD_STATE");
        retResult(event.toString(), true);
    }

    /**
     * VIN上传时触发。
     *
     * @param state VIN上传的状态信息。
     */
    @Override
    public void onVINUploaderStateChanged(VINUploader.VINUploaderState state) {
        JavascriptEvent.UploadVinResult uploadVinResult = new JavascriptEvent.UploadVinResult();
        uploadVinResult.errorCode = state.errorCode;
        uploadVinResult.errorText = state.errorText;
        // Success is derived only from the error code being zero.
        uploadVinResult.state = state.errorCode == 0;

        JavascriptEvent<JavascriptEvent.UploadVinResult> event = new JavascriptEvent<>();
        event.setFrom("VINUploader");
        event.setData(uploadVinResult);
        event.setCode("UPLOAD_VIN_RESULT");
        retResult(event.toString(), true);
    }

    /**
     * 维修手册详细信息准备就绪时触发该事件。
     *
     * @param args 维修手册的详细信息。
     */
    @Override
    public void onMaintainDocPrepared(MaintainDocManager.MaintainDocEventArguments args) {
        JavascriptEvent<MaintainDocManager.MaintainDocEventArguments> event = new JavascriptEvent<>();
        event.setFrom("MaintainDocManager");
        event.setData(args);
        event.setCode("MAINTAIN_DOC_DETAIL");
        retResult(event.toString(), true);
    }

    /**
     * 应用APP包下载状态发生改变时触发该事件。
     *
     * @param state APP下载安装状态信息。
     */
    @Override
    public void onDownloadAndInstallAppStateChanged(AppDownloadAndInstallState state) {
        // Only the "DOWNLOADED" state reaches the page. All other install states are dropped here.
        if (state.getState().equals("DOWNLOADED")) {
            JavascriptEvent<AppDownloadAndInstallState> event = new JavascriptEvent<>();
            event.setFrom("AppDownloadAndInstaller");
            event.setData(state);
            event.setCode("NEW_APP_PREPARED");
            retResult(event.toString(), true);
        }
    }

    /**
     * 当安装本地包的状态发生改变时触发该事件。
     *
     * @param copyInstallStateChangedEvent 本地包安装状况。
     */
    @Override
    public void onLocalPackageCopyInstallStateChanged(LocalPackageManager.LocalPackageManageEvent copyInstallStateChangedEvent) {
        JavascriptEvent<LocalPackageManager.LocalPackageManageEvent> event = new JavascriptEvent<>();
        event.setFrom("LocalPackageCopy");
        event.setData(copyInstallStateChangedEvent);
        event.setCode("LOCAL_PACKAGE_COPY");
        Log.d("PluginCore", "copying installation event " + copyInstallStateChangedEvent.getEvent() + " for " + copyInstallStateChangedEvent.getCopySource());
        // A stop event resets the updater manager. A zero error code resets it again and also
        // invalidates the local package cache, so one event can trigger both. The event is posted
        // only after the reset, so the page never sees it before the cache is cleared.
        if (copyInstallStateChangedEvent.getEvent().equals("COPY_INSTALL_STOP")) {
            applicationContext.getDiagnosticPackageUpdaterManager().reset(false);
        }

        if (copyInstallStateChangedEvent.getErrorCode() == 0) {
            Log.d("PluginCore", "reset package cache for copying installation completed.");
            applicationContext.getDiagnosticPackageUpdaterManager().reset(false);
            applicationContext.getLocalPackageCache().invalidate();

        }

        retResult(event.toString(), true);
    }

    /**
     * 当蓝牙状态发生改变时触发该事件。
     *
     * @param state 蓝牙状态。
     */
    @Override
    public void onBluetoothStateChanged(int state) {
        JavascriptEvent<Integer> event = new JavascriptEvent<>();
        event.setFrom("BluetoothWatcher");
        event.setData(state);
        event.setCode("BLUETOOTH_STATE");
        retResult(event.toString(), true);
    }

    /**
     * 当上报位置信息时触发。
     *
     * @param errorCode 上报结果。
     */
    @Override
    public void onReportLocationCompleted(boolean errorCode) {
        Log.d("PluginCore", "report location " + errorCode);
    }

    /**
     * 获取指定路径下的列表时触发该方法
     *
     * @param stateResult
     */
    @Override
    public void onECUDataListFileCompleted(StateResult<ListFileResult> stateResult) {
        JavascriptEvent<JavascriptEvent.ECUDataListFileResult> event = new JavascriptEvent<>();
        JavascriptEvent.ECUDataListFileResult listFileResult = new JavascriptEvent.ECUDataListFileResult();
        listFileResult.errorCode = 0;
        listFileResult.errorText = null;
        event.setFrom("listFile");
        event.setCode("ECU_DATA_LIST_FILE");
        event.setData(listFileResult);
        // A missing result is reported as code 20002 with no data. Otherwise the server code is
        // passed through, and paging fields are copied only when data is present.
        if (stateResult == null) {
            listFileResult.errorCode = 20002;
        } else {
            listFileResult.errorCode = stateResult.code;
            if (stateResult.data != null) {
                listFileResult.parent_abs_path = stateResult.data.parent_abs_path;
                listFileResult.commonPrefixes = stateResult.data.commonPrefixes;
                listFileResult.marker = stateResult.data.marker;
                listFileResult.maxKeys = stateResult.data.maxKeys;
                listFileResult.nextMarker = stateResult.data.nextMarker;
                listFileResult.objectSummaries = stateResult.data.objectSummaries;
            }
        }
        // The event is serialized before the summaries are cleared, so the JSON already sent still
        // holds them.
        retResult(event.toString(), true);
        // 释放引用
        if (listFileResult.objectSummaries != null) {
            listFileResult.objectSummaries = null;
        }
    }

    /**
     * 获取ECU数据的本地备份文件时触发该事件。
     *
     * @param stateResult
     */
    @Override
    public void onECUDataLocalBackupsCompleted(StateResult<EcuDataLocalModel> stateResult) {
        JavascriptEvent<JavascriptEvent.EcuDataLocalResult> event = new JavascriptEvent<>();
        JavascriptEvent.EcuDataLocalResult ecuDataLocalResult = new JavascriptEvent.EcuDataLocalResult();
        event.setFrom("EcuBackups");

        event.setCode("ECU_DATA_BACKUPS");
        // The code, message and paths are copied straight from the server result and its data.
        ecuDataLocalResult.errorCode = stateResult.code;
        ecuDataLocalResult.errorText = stateResult.msg;
        ecuDataLocalResult.parentPath = stateResult.data.parentPath;
        ecuDataLocalResult.dirs = stateResult.data.dirs;
        ecuDataLocalResult.files = stateResult.data.files;
        event.setData(ecuDataLocalResult);
        retResult(event.toString(), true);

    }

    /**
     * 获取更新通知时触发该事件。
     *
     * @param stateResult
     */
    @Override
    public void onECUDataUpdateNotificationCompleted(StateResult<String> stateResult) {
        JavascriptEvent<JavascriptEvent.ECUDataUpdataResult> event = new JavascriptEvent<>();
        JavascriptEvent.ECUDataUpdataResult ecuDataUpdataResult = new JavascriptEvent.ECUDataUpdataResult();
        event.setFrom("ECUDataUpdata");
        event.setCode("ECU_DATA_UPDATA_BACKUPS");
        ecuDataUpdataResult.errorCode = stateResult.code;
        ecuDataUpdataResult.errorText = stateResult.msg;
        event.setData(ecuDataUpdataResult);
        retResult(event.toString(), true);
    }

    /**
     * 获取评分时触发。
     *
     * @param stateResult
     */
    @Override
    public void onECUDataScoreCompleted(StateResult<UserScoreResult> stateResult) {
        JavascriptEvent<JavascriptEvent.ECUDataUserScoreResult> event = new JavascriptEvent<>();
        JavascriptEvent.ECUDataUserScoreResult userScoreResult = new JavascriptEvent.ECUDataUserScoreResult();
        userScoreResult.errorCode = 0;
        userScoreResult.errorText = null;
        event.setFrom("userScore");
        event.setCode("ECU_DATA_USER_SCORE");
        event.setData(userScoreResult);
        // This uses the same null handling as the list result. A null result gives code 20002, and
        // score fields are copied only when data is present.
        if (stateResult == null) {
            userScoreResult.errorCode = 20002;
        } else {
            userScoreResult.errorCode = stateResult.code;
            if (stateResult.data != null) {
                userScoreResult.download_count = stateResult.data.download_count;
                userScoreResult.lastModified = stateResult.data.lastModified;
                userScoreResult.md5 = stateResult.data.md5;
                userScoreResult.url = stateResult.data.url;
                userScoreResult.score = stateResult.data.score;
                userScoreResult.size = stateResult.data.size;
                userScoreResult.use_count = stateResult.data.use_count;
            }
        }
        retResult(event.toString(), true);
    }

    /**
     * 请求下载ECU文件时触发该事件。
     *
     * @param downloadNotification 下载的状态。
     */
    @Override
    public void onECUDataFileDownloadStateChanged(DownloaderBase downloader, DownloadNotification downloadNotification) {
        // Notifications with no state are dropped. When a downloader is given, its parameter must
        // ask for progress, otherwise nothing is forwarded. A null downloader skips that check.
        if (downloadNotification == null) return;
        if (TextUtils.isEmpty(downloadNotification.getState())) return;
        if (downloader != null) {
            if (!downloader.getParameter().isShowProgress()) return;
        }
        if (downloadNotification.getState().equals("START")) {
            onDownloadStart(downloader, downloadNotification);
        } else if (downloadNotification.getState().equals("PROGRESS")) {
            onDownloadProgressChanged(downloader, downloadNotification);
        } else if (downloadNotification.getState().equals("END")) {
            onDownloadCompleted(downloader, downloadNotification);
        }

    }

    /**
     * 获取上传数据成功时触发该事件。
     *
     * @param stateResult
     */
    @Override
    public void syncCompleted(boolean stateResult) {

    }

    /**
     * 获取指定路径下的列表时触发
     *
     * @param datas
     */
    @Override
    public void onECUQCDataListFileCompleted(OperatingResult<ECUDataListResult> datas) {
        // The result is built and posted on Cordova's thread pool rather than on the caller's
        // thread.
        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent<JavascriptEvent.ECUQCDataListFileResult> event = new JavascriptEvent<JavascriptEvent.ECUQCDataListFileResult>();
            JavascriptEvent.ECUQCDataListFileResult listFileResult = new JavascriptEvent.ECUQCDataListFileResult();
            if (datas != null && datas.Result != null) {
                listFileResult.errorCode = 0;
                listFileResult.errorText = null;
                listFileResult.setEcuFiles(datas.Result.getEcuFiles());
            } else {
                // A null result or a null payload is reported as 20002 with
                // "ERR_CLOUD_CONNECTION_LOST".
                listFileResult.errorCode = 20002;
                listFileResult.errorText = "ERR_CLOUD_CONNECTION_LOST";
            }
            event.setFrom("listFile");
            event.setCode("ECU_QC_DATA_LIST_FILE");
            event.setData(listFileResult);
            retResult(event.toString(), true);
        });
    }

    /**
     * VCI 固件升级的结果
     *
     * @param result
     */
    @Override
    public void onFirmwareUpgradeResult(int result) {
        // 让 Plugin 不再监听
        applicationContext.getVciFirmwareUpgradeManager().removeEventListener(this);

        // 通知 H5
        JavascriptEvent<Integer> event = new JavascriptEvent<Integer>();
        // The listener was removed above, so the page gets one upgrade result per registration.
        event.setCode("VCI_FW_UPGRADE");
        event.setData(result);
        event.setFrom("VCIInformation");
        retResult(event.toString(), true);
    }

    /**
     * 当通道发生改变时触发。
     *
     * @param oldChannel 原通道。
     * @param newChannel 新通道。
     */
    @Override
    public void onChannelChanged(VCIChannelImpl oldChannel, VCIChannelImpl newChannel) {

    }


    /**
     * 当虚拟服务连接成功时触发。
     *
     * @param serviceClient 虚拟服务客户端。
     */
    @Override
    public void onDummyServiceConnected(DummyClientBaseImpl serviceClient) {

    }

    /**
     * 当虚拟服务连接断开时触发。
     *
     * @param serviceClient 虚拟服务客户端。
     */
    @Override
    public void onDummyServiceDisconnected(DummyClientBaseImpl serviceClient) {

    }

    /**
     * 当虚拟服务响应处理时触发。
     *
     * @param serviceClient 虚拟服务客户端。
     * @param response      调用服务响应信息。
     */
    @Override
    public void onDummyServiceResult(DummyClientBaseImpl serviceClient, ServiceInvokeNotification response) {

    }

    /**
     * 当嵌入式用户界面被释放时触发。
     *
     * @param name 嵌入式用户界面名称。
     */
    @Override
    public void onEmbledUIReleased(String name) {

    }

    /**
     * 当零配件升级发生进度变化时触发。
     *
     * @param completion 进度值。
     */
    @Override
    public void onZooFirmwareUpgradeProgressChanged(int completion) {

    }

    /**
     * 当VCI设备管理器已准备时触发。
     */
    @Override
    public void onPMReady() {

    }

    /**
     * 当VIN安装包卸载时触发。
     *
     * @param name  VIN安装包名称。
     * @param error 错误信息。
     * @param code  卸载结果。
     */
    @Override
    public void onVINDatabaseUninstalled(String name, Exception error, int code) {

    }

    /**
     * 当VCI设备管理器断开时触发。
     */
    @Override
    public void onPMDisconnect() {

    }

    /**
     * 当服务连接成功时触发。
     *
     * @param serviceClient 服务客户端。
     */
    @Override
    public void onServiceConnected(ClientBaseImpl<?, ?> serviceClient) {

    }

    /**
     * 当服务断开连接时触发。
     *
     * @param serviceClient 服务客户端。
     */
    @Override
    public void onServiceDisconnected(ClientBaseImpl<?, ?> serviceClient) {

    }

    /**
     * 在真正的网络连接恢复的时候触发。
     */
    @Override
    public void onNetworkAvailable() {
        // The server time is pushed on reconnect only while the flag is set.
        if (isUndataServerTime) {
            sendServerTime();
        }
    }

    /**
     * 在真正的网络连接断开的时候触发。
     */
    @Override
    public void onNetworkUnavailable() {
    }

    /**
     * 当VCI固件发生进度变化时触发。
     *
     * @param completion 进度值。
     */
    @Override
    public void onVCIFirmwareUpgradeProgressChanged(int completion) {

    }

    private void saveRecord(DiagnosticMessage obj) {
        if (obj == null) {
            return;
        }
        String json = obj.getBody();
        // Nothing is stored for a null message, an empty body, or a body that parses to null.
        if (StringUtil.isNullOrEmpty(json)) {
            return;
        }
        //解析接收的日志
        DiagnosisLog item = JSON.parseObject(json, DiagnosisLog.class);
        if (item == null) {
            return;
        }

        //尝试上传
        boolean upload = false;
        // Upload is tried only while the environment reports a network. The upload flag on the
        // record is set only on success, so it keeps its parsed value otherwise.
        if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
            upload = applicationContext.getReportDataUploader().upLoadOperatingRecord(item, 3);
        }
        if (upload) {
            item.setUpload(upload);
        }
        // The package name and version come from this plugin's current fields, so every record
        // saved in this call is stamped with the same values.
        item.pack_ver = diagnosePackageVersion;
        item.packagename = diagnosePackageName;

        // The new record always goes first in the saved list. When file.json exists, a non-empty
        // SharedPreferences cache is preferred over the file's contents as the base list. When
        // file.json is missing, only the new record is saved and any cached list is not merged in.
        String operatingRecordPath = DiagnosticPackageFileManager.getOperatingRecordPath(ContextHolder.getContext());
        //本地缓存的日志
        String SPOperatingRecord = (String) SharedPreferencesHelper.getInstance().get("OperatingRecord", "");
        //存放需要保存的本地日志数据
        List<DiagnosisLog> saveList = new ArrayList<>();


        //判断此文件是否存在
        if (new File(operatingRecordPath + "/file.json").exists()) {
            //判断缓存是否有本地记录数据
            if (StringUtil.isNullOrEmpty(SPOperatingRecord)) {
                //读取本地文件记录数据
                String fileStr = DiagnosticPackageFileManager.readLocalJson(operatingRecordPath + "/file.json");
                //判断日志文件是否有记录
                if (StringUtil.isNullOrEmpty(fileStr)) {
                    //把item数据保存到本地
                    saveList.add(item);
                    OperationRecordUtils.saveRecordTempData(saveList, operatingRecordPath);
                } else {
                    //获取文件记录列表
                    ArrayList<DiagnosisLog> fileList = JSON.parseObject(fileStr, new TypeReference<ArrayList<DiagnosisLog>>() {
                    });
                    if (fileList != null) {
                        //把要保存到数据保存到开始位置
                        fileList.add(0, item);
                        //保存数据
                        OperationRecordUtils.saveRecordTempData(fileList, operatingRecordPath);
                    } else {
                        //把item数据保存到本地
                        saveList.add(item);
                        OperationRecordUtils.saveRecordTempData(saveList, operatingRecordPath);
                    }
                }
            } else {
                //SharedPreferences缓存有记录
                ArrayList<DiagnosisLog> cacheList = JSON.parseObject(SPOperatingRecord, new TypeReference<ArrayList<DiagnosisLog>>() {
                });
                if (cacheList != null) {
                    //把item数据保存到开始位置
                    cacheList.add(0, item);
                    //保存数据
                    OperationRecordUtils.saveRecordTempData(cacheList, operatingRecordPath);
                } else {
                    saveList.add(item);
                    OperationRecordUtils.saveRecordTempData(saveList, operatingRecordPath);
                }
            }
        } else {
            //把item数据保存到本地
            saveList.add(item);
            OperationRecordUtils.saveRecordTempData(saveList, operatingRecordPath);
        }
    }

    private void getOperatingRecord() {
        String operatingRecordPath = DiagnosticPackageFileManager.getOperatingRecordPath(ContextHolder.getContext());
        //本地缓存的日志
        String SPOperatingRecord = (String) SharedPreferencesHelper.getInstance().get("OperatingRecord", "");
        //存放需要保存的本地日志数据
        List<DiagnosisLog> saveList = new ArrayList<>();
        // The event is raw-typed because its data is a plain list of logs. An empty list is still
        // sent when nothing is found.
        JavascriptEvent event = new JavascriptEvent();
        //判断此文件是否为空，如为空，表示没有记录数据
        if (StringUtil.isNullOrEmpty(SPOperatingRecord)) {
            //读取文件
            String fileStr = DiagnosticPackageFileManager.readLocalJson(operatingRecordPath + "/file.json");
            //判断日志文件是否有记录
            if (!StringUtil.isNullOrEmpty(fileStr)) {
                ArrayList<DiagnosisLog> cacheList = JSON.parseObject(fileStr, new TypeReference<ArrayList<DiagnosisLog>>() {
                });
                if (cacheList != null) {
                    saveList.clear();
                    //判断数据是否为删除状态
                    for (DiagnosisLog d : cacheList) {
                        if (d == null) continue;
                        if (d.isDel()) continue;
                        saveList.add(d);
                    }
                }
            }
        } else {

            ArrayList<DiagnosisLog> cacheList = JSON.parseObject(SPOperatingRecord, new TypeReference<ArrayList<DiagnosisLog>>() {
            });
            if (cacheList != null) {
                saveList.clear();
                //判断数据是否为删除状态
                for (DiagnosisLog d : cacheList) {
                    if (d == null) continue;
                    if (d.isDel()) continue;
                    saveList.add(d);
                }
            }
        }
        event.setData(saveList);
        event.setCode("EVENT_OPERATING_RECORD");
        event.setFrom("OperatingRecord");
        retResult(event.toString(), true);
    }

    private void delOperatingRecord() {
        String operatingRecordPath = DiagnosticPackageFileManager.getOperatingRecordPath(ContextHolder.getContext());
        //清掉SharedPreferences文件
        SharedPreferencesHelper.getInstance().put("OperatingRecord", "");
        //列表文件对象
        List<DiagnosisLog> datalist = null;
        //读取本地文件记录数据
        String fileStr = DiagnosticPackageFileManager.readLocalJson(operatingRecordPath + "/file.json");
        if (!StringUtil.isNullOrEmpty(fileStr)) {
            datalist = JSON.parseObject(fileStr, new TypeReference<ArrayList<DiagnosisLog>>() {
            });
            if (datalist != null && datalist.size() > 0) {
                //逻辑删除日志记录，已上传的直接移除
                for (int i = 0; i < datalist.size(); i++) {
                    // Null entries and entries already flagged as deleted are left unchanged.
                    // Every other entry is flagged deleted, and it is also dropped from the list
                    // if it was already uploaded.
                    if (datalist.get(i) == null) continue;
                    if (datalist.get(i).isDel()) continue;
                    datalist.get(i).setDel(true);
                    if (!datalist.get(i).isUpload()) continue;
                    // Removing the element at i shifts the next one into slot i, so i is stepped
                    // back to avoid skipping it. Example: [A uploaded, B not] marks A deleted and
                    // drops it, then B lands at index 0, is revisited, and is kept with its delete
                    // flag set.
                    datalist.remove(datalist.get(i));
                    i--;
                }
                //存储列表文件
                DiagnosticPackageFileManager.saveFile(JSON.toJSONString(datalist), operatingRecordPath + "/file.json");
            }
        }
    }

    private void getDefaultBatteryEntity(Context context) {
        if (context == null) return;
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);

        BatteryEntity batteryEntity = BatteryEntity.getInstance();

        // The shared instance is used when there is one. Otherwise a new entity is filled in for
        // this call only.
        if (batteryEntity == null) {
            batteryEntity = new BatteryEntity();
        }
        // BATTERY_PROPERTY_CAPACITY needs API level 21, so below that nothing is measured and no
        // callback is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Any exception here, including a null intent, skips the callback, and the entity
            // keeps whatever values were set before the failure.
            try {
                int measure = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                batteryEntity.setMeasure(measure);

                // Registering a null receiver returns the sticky battery broadcast without
                // subscribing to it.
                Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // The default of -1 matches neither charging nor full, so a missing status counts
                // as not charging.
                int currentStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as charging, so the status is 1 for either state and 0 for
                // all others.
                boolean isCharge = currentStatus == BatteryManager.BATTERY_STATUS_CHARGING || currentStatus == BatteryManager.BATTERY_STATUS_FULL;
                batteryEntity.setStatus(isCharge ? 1 : 0);
                onCallBackBattery(batteryEntity);
            } catch (Exception ex) {

            }
        }
    }

}
