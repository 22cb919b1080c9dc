/*
 * Runs ECU data cloud work on a schedule thread: most public methods start the machine if needed
 * and queue a Message, and handleMessage passes it to a do* method that calls a cloud service and
 * reports through a post* helper to every registered listener. EcuDataService results pass through
 * fixedErrorCode first. An OSS download takes a longer path: an auth call yields a signed url, a
 * DownloadTaskManager task is added with this object as its listener, progress is forwarded, and
 * on completion the file key is queued back as a download-success report. Login, OSS uploads and
 * the JSON getters run synchronously on the caller's thread.
 */
package com.draronex.appcore.ecudata;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.diagnosis.PtInfoProcessor;
import com.draronex.dcloud.ECNMaterialService;
import com.draronex.dcloud.EcuDataQCService;
import com.draronex.dcloud.EcuDataService;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.OSSCloudService;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.GetAuthFileParameter;
import com.draronex.dcloud.models.GetUploadUrlResult;
import com.draronex.dcloud.models.ListFileParameter;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.ListQCFileParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OSSBaseModel;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReqUploadUrlParmeter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UploadFileParmeter;
import com.draronex.dcloud.models.UserScoreParameter;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.download.standalone.DownloadTaskManager;
import com.draronex.diagnostic.download.standalone.IDownloadTaskListener;
import com.draronex.diagnostic.fs.UserSharedFileManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.log.LogCollectionUtils;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ModelProfile;
import com.ralmezo.platform.MyExport;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ECUDataManager extends ScheduleMachine implements
        IDownloadTaskListener {
    /**
     * Created lazily by doDownloadFile on the first download and kept for later ones; it reports
     * back through this class's IDownloadTaskListener methods.
     */
    private DownloadTaskManager downloadTaskManager;

    /**
     * Message codes read by handleMessage; both listFile overloads share WHAT_LIST_FILE, and
     * handleMessage picks the branch by package name, not by the parameter's type.
     */
    private final static int WHAT_LIST_FILE = 0;
    private final static int WHAT_DOWNLOAD = 1;
    private final static int WHAT_SCORE = 2;
    private final static int WHAT_DOWNLOAD_FILE = 3;
    private final static int WHAT_LOCAL_BACKUPS = 4;
    private final static int WHAT_LOCAL_UPDATA_BACKUPS = 5;


    private final static int WHAT_Vin = 7;
    private ApplicationContext applicationContext;

    /**
     * Local error codes: fixedErrorCode maps a null service reply to 20002 and remote codes 101
     * and 401 to 20207 and 20102; 20002 is also used when the OSS auth call fails.
     */
    private final static int ERR_CLOUD_SERVICE_FAILED = 20002;
    private final static int ERR_CLOUD_PARAM_FORMAT_INVALID = 20102;
    private final static int ERR_CLOUD_ECU_DATA_FILE_LOST = 20207;

    /**
     * Copy-on-write list, so the post* helpers iterate a snapshot and a listener may add or remove
     * itself during a callback without breaking the loop.
     */
    private List<IECUDataManagerEventListener> callbacks;
    private EcuDataService service;
    private EcuDataQCService service2;
    private NetPadCloudAuthService authService;
    private ECNMaterialService ecnMaterialService;

    private ApplicationEnvironment environment;

    public ECUDataManager(ApplicationContext applicationContext) {
        super("ECU_DATA$1");

        this.applicationContext = applicationContext;
        ApplicationEnvironment environment = applicationContext
                .getEnvironmentBuilder().getEnvironment();
        callbacks = new CopyOnWriteArrayList<IECUDataManagerEventListener>();
        // EcuDataService takes its URI from a static ModelProfile call, while the QC and auth
        // services use the cloud pad service URI from the environment's model profile; debug mode
        // sets test mode on service and authService.
        service = new EcuDataService(ModelProfile.getEcuDataUri());
        service2 = new EcuDataQCService(environment.getSettings()
                .getModelProfile().getCloudPadServiceUri());
        service.setTest(environment.isDebug());

        authService = new NetPadCloudAuthService(environment.getSettings().getModelProfile().getCloudPadServiceUri());
        authService.setTest(environment.isDebug());
        this.environment = applicationContext.getEnvironmentBuilder()
                .getEnvironment();
        ecnMaterialService = new ECNMaterialService(this.environment.getSettings().getModelProfile().getCloudUpgradeServiceUri());

    }

    public List<IECUDataManagerEventListener> getEventListeners() {
        return callbacks;
    }

    /**
     * The lock makes the contains check and the add act as one step, so a listener is never
     * registered twice; null is ignored.
     */
    public void addEventListener(IECUDataManagerEventListener callback) {
        synchronized (callbacks) {
            if (callback != null && !callbacks.contains(callback))
                callbacks.add(callback);
        }
    }

    /**
     * Removing a null or unregistered listener does nothing.
     */
    public void removeEventListener(IECUDataManagerEventListener callback) {
        synchronized (callbacks) {
            if (callback != null && callbacks.contains(callback))
                callbacks.remove(callback);
        }
    }

    /**
     * Queues the listing and returns at once; false only when no schedule handler is available,
     * and the result arrives later via onECUDataListFileCompleted.
     */
    public boolean listFile(ListFileParameter parameter) {
        startIfNecessary();

        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null)
            return false;

        Message msg = handler.obtainMessage(WHAT_LIST_FILE);
        msg.obj = parameter;
        handler.sendMessageDelayed(msg, 10);

        return true;
    }

    /**
     * Posts the same message code as the other overload; handleMessage casts msg.obj to
     * ListQCFileParameter only when the app's package name matches the QC01 package, so callers
     * must use the overload that matches the build.
     */
    public boolean listFile(ListQCFileParameter parameter) {
        startIfNecessary();

        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null)
            return false;

        Message msg = handler.obtainMessage(WHAT_LIST_FILE);
        msg.obj = parameter;
        handler.sendMessageDelayed(msg, 10);

        return true;
    }

    /**
     * Arguments travel in a Bundle rather than msg.obj, under the keys "path", "keyword" and
     * "searchSubdir" that handleMessage reads back; queued with a 2 ms delay instead of 10 ms.
     */
    public boolean getEcuDataLocalBackups(String path, String value, boolean searchSub) {
        startIfNecessary();

        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null) {
            return false;
        }
        Message msg = handler.obtainMessage(WHAT_LOCAL_BACKUPS);

        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putString("keyword", value);
        bundle.putBoolean("searchSubdir", searchSub);

        msg.setData(bundle);
        handler.sendMessageDelayed(msg, 2);

        return true;
    }

    /**
     * Queues an upload of a local backup file; the outcome arrives through
     * onECUDataUpdateNotificationCompleted.
     */
    public boolean UpdataEcuDataLocalFile(UploadFileParmeter.ReqUploadFileParmeter req) {
        startIfNecessary();

        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null) {
            return false;
        }
        Message msg = handler.obtainMessage(WHAT_LOCAL_UPDATA_BACKUPS);
        msg.obj = req;
        handler.sendMessageDelayed(msg, 10);

        return true;
    }

    /**
     * Runs synchronously on the caller's thread; nothing is queued and no listener is told.
     */
    public boolean delEcuDataLocalBackups(String path) {
        return EcuDataUtils.delLocalBackups(path);
    }

    /**
     * Queues a report to EcuDataService that a file finished downloading; onDownloadCompleted
     * calls this with the task's user state, which doDownloadFile set to the file key.
     */
    public boolean notifyDownloadingSuccess(String filename) {
        startIfNecessary();

        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null)
            return false;
        Message msg = handler.obtainMessage(WHAT_DOWNLOAD);
        msg.obj = filename;
        handler.sendMessageDelayed(msg, 10);

        return true;
    }

    public boolean scoreFile(UserScoreParameter parameter) {
        startIfNecessary();

        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null)
            return false;

        Message msg = handler.obtainMessage(WHAT_SCORE);
        msg.obj = parameter;
        handler.sendMessageDelayed(msg, 10);

        return true;
    }

    /**
     * Only logs a shared string on the schedule thread; no listener is called.
     */
    public boolean serviceMaterial(UserScoreParameter parameter) {
        startIfNecessary();

        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null)
            return false;

        Message msg = handler.obtainMessage(WHAT_Vin);
        msg.obj = parameter;
        handler.sendMessageDelayed(msg, 10);

        return true;
    }

    //oss文件下载
    public boolean downloadFile(DownloadOSSFileParameter parameter) {
        // Collects failure text for LogCollectionUtils; only the two early-return branches write
        // to it.
        StringBuilder sb = new StringBuilder();


        startIfNecessary();

        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null){
            sb.append(">>>>>>>>>>>>>downloadFile handler==null").append("\n");
            LogCollectionUtils.getInstance().addLog(sb.toString());

            return false;
        }

        // Unlike the other queuing methods, an OSS download needs a current session whose Result
        // is set, because doDownloadOSSFile may read the SessionID from it.
        OperatingResult operatingResult = applicationContext.getSessionManager().getCurrentSession();
        //operatingResult为null,表示操作被触发，但是没有session,应当忽略
        if (operatingResult == null || operatingResult.Result == null){
            sb.append(">>>>>>>>>>>>>downloadFile session==null").append("\n");
            LogCollectionUtils.getInstance().addLog(sb.toString());

            return false;
        }

        Message msg = handler.obtainMessage(WHAT_DOWNLOAD_FILE);
        msg.obj = parameter;
        handler.sendMessageDelayed(msg, 10);

        return true;
    }

    @Override
    protected void handleMessage(Message msg) {
        Bundle bundle = null;
        // Runs on the schedule handler's thread, so the do* methods below may block on network
        // calls without holding up the callers that queued them.
        switch (msg.what) {
            case WHAT_LIST_FILE:
                if (TextUtils.equals(AppUtils.getPackageName(ContextHolder.getContext()), "com.ralmezo.QC01")) {
                    doQCListFile((ListQCFileParameter) msg.obj);
                } else {
                    doListFile((ListFileParameter) msg.obj);
                }
                break;
            case WHAT_DOWNLOAD:
                doNotifyDownloadingSuccess((String) msg.obj);
                break;
            case WHAT_SCORE:
                doScore((UserScoreParameter) msg.obj);
                break;
            case WHAT_DOWNLOAD_FILE:
                doDownloadOSSFile((DownloadOSSFileParameter) msg.obj);
                break;
            case WHAT_LOCAL_BACKUPS:
                bundle = msg.getData();
                doLocalBackups(
                        bundle.getString("path"),
                        bundle.getString("keyword"),
                        bundle.getBoolean("searchSubdir"));
                break;
            case WHAT_LOCAL_UPDATA_BACKUPS:
                doUploadFile((UploadFileParmeter.ReqUploadFileParmeter) msg.obj);
                break;
            case WHAT_Vin:
                // Reads a string from the platform's shared store and only logs it.
                String shared = MyExport.shareGetString();
                Log.i(TAG, "handleMessage123: " + shared);
                break;
        }
    }


    /**
     * Every queuing method calls this first so that the schedule handler exists before
     * getScheduleHandlerIfAvailable is asked for it.
     */
    private void startIfNecessary() {
        if (isRunning())
            return;

        start();
    }

    /**
     * Synchronous; the service result is serialized to a JSON string with fastjson.
     */
    public String getUIControlInfo() {
        return JSON.toJSONString(ecnMaterialService.getUIControlInfo());
    }

    public String getPlanModel(String language, String brand_id, String platform_id) {
        return JSON.toJSONString(ecnMaterialService.getPlanModelInfo(language, brand_id, platform_id));
    }

    /**
     * Returns "405" without any request when the network is down; otherwise returns the reply's
     * "code" field, and sets the TDS900 type to 1 only when that code is exactly "0", else 0.
     */
    public String login(String contact, String password, String sno) {
        if (!environment.isNetworkAvailable()) {
            return "405";
        }

        String rspLogin = ecnMaterialService.getLoginInfo(contact, password, sno);
        String loginstate = JSONObject.parseObject(rspLogin).getString("code");
        PtInfoProcessor.setTDS900Type(TextUtils.isEmpty(loginstate) || !loginstate.equals("0") ? 0 : 1);


        return loginstate;
    }

    /**
     * Synchronous variant of the first step of doUploadFile: asks for an upload URL using savePath
     * as given, with no backups-path stripping.
     */
    public StateResult<GetUploadUrlResult> customUploadRequestUrl(UploadFileParmeter.CustomUploadFileParmeter params) {
        ReqUploadUrlParmeter req = new ReqUploadUrlParmeter();
        req.source = "APP";
        req.url = params.savePath;

        return fixedErrorCode(service.getUploadUrl(req));
    }

    /**
     * Falls back to a fixed service address when the profile has no OSS URI, and builds the bucket
     * endpoint by inserting bucketName and region into a fixed host pattern.
     */
    public boolean uploadFile(String bucketName, String region, String key, String uploadPath) {
        String ossUrl = environment.getSettings().getModelProfile().getCloudOSSServiceUri();
        if (TextUtils.isEmpty(ossUrl)) {
            ossUrl = "http://203.0.113.10:9101/";
        }
        OSSCloudService ossCloudService = new OSSCloudService(ossUrl);

        boolean uploadFileResult = false;
        String uploadBaseUrl = "http://" + bucketName + ".oss-cn-" + region + ".aliyuncs.com";
        uploadFileResult = ossCloudService.uploadFile(key, uploadPath, uploadBaseUrl);

        return uploadFileResult;

    }


    /**
     * Retries the upload up to reqcount times, with at least one try; for example reqcount 0 gives
     * one attempt, and reqcount 3 with two failures then a success gives three attempts and
     * returns the upload base URI plus url. Returns null when every attempt fails.
     */
    public String uploadFileToOSS(String url, String path, int reqcount) {
        String ossUrl = environment.getSettings().getModelProfile().getCloudOSSServiceUri();
        if (TextUtils.isEmpty(ossUrl)) {
            ossUrl = "http://203.0.113.10:9101/";
        }
        OSSCloudService ossCloudService = new OSSCloudService(ossUrl);

        String bucketUrl;
        boolean uploadFileResult = false;
        int count = reqcount <= 0 ? 1 : reqcount;
        bucketUrl = environment.getSettings().getModelProfile().getCloudOSSUploadBaseUri();
        while (count > 0) {
            // An exception counts as a failed attempt and the loop goes on to the next try.
            try {
                uploadFileResult = ossCloudService.uploadFile(url, path, bucketUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (uploadFileResult) {
                break;
            }
            count--;
        }
        if (!uploadFileResult) {
            url = null;
        } else {
            url = bucketUrl + url;
        }
        return url;
    }

    private void doUploadFile(UploadFileParmeter.ReqUploadFileParmeter params) {
        ReqUploadUrlParmeter req = new ReqUploadUrlParmeter();
        req.source = "APP";
        // String.replace removes every occurrence of the backups path, which turns an absolute
        // local path into the path relative to the backups folder that the server expects.
        req.url = params.path.replace(EcuDataUtils.getBackupsPath(), "");

        StateResult<GetUploadUrlResult> urlResult = fixedErrorCode(service.getUploadUrl(req));

        ApplicationEnvironment environment = applicationContext
                .getEnvironmentBuilder().getEnvironment();
        StateResult<String> result = new StateResult<String>();

        // Code 0 means the server returned a bucket, region and key; any other code, already
        // mapped by fixedErrorCode, is passed straight to listeners.
        if (urlResult.code == 0) {
            UploadFileParmeter.PostUploadFileParmeter post = new UploadFileParmeter.PostUploadFileParmeter();

            String ossUrl = environment.getSettings().getModelProfile().getCloudOSSServiceUri();
            if (TextUtils.isEmpty(ossUrl)) {
                ossUrl = "http://203.0.113.10:9101/";
            }

            OSSCloudService ossCloudService = new OSSCloudService(ossUrl);
            ossCloudService.setTest(authService.isTest());
            String bucketName = "http://" + urlResult.data.bucketName + ".oss-cn-"
                    + urlResult.data.region + ".aliyuncs.com";
            boolean uploadFileResult = ossCloudService.uploadFile(
                    urlResult.data.key, params.path, bucketName);
            // Code 2 is reported when the OSS upload fails or the follow-up registration call
            // throws.
            if (!uploadFileResult) {
                result.code = 2;
            } else {
                File f = new File(params.path);
                // The MD5 is computed only after a successful upload and goes to the server
                // together with the OSS key and the original file name.
                post.md5 = FileUtils.calculateFileMD5(f, 4 * 1024);
                post.openid = params.openid;
                post.sno = environment.getSettings().getUserProfile()
                        .getSerialNo();
                post.url = urlResult.data.key;
                post.src_file_name = f.getName();
                post.source = "APP";
                post.if_private = params.if_private;
                try {
                    result = service.uploadFile(post);
                } catch (Exception e) {
                    result.code = 2;
                }
            }
        } else {
            result.code = urlResult.code;
        }

        // Listeners are told in every branch, success or failure.
        postECUDataUpdateNotificationCompleted(result);
    }


    private void doLocalBackups(String path, String keyword, boolean isSearchSubdir) {
        StateResult<EcuDataLocalModel> result = new StateResult<EcuDataLocalModel>();
        // The code is always 0; an empty or failed listing shows up only in the returned model.
        result.code = 0;
        result.data = EcuDataUtils.listLocalBackups(path, keyword, isSearchSubdir);

        postECUDataLocalBackupsCompleted(result);
    }

    private void doQCListFile(ListQCFileParameter params) {
        // QC results are not passed through fixedErrorCode, and local-existence marking runs only
        // when Result is present.
        OperatingResult<ECUDataListResult> result = service2.getECUList(params);
        if (result.Result != null) {
            EcuDataUtils.checkLocalExists2(result.Result.getEcuFiles());
        }
        postECUQCDataListFileCompleted(result);
    }

    private void doListFile(ListFileParameter params) {
        StateResult<ListFileResult> result = fixedErrorCode(service
                .listFile(params));
        // The parent path from the request is copied into the result so listeners can tell which
        // folder this listing belongs to; when data or objectSummaries is null the result goes out
        // unchanged.
        if (result.data != null && result.data.objectSummaries != null) {
            EcuDataUtils.checkLocalExists(result.data.objectSummaries);
            result.data.parent_abs_path = params.parent_abs_path;
        }
        postECUDataListFileCompleted(result);
    }

    private void doNotifyDownloadingSuccess(String filename) {
        StateResult<String> value = service.downloadFile(filename);

        postECUDataDownloadNotificationCompleted(fixedErrorCode(value));
    }

    private void doScore(UserScoreParameter params) {
        StateResult<UserScoreResult> result = service.userScore(params);

        postECUDataScoreCompleted(fixedErrorCode(result));
    }

    private void doDownloadOSSFile(DownloadOSSFileParameter params) {

        // The session id comes from the logged-in user if there is one, otherwise from the session
        // manager's current session; if neither gives one it stays unset.
        ApplicationEnvironment environment = applicationContext.getEnvironmentBuilder().getEnvironment();
        GetAuthFileParameter parameter = new GetAuthFileParameter();
        parameter.Bucket = params.getBucket();
        parameter.CultureInfo = environment.getSettings().getUserProfile().getCulture();
        parameter.Key = params.getKey();
        parameter.Params = null;
        parameter.Region = params.getRegion();
        if (environment.getUser() != null) {
            parameter.SessionID = environment.getUser().SessionID;
        } else {
            OperatingResult operatingResult = applicationContext.getSessionManager().getCurrentSession();
            if (operatingResult != null && operatingResult.Result != null) {
                parameter.SessionID = ((LoginServiceResult) operatingResult.Result).SessionID;
            }
        }
        //返回的data.url字段
        OperatingResult<OSSBaseModel> result = authService.getAuthInfo(parameter);
        // Any missing piece or an ErrorCode above 0 counts as failure; listeners get a finished,
        // errored notification with code 20002, no source, and the key as its url.
        if (result == null || result.ErrorCode > 0 || result.Result == null || result.Result.Data == null || TextUtils.isEmpty(result.Result.Data.url)) {
            //返回错误通知
            DownloadNotification notification = DownloadNotification.newInstance();
            notification.setHasError(true);
            notification.setProgress(0);
            notification.setTargetPath("");
            notification.setCurrentSize(0);
            notification.setInstall(false);
            notification.setIsfinish(true);
            notification.setState("END");
            notification.setTotalSize(0);
            notification.setUrl(params.getKey());
            notification.setCanceled(false);
            notification.setErrorCode(ERR_CLOUD_SERVICE_FAILED);
            postECUDataFileDownloadStateChanged(null, notification);
            notification.recycle();

            return;
        }
        // QC01 builds download by key instead of the signed url
        if (TextUtils.equals(AppUtils.getPackageName(ContextHolder.getContext()), "com.ralmezo.QC01")) {
            doDownloadFile(params.getKey(), params.getKey(), params.getStorageDir(), params.isShowProgress());
        } else {
            doDownloadFile(result.Result.Data.url, params.getKey(), params.getStorageDir(), params.isShowProgress());
        }

    }

    /**
     * On any failure listeners get an errored END notification: 30102 when addTask returns false,
     * 30103 for any other exception.
     */
    private void doDownloadFile(String url, String key, String storageDir, boolean show) {
        int errorCode = 0;
        try {
            if (downloadTaskManager == null) {
                downloadTaskManager = new DownloadTaskManager(this);
            }

            String[] urls = new String[1];
            urls[0] = url;

            if (TextUtils.isEmpty(storageDir)) {
                storageDir = UserSharedFileManager
                        .makeSureUserDataDir(ContextHolder.getContext());
            }

            DownloadParameter parameter = new DownloadParameter();
            parameter.setServiceName("ECUDataManager");
            parameter.setTargetDir(storageDir);
            parameter.setUrls(urls);
            // The key stored as user state is what onDownloadCompleted hands back to
            // notifyDownloadingSuccess.
            parameter.setUserState(key);//增加下载文件名称标记device key

            parameter.setShowProgress(show);

            if (!downloadTaskManager.addTask(parameter)) {
                errorCode = 30102;
                throw new Exception("add download task failed.");
            }
        } catch (Exception e) {
            e.printStackTrace();

            DownloadNotification notification = DownloadNotification.newInstance();
            notification.setHasError(true);
            notification.setProgress(0);
            notification.setTargetPath("");
            notification.setCurrentSize(0);
            notification.setInstall(false);
            notification.setIsfinish(true);
            notification.setState("END");
            notification.setTotalSize(0);
            notification.setUrl(url);
            notification.setCanceled(false);
            notification.setErrorCode(errorCode == 0 ? 30103 : errorCode);
            postECUDataFileDownloadStateChanged(null, notification);
            notification.recycle();
        }
    }

    /**
     * Public so callers of service methods can apply the same mapping; for example a reply with
     * code 401 leaves with code 20102, while code 0 or 500 is returned unchanged.
     */
    public <T extends Serializable> StateResult<T> fixedErrorCode(
            StateResult<T> value) {
        if (value == null) {
            StateResult<T> result = new StateResult<T>();
            result.data = null;
            result.code = ERR_CLOUD_SERVICE_FAILED;
            result.msg = "call service failed,please check your network.";

            value = result;
        } else if (value.code == 101) {
            value.code = ERR_CLOUD_ECU_DATA_FILE_LOST;
        } else if (value.code == 401) {
            value.code = ERR_CLOUD_PARAM_FORMAT_INVALID;
        }
        return value;
    }

    private void postECUDataListFileCompleted(final StateResult<ListFileResult> result) {
        // Each listener call is wrapped separately, so one listener that throws does not stop the
        // others from being notified.
        for (IECUDataManagerEventListener listener : callbacks) {
            try {
                listener.onECUDataListFileCompleted(result);
            } catch (Exception e) {
            }
        }
    }

    private void postECUQCDataListFileCompleted(final OperatingResult<ECUDataListResult> result) {
        for (IECUDataManagerEventListener listener : callbacks) {
            try {
                listener.onECUQCDataListFileCompleted(result);
            } catch (Exception e) {
            }
        }
    }

    private void postECUDataLocalBackupsCompleted(final StateResult<EcuDataLocalModel> result) {
        for (IECUDataManagerEventListener listener : callbacks) {
            try {
                listener.onECUDataLocalBackupsCompleted(result);
            } catch (Exception e) {
            }
        }
    }


    private void postECUDataUpdateNotificationCompleted(
            final StateResult<String> result) {
        for (IECUDataManagerEventListener listener : callbacks) {
            try {
                listener.onECUDataUpdateNotificationCompleted(result);
            } catch (Exception e) {
            }
        }
    }

    private void postECUDataDownloadNotificationCompleted(
            final StateResult<String> result) {
        for (IECUDataManagerEventListener listener : callbacks) {
            try {
                listener.onECUDataDownloadNotificationCompleted(result);
            } catch (Exception e) {
            }
        }
    }

    private void postECUDataScoreCompleted(
            final StateResult<UserScoreResult> result) {
        for (IECUDataManagerEventListener listener : callbacks) {
            try {
                listener.onECUDataScoreCompleted(result);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Source is null for notifications built here after a failure, and the DownloaderBase that
     * sent it for events forwarded from the task manager.
     */
    private void postECUDataFileDownloadStateChanged(DownloaderBase source,
                                                     final DownloadNotification notification) {
        for (IECUDataManagerEventListener listener : callbacks) {
            try {
                listener.onECUDataFileDownloadStateChanged(source, notification);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Intentionally empty: completion is handled per file in onDownloadCompleted.
     */
    @Override
    public void onDownloadTaskCompleted(DownloaderBase source) {
    }

    @Override
    public void onDownloadStart(DownloaderBase source,
                                DownloadNotification notification) {
        postECUDataFileDownloadStateChanged(source, notification);
    }

    @Override
    public void onDownloadProgressChanged(DownloaderBase source,
                                          DownloadNotification notification) {
        postECUDataFileDownloadStateChanged(source, notification);
    }

    @Override
    public void onDownloadCompleted(DownloaderBase source,
                                    DownloadNotification notification) {
        // Listeners get the completion notification first; then the success report is queued on
        // the schedule thread.
        postECUDataFileDownloadStateChanged(source, notification);

        notifyDownloadingSuccess(notification.getUserState());
    }

    private class Response {
    }
}
