package com.peldatix;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.database.AppFileHelper;
import com.draronex.appcore.datastreamplay.DataStreamPlayer;
import com.draronex.appcore.localvin.VINDatabase;
import com.draronex.appcore.localvin.VINDatabaseInstaller;
import com.draronex.appcore.localvin.VINDatabaseManager;
import com.draronex.appcore.vsearch.VehicleModel;
import com.draronex.dcloud.models.FeedBackParameter;
import com.draronex.dcloud.models.FeedBackResult;
import com.draronex.dcloud.models.FeedbackBean;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fs.DataStreamRecordFileManager;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.manager.FileSystem;
import com.draronex.diagnostic.fs.manager.iNode;
import com.draronex.diagnostic.fwcom.ACache;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UserProfile;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class DiagnosticApplicationPlugin  extends CordovaPlugin implements IDiagnosticApplicationPlugin, INetworkStateWatcherCallback {

    public static ApplicationContext applicationContext;
    private DataStreamPlayer dataStreamPlayer;
    private DiagnosticApplication myApplication;
    public CordovaInterface myCordova;

    private void copyStorageNode(final CallbackContext callbackContext, final JSONArray rawArgs)  throws JSONException  {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String fromPath = ParseUtils.getInstance().safeJSONArray2String(rawArgs,0);
                String toPath = ParseUtils.getInstance().safeJSONArray2String(rawArgs,1);
                boolean ret = false;

                JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
                result.optCode = "COPY_NODE";
                result.fromPath = fromPath;
                result.toPath = toPath;
                try {
                    final String appsRoot = DiagnosticPackageFileManager.getInstalledPackageInternalRoot(applicationContext.getContext());
                    FileSystem fileSystem = new FileSystem(new File(fromPath).getParent());
                    List<String> deletedFiles = fileSystem.formFileDirFindPackageID(appsRoot, fromPath);

                    ret = fileSystem.copyNode(fromPath, toPath);
                    if (ret){
                        for (int i=0; i< deletedFiles.size(); i++) {
                            Log.i("PluginCore", "remove storage pack size : " + deletedFiles.size() + "," + i );
                            applicationContext.getLocalPackageCache().packageInstalled(deletedFiles.get(i));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                result.state = ret;
                JavascriptEvent<JavascriptEvent.StorageOperationResult> resultJavascriptEvent = new JavascriptEvent<JavascriptEvent.StorageOperationResult>();
                resultJavascriptEvent.setFrom("FileSystem");
                resultJavascriptEvent.setData(result);
                resultJavascriptEvent.setCode("STORAGE_OPERATION_RESULT");
                retResult(resultJavascriptEvent.toString(),true);
            }
        });
    }
    private void selectFeedBackImg(final CallbackContext callbackContext, JSONArray rawArgs)  throws JSONException  {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                Intent intent ;

                if (Build.VERSION.SDK_INT < 19) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                } else {
                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
                startActivityForResult(intent,2987);
            }
        });
    }
    private void commitFeedBackInfo(final CallbackContext callbackContext, final JSONArray rawArgs) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(()->{
            JavascriptEvent<Object> event = new JavascriptEvent<>();
            if (!applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()){
                updateReturn("updateVersionAction","FEED_BACK_COMMIT",20001,"ERR_CLOUD_CONNECTION_LOST");
                return;
            }
            boolean hasImg = true ;
            String jsonString = ParseUtils.getInstance().safeJSONArray2String(rawArgs,0) ;
            FeedbackBean feedbackBean = JSON.parseObject(jsonString,FeedbackBean.class);

            if (feedbackBean !=null && feedbackBean.getFileList() !=null && feedbackBean.getFileList().size()>0){
                for (FeedbackBean.FileList file : feedbackBean.getFileList() ) {
                    File file1 =new File(file.getPath());
                    if (file1.exists()){
                        String url = applicationContext.getReportDataUploader().uploading(DeviceCompat.getSerialNo(ContextHolder.getContext()),file.getPath(),3);
                        file.setOssPath(TextUtils.isEmpty(url) ? "" : url);
                        file.setStatus(!TextUtils.isEmpty(url));
                        if (TextUtils.isEmpty(url)){
                            hasImg = false ;
                        }
                    }
                }
            }
            if (!hasImg){
                Log.d("succALl-->",hasImg+"");
                JSONObject jsonObject =new JSONObject();
                jsonObject.put("pictureList",feedbackBean.getFileList());
                JavascriptEvent<Object> event2 = new JavascriptEvent<>();
                event2.setCode("FEED_BACK_IMG_LIST_MIDDLE");
                event2.setData(JSON.toJSONString(jsonObject));
                event2.setFrom("FeedBackImage");
                retResult(event2.toString(),true);
                return;
            }

            UMengHelper.onEvent(UMengEvent.DSThresholdReview);
            String[] imgArray = new String[feedbackBean.getFileList().size()];
            for (int i = 0; i < feedbackBean.getFileList().size(); i++) {
                imgArray[i] = feedbackBean.getFileList().get(i).getOssPath();
            }

            ApplicationSettings settings = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();
            FeedBackParameter backParameter =new FeedBackParameter();
            backParameter.BackType = feedbackBean.getQuestionType();
            backParameter.SNo = DeviceCompat.getSerialNo(ContextHolder.getContext());
            backParameter.Content = feedbackBean.getFeedbackContent();
            backParameter.Imgs = imgArray;
            backParameter.Contact = feedbackBean.getContactNum();
            backParameter.SessionID =((LoginServiceResult) applicationContext.getSessionManager().getCurrentSession().Result).SessionID;
            try{
                backParameter.Model =  DeviceCompat.getModel(ContextHolder.getContext());
                backParameter.AppVer =  AppUtils.getVerName(ContextHolder.getContext());
                backParameter.UiVer = settings.getUIPackage().getVersionName();
                backParameter.Path = feedbackBean.getPath();
            }catch (Exception e){

            }
            OperatingResult<FeedBackResult> operatingResult = applicationContext.getApplicationUpdater().getAuthService().feedbackCommit(backParameter);
            event.setFrom("FeedBackForm");
            event.setCode("FEED_BACK_COMMIT");
            OperatingResult operatingResult1 = new OperatingResult();
            if (operatingResult != null){
                if (operatingResult.Result.IsOK){
                    operatingResult1.ErrorCode = 0 ;
                }else{
                    operatingResult1.ErrorCode = 20003 ;
                }
                operatingResult1.Message =operatingResult.Message;
            }else{
                operatingResult1.ErrorCode = 20003;
            }

            UMengHelper.onEvent((operatingResult1!=null && operatingResult1.ErrorCode ==0) ? UMengEvent.FeedbackSubmitOK:UMengEvent.FeedbackSubmitFail);

            event.setData(operatingResult1);
            retResult(event.toString(),true);
        });
    }
    private void listStorageNodes(final CallbackContext callbackContext, final JSONArray rawArgs) throws JSONException {
        returnNoResult(callbackContext);
        final String path = rawArgs.getString(0);
        final boolean recursive = rawArgs.getBoolean(1);
        myCordova.getThreadPool().submit(() -> {
            if (path.endsWith(File.separator + "DRARONEX")) {
                AppFileHelper.copyDataBase();
            }
            JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
            result.optCode = "LIST_NODE";
            result.fromPath = path;
            boolean state = false;
            try {
                final FileSystem FS = new FileSystem(result.fromPath);
                iNode[] list = FS.listNodes(recursive);
                if (list != null) {
                    result.list = FileSystem.iNodeSorter.sort(list);
                } else {
                    result.list = new iNode[0];
                }
                state = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            result.state = state;
            JavascriptEvent<JavascriptEvent.StorageOperationResult> resultJavascriptEvent = new JavascriptEvent<JavascriptEvent.StorageOperationResult>();
            resultJavascriptEvent.setFrom("FileSystem");
            resultJavascriptEvent.setData(result);
            resultJavascriptEvent.setCode("STORAGE_OPERATION_RESULT");
            retResult(resultJavascriptEvent.toString(), true);

        });
    }

    private void startDataStreamRecord(final CallbackContext callbackContext, final JSONArray rawArgs) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            boolean ret = applicationContext.getDiagnosticPackageRunner().startDataStreamRecord();
            JavascriptEvent.DataStreamRecorderState state = new JavascriptEvent.DataStreamRecorderState();
            state.optCode = "START";
            state.state = ret;
            JavascriptEvent<JavascriptEvent.DataStreamRecorderState> resultJavascriptEvent = new JavascriptEvent<JavascriptEvent.DataStreamRecorderState>();
            resultJavascriptEvent.setFrom("DataStreamRecorder");
            resultJavascriptEvent.setData(state);
            resultJavascriptEvent.setCode("DATA_STREAM_RECORDER_STATE");
            retResult(resultJavascriptEvent.toString(), true);
        });
    }

    private void stopDataStreamRecord(final CallbackContext callbackContext, final JSONArray rawArgs) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            applicationContext.getDiagnosticPackageRunner().stopDataStreamRecord();
            JavascriptEvent.DataStreamRecorderState state = new JavascriptEvent.DataStreamRecorderState();
            state.optCode = "STOP";
            state.state = true;
            JavascriptEvent<JavascriptEvent.DataStreamRecorderState> resultJavascriptEvent = new JavascriptEvent<JavascriptEvent.DataStreamRecorderState>();
            resultJavascriptEvent.setFrom("DataStreamRecorder");
            resultJavascriptEvent.setData(state);
            resultJavascriptEvent.setCode("DATA_STREAM_RECORDER_STATE");
            retResult(resultJavascriptEvent.toString(), true);

        });
    }

    private void startDataStreamExport(final CallbackContext callbackContext, final JSONArray rawArgs) throws JSONException {
        returnNoResult(callbackContext);
        final String path = rawArgs.getString(0);
        myCordova.getThreadPool().submit(() -> {
            boolean ret = applicationContext.getDiagnosticPackageRunner().startDataStreamExport(path);
            JavascriptEvent.DataStreamExporterState state = new JavascriptEvent.DataStreamExporterState();
            state.optCode = "START";
            state.state = ret;
            state.exportPath = DataStreamRecordFileManager.getExternalStorageDataStreamExportDir(ContextHolder.getContext());
            JavascriptEvent<JavascriptEvent.DataStreamExporterState> resultJavascriptEvent = new JavascriptEvent<JavascriptEvent.DataStreamExporterState>();
            resultJavascriptEvent.setFrom("DataStreamExporter");
            resultJavascriptEvent.setData(state);
            resultJavascriptEvent.setCode("DATA_STREAM_EXPORTER_STATE");
            retResult(resultJavascriptEvent.toString(), true);
        });
    }

    private void stopDataStreamExport(final CallbackContext callbackContext, final JSONArray rawArgs) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            String logInternalPath = applicationContext.getDiagnosticPackageRunner().stopDataStreamExport();
            JavascriptEvent.DataStreamExporterState state = new JavascriptEvent.DataStreamExporterState();
            state.optCode = "STOP";
            state.state = true;
            if (!TextUtils.isEmpty(logInternalPath)) {
                if (DeviceUtil.isH6DPhone()) {
                    state.exportFilePath = logInternalPath;
                }
            }
            JavascriptEvent<JavascriptEvent.DataStreamExporterState> resultJavascriptEvent = new JavascriptEvent<JavascriptEvent.DataStreamExporterState>();
            resultJavascriptEvent.setFrom("DataStreamExporter");
            resultJavascriptEvent.setData(state);
            resultJavascriptEvent.setCode("DATA_STREAM_EXPORTER_STATE");
            retResult(resultJavascriptEvent.toString(), true);
        });
    }

    private void startDataStreamPlay(final CallbackContext callbackContext, final JSONArray rawArgs) {

        returnNoResult(callbackContext);
        String filePath = ParseUtils.getInstance().safeJSONArray2String(rawArgs,0) ;
        UMengHelper.onEvent(UMengEvent.PlaybackReview);
        if(null != dataStreamPlayer){
            dataStreamPlayer.stopWithoutNotice();
            dataStreamPlayer = null;
        }
        dataStreamPlayer = new DataStreamPlayer(filePath,this);
        myCordova.getThreadPool().submit(() -> {
            dataStreamPlayer.start();
        });
    }

    private void stopDataStreamPlay(final CallbackContext callbackContext, final JSONArray rawArgs) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            if(null == dataStreamPlayer){
                JavascriptEvent.DataStreamPlayerState state = new JavascriptEvent.DataStreamPlayerState();
                state.optCode = "STOP";
                state.state = false;
                JavascriptEvent<JavascriptEvent.DataStreamPlayerState> resultJavascriptEvent = new JavascriptEvent<JavascriptEvent.DataStreamPlayerState>();
                resultJavascriptEvent.setFrom("DataStreamPlayer");
                resultJavascriptEvent.setData(state);
                resultJavascriptEvent.setCode("DATA_STREAM_PLAYER_STATE");
                retResult(resultJavascriptEvent.toString(),true);
                return;
            }
            dataStreamPlayer.stop();
        });
    }

    private void pauseDataStreamPlay(final CallbackContext callbackContext, final JSONArray rawArgs) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent.DataStreamPlayerState state = new JavascriptEvent.DataStreamPlayerState();
            state.optCode = "PAUSE";
            if(null == dataStreamPlayer){
                state.state = false;
            }else{
                dataStreamPlayer.pause();
                state.state = true;
            }
            JavascriptEvent<JavascriptEvent.DataStreamPlayerState> resultJavascriptEvent = new JavascriptEvent<JavascriptEvent.DataStreamPlayerState>();
            resultJavascriptEvent.setFrom("DataStreamPlayer");
            resultJavascriptEvent.setData(state);
            resultJavascriptEvent.setCode("DATA_STREAM_PLAYER_STATE");
            retResult(resultJavascriptEvent.toString(), true);
        });
    }

    private void resumeDataStreamPlay(final CallbackContext callbackContext, final JSONArray rawArgs) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent.DataStreamPlayerState state = new JavascriptEvent.DataStreamPlayerState();
            state.optCode = "RESUME";
            if(null == dataStreamPlayer){
                state.state = false;
            }else{
                dataStreamPlayer.consume();
                state.state = true;
            }
            JavascriptEvent<JavascriptEvent.DataStreamPlayerState> resultJavascriptEvent = new JavascriptEvent<JavascriptEvent.DataStreamPlayerState>();
            resultJavascriptEvent.setFrom("DataStreamPlayer");
            resultJavascriptEvent.setData(state);
            resultJavascriptEvent.setCode("DATA_STREAM_PLAYER_STATE");
            retResult(resultJavascriptEvent.toString(), true);
        });
    }

    private void installEmbededVinDatabase(final CallbackContext callbackContext, final JSONArray rawArgs) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            final VINDatabaseManager manager  = applicationContext.getVinDatabaseManager();
            String assetVersion = manager.installDatabaseIfNecessary(myApplication.getApplicationContext());
            JavascriptEvent.VINDatabaseState state = new JavascriptEvent.VINDatabaseState();
            state.optCode = "INSTALL";
            if(TextUtils.isEmpty(assetVersion)){
                state.optStat = "END";
                state.state = true;
            }else{
                VINDatabaseInstaller installer = manager.getInstaller();
                if(null == installer.getListener()){
                    installer.setListener(this);
                }
                installer.start();
                boolean install = installer.install(assetVersion,"1.1.0");
                if(install){
                    state.optStat = "BEGIN";
                    state.state = true;
                }else{
                    state.optStat = "END";
                    state.state = false;
                }
            }
            JavascriptEvent<JavascriptEvent.VINDatabaseState> resultJavascriptEvent = new JavascriptEvent<JavascriptEvent.VINDatabaseState>();
            resultJavascriptEvent.setFrom("VINDatabase");
            resultJavascriptEvent.setData(state);
            resultJavascriptEvent.setCode("VIN_DATABASE_STATE");
            retResult(resultJavascriptEvent.toString(), true);
        });
    }

    private void findVehicleByVin(final CallbackContext callbackContext, final JSONArray rawArgs) {
        UMengHelper.onEvent(UMengEvent.DiagAutoScanInput);
        String vin = ParseUtils.getInstance().safeJSONArray2String(rawArgs,0) ;
        UserProfile user = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile();

        VINDatabaseManager manager  = applicationContext.getVinDatabaseManager() ;
        VINDatabase db = manager.getNewestDatabase();
        String result = db.getSeacher().findVehicle(vin);
        JavascriptEvent.VinVehicleInfo info = new JavascriptEvent.VinVehicleInfo();
        info.vin = vin;
        info.items = null;
        if(!TextUtils.isEmpty(result)){
            String[] codes = result.split(",");
            List<VehicleModel> models = applicationContext.getVehicleDatabaseManager().getSearcher().queryCodeNosByVehicles(codes);
            if(models != null && models.size() > 0){
                info.items = new ArrayList<>();

                ACache aCache = ACache.get(ContextHolder.getContext());
                String asString = aCache.getAsString("RemotePackageCodeCache");

                for(VehicleModel model : models){
                    JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem item = new JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem();
                    if (DeviceUtil.isMobilePhoneProducts()){
                        if (model.codeNo.startsWith("PS_")){
                            item.packageCode = model.codeNo.replaceAll("PS_","DG_") ;
                        }else{
                            item.packageCode = model.codeNo ;
                        }
                    }else{
                        item.packageCode = model.codeNo ;
                    }
                    item.isRemote = (TextUtils.isEmpty(asString) || asString.indexOf(model.codeNo+",") != -1)?0:1;
                    item.category = model.categoryName;
                    item.vehicleName = model.getVehicleName(user.getCulture());
                    info.items.add(item);
                }

            }
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, info.toString()));
        if(null == info.items || info.items.size() == 0){
            if(TextUtils.isEmpty(vin)){
                return;
            }
            final String ver = db.getVersion();
            if(TextUtils.isEmpty(ver)){
                return;
            }

            applicationContext.getReportDataUploader().registerUnknownVin(vin);
        }
    }

    private void runDiagnosticPackageEx(CallbackContext callbackContext, JSONArray rawArgs){
        try {
            String packageId = ParseUtils.getInstance().safeJSONArray2String(rawArgs,0) ;
            int selectedIndex =  Integer.parseInt(ParseUtils.getInstance().safeJSONArray2String(rawArgs,1)) ;

            List<String> paramList = new ArrayList<>();
            for (int i = 2; i < rawArgs.length(); i++) {
                String jsonObject = rawArgs.getString(i);
                paramList.add(jsonObject);
            }
            String[] params = new String[paramList.size()];
            paramList.toArray(params);
            paramList.clear();
            runDiagnosticPackageExImpl(callbackContext, packageId, null, selectedIndex, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runDiagnosticPackageTP(CallbackContext callbackContext, JSONArray rawArgs){
        try {
            String runAppUid = ParseUtils.getInstance().safeJSONArray2String(rawArgs, 0);
            String runPackageId = ParseUtils.getInstance().safeJSONArray2String(rawArgs, 1);
            Integer.parseInt(ParseUtils.getInstance().safeJSONArray2String(rawArgs, 2));
            String versionName = ParseUtils.getInstance().safeJSONArray2String(rawArgs, 3);
            String gifUrl = ParseUtils.getInstance().safeJSONArray2String(rawArgs, 4);

            List<String> paramList = new ArrayList<>();
            String[] params = new String[paramList.size()];
            paramList.toArray(params);
            paramList.clear();
            applicationContext.getDiagnosticPackageRunner().runTP(runAppUid, runPackageId, versionName, rawArgs.toString(), gifUrl, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runDiagnosticLinkPackageEX(CallbackContext callbackContext, JSONArray rawArgs){
        try {
            String packageId = rawArgs.getString(0);
            String linkMenuPackageId = rawArgs.getString(1);
            int selectedIndex = Integer.valueOf(rawArgs.getString(2));

            List<String> paramList = new ArrayList<>();
            for (int i = 3; i < rawArgs.length(); i++) {
                String jsonObject = (String) rawArgs.getString(i);
                paramList.add(jsonObject);
            }

            String[] params = new String[paramList.size()];
            paramList.toArray(params);
            paramList.clear();
            runDiagnosticPackageExImpl(callbackContext, packageId, linkMenuPackageId, selectedIndex, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
