package com.peldatix;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.common.GeoPosition;
import com.draronex.appcore.ecudata.DownloadOSSFileParameter;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.recyclerview.csv.CsvFileUtil;
import com.draronex.appcore.vci.VCIFirmwareUpgradeManager;
import com.draronex.appcore.vci.VCIInformation;
import com.draronex.dcloud.MiscService;
import com.draronex.dcloud.models.ActivateParameter;
import com.draronex.dcloud.models.ActivateServiceResult;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasActivateServiceResult;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.ExpertLoginTypeParameter;
import com.draronex.dcloud.models.ExpertLoginTypeServiceResult;
import com.draronex.dcloud.models.ListFileParameter;
import com.draronex.dcloud.models.ListQCFileParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UploadFileParmeter;
import com.draronex.dcloud.models.UserScoreParameter;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.log.LogCollectionUtils;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.settings.AdasProfile;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UserProfile;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DiagnosticApplicationPlugin extends CordovaPlugin implements IDiagnosticApplicationPlugin, INetworkStateWatcherCallback {

    public static ApplicationContext applicationContext ;
    public CordovaInterface myCordova;
    private CallbackContext currentCallback = null;

    /**
     * 激活账户
     */
    private void activateAccount(ActivateParameter parameter) {
        OperatingResult<ActivateServiceResult> activateOperatingResult = applicationContext
                .getApplicationUpdater().getAuthService().activateAccount(parameter);
        int activateErrorCode;

        if (activateOperatingResult == null) {
            activateErrorCode = 10001;

        } else if (activateOperatingResult.ErrorCode > 0) {
            int errorCode = activateOperatingResult.ErrorCode;
            switch (errorCode) {
                case 2:
                    activateErrorCode = 20101;
                    break;
                case 16:
                    activateErrorCode = 20102;
                    break;
                case 19:
                    activateErrorCode = 20113;
                    break;
                case 8:
                    activateErrorCode = 20122;
                    break;
                case 9:
                    activateErrorCode = 20109;
                    break;
                default:
                    activateErrorCode = activateOperatingResult.ErrorCode;
                    break;
            }
        } else {
            activateErrorCode = 0;

            ApplicationSettings appSettings = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();

            appSettings.getUserProfile().setSerialNo(parameter.SerialNo);
            appSettings.getUserProfile().setDeviceID(activateOperatingResult.Result.ClientID);
            if(!TextUtils.isEmpty(parameter.Phone)){
                appSettings.getUserProfile().setTel(parameter.Phone);
            }
            DeviceCompat.setSerialNo(applicationContext.getContext(), parameter.SerialNo);
            DeviceCompat.setDeviceID(applicationContext.getContext(), activateOperatingResult.Result.ClientID);
            appSettings.persist();

            applicationContext.getSessionManager().login();
        }

        // 检查网络异常(为网络状况修正提示语言)
        if (!applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
            activateErrorCode = 20001; // 无网络
        }
        JavascriptEvent.ActivateResult ar = new JavascriptEvent.ActivateResult();
        ar.errorCode = activateErrorCode;
        ar.errorText = activateOperatingResult == null ? "" : activateOperatingResult.Message;

        JavascriptEvent<JavascriptEvent.ActivateResult> activateJavaScriptEvent = new JavascriptEvent<>();
        activateJavaScriptEvent.setCode("ACCOUNT_ACTIVATE_RESULT");
        activateJavaScriptEvent.setData(ar);
        activateJavaScriptEvent.setFrom("activateAccount");
        retResult (JSON.toJSONString(activateJavaScriptEvent), true);

    }

    /**
     * 获取最后一次定位坐标
     */
    private void getLocation() {
        GeoPosition result = null;
        String locationStr = applicationContext.getLocationReporter().getLastPositionData();
        if (!TextUtils.isEmpty(locationStr)) {
            try {
                result = JSON.parseObject(locationStr, GeoPosition.class);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        JavascriptEvent<GeoPosition> mapBarLocationResult = new JavascriptEvent<>();
        mapBarLocationResult.setCode("LOCATION_RESULT");
        mapBarLocationResult.setData(result);
        mapBarLocationResult.setFrom("getLocation");
        retResult(JSON.toJSONString(mapBarLocationResult), true);
    }

    private void getSessionInfo() {
        loginCompleted(applicationContext.getSessionManager().getCurrentSession());
    }

    /**
     * 进入升级列表页面
     */
    private void enterUpgradeListView(CallbackContext callbackContext, JSONArray jsonArray) {
        // 暂停VCI检测
        applicationContext.getLegacyVCIDetector().pause();
        applicationContext.getDiagnosticPackageUpdaterManager().careUpgradeState();
    }

    /**
     * 退出升级列表页面
     */
    private void exitUpgradeListView(CallbackContext callbackContext, JSONArray jsonArray) {
        // 恢复VCI检测
        applicationContext.getLegacyVCIDetector().resume();
        applicationContext.getDiagnosticPackageUpdaterManager().donotCareUpgradeState();
    }

    /**
     * 进入ECU下载文件列表界面
     */
    private void enterEcuFileListView(CallbackContext callbackContext, JSONArray jsonArray) {
        applicationContext.getLegacyVCIDetector().pause();
    }

    /**
     * 退出ECU下载文件列表界面
     */
    private void exitEcuFileListView(CallbackContext callbackContext, JSONArray jsonArray) {
        applicationContext.getLegacyVCIDetector().resume();
    }

    /**
     * 获取车辆电压
     */
    private void getVoltage(CallbackContext callbackContext, JSONArray jsonArray) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent<Float> voltageJSONEvent = new JavascriptEvent<>();
            voltageJSONEvent.setCode("VEHICLE_VOLTAGE");
            voltageJSONEvent.setData(applicationContext.getDiagnosticPackageRunner().getVoltage());
            voltageJSONEvent.setFrom("Voltage");
            retResult(voltageJSONEvent.toString(),true);
        });

    }

    /**
     * VCI固件升级
     */
    private void vciFwUpgrade(CallbackContext callbackContext, JSONArray jsonArray) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            VCIFirmwareUpgradeManager mgr = applicationContext.getVciFirmwareUpgradeManager();
            mgr.addEventListener(this);
            mgr.firmwareUpgrade();
        });

    }

    /**
     * 获取VCI信息
     */
    private void getVCIInfo(CallbackContext callbackContext, JSONArray jsonArray) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            VCIInformation mVciInformation = applicationContext.getVciFirmwareUpgradeManager().getVCIInfo();
            JavascriptEvent<VCIInformation> informationJSONEvent = new JavascriptEvent<>();
            informationJSONEvent.setCode("VCI_INFO");
            informationJSONEvent.setData(mVciInformation);
            informationJSONEvent.setFrom("VCIInformation");
            retResult(informationJSONEvent.toString(),true);
        });

    }

    /**
     * 获取允许区域
     */
    private void getAreaAllowInfo(CallbackContext callbackContext, JSONArray jsonArray) throws JSONException {
        AreaAllowInfoServiceResult.AllowInfo tmp = applicationContext.getAreaAllowInfoMgr().getAreaAllowInfo();
        JavascriptEvent<AreaAllowInfoServiceResult.AllowInfo> informationJSONEvent = new JavascriptEvent<>();
        informationJSONEvent.setCode("EVENT_GET_AREA_ALLOWINFO");
        informationJSONEvent.setData(tmp);
        informationJSONEvent.setFrom("getAreaAllowInfo");
        retResult(callbackContext, informationJSONEvent.toString(), false);
    }

    /**
     * 获取ADAS激活状态
     */
    private void getAdasActivationStatus(CallbackContext callbackContext, JSONArray jsonArray) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            if (applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getSupportAdas()) {
                AdasProfile profile = applicationContext.getAdasManager().getAdasActivationStatus();

                JavascriptEvent<AdasProfile> informationJSONEvent = new JavascriptEvent<>();
                informationJSONEvent.setCode("EVENT_GET_ADAS_STATUS");
                informationJSONEvent.setData(profile);
                informationJSONEvent.setFrom("getAdasActivationStatus");
                retResult(informationJSONEvent.toString(),true);
            }
        });

    }

    /**
     * 激活adas
     */
    private void activateAdas(CallbackContext callbackContext, JSONArray jsonArray) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            org.json.JSONObject byteJson = ParseUtils.getInstance().safeJSONArray2JSONObject(jsonArray, 0);
            //封装请求数据
            AdasActivateParameter parameter = new AdasActivateParameter();
            UserProfile mUserProfile = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile();
            OperatingResult<LoginServiceResult> loginResult = applicationContext.getSessionManager().getCurrentSession();
            // 获取会话ID
            if (loginResult != null && loginResult.Result != null && !TextUtils.isEmpty(loginResult.Result.SessionID)) {
                parameter.SessionID = loginResult.Result.SessionID;
            } else {
                parameter.SessionID = "";
            }
            parameter.CultureInfo = mUserProfile.getCulture();
            parameter.PartSerialNo = ParseUtils.getInstance().safeJSONObject2String(byteJson, "adasSerialNo");
            parameter.ActivateCode = ParseUtils.getInstance().safeJSONObject2String(byteJson, "activateCode");
            parameter.PadSerialNo = mUserProfile.getSerialNo();
            //执行激活
            OperatingResult<AdasActivateServiceResult> adasActivateServiceResultOperatingResult = applicationContext.getAdasManager().activateAdas(parameter);

            JavascriptEvent<OperatingResult<AdasActivateServiceResult>> activateJavaScriptEvent = new JavascriptEvent<>();
            activateJavaScriptEvent.setCode("EVENT_ADAS_ACTIVATE");
            activateJavaScriptEvent.setFrom("activateAdas");
            if (adasActivateServiceResultOperatingResult == null) {
                adasActivateServiceResultOperatingResult = new OperatingResult<>();
                adasActivateServiceResultOperatingResult.ErrorCode = 10001;
            } else if (adasActivateServiceResultOperatingResult.ErrorCode == 0) {
                AdasProfile profile = new AdasProfile();
                profile.setActivate(true);
                profile.setActivateCode(parameter.ActivateCode);
                profile.setSerialNo(parameter.PartSerialNo);
                profile.setDeviceSerialNo(parameter.PadSerialNo);
                if(adasActivateServiceResultOperatingResult.Result != null)
                profile.setDatetime(adasActivateServiceResultOperatingResult.Result.BindDateTime);
                applicationContext.getAdasManager().saveAdasCfg(profile);
            }
            activateJavaScriptEvent.setData(adasActivateServiceResultOperatingResult);
            retResult(activateJavaScriptEvent.toString(),true);
        });
    }

    private void setExpertLoginType(ExpertLoginTypeServiceResult result) {
        int type = 0;
        if ("true".equals(result.data)) {
            try {
                type = Integer.parseInt(result.msg);
            } catch (Exception e) {
                type = 0;
            }
        }
        UserProfile.setExpertTypeTemp(type);
    }

    /**
     * 获取专家登录类型
     */
    private void getExpertLoginType(CallbackContext callbackContext, JSONArray jsonArray) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            //封装请求数据
            ExpertLoginTypeParameter parameter = new ExpertLoginTypeParameter();
            org.json.JSONObject byteJson = ParseUtils.getInstance().safeJSONArray2JSONObject(jsonArray, 0);
            parameter.pno = ParseUtils.getInstance().safeJSONObject2String(byteJson, "pno");
            parameter.loginno = ParseUtils.getInstance().safeJSONObject2String(byteJson, "loginno");
            parameter.pwd = ParseUtils.getInstance().safeJSONObject2String(byteJson, "pwd");
            parameter.diag_sno = ParseUtils.getInstance().safeJSONObject2String(byteJson, "diag_sno");
            //执行权限登录
            ExpertLoginTypeServiceResult loginTypeServiceResult = MiscService.doPermissionLogin(parameter);
            JavascriptEvent<ExpertLoginTypeServiceResult> activateJavaScriptEvent = new JavascriptEvent<ExpertLoginTypeServiceResult>();
            activateJavaScriptEvent.setCode("EVENT_EXPERT_LOGIN_TYPE");
            activateJavaScriptEvent.setFrom("getExpertLoginType");

            setExpertLoginType(loginTypeServiceResult);

            activateJavaScriptEvent.setData(loginTypeServiceResult);
            retResult(activateJavaScriptEvent.toString(),true);
        });
    }

    /**
     * 升级列表
     */
    private void listEcuDataFile(CallbackContext callbackContext, JSONArray jsonArray) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(()->{
            if (TextUtils.equals(AppUtils.getPackageName(ContextHolder.getContext()), "com.ralmezo.QC01")){
                ListQCFileParameter listQCFileParameter = new ListQCFileParameter();
                listQCFileParameter.SerialNo = DeviceCompat.getSerialNo(ContextHolder.getContext());
                listQCFileParameter.PageSize = 1000;
                listQCFileParameter.PageIndex = 1;
                listQCFileParameter.FileName = "";
                OperatingResult<LoginServiceResult> currentSession = applicationContext.getSessionManager().getCurrentSession();
                listQCFileParameter.SessionID = currentSession.Result.SessionID;

                boolean listEcuDataFile = applicationContext.getEcuDataManager().listFile(listQCFileParameter);

                Log.d("==========", "what are you fucking doing???" + listEcuDataFile);

                if (!listEcuDataFile) {
                    StateResult stateResult = new StateResult();
                    stateResult.code = 20002;
                    onECUDataScoreCompleted(stateResult);
                }
            }else {
                ListFileParameter listFileParameter = null;
                try {
                    listFileParameter = JSON.parseObject(jsonArray.getJSONObject(0).toString(), ListFileParameter.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                returnNoResult(callbackContext);
                boolean listEcuDataFile = applicationContext.getEcuDataManager().listFile(listFileParameter);

                Log.d("==========","what are you fucking doing???" + listEcuDataFile);

                if (!listEcuDataFile) {
                    StateResult stateResult = new StateResult();
                    stateResult.code = 20002;
                    onECUDataScoreCompleted(stateResult);
                }
            }

        });
    }

    /**
     * 给文件打分
     */
    private void scoreEcuDataFile(CallbackContext callbackContext, JSONArray jsonArray) throws JSONException {
        UserScoreParameter userScoreParameter = JSON.parseObject(jsonArray.getJSONObject(0).toString(), UserScoreParameter.class);
        returnNoResult(callbackContext);
        boolean scoreFile = applicationContext.getEcuDataManager().scoreFile(userScoreParameter);
        if (!scoreFile) {
            StateResult stateResult = new StateResult();
            stateResult.code = 20002;
            onECUDataScoreCompleted(stateResult);
        }

    }

    /**
     * 下载文件
     */
    private void downloadEcuDataFile(CallbackContext callbackContext, JSONArray jsonArray) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(()->{
            DownloadOSSFileParameter downloadOSSFileParameter = new DownloadOSSFileParameter();
            try {
                if (TextUtils.equals(AppUtils.getPackageName(ContextHolder.getContext()), "com.ralmezo.QC01")){
                    downloadOSSFileParameter.setKey(jsonArray.getJSONObject(0).getString("url"));
                }else{
                    downloadOSSFileParameter = JSON.parseObject(jsonArray.getJSONObject(0).toString(), DownloadOSSFileParameter.class);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            downloadOSSFileParameter.setShowProgress(true);

            boolean downloadFile = false;
            StringBuilder errorLog = new StringBuilder();

            OperatingResult<LoginServiceResult> currentSession = applicationContext.getSessionManager().getCurrentSession();
            if (currentSession == null || currentSession.Result == null || currentSession.ErrorCode > 0) {
                applicationContext.getSessionManager().login();

                errorLog.append(">>>>>>>>>>>downloadEcuDataFile error:" + JSON.toJSONString(currentSession)).append("\n");

                LogCollectionUtils.getInstance().addLog(errorLog.toString());

                DownloadNotification downloadNotification = DownloadNotification.newInstance();
                downloadNotification.setHasError(true);
                downloadNotification.setProgress(0);
                downloadNotification.setTargetPath("");
                downloadNotification.setCurrentSize(0L);
                downloadNotification.setInstall(false);
                downloadNotification.setIsfinish(true);
                downloadNotification.setState("END");
                downloadNotification.setTotalSize(0L);
                downloadNotification.setUrl(downloadOSSFileParameter.getKey());
                downloadNotification.setCanceled(false);
                downloadNotification.setErrorCode(20001);
                onECUDataFileDownloadStateChanged(null, downloadNotification);
                downloadNotification.recycle();
                return;
            }

            int errorCode = 0;
            try {
                downloadFile = applicationContext.getEcuDataManager().downloadFile(downloadOSSFileParameter);

                if (!downloadFile) {
                    errorLog.append(">>>>>>>>>>>downloadFile==false error").append("\n");
                    errorCode = 20002;
                    throw new Exception("operation of ECUDataManager.downloadFile failed.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // 下载调用本身抛出异常时使用30103
                if (errorCode == 0) {
                    errorCode = 30103;
                }
                LogCollectionUtils.getInstance().addLog(errorLog.toString());

                DownloadNotification downloadNotification = DownloadNotification.newInstance();
                downloadNotification.setHasError(true);
                downloadNotification.setProgress(0);
                downloadNotification.setTargetPath("");
                downloadNotification.setCurrentSize(0L);
                downloadNotification.setInstall(false);
                downloadNotification.setIsfinish(true);
                downloadNotification.setState("END");
                downloadNotification.setTotalSize(0L);
                downloadNotification.setUrl(downloadOSSFileParameter.getKey());
                downloadNotification.setCanceled(false);
                downloadNotification.setErrorCode(errorCode);
                onECUDataFileDownloadStateChanged(null, downloadNotification);
                downloadNotification.recycle();
                return;
            }

        });

    }

    /**
     * 获取历史升级文件
     */
    private void getEcuDataLocalBackups(CallbackContext callbackContext, JSONArray jsonArray) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(()->{
            org.json.JSONObject byteJson = ParseUtils.getInstance().safeJSONArray2JSONObject(jsonArray, 0);
            String path = ParseUtils.getInstance().safeJSONObject2String(byteJson, "path");
            String keyword = ParseUtils.getInstance().safeJSONObject2String(byteJson, "keyword");
            boolean searchSubDir = false;
            try {
                searchSubDir = byteJson.getBoolean("searchSubDir");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            applicationContext.getEcuDataManager().getEcuDataLocalBackups(path, keyword, searchSubDir);
        });
    }

    /**
     * 执行上传至云端操作
     */
    private void UpdataEcuDataLocalFile(CallbackContext callbackContext, JSONArray jsonArray) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(()->{
            UploadFileParmeter.ReqUploadFileParmeter tmpt = null;
            String str = null;
            try {
                str = jsonArray.getJSONObject(0).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(str)) {
                return;
            }
            tmpt = JSON.parseObject(str, UploadFileParmeter.ReqUploadFileParmeter.class);
            applicationContext.getEcuDataManager().UpdataEcuDataLocalFile(tmpt);
        });
    }

    /**
     * 拼接BPIC地址
     */
    private void appendBPICUrl(CallbackContext callbackContext, JSONArray jsonArray) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            String str = null;
            //[{"appId": "", "valueId": ""}]
            str = ParseUtils.getInstance().safeJSONArray2String(jsonArray, 0);

            String appId = ParseUtils.getInstance().safeString2JSONObject(str, "appId");
            String valueId = ParseUtils.getInstance().safeString2JSONObject(str, "valueId");

            String bpicUrl = applicationContext.getBpicManager().appendBPICUrl(appId, valueId);
            JavascriptEvent<String> informationJSONEvent = new JavascriptEvent<>();
            informationJSONEvent.setCode("EVENT_BPIC_FINISH");
            informationJSONEvent.setData(bpicUrl);

            retResult(this.currentCallback, informationJSONEvent.toString(), true);
        });
    }

    /**
     * 获取CSV文件列表
     */
    private void getCSVDataList(CallbackContext callbackContext, JSONArray jsonArray) {
        JSONObject obj = new JSONObject();
        obj.put("csvDataList", CsvFileUtil.getCsvFiles());
        JavascriptEvent<String> informationJSONEvent = new JavascriptEvent<>();
        informationJSONEvent.setCode("CSV_FILE_LIST");
        informationJSONEvent.setData(obj.toString());
        informationJSONEvent.setFrom("csvDataList");
        retResult(informationJSONEvent.toString(), true);
    }

    /**
     * 删除CSV文件
     */
    public void deleteCsvFilePaths(CallbackContext callbackContext, JSONArray args) {
        cordova.getThreadPool().submit(() -> {
            try {
                JSONArray csvFilePaths = args.getJSONArray(0);
                for (int i = 0; i < csvFilePaths.length(); i++) {
                    String csvFilePath = csvFilePaths.getString(i);
                    File csvFile = new File(csvFilePath);
                    if (csvFile.exists()) {
                        csvFile.delete();
                    }
                }
                getCSVDataList(callbackContext, args);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 进入CSV数据页面
     */
    private void enterCsvPage(CallbackContext callbackContext, JSONArray jsonArray) {
        returnNoResult(callbackContext);

        String str = null;
        str = ParseUtils.getInstance().safeJSONArray2String(jsonArray, 0);

        Intent intent = new Intent(myCordova.getContext(), CSVDataTraceActivity.class);
        intent.putExtra("csvFilePath", str);
        myCordova.getContext().startActivity(intent);

    }


    private void RepairList(CallbackContext callbackContext, JSONArray jsonArray) {
        returnNoResult(callbackContext);
        cordova.getThreadPool().submit(() -> {
            String result = applicationContext.getEcuDataManager().getUIControlInfo();
            JavascriptEvent<String> informationJSONEvent = new JavascriptEvent<>();
            informationJSONEvent.setCode("USER_DOWNLOAD_REPAIR_LIST");
            informationJSONEvent.setData(result);
            retResult(informationJSONEvent.toString(), true);
            return;
        });
    }


    private void RepairChildTable(CallbackContext callbackContext, JSONArray jsonArray) {
        returnNoResult(callbackContext);

        cordova.getThreadPool().submit(() -> {
            String str = ParseUtils.getInstance().safeJSONArray2String(jsonArray, 0);
            String lang = ParseUtils.getInstance().safeString2JSONObject(str, "lang");
            if (lang.equals("en-US")){
                lang = "en";
            }
            String brand_id = ParseUtils.getInstance().safeString2JSONObject(str, "brandid");
            String model_id = ParseUtils.getInstance().safeString2JSONObject(str, "modelid");
            String result = applicationContext.getEcuDataManager().getPlanModel(lang,brand_id,model_id);
            JavascriptEvent<String> informationJSONEvent = new JavascriptEvent<>();
            informationJSONEvent.setCode("USER_DOWNLOAD_REPAIR_CHILDTABLE");
            informationJSONEvent.setData(result);
            retResult(informationJSONEvent.toString(), true);
        });
    }
}
