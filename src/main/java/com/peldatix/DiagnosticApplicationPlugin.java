package com.peldatix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.peldatix.opera.UriUtil;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.battery.BatteryEntity;
import com.draronex.appcore.database.IDMMappingModel;
import com.draronex.appcore.datastreamplay.DataStreamPlayer;
import com.draronex.appcore.ibm.IDMModel;
import com.draronex.appcore.localvin.VINUploader;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.appcore.vdi.BindResult;
import com.draronex.dcloud.models.ActivateParameter;
import com.draronex.dcloud.models.EmailCheckParmeter;
import com.draronex.dcloud.models.FeedbackBean;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PhoneCheckCodeParameter;
import com.draronex.dcloud.models.ValidateContactWayParameter;
import com.draronex.diagnostic.download.standalone.DownloadTaskManager;
import com.draronex.diagnostic.fwcom.AdvancePermissionManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.SyncObject;
import com.draronex.diagnostic.fwcom.media.CameraManager;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.diagnostic.fwcom.net.INetworkStrengthListener;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.diagnostic.fwcom.wifi.WifiManager;
import com.draronex.diagnostic.fwcom.wifi.WifiScanner;
import com.draronex.settings.ApplicationEnvironment;

import io.netty.util.internal.StringUtil;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin linking the shared diagnostic application context to the web page. Events go back
 * through retResult as strings carrying a code, a source and data.
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin implements IDiagnosticApplicationPlugin , INetworkStateWatcherCallback {
    public static final String TAG = "PluginCore";
    /**
     * Set by initialize according to whether the static applicationContext already existed.
     */
    private int bootMode = 0;   //0: by default, 1: create myself, 2: reuse
    public static ApplicationContext applicationContext = null;

    private static final SyncObject downloadUIPackageSyncObject = new SyncObject();
    private AdvancePermissionManager advancePermissionManager;
    private DiagnosticApplication myApplication;
    public CordovaInterface myCordova;
    private final Map<String, Method> executeMap = new HashMap();
    private  CallbackContext eventCallbackContext;
    private CallbackContext currentCallback = null;

    private MainThreadHandler mainThreadHandler;
    private PrintAdapter printAdapter;
    private AtomicBoolean isPermissionRequesting;
    private static final int OPEN_GALLERY_PIC_CODE = 2987;
    static public final int REQUEST_CAMERA = 1987;
    static public final int REQUEST_ALBUM = 1988;
    static public final int REQUEST_BARCODE = 1989;
    static public final int REQUEST_INSTALL_PACKAGES = 1990;
    static public final int REQUEST_EXTERNAL_CODE = 1991;
    private CameraManager cameraManager;
    private ApplicationEnvironment applicationEnvironment;
    private VINUploader vinUploader;
    private WifiScanner scanner;
    private boolean isUndataServerTime;
    private boolean isShowPrivacyPolicy;
    WifiManager wifiManager;
    private DownloadTaskManager downloadTaskManager;
    private String diagnosePackageName;
    private String diagnosePackageVersion;
    private DataStreamPlayer dataStreamPlayer;

    @Override
    public void onRequestPermissionsResultCompleted(int requestCode, String[] permissions, int[] grantResults) {
        // Clears the flag that was held while the request was in flight. A single denial, even
        // with the other permissions granted, posts message 3 to the main thread handler after 500
        // ms.
        isPermissionRequesting.set(false);
        boolean hasDenied = false;
        for (int value : grantResults) {
            if(value == PackageManager.PERMISSION_DENIED){
                hasDenied = true;
            }
        }

        if (hasDenied) {
            Message msg = mainThreadHandler.obtainMessage(3);
            mainThreadHandler.sendMessageDelayed(msg, 500);
        }
    }

    @Override
    public void doRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        // The request goes through Cordova, so the result comes back to onRequestPermissionResult,
        // which hands it to the permission manager.
        this.myCordova.requestPermissions(this, requestCode, permissions);
    }

    private final INetworkStrengthListener listener = new INetworkStrengthListener() {

        // Both callbacks share one event object, and setData overwrites its data before each send:
        // 1 for a strong signal, 0 for a weak one.
        final JavascriptEvent<Integer> jsEventData = new JavascriptEvent<Integer>().setCodeAndFrom("EVENT_NET_SIGNAL");

        @Override
        public void isStrongSignal() {
            int data = 1;
            String event = jsEventData.setData(data).toString();
            retResult(event, true);
        }

        @Override
        public void isWeakSignal() {
            int data = 0;
            String event = jsEventData.setData(data).toString();
            retResult(event, true);
        }
    };

    @Override
    public void onChannelOpened(VCIChannelImpl vciChannel) {
        // Types 2 and 4 give state 1, types 1 and 8 give 2, and types 16 and 32 give 3. Any other
        // type reports 0, the same value onChannelClosed sends.
        int channelState = 0;
        int channelType = vciChannel.getChannelType();
        switch (channelType) {
            case 2 :
            case 4 :
                channelState = 1;
                break;
            case 1 :
            case 8 :
                channelState = 2;
                break;
            case 16 :
            case 32 :
                channelState = 3;
                break;
        }

        final JavascriptEvent<Integer> jsEventData = new JavascriptEvent<>();
        jsEventData.setFrom("EVENT_CHANNEL_PROTOCOL");
        jsEventData.setData(channelState);
        jsEventData.setCode("EVENT_CHANNEL_PROTOCOL");
        String event = jsEventData.toString();
        Log.i(TAG, "OnChannel: " + event);
        retResult(event, true);

        // When the VCI is not integrated, the same state is also forwarded to the data stream
        // activity.
        if(!DeviceCompat.isVCIIntegrated(ContextHolder.getContext()))
        {
            DataStreamActivityRpc.sendConnectionStatus(channelState);
        }
    }

    @Override
    public void onChannelClosed(VCIChannelImpl vciChannel, VCIDevice.ChannelCloseReason channelCloseReason) {
        // A close always reports state 0, whatever the close reason.
        int channelState = 0;
        final JavascriptEvent<Integer> jsEventData = new JavascriptEvent<>();
        jsEventData.setFrom("EVENT_CHANNEL_PROTOCOL");
        jsEventData.setData(channelState);
        jsEventData.setCode("EVENT_CHANNEL_PROTOCOL");
        String event = jsEventData.toString();
        Log.i(TAG, "OnChannel: " + event);
        retResult(event, true);

        if(!DeviceCompat.isVCIIntegrated(ContextHolder.getContext()))
        {
            DataStreamActivityRpc.sendConnectionStatus(channelState);
        }
    }

    //电量监听得返回
    @Override
    public void onCallBackBattery(BatteryEntity entity) {
        Log.i(TAG, "startBatteryMonitor : " + entity.toString());

        JavascriptEvent<BatteryEntity> jsEventData = new JavascriptEvent<>();
        jsEventData.setCode("DEVICE_BATTERY").setData(entity).setFrom("CallBackBattery");

        // This event is serialized with fastjson, while the other events use toString.
        retResult(JSON.toJSONString(jsEventData), true);
        DataStreamActivityRpc.sendBatteryStatus(entity);
    }

    @Override
    public void onCallback(IDMMappingModel mIDM) {
        IDMModel idmModel = new IDMModel();
        //  idm上没有指定的车型
        if (mIDM == null) {
            idmModel.isDisplayIcon = false;
        } else {
            //  idm上有指定的车型(取绑定数据)
            OperatingResult<LoginServiceResult> resultOperatingResult = applicationContext.getSessionManager().getCurrentSession();
            // sid stays unset when there is no session or its result is null.
            if (resultOperatingResult != null && resultOperatingResult.Result != null) {
                idmModel.sid = resultOperatingResult.Result.SessionID;
            }
            idmModel.headUrl = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getIdmUrlHead();
            idmModel.idm = mIDM.idm;
            idmModel.packid = mIDM.packid;
            // The url is built from headUrl, idm and packid, so those three must be assigned
            // first. The icon flag is derived after the url.
            idmModel.url = idmModel.toUrl();
            idmModel.isDisplayIcon = idmModel.toIconIsDisplay();   //是否显示logo
        }

        final JavascriptEvent<IDMModel> jsEventData = new JavascriptEvent<>();
        jsEventData.setCode("EVENT_IBM_BIND").setData(idmModel).setFrom("CallBackIBM");
        final String result = JSON.toJSONString(jsEventData);

        Log.i(TAG, "onCallback >>>" + result);
        retResult(result, true);
    }


    @Override
    public void onBindVdiResult(BindResult result) {

        final JavascriptEvent<BindResult> jsEventData = new JavascriptEvent<>();
        jsEventData.setFrom("BoschVdiManager").setCode("EVENT_BOCSH_VDI_BIND").setData(result);

        String event = jsEventData.toString();
        retResult(event, true);
    }

    //屏幕亮暗发生变化的回调
    @Override
    public void onScreenState(int isLight) {
        Log.i(TAG, "onScreenState: "+ isLight);
    }

    private void emulate() {
        // Turns off automatic download and install of available new packages. It is called only
        // when this plugin created the context.
        applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().setAutoDownloadAndInstallAvailableNewPackages(false);
    }

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(final CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.e(TAG, ">>>>>>>>>>>>initialize");
        this.myCordova = cordova;

        // The host activity must be MainActivity. The plugin registers itself there and takes its
        // main thread handler.
        MainActivity activity = (MainActivity) cordova.getActivity();
        activity.setApplicationPlugin(this);
        mainThreadHandler = activity.getMainThreadHandler_2();
        myApplication = (DiagnosticApplication) cordova.getActivity().getApplication();
        Boolean supportShowPrivacyPolicy = myApplication.getEnvironment().getSettings().getModelProfile().getSupportShowPrivacyPolicy();
        // When the privacy policy is shown, permissions are not requested here and the requesting
        // flag starts false. Otherwise they are requested at once and the flag starts true until
        // the result arrives.
        if (supportShowPrivacyPolicy != null && supportShowPrivacyPolicy){
            isShowPrivacyPolicy = true;
            isPermissionRequesting = new AtomicBoolean(false);
            advancePermissionManager = AdvancePermissionManager.builder().add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE).add(android.Manifest.permission.READ_EXTERNAL_STORAGE).add(android.Manifest.permission.CHANGE_WIFI_STATE).add(android.Manifest.permission.ACCESS_COARSE_LOCATION).add(android.Manifest.permission.ACCESS_FINE_LOCATION).setListener(this).setRequester(this);
        } else {
            isShowPrivacyPolicy = false;
            isPermissionRequesting = new AtomicBoolean(true);
            advancePermissionManager = AdvancePermissionManager.builder().add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE).add(android.Manifest.permission.READ_EXTERNAL_STORAGE).add(android.Manifest.permission.CHANGE_WIFI_STATE).add(android.Manifest.permission.ACCESS_COARSE_LOCATION).add(android.Manifest.permission.ACCESS_FINE_LOCATION).setListener(this).setRequester(this).request(cordova.getActivity());
        }

        SystemWebViewEngine sysWebViewEngine = (SystemWebViewEngine)this.webView.getEngine();
        printAdapter = new PrintAdapter((SystemWebView) sysWebViewEngine.getView(), this);
        mainThreadHandler.setPrintAdapter(printAdapter);

        // applicationContext is static and outlives this plugin instance. Mode 1 builds and starts
        // it, registers the package cache listener and turns off automatic package download and
        // install. Mode 2 only adds this listener and starts it again, so those two extra steps
        // happen once per process.
        if (applicationContext == null) {
            bootMode = 1;
            // starting
            applicationContext = new ApplicationContext(myApplication.getEnvironmentBuilder());
            applicationContext.addApplicationContextListener(this);
            applicationContext.start();
            applicationContext.getLocalPackageCache().addEventListener(this);

            emulate();
        } else {
            bootMode = 2;
            applicationContext.addApplicationContextListener(this);
            applicationContext .start();
        }

        Log.e(TAG, ">>>>>>>>>>>>initialize finish");
    }


    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        advancePermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Called when the activity will be destroyed. */
    @Override
    public void onDestroy() {
        // Only detaches this listener. The shared context keeps running for the next plugin
        // instance.
        if (applicationContext != null) {
            applicationContext.removeApplicationContextListener(this);
        }

        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String path = "";
        // Handled request codes return early and never reach super.onActivityResult. Unmatched
        // codes, and the cancel cases that break, fall through to it.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case OPEN_GALLERY_PIC_CODE:
                    // The path stays empty when the intent has no data URI, so the page still gets
                    // an event, with an empty list.
                    if (data.getData() != null) {
                        path = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? UriUtil.handleImageBeforeKitKat(data, this.myCordova.getContext()) : UriUtil.handleImageOnKitKat(data, this.myCordova.getContext());
                    }
                    setImagePickResult(path);

                    return;
                case REQUEST_CAMERA:
                    Uri uri;
                    try {
                        uri = cameraManager.getFileUriAfterCapture(true);
                        Log.d(TAG, "Capture image to:" + uri);
                        // Any failure, including a null uri, reports an empty path so the page
                        // always gets an answer.
                        notifyMediaPath(uri.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyMediaPath("");
                    }
                    return;
                case REQUEST_ALBUM:
                    String pathGallery;
                    try {
                        pathGallery = cameraManager.getFileUriFromAlbum(data);
                        Log.d(TAG, "Pick image from: " + pathGallery);
                        // getFileUriFromAlbum yields a bare path, so the file scheme is added
                        // here, while the camera branch passes its Uri as is.
                        notifyMediaPath("file://" + pathGallery);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyMediaPath("");
                    }
                    return;
                case REQUEST_BARCODE:
                    String barcodeResult;
                    try {
                        barcodeResult = data.getStringExtra("SCAN_RESULT");
                        Log.d(TAG, "Scanned barcode: " + barcodeResult);
                        notifyBarcode(barcodeResult);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyBarcode("");
                    }
                    return;
                // Handled the same way for every result code. The install is retried only if the
                // app may now install packages, and that check runs only on Android 8.0 and later.
                case REQUEST_INSTALL_PACKAGES:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        PackageManager pm = myCordova.getActivity().getPackageManager();
                        if (pm.canRequestPackageInstalls()) {
                            applicationContext.getAppDownloadAndInstaller().install(null, false);
                        }
                    }
                    return;
                case REQUEST_EXTERNAL_CODE:
                    return;

            }
        }
        else {
            switch (requestCode) {
                case OPEN_GALLERY_PIC_CODE:
                    setImagePickResult("");
                    return;
                case REQUEST_INSTALL_PACKAGES:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        PackageManager pm = myCordova.getActivity().getPackageManager();
                        if (pm.canRequestPackageInstalls()) {
                            applicationContext.getAppDownloadAndInstaller().install(null, false);
                        }
                    }
                    return;
                case REQUEST_EXTERNAL_CODE:
                    // On Android 11 and later the process exits without all-files access. With
                    // that access, the local package manager starts and scans legacy installs.
                    // Older versions do nothing here.
                    if (requestCode == REQUEST_EXTERNAL_CODE) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (!Environment.isExternalStorageManager()) {
                                System.exit(0);
                            }else {
                                applicationContext.getLocalPackageManager().start();
                                applicationContext.getLocalPackageManager().scanLegacyAppInstalledPackagesIfNecessary();
                            }

                        }
                    }
                    break;
                case REQUEST_BARCODE:
                    notifyBarcode("");
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setImagePickResult(String imageUrl) {
        JSONObject showObject = new JSONObject();
        List<FeedbackBean.FileList> fileList = new ArrayList<>();
        // A null or empty url still sends an event, with an empty pictureList. The url serves as
        // both the item path and its id.
        if (!TextUtils.isEmpty(imageUrl)){
            FeedbackBean.FileList fileItem = new FeedbackBean.FileList();
            fileItem.setPath(imageUrl);
            fileItem.setStatus(true);
            fileItem.setId(imageUrl);
            fileItem.setOssPath("");
            fileList.add(fileItem);
        }

        showObject.put("pictureList", fileList);
        final JavascriptEvent<String> jsEventDataPickImage = new JavascriptEvent<>();
        jsEventDataPickImage.setCode("FEED_BACK_IMG_LIST").setData(showObject.toString()).setFrom("FeedBackImage");
        retResult(jsEventDataPickImage.toString(), true);
    }

    public void endApplication() {
        executeMap.clear();
        // The static reference is not cleared, so a later initialize takes the reuse path and
        // starts the same context again.
        if (applicationContext != null) {
            applicationContext.stop();
        }
    }

    public void addMenuPath(CallbackContext callbackContext, JSONArray jsonArray) {
        // Runs on the Cordova thread pool. The path is read from the "path" field of the first
        // array element.
        myCordova.getThreadPool().submit(() -> {
            final org.json.JSONObject jsonObject = ParseUtils.getInstance().safeJSONArray2JSONObject(jsonArray, 0);
            String path = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "path");
            DataStreamActivityRpc.addMenuPath(path);
        });
    }

    /**
     * The type and data fields come from the first element of the argument array. The type picks
     * the branch run on the thread pool.
     */
    private void commonPost(final CallbackContext callbackContext, JSONArray jsonArray) throws JSONException {
        final org.json.JSONObject jsonObject = ParseUtils.getInstance().safeJSONArray2JSONObject(jsonArray,0);
        String typeData = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "type");
        String paramData = ParseUtils.getInstance().safeJSONObject2String(jsonObject,"data");
        String[] strArr = {"openGuide","checkApp","clearActive"};
        //列表中的操作用callbackContext回调，其他的用eventCallbackContext
        currentCallback = eventCallbackContext;
        if (Arrays.asList(strArr).contains(typeData)) {
            currentCallback = callbackContext;
        } else {
            returnNoResult(callbackContext);
        }

        Log.i(TAG, "execute action:>>>>>> commonPost()." + typeData);
        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent<Object> event = new JavascriptEvent<>();
            // A type that matches no branch does nothing more than the reply already given above.
            if (typeData.equals("SendPhoneCheckCode")) {
                PhoneCheckCodeParameter phoneCheckCodeParameter = new PhoneCheckCodeParameter();
                phoneCheckCodeParameter.SessionID = ((LoginServiceResult) applicationContext.getSessionManager().getCurrentSession().Result).SessionID;
                phoneCheckCodeParameter.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
                phoneCheckCodeParameter.Phone = paramData;
                OperatingResult phoneResult = applicationContext.getApplicationUpdater().getAuthService().SendPhoneCheckCode(phoneCheckCodeParameter);
                // This branch sends only the Result payload, while the email and validate branches
                // send the whole OperatingResult.
                event.setData(phoneResult.Result).setCode("COMMON_POST").setFrom(typeData);
                retResult(currentCallback, event.toString(), true);
            } else if (typeData.equals("SendEmailCheckCode")) {
                EmailCheckParmeter emailCheckParmeter = new EmailCheckParmeter();
                emailCheckParmeter.SessionID = ((LoginServiceResult) applicationContext.getSessionManager().getCurrentSession().Result).SessionID;
                emailCheckParmeter.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
                emailCheckParmeter.Email = paramData;
                OperatingResult emailResult = applicationContext.getApplicationUpdater().getAuthService().SendEmailCheckCode(emailCheckParmeter);
                event.setData(emailResult).setCode("COMMON_POST").setFrom(typeData);
                retResult(currentCallback,event.toString(), true);
            } else if (typeData.equals("ValidateContactWay")) {
                ValidateContactWayParameter validateContactWayParameter = new ValidateContactWayParameter();
                validateContactWayParameter.SessionID = ((LoginServiceResult) applicationContext.getSessionManager().getCurrentSession().Result).SessionID;
                validateContactWayParameter.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
                validateContactWayParameter.Email = ParseUtils.getInstance().safeString2JSONObject(paramData, "Email");
                validateContactWayParameter.Phone = ParseUtils.getInstance().safeString2JSONObject(paramData, "Phone");
                validateContactWayParameter.ClientID = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getDeviceID();
                OperatingResult getVali = applicationContext.getApplicationUpdater().getAuthService().ValidateContactWay(validateContactWayParameter);
                // An ErrorCode of 0 forces a new login on the session before the reply is sent.
                if (getVali.ErrorCode == 0) {
                    applicationContext.getSessionManager().forceLogin();
                }
                event.setData(getVali).setCode("COMMON_POST").setFrom(typeData);
                retResult(currentCallback,event.toString(), true);
            } else if (typeData.equals("openGuide")) {
                openGuide(currentCallback);
            } else if (typeData.equals("checkApp")) {
                AppUpdateHelper.checkApp(currentCallback, myCordova.getActivity());
            } else if (typeData.equals("activateAccount")) {
                ActivateParameter parameter = JSON.parseObject(paramData, ActivateParameter.class);
                activateAccount(parameter);
            } else if (typeData.equals("clearActive")) { //清除激活信息
                clearActive(currentCallback);
            } else if (typeData.equals("getLocation")) {
                getLocation();
            } else if (typeData.equals("getSessionInfo")) {
                getSessionInfo();
            } else if (typeData.equals("startBatteryMonitor")) {
                // The listener is added before the manager starts. A default reading is then
                // requested from the context.
                applicationContext.getElectricQuantityManager().addEventListener(this);
                applicationContext.getElectricQuantityManager().start();
                if (applicationContext != null) {
                    getDefaultBatteryEntity(applicationContext.getContext());
                }
            } else if (typeData.equals("downloadingVolume")) {
                futureSystemDormancy(paramData);
            } else if (typeData.equals("isNetworkAvailable")) {
                sendServerTime();
            } else if (typeData.equals("getOperatingRecord")) {
                getOperatingRecord();
            } else if (typeData.equals("delAllOperatingRecord")) {
                delOperatingRecord();
            } else if (typeData.equals("getDiagnosePackageInfo")) {
                // An empty parameter keeps the previously stored name and version.
                if (!StringUtil.isNullOrEmpty(paramData)) {
                    JSONObject jsonObject1 = JSON.parseObject(paramData);
                    diagnosePackageName = jsonObject1.getString("name");
                    diagnosePackageVersion = jsonObject1.getString("version");
                }
            } else if (typeData.equals("activateInformation")) {
                activateInformation(paramData);
            } else if (typeData.equals("prevFrameData")) {
                if (dataStreamPlayer != null) {
                    dataStreamPlayer.prev();
                }
            } else if (typeData.equals("nextFrameData")) {
                if (dataStreamPlayer != null) {
                    dataStreamPlayer.next();
                }
            } else if (typeData.equals("someFrameData")) {
                // paramData must be a decimal frame index. Anything else is logged and ignored.
                try {
                    if (dataStreamPlayer != null) {
                        dataStreamPlayer.readSomeFrame(Integer.parseInt(paramData));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });



    }

}
