/*
 * Bridges the JavaScript page and the diagnostic application core as a Cordova plugin. Each call
 * from the page reaches execute, which finds a private method with the action's name by reflection
 * and caches it. Most handlers answer at once with NO_RESULT, do their work on Cordova's thread
 * pool, and push results later as JavascriptEvent objects through retResult. Those events travel
 * on eventCallbackContext, the channel initJavascriptContext opens, so the page must call
 * initJavascriptContext first; until then, events are dropped. The static applicationContext is
 * shared across plugin instances: initialize creates or restarts it and registers this plugin as
 * its listener, and onDestroy unregisters it. Core callbacks for channels, downloads, packages,
 * diagnostic messages, Wi-Fi and printing are turned into events with a code and a source name.
 */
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
import com.draronex.appcore.DiagnosticPackageRunner;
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
import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.widget.Toast;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.database.AppFileHelper;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.net.NetworkUtils;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.UIPackage;
import com.draronex.settings.UserProfile;
import com.draronex.xsettings.ui.MainSettingActivity;
import java.util.Objects;
import org.apache.cordova.PluginResult;
import com.draronex.appcore.ApkVirtualDiagnosisPackageManager;
import com.draronex.appcore.recyclerview.activity.UrlFileDownloadDialog;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.ThirdActivateAccountServiceResult;
import com.draronex.diagnostic.fs.PdfFileManager;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.legacycore.BluetoothLegacyVCIChannel;
import java.io.File;
import android.net.NetworkInfo;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.appcore.report.ReportDetailRecord;
import com.draronex.appcore.report.ReportManager;
import com.draronex.diagnostic.fs.manager.FileSystem;
import com.draronex.diagnostic.fs.manager.UserMaintainFileStorage;
import com.draronex.diagnostic.fwcom.bt.ble.BlueClient;
import com.draronex.diagnostic.fwcom.bt.ble.ScanCallback;
import com.draronex.diagnostic.fwcom.io.ZipUtils;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;
import android.provider.MediaStore;
import com.draronex.appcore.localvin.VINDatabase;
import com.draronex.appcore.localvin.VINDatabaseInstaller;
import com.draronex.appcore.localvin.VINDatabaseManager;
import com.draronex.appcore.vsearch.VehicleModel;
import com.draronex.dcloud.models.FeedBackParameter;
import com.draronex.dcloud.models.FeedBackResult;
import com.draronex.diagnostic.fs.DataStreamRecordFileManager;
import com.draronex.diagnostic.fs.manager.iNode;
import com.draronex.diagnostic.fwcom.ACache;
import com.draronex.settings.ApplicationSettings;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.session.MaintainDocManager;
import com.draronex.appcore.share.ShareUtils;
import com.draronex.dcloud.EmailCloudService;
import com.draronex.dcloud.RemoteServiceProxy;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import java.io.IOException;
import com.draronex.appcore.common.GeoPosition;
import com.draronex.appcore.ecudata.DownloadOSSFileParameter;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.recyclerview.csv.CsvFileUtil;
import com.draronex.appcore.vci.VCIFirmwareUpgradeManager;
import com.draronex.appcore.vci.VCIInformation;
import com.draronex.dcloud.MiscService;
import com.draronex.dcloud.models.ActivateServiceResult;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasActivateServiceResult;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.ExpertLoginTypeParameter;
import com.draronex.dcloud.models.ExpertLoginTypeServiceResult;
import com.draronex.dcloud.models.ListFileParameter;
import com.draronex.dcloud.models.ListQCFileParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UploadFileParmeter;
import com.draronex.dcloud.models.UserScoreParameter;
import com.draronex.diagnostic.fwcom.log.LogCollectionUtils;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.settings.AdasProfile;
import android.app.ActivityManager;
import android.content.ContentResolver;
import com.draronex.appcore.app.AppDownloadAndInstallState;
import com.draronex.dcloud.UICloudService;
import com.draronex.dcloud.models.AccountActivateParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.dpack.v1.DiagnosticPackageParserV1;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import java.util.Date;
import com.draronex.appcore.DiagnosticPackageUpdaterManager;
import com.draronex.appcore.datastreamplay.DataStreamPlayerNotification;
import com.draronex.appcore.ui.UIPackageInstaller;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.diagnostic.fwcom.wifi.WifiInformation;
import java.nio.charset.StandardCharsets;
import android.content.IntentFilter;
import android.os.BatteryManager;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.appcore.localpack.LocalPackageManager;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyClientBaseImpl;

public class DiagnosticApplicationPlugin extends CordovaPlugin implements IDiagnosticApplicationPlugin , INetworkStateWatcherCallback {
    /**
     * Tag for this class's own Log calls; many calls below pass the same text "PluginCore" as a
     * literal instead of this constant.
     */
    public static final String TAG = "PluginCore";
    /**
     * Set by initialize to 1 when it creates the shared context and to 2 when it reuses one.
     * checkUICompleted reads it, and a value of 1 makes it both download and install the remote UI
     * package even when the stored version is already current.
     */
    private int bootMode = 0;   //0: by default, 1: create myself, 2: reuse
    /**
     * Static, so it outlives this plugin instance: a later initialize in the same process finds it
     * non-null and reuses it. Almost every handler dereferences it without a check, so they depend
     * on initialize having run first.
     */
    public static ApplicationContext applicationContext = null;

    /**
     * Static lock and wait object shared by the UI download worker started in checkUICompleted and
     * by onServiceResult. The worker waits on it for up to 120000, and onServiceResult stores the
     * download's error code as its user state, then signals and unlocks it.
     */
    private static final SyncObject downloadUIPackageSyncObject = new SyncObject();
    /**
     * Built in initialize with the storage, Wi-Fi change and location permissions. execute asks it
     * whether write access to external storage was granted, and onRequestPermissionResult hands
     * Cordova's answers back to it.
     */
    private AdvancePermissionManager advancePermissionManager;
    private DiagnosticApplication myApplication;
    public CordovaInterface myCordova;
    /**
     * Maps an action name to its reflected private handler, filled lazily by execute so
     * getDeclaredMethod runs once per name; endApplication clears it.
     */
    private final Map<String, Method> executeMap = new HashMap();
    /**
     * The page's long-lived event channel, stored by initJavascriptContext with keepCallback set.
     * retResult(String, boolean) sends every event on it, and while it is null those events are
     * silently dropped.
     */
    private  CallbackContext eventCallbackContext;
    /**
     * Chosen by commonPost on each call: the call's own callback for openGuide, checkApp and
     * clearActive, otherwise eventCallbackContext. appendBPICUrl, RepairDownload,
     * activateInformation and the new self-test result also reply on it, so they use whatever the
     * last commonPost call chose, and nothing is sent while it is still null.
     */
    private CallbackContext currentCallback = null;

    private MainThreadHandler mainThreadHandler;
    private PrintAdapter printAdapter;
    /**
     * While this holds true, execute spins without doing any work. It starts true when initialize
     * requests permissions at once, is replaced by a new true value in agreesPrivacy, and is set
     * false by onRequestPermissionsResultCompleted.
     */
    private AtomicBoolean isPermissionRequesting;
    /**
     * Request code for the image picker started by selectFeedBackImg; onActivityResult passes the
     * picked path, or an empty one on cancel, to setImagePickResult.
     */
    private static final int OPEN_GALLERY_PIC_CODE = 2987;
    /**
     * Request codes matched in onActivityResult. capturePhoto and openAlbum pass the literals 1987
     * and 1988, which equal REQUEST_CAMERA and REQUEST_ALBUM.
     */
    static public final int REQUEST_CAMERA = 1987;
    static public final int REQUEST_ALBUM = 1988;
    static public final int REQUEST_BARCODE = 1989;
    static public final int REQUEST_INSTALL_PACKAGES = 1990;
    static public final int REQUEST_EXTERNAL_CODE = 1991;
    /**
     * Created on the first openMediaSystem call and dropped by closeMediaSystem. capturePhoto and
     * openAlbum do nothing while it is null, and onActivityResult reads it for the camera and
     * album results.
     */
    private CameraManager cameraManager;
    private ApplicationEnvironment applicationEnvironment;
    /**
     * Created by the first uploadVin call that has a session, with that call's session ID. Later
     * calls reuse it but still set the current session ID on each parameter.
     */
    private VINUploader vinUploader;
    /**
     * The scanner of the WifiManager made by the last openWifiSystem call; closeWifiSystem stops
     * it.
     */
    private WifiScanner scanner;
    /**
     * Set only by openSystemSettings when the type is exactly WIFI-15. Nothing in this class sets
     * it back to false, so from then on every onNetworkAvailable sends the server time event.
     */
    private boolean isUpdateServerTime;
    /**
     * Copied from the model profile in initialize. When true, permissions are requested only after
     * agreesPrivacy, and execute skips its write-permission check.
     */
    private boolean isShowPrivacyPolicy;
    /**
     * Replaced by each openWifiSystem and connectWifi call; setWifiState acts on whichever was
     * made last and does nothing while it is null.
     */
    WifiManager wifiManager;
    /**
     * Created lazily, with this plugin as its listener, by startUrlDownload, download and
     * RepairDownload, and then shared by all three.
     */
    private DownloadTaskManager downloadTaskManager;
    /**
     * Both are set by commonPost for type getDiagnosePackageInfo and copied onto every record
     * saveRecord stores; they stay null until that call arrives.
     */
    private String diagnosePackageName;
    private String diagnosePackageVersion;
    /**
     * At most one player is kept: startDataStreamPlay stops and replaces the previous one, and the
     * frame, pause, resume and stop actions each check it for null first.
     */
    private DataStreamPlayer dataStreamPlayer;

    /**
     * Clears isPermissionRequesting first so calls spinning in execute can go on. Then, when any
     * entry of grantResults is PERMISSION_DENIED, it posts message 3 to the main thread handler
     * after 500 ms. An empty grantResults counts as nothing denied, and one denial is enough:
     * grants of [0, -1] give hasDenied true.
     */
    @Override
    public void onRequestPermissionsResultCompleted(int requestCode, String[] permissions, int[] grantResults) {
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

    /**
     * Called by the permission manager, which was given this plugin as its requester. Passing this
     * plugin to Cordova makes Cordova deliver the answer to onRequestPermissionResult.
     */
    @Override
    public void doRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        this.myCordova.requestPermissions(this, requestCode, permissions);
    }

    /**
     * Turns signal-strength callbacks into EVENT_NET_SIGNAL events, with data 1 for a strong
     * signal and 0 for a weak one.
     */
    private final INetworkStrengthListener listener = new INetworkStrengthListener() {

        // One event object serves both callbacks; each call overwrites its data right before
        // serializing it.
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

    /**
     * Maps the channel type to the state sent to the page. Types 2 and 4 give 1, types 1 and 8
     * give 2, and types 16 and 32 give 3. Any other type keeps 0, the same value onChannelClosed
     * sends. For example, a channel of type 8 is reported as 2. refreshChanneState also calls
     * this, to replay the state of channels that are already open.
     */
    @Override
    public void onChannelOpened(VCIChannelImpl vciChannel) {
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

        // On devices whose VCI is not integrated, the same state also goes to the data stream
        // screen through DataStreamActivityRpc.
        if(!DeviceCompat.isVCIIntegrated(ContextHolder.getContext()))
        {
            DataStreamActivityRpc.sendConnectionStatus(channelState);
        }
    }

    @Override
    public void onChannelClosed(VCIChannelImpl vciChannel, VCIDevice.ChannelCloseReason channelCloseReason) {
        // Reports state 0 for every closed channel, whatever the close reason, with the same event
        // code and the same DataStreamActivityRpc rule as onChannelOpened.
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
        // Serializes with JSON.toJSONString rather than the event's toString, then forwards the
        // entity to the data stream screen on every device. getDefaultBatteryEntity also calls
        // this, to push a first reading.
        Log.i(TAG, "startBatteryMonitor : " + entity.toString());

        JavascriptEvent<BatteryEntity> jsEventData = new JavascriptEvent<>();
        jsEventData.setCode("DEVICE_BATTERY").setData(entity).setFrom("CallBackBattery");

        retResult(JSON.toJSONString(jsEventData), true);
        DataStreamActivityRpc.sendBatteryStatus(entity);
    }

    /**
     * Builds the model sent as EVENT_IBM_BIND. A null mapping yields a model whose only set field
     * is isDisplayIcon false. Otherwise the session ID (when a session with a result exists), the
     * URL head from the model profile, idm and packid are copied before the URL and the icon flag
     * are derived from them.
     */
    @Override
    public void onCallback(IDMMappingModel mIDM) {
        IDMModel idmModel = new IDMModel();
        //  idm上没有指定的车型
        if (mIDM == null) {
            idmModel.isDisplayIcon = false;
        } else {
            //  idm上有指定的车型(取绑定数据)
            OperatingResult<LoginServiceResult> resultOperatingResult = applicationContext.getSessionManager().getCurrentSession();
            if (resultOperatingResult != null && resultOperatingResult.Result != null) {
                idmModel.sid = resultOperatingResult.Result.SessionID;
            }
            idmModel.headUrl = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getIdmUrlHead();
            idmModel.idm = mIDM.idm;
            idmModel.packid = mIDM.packid;
            // toUrl and toIconIsDisplay read the fields set above, so these two lines must stay
            // after them.
            idmModel.url = idmModel.toUrl();
            idmModel.isDisplayIcon = idmModel.toIconIsDisplay();   //是否显示logo
        }

        final JavascriptEvent<IDMModel> jsEventData = new JavascriptEvent<>();
        jsEventData.setCode("EVENT_IBM_BIND").setData(idmModel).setFrom("CallBackIBM");
        final String result = JSON.toJSONString(jsEventData);

        Log.i(TAG, "onCallback >>>" + result);
        retResult(result, true);
    }


    /**
     * Forwards the bind result unchanged. The event code is spelled EVENT_BOCSH_VDI_BIND, and the
     * page must match that spelling exactly.
     */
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
        // Only logs the new screen state; nothing is sent to the page.
        Log.i(TAG, "onScreenState: "+ isLight);
    }

    /**
     * Turns off automatic download and install of new packages in the user profile. initialize
     * calls it only when it creates the shared context, so a reused context keeps its current
     * setting.
     */
    private void emulate() {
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
        // The casts require the hosting activity to be MainActivity and the application to be
        // DiagnosticApplication. The activity receives this plugin and hands back its main thread
        // handler, which other methods post numbered messages to. The permission setup then
        // depends on the privacy policy flag, and the shared context is handled last.
        super.initialize(cordova, webView);
        Log.e(TAG, ">>>>>>>>>>>>initialize");
        this.myCordova = cordova;

        MainActivity activity = (MainActivity) cordova.getActivity();
        activity.setApplicationPlugin(this);
        mainThreadHandler = activity.getMainThreadHandler_2();
        myApplication = (DiagnosticApplication) cordova.getActivity().getApplication();
        // A null flag counts as false and takes the branch that requests permissions immediately.
        Boolean supportShowPrivacyPolicy = myApplication.getEnvironment().getSettings().getModelProfile().getSupportShowPrivacyPolicy();
        if (supportShowPrivacyPolicy != null && supportShowPrivacyPolicy){
            isShowPrivacyPolicy = true;
            // Starts false so execute does not block; the permissions are requested later, when
            // the page calls agreesPrivacy.
            isPermissionRequesting = new AtomicBoolean(false);
            advancePermissionManager = AdvancePermissionManager.builder().add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE).add(android.Manifest.permission.READ_EXTERNAL_STORAGE).add(android.Manifest.permission.CHANGE_WIFI_STATE).add(android.Manifest.permission.ACCESS_COARSE_LOCATION).add(android.Manifest.permission.ACCESS_FINE_LOCATION).setListener(this).setRequester(this);
        } else {
            isShowPrivacyPolicy = false;
            // Set true before request is called, so every execute call blocks until
            // onRequestPermissionsResultCompleted reports the answer.
            isPermissionRequesting = new AtomicBoolean(true);
            advancePermissionManager = AdvancePermissionManager.builder().add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE).add(android.Manifest.permission.READ_EXTERNAL_STORAGE).add(android.Manifest.permission.CHANGE_WIFI_STATE).add(android.Manifest.permission.ACCESS_COARSE_LOCATION).add(android.Manifest.permission.ACCESS_FINE_LOCATION).setListener(this).setRequester(this).request(cordova.getActivity());
        }

        // The print adapter wraps the underlying SystemWebView, so the engine must be the system
        // one. The handler keeps the adapter, and printPdf later posts message 0 to that same
        // handler with the file path and page count.
        SystemWebViewEngine sysWebViewEngine = (SystemWebViewEngine)this.webView.getEngine();
        printAdapter = new PrintAdapter((SystemWebView) sysWebViewEngine.getView(), this);
        mainThreadHandler.setPrintAdapter(printAdapter);

        // applicationContext is static and outlives this plugin instance. Mode 1 builds and starts
        // it, registers the package cache listener and turns off automatic package download and
        // install. Mode 2 adds both listeners and starts it again, so only the download setting
        // happens once per process.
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
            // Listeners are added again in this mode because onDestroy removed them from the
            // shared context when the previous plugin instance went away.
            applicationContext.addApplicationContextListener(this);
            applicationContext .start();
            applicationContext.getLocalPackageCache().addEventListener(this);
        }

        Log.e(TAG, ">>>>>>>>>>>>initialize finish");
    }


    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Cordova delivers here the answers to requests made through doRequestPermissions; the
        // manager that issued them processes them.
        advancePermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Called when the activity will be destroyed. */
    @Override
    public void onDestroy() {
        // Only detaches this plugin's listeners. The shared context keeps running for the next
        // plugin instance.
        if (applicationContext != null) {
            // Also drops the battery listener that commonPost adds for startBatteryMonitor. The
            // shared context itself is not stopped here, only by endApplication.
            applicationContext.removeApplicationContextListener(this);
            applicationContext.getLocalPackageCache().removeEventListener(this);
            applicationContext.getElectricQuantityManager().removeEventListener(this);
        }

        super.onDestroy();
    }


    /**
     * Dispatches on the request code. With RESULT_OK every known code returns early, so only
     * unknown codes reach super. On any other result, the picker and install codes return early,
     * while the storage, barcode and unknown codes fall through to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String path = "";
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case OPEN_GALLERY_PIC_CODE:
                    // A null data URI leaves the path empty, which setImagePickResult turns into
                    // an empty picture list.
                    if (data.getData() != null) {
                        // The UriUtil helper is chosen by API level, with KITKAT as the boundary.
                        path = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? UriUtil.handleImageBeforeKitKat(data, this.myCordova.getContext()) : UriUtil.handleImageOnKitKat(data, this.myCordova.getContext());
                    }
                    setImagePickResult(path);

                    return;
                case REQUEST_CAMERA:
                    Uri uri;
                    try {
                        // Any failure while resolving the captured file still sends a
                        // MEDIA_RESULT, with an empty path, so the page always hears back after
                        // the camera closes.
                        uri = cameraManager.getFileUriAfterCapture(true);
                        Log.d(TAG, "Capture image to:" + uri);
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
                        notifyMediaPath("file://" + pathGallery);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyMediaPath("");
                    }
                    return;
                case REQUEST_BARCODE:
                    String barcodeResult;
                    try {
                        // SCAN_RESULT is the extra returned by the scanner that scanBarcode
                        // starts; any failure here is reported as an empty barcode.
                        barcodeResult = data.getStringExtra("SCAN_RESULT");
                        Log.d(TAG, "Scanned barcode: " + barcodeResult);
                        notifyBarcode(barcodeResult);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyBarcode("");
                    }
                    return;
                // The settings screen's own result code is not used. The package manager is asked
                // whether installing packages is now allowed, and if so the installer is called
                // with a null path. installMasterApp already called install with the file and true
                // before it opened that screen.
                case REQUEST_INSTALL_PACKAGES:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        PackageManager pm = myCordova.getActivity().getPackageManager();
                        if (pm.canRequestPackageInstalls()) {
                            applicationContext.getAppDownloadAndInstaller().install(null, false);
                        }
                    }
                    return;
                // All-files access granted through the settings screen needs no further work here.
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
                // On Android 11 and later, refusing all-files access ends the process. Granting it
                // starts the local package manager and runs
                // scanLegacyAppInstalledPackagesIfNecessary.
                case REQUEST_EXTERNAL_CODE:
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
                // A cancelled scan is reported as an empty barcode.
                case REQUEST_BARCODE:
                    notifyBarcode("");
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends FEED_BACK_IMG_LIST with data set to the text of {"pictureList": [...]}. An empty path,
     * from a cancelled or unresolved pick, gives an empty list. Otherwise the single entry uses
     * the path as both id and path, with status true and an empty OSS path, which
     * commitFeedBackInfo fills in after uploading.
     */
    private void setImagePickResult(String imageUrl) {
        JSONObject showObject = new JSONObject();
        List<FeedbackBean.FileList> fileList = new ArrayList<>();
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

    /**
     * Clears the reflection cache and stops the shared context but keeps the reference. A later
     * initialize therefore takes the reuse branch and starts the same context again.
     */
    public void endApplication() {
        executeMap.clear();
        if (applicationContext != null) {
            applicationContext.stop();
        }
    }

    public void addMenuPath(CallbackContext callbackContext, JSONArray jsonArray) {
        // Sends nothing on callbackContext; the path is read from the "path" field of the first
        // argument on the pool thread.
        myCordova.getThreadPool().submit(() -> {
            final org.json.JSONObject jsonObject = ParseUtils.getInstance().safeJSONArray2JSONObject(jsonArray, 0);
            String path = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "path");
            DataStreamActivityRpc.addMenuPath(path);
        });
    }

    /**
     * Runs one of many small operations chosen by the "type" field of the first argument, with
     * "data" as its text parameter. Unless the type is one of the three in strArr, the call is
     * answered with NO_RESULT at once and any result goes to eventCallbackContext. The work runs
     * on the Cordova thread pool, and types matched by no branch do nothing.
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
        // Taken as a local, so the task below replies on this call's choice even if another
        // commonPost call changes currentCallback before the task runs.
        final CallbackContext replyCallback = currentCallback;

        Log.i(TAG, "execute action:>>>>>> commonPost()." + typeData);
        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent<Object> event = new JavascriptEvent<>();
            if (typeData.equals("SendPhoneCheckCode")) {
                PhoneCheckCodeParameter phoneCheckCodeParameter = new PhoneCheckCodeParameter();
                // These three types need a current session with a result. The data is the phone
                // number or e-mail address that the check code is sent to.
                phoneCheckCodeParameter.SessionID = applicationContext.getSessionManager().getCurrentSession().Result.SessionID;
                phoneCheckCodeParameter.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
                phoneCheckCodeParameter.Phone = paramData;
                OperatingResult phoneResult = applicationContext.getApplicationUpdater().getAuthService().SendPhoneCheckCode(phoneCheckCodeParameter);
                // The phone branch sends only the inner Result, while the e-mail branch sends the
                // whole OperatingResult, so the page sees two shapes under COMMON_POST.
                event.setData(phoneResult.Result).setCode("COMMON_POST").setFrom(typeData);
                retResult(replyCallback, event.toString(), true);
            } else if (typeData.equals("SendEmailCheckCode")) {
                EmailCheckParmeter emailCheckParameter = new EmailCheckParmeter();
                emailCheckParameter.SessionID = applicationContext.getSessionManager().getCurrentSession().Result.SessionID;
                emailCheckParameter.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
                emailCheckParameter.Email = paramData;
                OperatingResult emailResult = applicationContext.getApplicationUpdater().getAuthService().SendEmailCheckCode(emailCheckParameter);
                event.setData(emailResult).setCode("COMMON_POST").setFrom(typeData);
                retResult(replyCallback,event.toString(), true);
            } else if (typeData.equals("ValidateContactWay")) {
                ValidateContactWayParameter validateContactWayParameter = new ValidateContactWayParameter();
                validateContactWayParameter.SessionID = applicationContext.getSessionManager().getCurrentSession().Result.SessionID;
                validateContactWayParameter.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
                // Here data is a JSON object with Email and Phone fields, and the client ID is the
                // device ID from the user profile.
                validateContactWayParameter.Email = ParseUtils.getInstance().safeString2JSONObject(paramData, "Email");
                validateContactWayParameter.Phone = ParseUtils.getInstance().safeString2JSONObject(paramData, "Phone");
                validateContactWayParameter.ClientID = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getDeviceID();
                OperatingResult getVali = applicationContext.getApplicationUpdater().getAuthService().ValidateContactWay(validateContactWayParameter);
                // A successful validation forces a new login.
                if (getVali.ErrorCode == 0) {
                    applicationContext.getSessionManager().forceLogin();
                }
                event.setData(getVali).setCode("COMMON_POST").setFrom(typeData);
                retResult(replyCallback,event.toString(), true);
            } else if (typeData.equals("openGuide")) {
                // openGuide, checkApp and clearActive reply on the call's own callback, chosen
                // above.
                openGuide(replyCallback);
            } else if (typeData.equals("checkApp")) {
                AppUpdateHelper.checkApp(replyCallback, myCordova.getActivity());
            } else if (typeData.equals("activateAccount")) {
                ActivateParameter parameter = JSON.parseObject(paramData, ActivateParameter.class);
                activateAccount(parameter);
            } else if (typeData.equals("clearActive")) { //清除激活信息
                clearActive(replyCallback);
            } else if (typeData.equals("getLocation")) {
                getLocation();
            } else if (typeData.equals("getSessionInfo")) {
                getSessionInfo();
            } else if (typeData.equals("startBatteryMonitor")) {
                // Registers first, so readings from the started monitor reach onCallBackBattery,
                // and then sends a current reading right away.
                applicationContext.getElectricQuantityManager().addEventListener(this);
                applicationContext.getElectricQuantityManager().start();
                if (applicationContext != null) {
                    getDefaultBatteryEntity(applicationContext.getContext());
                }
            } else if (typeData.equals("downloadingVolume")) {
                // The data text is read as a number; see futureSystemDormancy.
                futureSystemDormancy(paramData);
            } else if (typeData.equals("isNetworkAvailable")) {
                sendServerTime();
            } else if (typeData.equals("getOperatingRecord")) {
                getOperatingRecord();
            } else if (typeData.equals("delAllOperatingRecord")) {
                delOperatingRecord();
            } else if (typeData.equals("getDiagnosePackageInfo")) {
                // Empty data keeps the previous name and version. Otherwise both are read from the
                // JSON text, and a missing key gives null.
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
 //是否隐私协议弹框

    private void sendServerTime() {
        // Sends EVENT_GATSERVER_TIMESTAMP. isNet is true only when the environment reports the
        // network available and NetworkUtils.CheckNetwork also passes. timeStamp is the text of
        // Timestamp.json in the operating record folder, or -1 when that text is empty.
        boolean nettwork_speed_finish = applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable();
        JSONObject serverTime = new JSONObject();
        JavascriptEvent<JSONObject> event = new JavascriptEvent<JSONObject>();
        String jsonStrResult = DiagnosticPackageFileManager.readLocalJson(DiagnosticPackageFileManager.getOperatingRecordPath(ContextHolder.getContext())+"/Timestamp.json");

        if(nettwork_speed_finish && NetworkUtils.CheckNetwork(applicationContext.getContext())){
            serverTime.put("isNet", true);
        } else{
            serverTime.put("isNet", false);
        }
        Log.d("PluginCore", "send service time ." + jsonStrResult + "." + serverTime.get("isNet"));
        if (!StringUtil.isNullOrEmpty(jsonStrResult)) {
            serverTime.put("timeStamp", jsonStrResult);
        } else {
            serverTime.put("timeStamp", -1);
        }
        event.setData(serverTime);
        event.setCode("EVENT_GATSERVER_TIMESTAMP");
        event.setFrom("getTimestamp");
        retResult(event.toString(), true);
    }

    /**
     * Keeps the device awake only for a positive number: "30" gives true, while empty text, "0",
     * "-5" or non-numeric text leave fDate at 0 and give false.
     */
    private void futureSystemDormancy(String futureDate) {
        int fDate = 0;
        if (!TextUtils.isEmpty(futureDate)) {
            try {
                fDate = Integer.parseInt(futureDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        boolean isStayUp = fDate > 0;
        applicationContext.getApplicationDevice().isStayUp(isStayUp);
    }

    /**
     * Only finishes the call with NO_RESULT.
     */
    private void sendData(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
    }

    /**
     * Reports the exception message as a SEND_DATA object with flag 20001. It goes on the static
     * DiagnosticApplication.callbackContext, the copy initJavascriptContext stores, and keeps that
     * channel open.
     */
    private void responseException(Exception e) {
        try {
            org.json.JSONObject ret = new org.json.JSONObject();
            ret.put("code", "SEND_DATA");
            ret.put("data", e.getMessage());
            ret.put("flag", 20001);
            String retStr = ret.toString();

            retResult(DiagnosticApplication.callbackContext, retStr, true);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Entry point for every call from the page. The loop blocks the calling thread until the
     * permission answer arrives. Without the privacy dialog, a missing write permission shows a
     * toast, finishes the activity and exits the process. Otherwise the action name selects a
     * handler taking (CallbackContext, JSONArray). true is returned for every action that gets
     * this far, with failures reported on the callback instead, and an empty action gets no reply
     * at all.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        while (isPermissionRequesting.get()) {
            //等待请求权限,空转..
        }
        // When the privacy dialog is enabled this check is skipped, since the permissions are only
        // requested once agreesPrivacy is called.
        if (!isShowPrivacyPolicy && !advancePermissionManager.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(myCordova.getActivity(),"no WRITE permission",Toast.LENGTH_SHORT).show();
            myCordova.getActivity().finish();
            System.exit(0);
            return false;
        }

        if (!TextUtils.isEmpty(action)) {
            Log.i("PluginCore", "execute action:>>>>>> " + action);
            try {
                Method execMethod = null;
                // Actions are dispatched by reflection to a private method of the same name
                if (executeMap.containsKey(action)) {
                    execMethod = executeMap.get(action);
                } else {
                    // An action must name a method of exactly (CallbackContext, JSONArray). An
                    // unknown name throws NoSuchMethodException, which is logged and answered
                    // with an error on the callback.
                    execMethod = this.getClass().getDeclaredMethod(action, CallbackContext.class, JSONArray.class);
                    // The handlers are private, so reflection must be allowed to call them.
                    execMethod.setAccessible(true);
                    executeMap.put(action, execMethod);
                }

                if (execMethod != null) {
                    execMethod.invoke(this, callbackContext, args);
                }
            } catch (Exception e) {
                // Exceptions thrown by the invoked method also end up here, wrapped in
                // InvocationTargetException, and are answered with an error.
                e.printStackTrace();
                callbackContext.error(String.valueOf(e.getCause() != null ? e.getCause() : e));
            }

        }
        return true;
    }

    /**
     * Finishes the call, then makes execute block again by storing a new true flag before
     * requesting the permissions; onRequestPermissionsResultCompleted sets that same field to
     * false.
     */
    private void agreesPrivacy(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        isPermissionRequesting = new AtomicBoolean(true);
        advancePermissionManager.request(myCordova.getActivity());
    }

    /**
     * Replies with no payload: status OK when the environment reports the network available, ERROR
     * otherwise. A null callback gets nothing.
     */
    private void feedback(CallbackContext callbackContext, JSONArray args) {
        if (callbackContext == null) {
            return;
        }

        boolean nettwork_speed_finish = myApplication.getEnvironment().isNetworkAvailable();
        PluginResult.Status status;
        if (nettwork_speed_finish) {
            status = PluginResult.Status.OK;
        } else {
            status = PluginResult.Status.ERROR;
        }
        PluginResult pluginResult = new PluginResult(status);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Starts or stops network flow monitoring from the first argument's optional isAutoTransfUnit
     * and isStartMonitoring flags; a missing or null flag counts as false. While monitoring runs,
     * each speed update is sent as EVENT_FLOW_MONITORING, with a recycle time of 2000. Empty args
     * do nothing beyond the NO_RESULT reply, and malformed JSON is only logged.
     */
    private void flowMonitoring(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);

        if (Objects.requireNonNull(args).length() > 0) {
            try {
                org.json.JSONObject jsonObject = args.getJSONObject(0);
                boolean isAutoTransfUnit = !jsonObject.isNull("isAutoTransfUnit") && jsonObject.getBoolean("isAutoTransfUnit");
                applicationContext.getNetworkInterfaceManager()
                        .isAutoTransfUnit(isAutoTransfUnit)
                        .setRecycleTime(2000L)
                        .setNetworkSpeedListener(networkSpeed -> {
                            retResult(new JavascriptEvent<String>()
                                    .setCodeAndFrom("EVENT_FLOW_MONITORING")
                                    .setData(networkSpeed)
                                    .toString(), true);
                        })
                        .isStartMonitoring(!jsonObject.isNull("isStartMonitoring") && jsonObject.getBoolean("isStartMonitoring"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the event channel: NO_RESULT with keepCallback true leaves the page's callback open,
     * so every later retResult call can reuse it. The page must call this before it can receive
     * events, and a second call replaces the channel. The same callback is also stored statically
     * for responseException.
     */
    private void initJavascriptContext(CallbackContext callbackContext, JSONArray args) {

        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        eventCallbackContext = callbackContext;
        callbackContext.sendPluginResult(pluginResult);

        DiagnosticApplication.callbackContext = callbackContext;
    }

    /**
     * Replies with the folder of the UI to load, or with an empty string. With no local UI, the
     * embedded one is installed. With a local UI and no network, the embedded one is installed
     * when the settings hold no UI package, the package has no version name, or the embedded
     * version is higher: stored 1.2.0 and embedded 1.3.0 compare above zero, so 1.3.0 is
     * installed. With a network the reply is empty even when a local UI exists.
     */
    private void checkUIPackage(CallbackContext callbackContext, JSONArray args) {
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String installed = getLocalNewestUI();
                if (TextUtils.isEmpty(installed)) {
                    installed = installEmbededUI();
                } else {
                    if (!myApplication.getEnvironment().isNetworkAvailable()) {
                        UIPackage settingsUiPackage = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUIPackage();
                        if (settingsUiPackage == null ||
                                TextUtils.isEmpty(settingsUiPackage.getVersionName()) ||
                                MiscUtils.numericVersionCompare(applicationContext.getEmbededUIManager()
                                        .getUIVserion(), settingsUiPackage.getVersionName()) > 0) {
                            installed = installEmbededUI();
                        }
                    } else {
                        installed = "";
                    }
                }
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, (TextUtils.isEmpty(installed) ? "" : installed));
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    /**
     * Unpacks the embedded UI synchronously and installs what it produced. After a successful
     * install the newest local UI folder is returned, otherwise an empty string.
     */
    private String installEmbededUI() {
        String installed;
        String unzipEmbededResult = applicationContext.getEmbededUIManager()
                .releaseEmbededUISync();


        if (applicationContext.getUiPackageInstaller()
                .install(unzipEmbededResult)) {
            installed = getLocalNewestUI();
        } else {
            installed = "";
        }
        return installed;
    }

    /**
     * Any failure to find the newest UI folder is logged and yields an empty string, which callers
     * treat as no UI installed.
     */
    private String getLocalNewestUI() {
        String installed;
        try {
            installed = UIPackageFileManager.getNewestUIDir(myCordova.getContext());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("PluginCore", "check local ui failed:" + e.getMessage());
            installed = "";
        }
        return installed;
    }

    private void goLauncher3(final CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);

        AppUtils.goLauncher3(myCordova.getActivity());
    }

    /**
     * Starts MainSettingActivity from a pool thread with request code 9568. It passes the cultures
     * and units as JSON text, the current culture and unit, and the UI version name when a UI
     * package is recorded.
     */
    private void startXSettings(final CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            Intent intent = new Intent(myCordova.getActivity(), MainSettingActivity.class);
            ApplicationProfile applicationProfile = myApplication.getEnvironment().getSettings().getApplicationProfile(false);
            intent.putExtra("Cultures", JSON.toJSONString(applicationProfile.getModelProfile().getCultures()));
            intent.putExtra("UnitList", JSON.toJSONString(applicationProfile.getModelProfile().getUnitList()));
            intent.putExtra("Culture", applicationProfile.getUserProfile().getCulture());
            intent.putExtra("Unit", applicationProfile.getUserProfile().getUnit());
            if (applicationProfile.getUiPackage() != null) {
                intent.putExtra("UiVerName", applicationProfile.getUiPackage().getVersionName());
            }
            myCordova.getActivity().startActivityForResult(intent, 9568);
        });

    }

    /**
     * Sends EVENT_X_SETTINGS_FINISH with null data from a pool thread.
     */
    public void finishXSettings() {
        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent<String> javascriptEvent = new JavascriptEvent<>();
            javascriptEvent.setCode("EVENT_X_SETTINGS_FINISH");
            javascriptEvent.setData(null);
            retResult(javascriptEvent.toString(), true);
        });
    }


    /**
     * Replies with the profile from getApplicationProfile() as JSON, keeping null fields so the
     * page sees every key. If building or serializing it throws, the error text is only written by
     * AppFileHelper.saveProfileFile, and the call gets no reply.
     */
    private void getApplicationProfile(final CallbackContext callbackContext, JSONArray args) {
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = JSON.toJSONString(getApplicationProfile(), SerializerFeature.WriteMapNullValue);
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, (TextUtils.isEmpty(result) ? "" : result));
                    callbackContext.sendPluginResult(pluginResult);
                } catch (Exception e) {
                    AppFileHelper.saveProfileFile("getApplicationProfile error>>>>"+e);
                }

            }
        });

    }

    /**
     * Fills in what the stored profile lacks before it is shown: the VCI-integrated flag when it
     * is null and, for devices without an integrated VCI whose Bluetooth adapter is on, the
     * favourite devices and the last-used device. The app version code, version name and model are
     * added last.
     */
    private ApplicationProfile getApplicationProfile() {
        ApplicationProfile applicationProfile = myApplication.getEnvironment().getSettings()
                .getApplicationProfile(false);
        if (applicationProfile.getModelProfile().getVciIntegrated() == null) {
            applicationProfile.getModelProfile().setVciIntegrated(DeviceCompat.isVCIIntegrated(applicationContext.getContext()));
        }

        if (!applicationProfile.getModelProfile().getVciIntegrated()) {
            // Bonded devices are read only while the adapter is enabled and
            // enableBluetoothAdapterIfNecessary returns true.
            if(BluetoothManager.isBluetoothAdapterEnabled()) {
                if (BluetoothManager.enableBluetoothAdapterIfNecessary()) {
                    ArrayList<BluetoothDevice> allBoundDevices = BluetoothManager.findAllBoundDevices();
                    if (allBoundDevices != null && allBoundDevices.size() > 0) {
                        for (int i = 0; i < allBoundDevices.size(); i++) {
                            BluetoothDevice bluetoothDevice = allBoundDevices.get(i);
                            UserProfile.FavouriteBluetoothDevice favouriteBluetoothDevice = new UserProfile.FavouriteBluetoothDevice();
                            favouriteBluetoothDevice.setMac(bluetoothDevice.getAddress());
                            favouriteBluetoothDevice.setName(bluetoothDevice.getName());
                            // A bonded device with no name is listed under its MAC address.
                            if (TextUtils.isEmpty(favouriteBluetoothDevice.getName())) {
                                favouriteBluetoothDevice.setName(favouriteBluetoothDevice.getMac());
                            }
                            applicationProfile.getUserProfile().addFavouriteBluetoothDevice(favouriteBluetoothDevice);
                        }
                        // With no last device recorded, the bonded device whose name equals the
                        // device serial number wins, and otherwise the first bonded device. The
                        // settings are persisted whenever at least one device is bonded.
                        if (applicationProfile.getUserProfile().getLastBluetoothDevice() == null) {
                            BluetoothDevice bondedDevice = BluetoothManager.findBoundDeviceByName(DeviceCompat.getSerialNo(myCordova.getActivity()));
                            String mac = allBoundDevices.get(0).getAddress();
                            if (bondedDevice != null) {
                                mac = bondedDevice.getAddress();
                            }
                            applicationProfile.getUserProfile().setLastBluetoothDeviceByMac(mac);
                        }
                        myApplication.getEnvironment().getSettings().persist();
                    }
                    if (allBoundDevices != null) {
                        allBoundDevices.clear();
                    }
                }

                //Pick the last connected device
                UserProfile.FavouriteBluetoothDevice[] bluetoothDevices = applicationProfile.getUserProfile().getFavouriteBluetoothDevices();
                UserProfile.FavouriteBluetoothDevice device = new UserProfile.FavouriteBluetoothDevice();
                if (applicationProfile.getUserProfile().getLastBluetoothDevice() != null) {
                    String deviceName = applicationProfile.getUserProfile().getLastBluetoothDevice().getName();
                    String deviceMac = applicationProfile.getUserProfile().getLastBluetoothDevice().getMac();
                    // When isAnyScan holds and no device has been picked through CheckBluetooth
                    // yet, favourites are judged by the text before the first "-" in their names.
                    // A prefix of ZJD, A30, A30D, A30M or ZB always takes the device and records
                    // it as CheckBluetooth; any other dashed name is taken only while no such
                    // prefix has matched. For favourites X-1, A30-9 and Y-2, X-1 is taken, A30-9
                    // replaces it, and Y-2 is skipped. Names without "-" are never taken.
                    if (DeviceUtil.isAnyScan()) {
                        if (TextUtils.isEmpty(applicationProfile.getUserProfile().getCheckBluetooth())) {
                            Map<String, String> map = new HashMap<>();
                            for (int i = 0; i < bluetoothDevices.length; i++) {
                                if (bluetoothDevices[i].getName().contains("-")) {
                                    String newInstance = bluetoothDevices[i].getName().substring(0, bluetoothDevices[i].getName().indexOf("-"));
                                    if (newInstance.equals("ZJD") || newInstance.equals("A30") || newInstance.equals("A30D") || newInstance.equals("A30M") || newInstance.equals("ZB")) {
                                        deviceMac = bluetoothDevices[i].getMac();
                                        map.put("name", bluetoothDevices[i].getName());
                                        map.put("mac", deviceMac);
                                        deviceName = map.get("name");
                                        deviceMac = map.get("mac");
                                        applicationProfile.getUserProfile().setCheckBluetooth(deviceName);
                                        continue;
                                    }
                                    if (map.size() == 0) {
                                        deviceName = bluetoothDevices[i].getName();
                                        deviceMac = bluetoothDevices[i].getMac();
                                    }
                                }
                            }


                        }
                    } else {
                        // Otherwise the recorded device must still be found by its MAC, as a
                        // remote device for BLE VCIs or among bonded devices. If it is not found,
                        // the first favourite replaces it, when there is one.
                        Object object = null;
                        if (applicationProfile.getModelProfile().getBleVCI()) {
                            object = BluetoothManager.getRemoteDevice(deviceMac);
                        } else {
                            object = BluetoothManager.findBoundDeviceByMac(deviceMac);
                        }
                        if (object == null) {
                            if (bluetoothDevices != null && bluetoothDevices.length > 0) {
                                deviceName = bluetoothDevices[0].getName();
                                deviceMac = bluetoothDevices[0].getMac();
                            }
                        }
                    }
                    // The chosen name and MAC are written back as the last device; this block does
                    // not persist them.
                    device.setName(deviceName);
                    device.setMac(deviceMac);
                    applicationProfile.getUserProfile().setLastBluetoothDevice(device);
                } else {
                    // With no last device, the first favourite is used unless a bonded device is
                    // named after the serial number. With no favourites, the last device is
                    // cleared.
                    BluetoothDevice bluetoothDevice1 = BluetoothManager.findBoundDeviceByName(DeviceCompat.getSerialNo(myCordova.getActivity()));
                    if (bluetoothDevices != null && bluetoothDevices.length > 0) {
                        String name = bluetoothDevices[0].getName();
                        String mac = bluetoothDevices[0].getMac();
                        if (bluetoothDevice1 != null) {
                            name = bluetoothDevice1.getName();
                            mac = bluetoothDevice1.getAddress();
                        }
                        device.setName(name);
                        device.setMac(mac);
                        applicationProfile.getUserProfile().setLastBluetoothDevice(device);
                    } else {
                        applicationProfile.getUserProfile().setLastBluetoothDevice(null);
                    }
                }
            }
        }
        applicationProfile.setAppVersionCode(AppUtils.getVersionCode(applicationContext.getContext()));
        applicationProfile.setAppVersionName(AppUtils.getVerName(applicationContext.getContext()));
        applicationProfile.setAppModel(DeviceCompat.getApplicationModel(applicationContext.getContext()));
        return applicationProfile;
    }
    /**
     * Reads the profile text from the first argument on a pool thread and passes it to the
     * overload, which queues its own task.
     */
    private void setApplicationProfile(CallbackContext callbackContext, JSONArray args) {
        myCordova.getThreadPool().submit(() -> {
            String applicationProfileString = ParseUtils.getInstance().safeJSONArray2String(args, 0);
            setApplicationProfile(callbackContext, applicationProfileString);
        });
    }



    /**
     * Applies a full profile sent as JSON text and replies "1" when it was applied, else "0". A
     * "0" comes from empty text, text that fails to parse, a profile without a user profile, or
     * text equal to the current profile. callbackContext may be null, as the
     * setApplicationProfile* methods pass it, and then no reply is sent.
     */
    private void setApplicationProfile(CallbackContext callbackContext, String applicationProfileString) {
        myCordova.getThreadPool().submit(() -> {
            if (TextUtils.isEmpty(applicationProfileString)) {
                sendPluginResult(callbackContext, "0");
                return;
            }
            ApplicationProfile applicationProfile = null;
            try {
                applicationProfile = JSON.parseObject(applicationProfileString, ApplicationProfile.class);
                // The previous culture is never taken from the incoming text; it is copied from
                // the stored user profile.
                String preCulture = myApplication.getEnvironment().getSettings().getUserProfile().getPreCulture();
                applicationProfile.getUserProfile().setPreCulture(preCulture);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (applicationProfile != null) {
                UserProfile newProfile = applicationProfile.getUserProfile();
                if (newProfile != null) {
                    UserProfile oldProfile = null;
                    try {
                        oldProfile = myApplication.getEnvironment().getSettings().getApplicationProfile(false).getUserProfile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        String currentProfileJson = JSON.toJSONString(myApplication.getEnvironment().getSettings().getApplicationProfile(false));
                        //比较字符串，确认两个profile相同则不再处理
                        if(TextUtils.equals(currentProfileJson,applicationProfileString)){
                            myApplication.getEnvironment().getSettings().persist();
                            sendPluginResult(callbackContext, "0");
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    myApplication.getEnvironment().getSettings().getApplicationProfile(false).setUserProfile(newProfile);
                    UserProfile.FavouriteBluetoothDevice favouriteBluetoothDevice = newProfile.getLastBluetoothDevice();
                    // A last device with a MAC is set again by that MAC, and if the previous
                    // profile named a different MAC, VCI detection restarts at once.
                    if (favouriteBluetoothDevice != null && !TextUtils.isEmpty(favouriteBluetoothDevice.getMac())) {
                        myApplication.getEnvironment().getSettings().getApplicationProfile(false).getUserProfile().setLastBluetoothDeviceByMac(favouriteBluetoothDevice.getMac());

                        if (oldProfile != null) {
                            UserProfile.FavouriteBluetoothDevice oldLastBluetoothDevice = oldProfile.getLastBluetoothDevice();
                            if ((oldLastBluetoothDevice != null) && (!TextUtils.equals(oldLastBluetoothDevice.getMac(), favouriteBluetoothDevice.getMac()))) {
                                applicationContext.getLegacyVCIDetector().startDetectImmediately();
                            }
                        }
                    }
                    // An empty VCI serial number in the new profile keeps the old one.
                    if (TextUtils.isEmpty(newProfile.getVciSerialNo()) && oldProfile != null && (!TextUtils.isEmpty(oldProfile.getVciSerialNo()))) {
                        newProfile.setVciSerialNo(oldProfile.getVciSerialNo());
                    }
                    if(oldProfile != null){
                        //如果语言改变，刷新cache
                        if(!newProfile.getCulture().equals(oldProfile.getCulture())){
                            changeLanguage(newProfile.getCulture());
                        }

                    }
                    myApplication.getEnvironment().getSettings().persist();
                    sendPluginResult(callbackContext, "1");
                    return;
                }
            }
            sendPluginResult(callbackContext, "0");
        });
    }

    /**
     * Switching culture touches several parts in order: the package manager's culture, then the
     * local package cache, which getCacheObject rebuilds, then the updater manager, reset with
     * true, and finally the session, which is logged in again.
     */
    private void changeLanguage(String culture){
        //切换语言，刷新缓存
        applicationContext.getDiagnosticPackageManager().setCulture(culture);

        applicationContext.getLocalPackageCache().cultureChanged(culture);
        applicationContext.getLocalPackageCache().getCacheObject(); //只是刷新缓存...

        applicationContext.getDiagnosticPackageUpdaterManager().reset(true);

        applicationContext.getSessionManager().forceLogin();
    }


    /**
     * Public entry for changing only the culture, run on a pool thread. An empty or unchanged
     * culture does nothing. Otherwise changeLanguage runs, the old culture becomes the previous
     * one, the profile is sent to the page as EVENT_X_SETTINGS_CHANGE, and it is then saved
     * through the profile overload with a null callback.
     */
    public void setApplicationProfileCulture(String culture) {
        myCordova.getThreadPool().submit(() -> {
            ApplicationProfile applicationProfile = getApplicationProfile();
            if (applicationProfile == null) return;
            UserProfile newProfile = applicationProfile.getUserProfile();

            if (newProfile != null && !TextUtils.isEmpty(culture)) {
                if (!newProfile.getCulture().equals(culture)) {
                    changeLanguage(culture);

                    newProfile.setPreCulture(newProfile.getCulture());
                    newProfile.setCulture(culture);
                    JavascriptEvent<String> javascriptEvent = new JavascriptEvent<>();
                    javascriptEvent.setCode("EVENT_X_SETTINGS_CHANGE");
                    javascriptEvent.setData(applicationProfile.toString());
                    retResult(javascriptEvent.toString(), true);

                    setApplicationProfile(null, applicationProfile.toString());
                }
            }
        });
    }

    /**
     * Same flow as for the culture, applied to the unit, without any cache refresh.
     */
    public void setApplicationProfileUnit(String unit) {
        myCordova.getThreadPool().submit(() -> {
            ApplicationProfile applicationProfile = getApplicationProfile();
            if (applicationProfile == null) return;
            UserProfile newProfile = applicationProfile.getUserProfile();

            if (newProfile != null && !TextUtils.isEmpty(unit)) {
                if (!newProfile.getUnit().equals(unit)) {
                    newProfile.setUnit(unit);
                    JavascriptEvent<String> javascriptEvent = new JavascriptEvent<>();
                    javascriptEvent.setCode("EVENT_X_SETTINGS_CHANGE");
                    javascriptEvent.setData(applicationProfile.toString());
                    retResult(javascriptEvent.toString(), true);

                    setApplicationProfile(null, applicationProfile.toString());
                }
            }
        });
    }

    /**
     * Sends and saves the profile as rebuilt by getApplicationProfile(), whose Bluetooth selection
     * may have changed the last device. There is no change check of its own.
     */
    public void setApplicationProfileBluetooth() {
        myCordova.getThreadPool().submit(() -> {
            ApplicationProfile applicationProfile = getApplicationProfile();
            if (applicationProfile == null) return;
            JavascriptEvent<String> javascriptEvent = new JavascriptEvent<>();
            javascriptEvent.setCode("EVENT_X_SETTINGS_CHANGE");
            javascriptEvent.setData(applicationProfile.toString());
            retResult(javascriptEvent.toString(), true);
            setApplicationProfile(null, applicationProfile.toString());
        });
    }

    /**
     * Finishes a call with an OK text result; keepCallback stays at its default of false. A null
     * callback, as the setApplicationProfile* methods pass, is ignored.
     */
    private void sendPluginResult(final CallbackContext callbackContext, String result) {
        if (callbackContext == null) return;
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
    }

    /**
     * Sends an event on the page's event channel. isEvent true keeps the channel open for later
     * events, which every event sender in this class relies on.
     */
    final void retResult(String retStr, boolean isEvent) {
        retResult(eventCallbackContext, retStr, isEvent);
    }

    /**
     * isEvent false finishes the callback after this result; a null callback drops the text.
     */
    private void retResult(CallbackContext callbackContext, String retStr, boolean isEvent) {
        if (callbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, retStr);
            pluginResult.setKeepCallback(isEvent);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * start download UI for update
     */
    private void downloadAndInstallUI(CallbackContext callbackContext, JSONArray args) {
        // Sends nothing on callbackContext; it only starts the UI package updater's version check
        // on a pool thread.
        this.myCordova.getThreadPool().submit(() -> {
            this.applicationContext.getUiPackageUpdater().checkNewVersion();
        });
    }

    private void downloadAndInstallAllPackages(CallbackContext callbackContext, JSONArray args) {
        // Finishes the call, then asks the updater manager to download and install every package
        // on a pool thread.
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
        // The first argument is passed on unchanged as the package ID text.
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(() -> {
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
        // Replies with the cancel outcome as a PREPARE_LOCAL_UI_PACKAGE_COMPLETED event, the same
        // code prepareLocalUIPackage uses, so the page tells the two apart by the downloadCancel
        // source name. The result is written straight to eventCallbackContext with keepCallback
        // true instead of going through retResult.
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(() -> {
            String pkgIds = ParseUtils.getInstance().safeJSONArray2String(args, 0);

            boolean isOk = this.applicationContext
                    .getDiagnosticPackageUpdaterManager()
                    .downloadCancel(pkgIds);

            JavascriptEvent<Boolean> event = new JavascriptEvent<>();
            event.setCode("PREPARE_LOCAL_UI_PACKAGE_COMPLETED");
            event.setData(isOk);
            event.setFrom("downloadCancel");
            PluginResult result = new PluginResult(PluginResult.Status.OK, event.toString());
            result.setKeepCallback(true);
            this.eventCallbackContext.sendPluginResult(result);
        });
    }

    /**
     * @Desc 运行诊断软件
     * @Param [callbackContext, args]
     * @return void
     **/

    private void runDiagnosticPackage(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // The first argument is the ID of the package to run.
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String pkgId = ParseUtils.getInstance().safeJSONArray2String(args, 0);
                // A plain run starts in normal mode, without the link state of the run before.
                applicationContext.getDiagnosticPackageRunner().runEx(pkgId, DiagnosticPackageRunner.RUN_MODE_NORMAL, null);
            }
        });
    }

    /**
     * @Desc 激活第三方
     * @Param [callbackContext, jsonArray]
     * @return void
     **/
    private void activateThird(CallbackContext callbackContext, final JSONArray jsonArray) throws JSONException {
        // Builds the third-party activation from the first argument's AType, SerialNo, ThirdCode,
        // Station, StationName and CultureInfo fields, and always answers with
        // EVENT_THIRD_ACTIVATE. A null result becomes error 10001. The settings are saved only
        // when the error code is 0, a result is present and IsOK is true.
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                ThirdActivateAccountParameter p = new ThirdActivateAccountParameter();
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
        // Answers synchronously on the call's own callback, closing it, as
        // EVENT_GET_THIRD_ACTIVATE_STATUS.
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
        // Below Android 11 the answer is always true; from Android 11 on it is whether the app
        // holds all-files access.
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
        // Below Android 11 nothing happens after the NO_RESULT reply.
        this.returnNoResult(callbackContext);
        // all-files access, whose answer onActivityResult takes as REQUEST_EXTERNAL_CODE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + myCordova.getActivity().getPackageName()));
            startActivityForResult(intent, REQUEST_EXTERNAL_CODE);
        }
    }

    private void diagnosticBack(CallbackContext callbackContext, JSONArray args) {
        // The runner's back step runs on a pool thread; nothing is sent back for it.
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(() -> {
            this.applicationContext.getDiagnosticPackageRunner().back();
        });
    }

    private void diagnosticBackEx(CallbackContext callbackContext, final JSONArray args) {
        // The first argument is the integer key; a missing or non-integer key is only logged.
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(() -> {
            try {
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
        // Key and params come from the JSON object ParseUtils reads from args, params being an int
        // array.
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
        // Like diagnosticSelect, with the extra "pt" field passed first.
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                org.json.JSONObject json = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
                int ptType = ParseUtils.getInstance().safeJSONObject2Int(json, "pt");
                int key = ParseUtils.getInstance().safeJSONObject2Int(json, "key");
                int[] pars = ParseUtils.getInstance().safeJSONObject2ArrInt(json, "params");
                applicationContext.getDiagnosticPackageRunner().selectEx(ptType, key, pars);
            }
        });
    }

    private void diagnosticInput(CallbackContext callbackContext, final JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);

        // An empty params array sends nothing to the runner.
        this.myCordova.getThreadPool().submit(() -> {
            org.json.JSONObject json = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
            String[] pars = ParseUtils.getInstance().safeJSONObject2ArrString(json, "params");
            if (pars.length == 0) {
                return;
            }

            int key = ParseUtils.getInstance().safeJSONObject2Int(json, "key");
            this.applicationContext.getDiagnosticPackageRunner().input(key, pars);
        });
    }

    private void diagnosticInputEx(CallbackContext callbackContext, final JSONArray args) throws JSONException {
        // Unlike diagnosticInput, empty params are still passed on to the runner.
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
        // Passes key, selectedCount and the items int array to the runner's selectList.
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(() -> {
            org.json.JSONObject json = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
            int key = ParseUtils.getInstance().safeJSONObject2Int(json, "key");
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
        // Prepares the UI package on a pool thread, then reports
        // PREPARE_LOCAL_UI_PACKAGE_COMPLETED with true; nothing is sent when no event channel
        // exists.
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(() -> {
            applicationContext.getUiPackageInstaller().prepareUIPackage();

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
        // Answers VERSION_CHECK_RESULT with 20001 when offline, and with 20003 when there is no
        // user or no session or the authorization has expired. Otherwise it starts the application
        // updater's checkNewVersion with false and sends nothing from here.
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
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
        // Shows a URL dialog on the calling thread and sends no reply on callbackContext. Each URL
        // entered is announced as URL_DOWNLOAD_START and queued with the shared task manager into
        // a Diagnosis folder, created when missing. The folder sits under external storage, or
        // under the app's external files folder on WildSerials devices. A refused task is only
        // logged.
        UrlFileDownloadDialog downloadDialog = new UrlFileDownloadDialog(this.myCordova.getActivity());
        downloadDialog.setInputResult(url -> {
            // 开始下载
            this.myCordova.getThreadPool().submit(() -> {
                JavascriptEvent.UserDownloadState state = new JavascriptEvent.UserDownloadState();
                state.state = "START";
                state.url = url;

                JavascriptEvent<JavascriptEvent.UserDownloadState> event = new JavascriptEvent<>();
                event.setFrom("UserUrlDownload");
                event.setData(state);
                event.setCode("URL_DOWNLOAD_START");
                this.retResult(event.toString(), true);

                String[] urls = new String[]{url};

                if (this.downloadTaskManager == null) {
                    this.downloadTaskManager = new DownloadTaskManager(this);
                }

                DownloadParameter downloadParameter = new DownloadParameter();
                downloadParameter.setServiceName("UserDefined");
                downloadParameter.setShowProgress(true);
                String targetDir = Environment.getExternalStorageDirectory().getPath();
                if (DeviceCompat.getDeviceSerials(ContextHolder.getContext()) == DeviceCompat.DeviceSerials.WildSerials) {
                    targetDir = ContextHolder.getContext().getExternalFilesDir(null).getAbsolutePath();
                }

                targetDir += File.separator + "Diagnosis";

                File dir = new File(targetDir);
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

    private void updateReturn(String actionName, String err_cloud_connection_lost, int could_not_prepare_update, String err_cloud_connection_lost2) {
        // Sends an event whose source is the first argument and whose code is the second. Its data
        // is an OperatingResult carrying the third argument as ErrorCode and the fourth as
        // Message; callers pass them by position, whatever the parameter names say.
        JavascriptEvent<OperatingResult> event = new JavascriptEvent<>();
        event.setFrom(actionName);
        event.setCode(err_cloud_connection_lost);
        OperatingResult entryData = new OperatingResult();
        entryData.ErrorCode = could_not_prepare_update;
        entryData.Message = err_cloud_connection_lost2;
        event.setData(entryData);
        this.retResult(event.toString(), true);
    }

    private void getLocalPackages(final CallbackContext callbackContext, final JSONArray args) {
        // Finishes the call with NO_RESULT. Then, on a pool thread, it sends the cached package
        // list when that is not empty and replays the state of the open VCI channels.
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

    private void refreshChanneState() {
        // With a single channel, that channel is reported whatever its type. With several, each
        // non-null channel that is not a BluetoothLegacyVCIChannel is reported. For example, a
        // legacy Bluetooth channel next to another channel reports only the other one, while a
        // lone legacy Bluetooth channel is reported.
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
        // Sends no reply. On a pool thread it loads the newest UI's index.html, calls
        // killExclusiveApps and copies the vehicle database out of assets. It upgrades the VIN and
        // vehicle databases when online, waits two seconds, runs
        // scanLegacyAppInstalledPackagesIfNecessary and clears the PDF folder. After two more
        // seconds it starts VCI detection when detectBt finds nothing. Meanwhile the calling
        // thread posts message 7 to the main thread after 1500 ms.
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String uiIndex = UIPackageFileManager.getNewestUIDir(myCordova.getContext()) + "/index.html";
                MainActivity activity = ((MainActivity) myCordova.getActivity());
                activity.loadUrl("file://" + uiIndex);
                activity.setInMainPage(true);

                ApkVirtualDiagnosisPackageManager.killExclusiveApps(applicationContext.getContext());

                applicationContext.getVehicleDatabaseManager().copyAssetDatabaseFileToReadableDirectory(); // 从assets的资源目录复制车辆数据库到可读目录

                // 检查VIN库及车型库是否已经升级
                if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) { // 如果网络可用则开始升级
                    // 1. 检查VIN库
                    Log.d("PluginCore", "start to check new version of vin database remote.");
                    // Both database upgrades are skipped entirely when the environment reports no
                    // network.
                    applicationContext.getVinDatabaseUpgrader().upgradeIfNecessary();

                    // 2. 检查车型库
                    Log.d("PluginCore", "start to check new version of vehicle database remote.");
                    applicationContext.getVehicleDatabaseUpgrader().upgradeIfNecessary();
                }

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
                PdfFileManager.clearPdfDir(myCordova.getActivity());

                // 启动VCI检测
                try {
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

        Message msg = mainThreadHandler.obtainMessage(7);
        mainThreadHandler.sendMessageDelayed(msg, 1500);
    }

    private void installLocalPackage(final CallbackContext callbackContext, final JSONArray args) {
        // checkout returns how many local packages were found, and the count is sent as
        // LOCAL_PACKAGE_NUM. When it is positive, the packages are installed five seconds later:
        // into the external install root in debug builds, the internal one otherwise.
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                LocalPackageInstaller installer = new LocalPackageInstaller();
                int num = installer.checkout();
                if (eventCallbackContext != null) {
                    JavascriptEvent<Integer> cacheEvent = new JavascriptEvent<>();
                    cacheEvent.setCode("LOCAL_PACKAGE_NUM");
                    cacheEvent.setData(num);
                    cacheEvent.setFrom("LocalPackageInstaller");

                    retResult(cacheEvent.toString(), true);
                }

                if (num > 0) {
                    String targetPath = myApplication.getEnvironment().isDebug() ?
                            DiagnosticPackageFileManager.getInstalledPackageExternalRoot(myCordova.getContext()) :
                            DiagnosticPackageFileManager.getInstalledPackageRoot(applicationContext.getContext());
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
        // Echoes a non-empty first argument through success and also sends a fixed text on the
        // event channel; an empty argument is answered with an error.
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
        // Each argument is a package file path, all read before the call is finished.
        // onPMInstallCompleted deletes each source file when its install ends, whether or not it
        // succeeded.
        int lengthOfArgs = args.length();
        String[] files = new String[lengthOfArgs];

        for (int i = 0; i < lengthOfArgs; ++i) {
            files[i] = args.getString(i);
        }
        this.returnNoResult(callbackContext);
        // installed where installLocalPackage installs; the results come as PACKAGE_INSTALL_RESULT
        String targetPath = myApplication.getEnvironment().isDebug() ?
                DiagnosticPackageFileManager.getInstalledPackageExternalRoot(myCordova.getContext()) :
                DiagnosticPackageFileManager.getInstalledPackageRoot(applicationContext.getContext());
        for (String file : files) {
            applicationContext.getDiagnosticPackageManager().install(file, targetPath, true, null);
        }
    }

    private void uninstallPackage(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // Sends no reply on callbackContext. After uninstalling, the ID is added to the updater's
        // upgrade cache.
        String pkgId = args.getString(0);
        this.applicationContext.getDiagnosticPackageManager().uninstall(pkgId);
        applicationContext.getDiagnosticPackageUpdaterManager().addPackageToUpgradeCache(pkgId);
    }

    private void checkActivated(CallbackContext callbackContext, JSONArray args) {
        // Answers "1" or "0" from DeviceCompat.isActivated.
        callbackContext.success(DeviceCompat.isActivated(ContextHolder.getContext()) ? "1" : "0");
    }

    /*
     * 登录
     */
    private void login(CallbackContext callback, JSONArray args) {
        // Replies with an empty success right after starting login, then posts message 2 to the
        // main thread after 5000 ms. It also registers this plugin for network state changes on
        // every call, and uploads unmapped trace logs when online.
        applicationContext.getSessionManager().login();
        callback.success("");

        // 设置消息发送来检验连接问题
        Message msg = mainThreadHandler.obtainMessage(2);
        mainThreadHandler.sendMessageDelayed(msg, 5000);

        // 触发上次没有来得及上传的日志
        applicationContext.getEnvironmentBuilder().addNetworkStateListener(this);
        if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
            applicationContext.getReportDataUploader().uploadUnmappedTraceLogs();
        }
    }

    /*
     * 检查诊断包更新
     */
    private void checkDiagnosticPackage(CallbackContext callback, JSONArray args) {
        // If the updater is already working and the network is available, the states it holds are
        // sent as UPGRADE_LIST_PREPARED. If both the environment and NetworkUtils report no
        // network, LOAD_DIAGNOSIS_PACKAGE_RESULT with 20001 is sent. Otherwise a session with a
        // result and an error code of zero or less starts the package version check, and any other
        // session state triggers a new login.
        returnNoResult(callback);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // 友盟统计
                UMengHelper.onEvent(UMengEvent.UpdateEnter);

                boolean hasNetwork = applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable();

                if (applicationContext.getDiagnosticPackageUpdaterManager().isWorking() && hasNetwork) {
                    // 无需刷新诊断包，直接取诊断包
                    updaterStateListPrepared(applicationContext.getDiagnosticPackageUpdaterManager().getRemotePackageStates());
                } else {
                    // 检查本地网络连接状态
                    if (!hasNetwork && !NetworkUtils.CheckNetwork(applicationContext.getContext())) {
                        updateReturn("checkDiagnosticPackage", "LOAD_DIAGNOSIS_PACKAGE_RESULT",
                                20001, "ERR_CLOUD_CONNECTION_LOST");
                    } else {
                        // 确认登录状态，刷新诊断包，并检查升级诊断包版本
                        OperatingResult or = applicationContext.getSessionManager().getCurrentSession();
                        if (or != null && or.Result != null && or.ErrorCode <= 0) {
                            // 登录成功，刷新诊断包
                            applicationContext.getDiagnosticPackageUpdater().checkNewVersion();
                        } else {
                            // 登录不成功，再次重试登陆
                            applicationContext.getSessionManager().login();
                        }
                    }
                }
            }
        });
    }

    /*
     * 获取已经绑定的蓝牙设备
     */
    private void getBoundBluetoothAsyn(CallbackContext callback, JSONArray args) throws JSONException {
        // Sends every bonded device as a name and MAC pair in BLUETOOTH_LIST; both lists are
        // cleared only after the event text is built.
        returnNoResult(callback);
        myCordova.getThreadPool().submit(() -> {
            List<BluetoothDevice> bluetoothDevices = BluetoothManager.findAllBoundDevices();
            List<UserProfile.FavouriteBluetoothDevice> favouriteBluetoothDevices = new ArrayList<>();
            for (int i = 0; i < bluetoothDevices.size(); i++) {
                UserProfile.FavouriteBluetoothDevice favouriteBluetoothDevice = new UserProfile.FavouriteBluetoothDevice();
                favouriteBluetoothDevice.setName(bluetoothDevices.get(i).getName());
                favouriteBluetoothDevice.setMac(bluetoothDevices.get(i).getAddress());
                favouriteBluetoothDevices.add(favouriteBluetoothDevice);
            }
            JavascriptEvent javascriptEvent = new JavascriptEvent();
            javascriptEvent.setCode("BLUETOOTH_LIST");
            javascriptEvent.setData(favouriteBluetoothDevices);
            javascriptEvent.setFrom("BluetoothManager");
            retResult(javascriptEvent.toString(), true);
            bluetoothDevices.clear();
            favouriteBluetoothDevices.clear();
        });
    }

    /*
     * 获取已绑定蓝牙设备
     */
    private void getBoundBluetooth(CallbackContext callback, JSONArray args) throws JSONException {
        // Looks for the device named by the first argument's "name" field. The current BlueClient
        // device is used when it is connected and its name contains that text; it replaces the
        // last device only when a different MAC was already recorded. Otherwise a scan of 15000
        // looks for a device whose name is exactly equal, and a hit is saved as the last device,
        // sent to the page, and stops the scan. No match sends nothing.
        org.json.JSONObject json = args.getJSONObject(0);
        String remoteDeviceName = json.getString("name");

        returnNoResult(callback);
        myCordova.getThreadPool().submit(() -> {

            BlueClient blueClient = BlueClient.getInstance();
            JavascriptEvent javascriptEvent = new JavascriptEvent();
            javascriptEvent.setCode("BLUETOOTH_LIST");
            UserProfile profile = applicationContext.getEnvironmentBuilder()
                    .buildEnvironment().getSettings().getUserProfile();
            List<UserProfile.FavouriteBluetoothDevice> favouriteBluetoothDevices
                    = new ArrayList<>();
            BluetoothDevice bluetoothDevice = blueClient.getBluetoothDevice();
            if (bluetoothDevice != null && bluetoothDevice.getName().contains(remoteDeviceName) && blueClient.isConnected()) {
                UserProfile.FavouriteBluetoothDevice favouriteBluetoothDevice =
                        new UserProfile.FavouriteBluetoothDevice();
                favouriteBluetoothDevice.setMac(bluetoothDevice.getAddress());
                favouriteBluetoothDevice.setName(bluetoothDevice.getName());
                favouriteBluetoothDevices.add(favouriteBluetoothDevice);

                javascriptEvent.setData(favouriteBluetoothDevices);
                javascriptEvent.setFrom("BluetoothManager");
                retResult(javascriptEvent.toString(), true);

                if (profile.getLastBluetoothDevice() != null && !profile.getLastBluetoothDevice().getMac().equals(bluetoothDevice.getAddress())) {
                    applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings()
                            .getUserProfile().setLastBluetoothDevice(favouriteBluetoothDevice);
                    applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings()
                            .getUserProfile().setChanged(true);
                    applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().persist();
                }
            } else {
                blueClient.scan(15000, new ScanCallback() {

                    @Override
                    public void onScanning(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        List<UserProfile.FavouriteBluetoothDevice> favouriteBluetoothDevices
                                = new ArrayList<>();

                        if (device != null && !TextUtils.isEmpty(device.getName()) && device.getName().equals(remoteDeviceName)) {
                            UserProfile.FavouriteBluetoothDevice favouriteBluetoothDevice =
                                    new UserProfile.FavouriteBluetoothDevice();
                            favouriteBluetoothDevice.setMac(device.getAddress());
                            favouriteBluetoothDevice.setName(device.getName());
                            favouriteBluetoothDevices.add(favouriteBluetoothDevice);

                            applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings()
                                    .getUserProfile().setLastBluetoothDevice(favouriteBluetoothDevice);
                            applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings()
                                    .getUserProfile().setChanged(true);
                            applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().persist();

                            javascriptEvent.setData(favouriteBluetoothDevices);
                            javascriptEvent.setFrom("BluetoothManager");
                            retResult(javascriptEvent.toString(), true);

                            BlueClient.getInstance().stopLeScan();
                        }
                    }

                    @Override
                    public void onSuccess() {

                    }

                });
            }
        });
    }

    /*
     * 获取诊断报告
     */
    private void getDiagReports(CallbackContext callback, JSONArray args) throws JSONException {
        // The arguments are the sort field, the sort order and the no-data-end flag, the last two
        // as integers. A missing or mistyped argument stops the task with only a log, so no
        // DIAGNOSTIC_REPORT_SET is sent.
        returnNoResult(callback);
        myCordova.getThreadPool().submit(() -> {
            try {
                // 提取页面传递的参数
                String sortField = args.getString(0);
                int sortOrder = args.getInt(1);
                int isNoDataEnd = args.getInt(2);

                // 友盟统计
                UMengHelper.onEvent(UMengEvent.ReportEnter);

                // 获取历史数据列表
                SearchResult<DiagnosticReportModel> models = applicationContext.getDiagnosticPackageRunner().getReportManager().getReportsSummary(sortField, sortOrder, isNoDataEnd, true);

                // 返回给页面
                JavascriptEvent javascriptEvent = new JavascriptEvent();
                javascriptEvent.setCode("DIAGNOSTIC_REPORT_SET");
                javascriptEvent.setData(models);
                javascriptEvent.setFrom("ReportManager");
                retResult(javascriptEvent.toString(), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /*
     * 获取诊断报告明细
     */
    private void getDiagReportDetail(CallbackContext callback, JSONArray args) throws JSONException {
        returnNoResult(callback);
        // The report ID is read before the task is queued, so a bad argument throws into execute.
        final int id = args.getInt(0);
        myCordova.getThreadPool().submit(() -> {
            // 友盟统计
            UMengHelper.onEvent(UMengEvent.ReportReview);
            // 获取诊断报告详情
            ReportDetailRecord rdr = applicationContext.getDiagnosticPackageRunner().getReportManager()
                    .getReportDetail(id, false);

            // 返回给页面
            JavascriptEvent jr = new JavascriptEvent();
            jr.setCode("DIAGNOSTIC_REPORT_DETAIL");
            jr.setData(rdr);
            jr.setFrom("ReportManager");
            retResult(jr.toString(), true);
        });
    }

    /*
     * 删除一份诊断报告
     */
    private void removeDiagReport(CallbackContext callback, JSONArray args) throws JSONException {
        final int id = args.getInt(0);
        // Synchronous: answers "1" when the deep removal succeeded, else "0".
        boolean state = applicationContext.getDiagnosticPackageRunner().getReportManager().removeReportDeep(id);
        PluginResult result = new PluginResult(PluginResult.Status.OK, state ? "1" : "0");
        result.setKeepCallback(false);
        callback.sendPluginResult(result);
    }

    /*
     * 更新诊断报告信息
     */
    private void updateDiagReport(CallbackContext callback, JSONArray args) throws JSONException {
        returnNoResult(callback);
        // The first argument is JSON text for a DiagnosticReportModel; its bill, customer,
        // attachment and remark fields are stored for reportId. Text that parses to null reports
        // false.
        myCordova.getThreadPool().submit(() -> {
            ParseUtils parseUtils = ParseUtils.getInstance();
            DiagnosticReportModel diagReport = JSON.parseObject(parseUtils.safeJSONArray2String(args, 0), DiagnosticReportModel.class);

            // 添加附加信息
            boolean state = false;
            if (diagReport != null) {
                state = applicationContext.getDiagnosticPackageRunner().getReportManager().addAdditionInformation(diagReport.reportId,
                        diagReport.bill_order,
                        diagReport.cust_name,
                        diagReport.cust_email,
                        diagReport.cust_tel,
                        diagReport.cust_addr,
                        diagReport.att_file1,
                        diagReport.att_file2,
                        diagReport.att_file3,
                        diagReport.remarks);
            }

            // 返回给页面
            JavascriptEvent jr = new JavascriptEvent();
            jr.setCode("DIAGNOSTIC_REPORT_UPDATE_RESULT");
            jr.setData(state);
            jr.setFrom("ReportManager");
            retResult(jr.toString(), true);
        });
    }

    /*
     * 更新诊断报告信息（备注及压缩后的明细数据）
     */
    private void updateDiagReportEx(CallbackContext callback, JSONArray args) throws JSONException {
        returnNoResult(callback);
        // Stores the remarks and the gzip-compressed JSON of the detail section for the report; a
        // null parse reports false.
        myCordova.getThreadPool().submit(() -> {

            ParseUtils parseUtils = ParseUtils.getInstance();
            ReportDetailRecord reportDetailRecord = JSON.parseObject(parseUtils.safeJSONArray2String(args, 0), ReportDetailRecord.class);

            boolean state = false;
            if (reportDetailRecord != null) {
                ReportManager diagReportManager = applicationContext.getDiagnosticPackageRunner().getReportManager();
                byte[] compressDetailData = ZipUtils.compressForGzip(JSON.toJSONString(reportDetailRecord.detail));
                state = diagReportManager.addAdditionInformation(
                        reportDetailRecord.master.reportId,
                        reportDetailRecord.master.remarks,
                        compressDetailData);
            }

            // 返回给页面
            JavascriptEvent jr = new JavascriptEvent();
            jr.setCode("DIAGNOSTIC_REPORT_UPDATE_RESULT");
            jr.setData(state);
            jr.setFrom("ReportManager");
            retResult(jr.toString(), true);
        });
    }

    /*
     * 获取诊断包所在节点的绝对路径
     */
    private void getDiagPath(CallbackContext callback, JSONArray args) throws JSONException {
        returnNoResult(callback);
        // The path getDiagnosticPath returns is not used here; this call only triggers it.
        myCordova.getThreadPool().submit(() -> applicationContext.getDiagnosticPackageRunner().getDiagnosticPath());
    }

    /*
     * 打开wifi系统
     */
    private void openWifiSystem(CallbackContext callback, JSONArray args) throws JSONException {
        returnNoResult(callback);
        // Makes a new WifiManager on each call, registers this plugin with its scanner and starts
        // scanning. It then reports WIFI_STATE 3 when Wi-Fi is on and 1 when it is off.
        myCordova.getThreadPool().submit(() -> {
            wifiManager = new WifiManager(applicationContext.getContext());
            scanner = wifiManager.getScanner();
            scanner.setNotification(DiagnosticApplicationPlugin.this);
            scanner.startScan();

            JavascriptEvent javascriptEvent = new JavascriptEvent();
            javascriptEvent.setCode("WIFI_STATE");
            if (wifiManager.isWifiEnabled()) {
                javascriptEvent.setData(3);
            } else {
                javascriptEvent.setData(1);
            }
            javascriptEvent.setFrom("WifiManager");
            retResult(javascriptEvent.toString(), true);
        });
    }

    /*
     * 关闭wifi子系统
     */
    private void closeWifiSystem(CallbackContext callback, JSONArray args) throws JSONException {
        returnNoResult(callback);
        myCordova.getThreadPool().submit(() -> {
            // Reads the field once, so the null check and the call see the same scanner.
            WifiScanner currentScanner = scanner;
            if (currentScanner != null) {
                currentScanner.stopScan();
            }
        });
    }

    /*
     * 连接wifi热点
     */
    private void connectWifi(CallbackContext callback, JSONArray args) throws JSONException {
        returnNoResult(callback);
        // The arguments are the SSID and the password. The new manager replaces the field and
        // reports WIFI_STATE 1 on failure or while connecting, and 2 on success.
        myCordova.getThreadPool().submit(() -> {
            ParseUtils parseUtils = ParseUtils.getInstance();
            int numOfParam = 0;
            String wifiSsid = parseUtils.safeJSONArray2String(args, numOfParam);
            String wifiPwd = parseUtils.safeJSONArray2String(args, ++numOfParam);

            wifiManager = new WifiManager(applicationContext.getContext());
            wifiManager.setOnConnectState(new WifiManager.OnConnectState() {
                @Override
                public void onFailed(NetworkInfo info) {
                    JavascriptEvent javascriptEvent = new JavascriptEvent();
                    javascriptEvent.setCode("WIFI_STATE");
                    javascriptEvent.setData(1);
                    javascriptEvent.setFrom("WifiManager");
                    retResult(javascriptEvent.toString(), true);
                }

                @Override
                public void onSuccess(NetworkInfo info) {
                    JavascriptEvent javascriptEvent = new JavascriptEvent();
                    javascriptEvent.setCode("WIFI_STATE");
                    javascriptEvent.setData(2);
                    javascriptEvent.setFrom("WifiManager");
                    retResult(javascriptEvent.toString(), true);
                }

                @Override
                public void onConnecting(NetworkInfo info) {
                    JavascriptEvent javascriptEvent = new JavascriptEvent();
                    javascriptEvent.setCode("WIFI_STATE");
                    javascriptEvent.setData(1);
                    javascriptEvent.setFrom("WifiManager");
                    retResult(javascriptEvent.toString(), true);
                }
            });

            wifiManager.WifiConnect(wifiSsid, wifiPwd);

        });
    }

    /*
     * 设置wifi状态
     */
    private void setWifiState(CallbackContext callback, JSONArray args) throws JSONException {
        returnNoResult(callback);
        myCordova.getThreadPool().submit(() -> {
            ParseUtils parseUtils = ParseUtils.getInstance();
            // "1" enables Wi-Fi; any other text, including a missing argument, disables it.
            boolean state = TextUtils.equals(parseUtils.safeJSONArray2String(args, 0), "1");

            WifiManager currentWifiManager = wifiManager;
            if (currentWifiManager == null) {
                return;
            }
            currentWifiManager.enableWifi(state);
        });
    }

    /*
     * 打开媒体系统
     */
    private void openMediaSystem(CallbackContext callback, JSONArray args) throws JSONException {
        // Creates the camera manager once and reports MEDIA_STATE 1; here the NO_RESULT reply
        // itself is sent from the pool thread.
        myCordova.getThreadPool().submit(() -> {
            returnNoResult(callback);
            if (cameraManager == null) {
                cameraManager = new CameraManager(myCordova.getActivity(), DiagnosticApplicationPlugin.this);
            }

            JavascriptEvent javascriptEvent = new JavascriptEvent();
            javascriptEvent.setCode("MEDIA_STATE");
            javascriptEvent.setData(1);
            javascriptEvent.setFrom("MediaManager");
            retResult(javascriptEvent.toString(), true);
        });
    }

    /*
     * 关闭媒体系统
     */
    private void closeMediaSystem(CallbackContext callback, JSONArray args) throws JSONException {
        returnNoResult(callback);
        // Drops the camera manager and reports MEDIA_STATE 0. Later capture and album requests do
        // nothing until openMediaSystem runs again.
        if (cameraManager != null) {
            cameraManager = null;
        }

        JavascriptEvent javascriptEvent = new JavascriptEvent();
        javascriptEvent.setCode("MEDIA_STATE");
        javascriptEvent.setData(0);
        javascriptEvent.setFrom("MediaManager");
        retResult(javascriptEvent.toString(), true);
    }

    /*
     * 捕获图片
     */
    private void capturePhoto(CallbackContext callback, JSONArray args) throws JSONException {
        returnNoResult(callback);
        // Reads the field once, so a concurrent closeMediaSystem cannot clear it between the check
        // and the call. The photo path comes back through onActivityResult as MEDIA_RESULT.
        CameraManager currentCameraManager = cameraManager;
        if (currentCameraManager == null) {
            return;
        }
        // 拍照请求码
        currentCameraManager.capturePhoto(1987);
    }

    /*
     * 打开相册
     */
    private void openAlbum(CallbackContext callback, JSONArray args) throws JSONException {
        returnNoResult(callback);
        // Same pattern for the album; the choice arrives in onActivityResult under REQUEST_ALBUM.
        CameraManager currentCameraManager = cameraManager;
        if (currentCameraManager == null) {
            return;
        }
        // 打开相册请求码
        currentCameraManager.openAlbum(1988);
    }

    /*
     * 返回媒体路径
     */
    private void notifyMediaPath(String mediaPath) {
        JavascriptEvent javascriptEvent = new JavascriptEvent();
        javascriptEvent.setCode("MEDIA_RESULT");
        javascriptEvent.setData(mediaPath);
        javascriptEvent.setFrom("MediaManager");
        retResult(javascriptEvent.toString(), true);
    }

    /*
     * 开始扫描vin码
     */
    private void startScanVin(CallbackContext callback, JSONArray args) throws JSONException {
        returnNoResult(callback);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // Only a started scan is reported, as VIN_SCAN_BEGIN_STATE with data 1; a failed
                // start sends nothing.
                int state = applicationContext.getDiagnosticPackageRunner().runVinScan() ? 1 : 0;
                if (state != 0) {
                    JavascriptEvent javascriptEvent = new JavascriptEvent();
                    javascriptEvent.setCode("VIN_SCAN_BEGIN_STATE");
                    javascriptEvent.setData(state);
                    javascriptEvent.setFrom("DAVMService");
                    retResult(javascriptEvent.toString(), true);
                }
            }
        });
    }

    /*
     * 停止扫描vin码
     */
    private void stopScanVin(CallbackContext callback, JSONArray args) throws JSONException {
        // Stops whatever the runner is running and answers "1" or "0" synchronously.
        boolean state = applicationContext.getDiagnosticPackageRunner().forceStop();
        callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, state ? "1" : "0"));
    }

    /*
     * 扫描二维码
     */
    private void scanBarcode(CallbackContext callback, JSONArray args) throws JSONException {
        // The first two arguments set the scan area's width and height. The intent goes through
        // this plugin's startActivityForResult, so the answer comes back to onActivityResult under
        // REQUEST_BARCODE.
        int scanWidth = args.getInt(0);
        int scanHeight = args.getInt(1);

        // 请求扫描
        returnNoResult(callback);
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_WIDTH", scanWidth);
        intent.putExtra("SCAN_HEIGHT", scanHeight);
        startActivityForResult(intent, REQUEST_BARCODE);
    }

    /*
     * 返回二维码
     */
    private void notifyBarcode(String content) {
        JavascriptEvent javascriptEvent = new JavascriptEvent();
        javascriptEvent.setCode("BARCODE_RESULT");
        javascriptEvent.setData(content);
        javascriptEvent.setFrom("BarcodeScanner");
        retResult(javascriptEvent.toString(), true);
    }

    /*
     * 打开指定包的主界面(若是TeamViewer包，则会记录事件进行统计)
     */
    private void launchMainActivity(CallbackContext callback, JSONArray args) throws JSONException {
        // Answers "1" or "0" for the launch of the named package, and records a UMengHelper event
        // when the name equals the one hard-coded below.
        ParseUtils parseUtils = ParseUtils.getInstance();
        String packageName = parseUtils.safeJSONArray2String(args, 0);

        boolean state = AppUtils.launchMainActivity(packageName, myCordova.getActivity());

        PluginResult result = new PluginResult(PluginResult.Status.OK, state ? "1" : "0");
        result.setKeepCallback(false);
        callback.sendPluginResult(result);

        if (!TextUtils.isEmpty(packageName) && packageName.equals("com.teamviewer.quicksupport.market"))
            UMengHelper.onEvent(UMengEvent.OpenTeamViewer);
    }

    /*
     * 取用户自定义的存储空间
     */
    private void getUserMaintainStorages(CallbackContext callback, JSONArray args) throws JSONException {
        // Every argument is a repository name. The final reply is sent from the pool thread as a
        // JSON array of folders, or "[]" when none are found; this call has no NO_RESULT step.
        int cnt = args.length();
        String[] repositories = new String[cnt];
        for (int i = 0; i < cnt; i++) {
            repositories[i] = ParseUtils.getInstance().safeJSONArray2String(args, i);
        }

        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // 友盟统计
                UMengHelper.onEvent(UMengEvent.OpenFileManager);

                String results = "[]";
                String[] dirs = UserMaintainFileStorage.getUserMaintainStorages(repositories,
                        myCordova.getActivity(), myApplication.getEnvironment().isDebug());

                if (dirs != null && dirs.length > 0) {
                    results = JSON.toJSONString(dirs);
                }

                PluginResult result = new PluginResult(PluginResult.Status.OK, results);
                result.setKeepCallback(false);
                callback.sendPluginResult(result);
            }
        });
    }

    /*
     * 增加存储空间
     */
    private void addStorageNode(CallbackContext callback, JSONArray args) throws JSONException {
        // The arguments are the path and whether to create a file rather than a folder. The node
        // is created through a FileSystem rooted at its parent, and any exception reports state
        // false in the ADD_NODE result.
        String dirPath = args.getString(0);
        boolean bFile = args.getBoolean(1);

        returnNoResult(callback);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                JavascriptEvent.StorageOperationResult sor = new JavascriptEvent.StorageOperationResult();
                sor.optCode = "ADD_NODE";
                sor.fromPath = dirPath;
                boolean addResult = false;

                try {
                    File newNode = new File(dirPath);
                    FileSystem fileSystem = new FileSystem(newNode.getParent());
                    addResult = fileSystem.createNode(dirPath, bFile);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

                sor.state = addResult;

                JavascriptEvent javascriptEvent = new JavascriptEvent();
                javascriptEvent.setFrom("FileSystem");
                javascriptEvent.setData(sor);
                javascriptEvent.setCode("STORAGE_OPERATION_RESULT");

                retResult(javascriptEvent.toString(), true);
            }
        });
    }

    /*
     * 删除存储节点
     */
    private void removeStorageNode(CallbackContext callback, JSONArray args) throws JSONException {
        // An empty or missing path reports false. The package IDs under the path are collected
        // before the node is removed, and only after a successful removal is the cache told each
        // of them was uninstalled. The local package cache is refreshed before the DEL_NODE result
        // is sent, whatever the outcome.
        returnNoResult(callback);
        myCordova.getThreadPool().submit(() -> {
            ParseUtils parseUtils = ParseUtils.getInstance();
            String dirNode = parseUtils.safeJSONArray2String(args, 0);
            JavascriptEvent.StorageOperationResult sor = new JavascriptEvent.StorageOperationResult();
            sor.optCode = "DEL_NODE";
            sor.fromPath = dirNode;

            boolean deleteState = false;
            try {
                File nodeFile = new File(dirNode);
                if (TextUtils.isEmpty(dirNode) == false && nodeFile.exists()) {
                    String mzDataFolder = DiagnosticPackageFileManager.getInstalledPackageInternalRoot(applicationContext.getContext());
                    FileSystem fileSystem = new FileSystem(nodeFile.getParent());
                    // 若有删除的内容中包括诊断包，则应该先卸载诊断包
                    List<String> packageIDs = fileSystem.formFileDirFindPackageID(mzDataFolder, dirNode);
                    deleteState = fileSystem.removeNode(dirNode);

                    if (deleteState) {
                        // 执行删除操作后，需要对诊断包缓存进行更新
                        for (int i = 0; i < packageIDs.size(); i++) {
                            Log.i("PluginCore", "remove storage pack size : " + packageIDs.size() + "," + i);
                            applicationContext.getLocalPackageCache().packageUninstalled(packageIDs.get(i));
                        }
                    }
                }
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            sor.state = deleteState;
            JavascriptEvent javascriptEvent = new JavascriptEvent();
            javascriptEvent.setFrom("FileSystem");
            javascriptEvent.setData(sor);
            javascriptEvent.setCode("STORAGE_OPERATION_RESULT");

            applicationContext.getLocalPackageCache().refresh();
            retResult(javascriptEvent.toString(), true);
        });
    }

    private void copyStorageNode(final CallbackContext callbackContext, final JSONArray rawArgs)  throws JSONException  {
        // The arguments are the source and destination paths. Package IDs found under the source
        // are collected first and, after a successful copy, each is reported to the local package
        // cache as installed. Unlike removal, the cache is not refreshed afterwards.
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
        // Opens an image picker, ACTION_GET_CONTENT before KITKAT and ACTION_PICK on the media
        // store after. It goes through this plugin, so the result arrives in onActivityResult
        // under OPEN_GALLERY_PIC_CODE.
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                Intent intent ;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                } else {
                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
                startActivityForResult(intent, OPEN_GALLERY_PIC_CODE);
            }
        });
    }
    private void commitFeedBackInfo(final CallbackContext callbackContext, final JSONArray rawArgs) throws JSONException {
        // When offline, FEED_BACK_COMMIT with 20001 is sent under the source name
        // updateVersionAction. Otherwise each listed file that exists is uploaded, and a file
        // missing on disk keeps its previous status and OSS path. If any upload returns no URL,
        // the list with its statuses is sent as FEED_BACK_IMG_LIST_MIDDLE and the feedback is not
        // submitted.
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

            // Every upload succeeded: the OSS paths, in list order, become the image list of the
            // submission.
            UMengHelper.onEvent(UMengEvent.DSThresholdReview);
            String[] imgArray = new String[feedbackBean.getFileList() == null ? 0 : feedbackBean.getFileList().size()];
            for (int i = 0; i < imgArray.length; i++) {
                imgArray[i] = feedbackBean.getFileList().get(i).getOssPath();
            }

            ApplicationSettings settings = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();
            FeedBackParameter backParameter =new FeedBackParameter();
            backParameter.BackType = feedbackBean.getQuestionType();
            backParameter.SNo = DeviceCompat.getSerialNo(ContextHolder.getContext());
            backParameter.Content = feedbackBean.getFeedbackContent();
            backParameter.Imgs = imgArray;
            backParameter.Contact = feedbackBean.getContactNum();
            // The submission needs a current session with a result.
            backParameter.SessionID =applicationContext.getSessionManager().getCurrentSession().Result.SessionID;
            // A failure while reading the device and version fields is only logged; the submission
            // goes ahead with whatever was set.
            try{
                backParameter.Model =  DeviceCompat.getModel(ContextHolder.getContext());
                backParameter.AppVer =  AppUtils.getVerName(ContextHolder.getContext());
                backParameter.UiVer = settings.getUIPackage() == null ? null : settings.getUIPackage().getVersionName();
                backParameter.Path = feedbackBean.getPath();
            }catch (Exception e){
                e.printStackTrace();

            }
            OperatingResult<FeedBackResult> operatingResult = applicationContext.getApplicationUpdater().getAuthService().feedbackCommit(backParameter);
            event.setFrom("FeedBackForm");
            event.setCode("FEED_BACK_COMMIT");
            OperatingResult operatingResult1 = new OperatingResult();
            // The page sees 0 when the server answered IsOK, and 20003 otherwise, including when
            // no result came back at all.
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
        // The arguments are the folder path and whether to list recursively. A path ending in the
        // separator and DRARONEX first has the database copied by AppFileHelper. The nodes are
        // sorted, a null listing becomes an empty array, and an exception reports state false.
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
        // Reports whether the runner started recording, as a START record state.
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
        // Stopping is always reported as successful.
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
        // The first argument is passed to the runner, while the exportPath reported is the data
        // stream export folder on external storage.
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
        // exportFilePath is filled only on H6D phones, and only when the runner returned a
        // non-empty path.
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

        // The previous player is stopped with stopWithoutNotice and replaced on the calling thread
        // before the new one starts on a pool thread; this plugin is the new player's notification
        // listener.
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
            // With no player, a failed STOP state is sent; otherwise this call sends nothing
            // itself.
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
            // With no player, PAUSE is reported as failed; otherwise the player is paused and
            // PAUSE is reported as done.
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
            // Resuming calls consume on the player, with the same reporting as pause.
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
        // An empty asset version from installDatabaseIfNecessary means there is nothing to
        // install, reported as INSTALL END true. Otherwise this plugin becomes the installer's
        // listener unless one is set, the installer starts, and the result is BEGIN true when
        // install accepts the version, else END false. The final outcome comes to
        // onVINDatabaseInstalled.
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
        // Synchronous lookup: the newest VIN database maps the VIN to comma-separated codes, and
        // the vehicle database turns those into models. The reply is sent before an unknown VIN is
        // registered. Registration happens only when no items were found, the VIN is non-empty and
        // the database has a version.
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
                        // On mobile phone products, a code starting with PS_ is offered with PS_
                        // replaced by DG_, so PS_AB becomes DG_AB.
                        if (model.codeNo.startsWith("PS_")){
                            item.packageCode = model.codeNo.replaceAll("PS_","DG_") ;
                        }else{
                            item.packageCode = model.codeNo ;
                        }
                    }else{
                        item.packageCode = model.codeNo ;
                    }
                    // isRemote is 0 when the remote code cache is empty or lists the original code
                    // followed by a comma, and 1 otherwise. With a cache of A1,B2, code B2 gives 0
                    // and code C3 gives 1.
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
        // The arguments are the package ID, the mode as text, and any number of extra parameters:
        // ["P1", "3", "a", "b"] runs P1 in mode 3 with params [a, b]. A non-numeric mode is caught
        // and logged, so nothing runs and no reply is sent.
        try {
            String packageId = ParseUtils.getInstance().safeJSONArray2String(rawArgs,0) ;
            int selectedIndex =  Integer.parseInt(ParseUtils.getInstance().safeJSONArray2String(rawArgs,1)) ;

            List<String> paramList = new ArrayList<>();
            for (int i = 2; i < rawArgs.length(); i++) {
                paramList.add(rawArgs.getString(i));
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
        // The arguments are the app UID, the package ID, a number checked only for being an
        // integer, the version name and a GIF URL. The runner also receives the whole argument
        // array as JSON text and an empty params array.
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
        // The arguments are the package ID, the link menu package ID, the mode as text, and extra
        // parameters from the fourth on. A non-numeric mode is not caught here, so execute reports
        // it as an error.
        try {
            String packageId = rawArgs.getString(0);
            String linkMenuPackageId = rawArgs.getString(1);
            int selectedIndex = Integer.valueOf(rawArgs.getString(2));

            List<String> paramList = new ArrayList<>();
            for (int i = 3; i < rawArgs.length(); i++) {
                paramList.add(rawArgs.getString(i));
            }

            String[] params = new String[paramList.size()];
            paramList.toArray(params);
            paramList.clear();
            runDiagnosticPackageExImpl(callbackContext, packageId, linkMenuPackageId, selectedIndex, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void runDiagnosticPackageExImpl(final CallbackContext callbackContext, final String appId, final String linkMenuPackageId, final int mode, final String[] ps) {

        // Runs a package on a pool thread. A virtual APK package first gets a synthetic end
        // message, code 14, passed through onDiagnosticMessageArrived, which posts message 6 and
        // sends it as DIAGNOSTIC_DATA. If the virtual package cannot run, EXT_APP_MISSED gives its
        // package name and download URL. Two IDs get extra handling: the OBD preview posts message
        // 3 after 500 ms, and the PDF file ID opens the product manual through openUrl. Other
        // packages run through runEx, or through runLinkEx when a link menu package ID is given.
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
                        // The signature is the upper-case MD5 of "send@" followed by the model
                        // twice, the serial and the millisecond timestamp; model M, serial S and
                        // time 100 give the text send@MMS100.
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
                                // Keys are numbered by the map's size at insertion, giving
                                // attachments0, attachments1 and so on in array order.
                                fileData.put("attachments" + fileData.size(), p);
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
                                // The uploader is made once, with the first session ID; each
                                // parameter still gets the current one.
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
        // When offline, MAINTAIN_DOC_DETAIL with error 20001 is sent. Online without a session,
        // only a login starts, so the page gets no document from this call; with a session, the
        // document request runs.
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
        // The arguments are the URL, the JSON body, and a token sent as the token header. When
        // offline, REST_API_RESULT with 10001 is sent from the calling thread. Otherwise the POST
        // runs on a pool thread, and an IOException is reported as 20002 with its message.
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
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("token", token);
                    restApiResult.data = RemoteServiceProxy.postWebService(url, parameters, headers, 0,0);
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
                    this.isUpdateServerTime = true;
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
        // Public, but still reached through execute like the private handlers, since
        // getDeclaredMethod finds it too. Error 20002 means the target app is not installed and
        // 40001 that the file does not exist; a started share sends no event.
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
        // Only a Normal device opens the guide. The call is answered "1" or "0", and on a Normal
        // device message 3 follows after 500 ms whether or not the guide opened.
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
        // The arguments are the APK path and a silent flag. On Android 8 and later, a non-silent
        // install without permission to install packages first calls install with true and then
        // opens the unknown-sources settings, whose result onActivityResult handles. Every other
        // case installs directly.
        returnNoResult(callbackContext);

        myCordova.getThreadPool().submit(() -> {
            try {
                String filePath = args.getString(0);
                boolean isSilent = args.getBoolean(1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!isSilent) {
                        boolean canRequest = myCordova.getActivity().getPackageManager().canRequestPackageInstalls();
                        if (!canRequest) {
                            applicationContext.getAppDownloadAndInstaller().install(filePath, true);

                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            startActivityForResult(intent, REQUEST_INSTALL_PACKAGES);
                        } else {
                            applicationContext.getAppDownloadAndInstaller().install(filePath, isSilent);
                        }
                    } else {
                        applicationContext.getAppDownloadAndInstaller().install(filePath, isSilent);
                    }
                }else {
                    applicationContext.getAppDownloadAndInstaller().install(filePath, isSilent);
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

        // Reports the runner's self-test start result as SELF_TEST_STATE; individual item results
        // arrive later through onDiagnosticUserMessageArrived.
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

            // An activated device reports -1. Otherwise the remainder is the model's maximum minus
            // the uses counted under ANY_DIAGNOSIS_PACKAGE, so a maximum of 5 with 2 used gives 3.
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
        // Clears the serial number, device ID and phone in the user profile; the DeviceCompat
        // copies are cleared only when persisting succeeded. The answer is the text true or false
        // on the callback commonPost chose, which for clearActive is the call's own.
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

    /**
     * 激活账户
     */
    private void activateAccount(ActivateParameter parameter) {
        // Maps the server's answer to a page error code. No answer gives 10001. Server codes 2,
        // 16, 19, 8 and 9 become 20101, 20102, 20113, 20122 and 20109, and other positive codes
        // pass through, so 16 becomes 20102. On success, the serial, the client ID and any phone
        // are stored and persisted, and a login starts. Finally, no network overrides any code,
        // success included, with 20001.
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
        // Sends the last reported position as LOCATION_RESULT; empty or unparsable data sends
        // null.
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
        // Reuses loginCompleted, so the page receives the current session as LOGIN_RESULT, with
        // 20001 when there is none.
        loginCompleted(applicationContext.getSessionManager().getCurrentSession());
    }

    /**
     * 进入升级列表页面
     */
    private void enterUpgradeListView(CallbackContext callbackContext, JSONArray jsonArray) {
        // 暂停VCI检测
        applicationContext.getLegacyVCIDetector().pause();
        // The pause here and the resume in exitUpgradeListView must stay paired; neither method
        // sends a reply.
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
        // The ECU file list view pauses detection the same way, and exitEcuFileListView resumes
        // it.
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
            JavascriptEvent<com.draronex.appcore.common.VoltageModel.Voltage> voltageJSONEvent = new JavascriptEvent<>();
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
        // This plugin is added as a listener on every call and is removed again by
        // onFirmwareUpgradeResult.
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
        // Synchronous reply on the call's own callback, closing it.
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
        // Nothing is sent when the model profile does not support ADAS.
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
        // Uses the first argument's adasSerialNo and activateCode, the current session ID or an
        // empty one, and the device serial. No answer becomes 10001. Error 0 saves an activated
        // AdasProfile, with the bind time when a result is present. EVENT_ADAS_ACTIVATE is always
        // sent.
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

    /**
     * The type is the number in msg only when data is the text "true"; otherwise, or when msg is
     * not an integer, it is 0. data "true" with msg "2" stores 2.
     */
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
        // Sends pno, loginno, pwd and diag_sno from the first argument to the permission login,
        // stores the resulting type, and forwards the raw answer as EVENT_EXPERT_LOGIN_TYPE.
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
        // The QC01 package lists the first 1000 files for the device serial with an empty name
        // filter and needs a current session; other builds parse the parameters from the first
        // argument. A refused request is reported through onECUDataScoreCompleted, as an
        // ECU_DATA_USER_SCORE event with 20002.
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
        // Runs on the calling thread. A refused request is reported with 20002 through
        // onECUDataScoreCompleted.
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
        // The QC01 package sends only a url, which is used as the key; other builds send the whole
        // parameter. Bad JSON ends the task silently. Every failure becomes an END
        // DownloadNotification with an error, passed to onECUDataFileDownloadStateChanged with a
        // null downloader, so it reaches the page as a COMPLETED USER_DOWNLOAD_STATE.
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
            // Without a usable session, a login is started, the session is logged, and the
            // download fails with 20001.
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
                // The notification comes from newInstance and is handed back with recycle once
                // sent, so it must not be used after this line.
                downloadNotification.recycle();
                return;
            }

            int errorCode = 0;
            try {
                downloadFile = applicationContext.getEcuDataManager().downloadFile(downloadOSSFileParameter);

                // A refused download sets 20002 before throwing, so the catch keeps that code.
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
        // Reads path, keyword and searchSubDir from the first argument; searchSubDir defaults to
        // false when missing.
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
        // Empty argument text ends the task; otherwise the text is parsed as the upload request
        // and passed on.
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
        // The URL goes to currentCallback, the one the last commonPost call chose, which is kept
        // open; with none, it is dropped.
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
        // Sends the CSV file list as the text of {"csvDataList": [...]} under CSV_FILE_LIST.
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
        // The first argument is an array of paths. Each existing file is deleted, and then the
        // refreshed list is sent; no reply goes to the call's own callback.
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
        // The first argument is the CSV path handed to CSVDataTraceActivity.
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
        // Reads lang, brandid and modelid from the first argument's text; en-US is sent as en, and
        // other languages are passed unchanged.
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

    private void RepairDownload(final  CallbackContext callbackContext, JSONArray data) {

        // The first argument plus .pdf is the file, and its last path segment is the name, so
        // .../x/manual gives manual.pdf. When that name already exists in the app's Downloads
        // folder, the file is opened, the call is answered "1" or "0", and
        // EVENT_VERSION_PDF_RESULT is sent on currentCallback. Otherwise the file is queued for
        // download there; onDownloadCompleted builds targetFile the same way, so a later call
        // finds it.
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

                        if (urls.size() == 0) {
                            errorCode = 30101;
                            throw new Exception("no urls.");
                        }

                        String[] array = new String[urls.size()];
                        urls.toArray(array);
                        urls.clear();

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

                        // A refused task keeps 30102, and any other exception becomes 30103;
                        // either is sent as USER_DOWNLOAD_REPAIRDOWNLOAD.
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

        // Reads accountNumber and accountPassword from the first argument's text and logs in with
        // the device serial as device ID. The answer text is sent as EVENT_USER_ADVANCED_LOGIN.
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
        // Passes the first argument to the VDI manager's bindSerialNo on the calling thread.
        this.returnNoResult(callbackContext);
        String serialNo = ParseUtils.getInstance().safeJSONArray2String(data, 0);
        applicationContext.getBoschVdiManager().bindSerialNo(serialNo);
    }

    /**
     * private methods
     */
    private void quitApp(CallbackContext callbackContext, JSONArray data) {
        // Sends no reply; posts message 3 to the main thread handler after 200 ms.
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
        // An error is turned into success when a local UI exists, so the page can still load it:
        // error 20006 with a local UI at /ui/2 is sent as 0, "ok", true and /ui/2. The result goes
        // out as UI_INSTALL_RESULT.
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
        // Forwards the progress of any download service task as DOWNLOAD_PROGRESS_RESULT, with
        // owner set to the service name; nothing is sent without an event channel.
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

        // NO_RESULT with keepCallback false closes the call without a value, so any later answer
        // must travel on the event channel. A null callback is ignored.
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
        // Depth-first search for the first node whose text is Vehicles: the root itself, then each
        // child in turn, with a child's subtree searched before the next child. For a root with
        // children A, which contains Vehicles, and then Vehicles, the node under A is found first.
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
        // Delegates to fixFunctionPdfFile for any non-null root.
        if (root == null) {

            return;
        }

        int diagnosticVersionCode = AppUtils.getVersionCode(applicationContext.getContext());

        fixFunctionPdfFile(root);
    }

    /**
     * Fills in the missing function pdf path of SchemaV1 packages below the given node.
     * @param root
     */
    private void fixFunctionPdfFile(DiagnosticPackageMenuNode root) {

        // Type 0 nodes recurse into their children. Type 1 nodes with package info, schema
        // SchemaV1 and no function PDF path get one when DiagnosticPackageParserV1 finds a PDF in
        // the install folder for the selected culture, converted by MiscUtils.reverseCulture.
        // Nodes of other types are left alone.
        if (root == null) {

            return;
        }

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

            if (!root.getPackageInfo().getSchema().equals("SchemaV1")) {

                return;
            }

            if (!TextUtils.isEmpty(root.getPackageInfo().getFuncPdfPath())) {

                return;
            }

            File dir = new File(root.getPackageInfo().getInstallPath());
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
        // Sends the diagnostic path carried by user message code 1 as DIAGNOSTIC_PATH.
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
        // Empty model text sends a null detail; otherwise the text is parsed as a VIN detail
        // message.
        Log.d("PluginCore", "vin detail:" + model);

        DiagnosticMessage.VinDetailMessage detail = null;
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
        // Sent on currentCallback, not on the event channel, so it reaches the page only after a
        // commonPost call has set one.
        JavascriptEvent event = new JavascriptEvent();
        event.setCode("EVENT_SELF_TEST_RESULT_NEW");
        event.setData(selfTestResult);
        retResult(this.currentCallback, event.toString(), true);
    }

    /**
     * DiagnosticUserMessage: SelfTestResult
     * @param item
     * @param result
     */
    private void processDiagnosticUserMessageForSelfTestResult(int item, boolean result) {

        // Sends one self-test item, with its pass state, as SELF_TEST_RESULT.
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
        // Synchronous: deletes the backups at the first argument's path and answers "1" or "0".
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

        // Activates the device with the cloud service, using the hardware ID, the isAccount and
        // isEmail fields of data, and the serial stored in the system settings. When none is
        // stored, the serial is a name built from a fixed prefix and the current time. The state
        // is 1 only when the service returned a device ID and it was written to the system
        // settings. The state goes to currentCallback; on success the device ID is saved, a login
        // is forced, and the named setup package's process is killed and restarted.
        String hwid = DeviceCompat.getHwidParameter();
        String isAccount = ParseUtils.getInstance().safeString2JSONObject(data, "isAccount");
        String isEmail = ParseUtils.getInstance().safeString2JSONObject(data, "isEmail");
        String serialNo = Settings.System.getString(applicationContext.getContext().getContentResolver(), "draronex_serialno");

        if (TextUtils.isEmpty(serialNo)) {
            serialNo = "draronex_" + System.currentTimeMillis();
        }

        AccountActivateParameter parameter = new AccountActivateParameter(hwid, isEmail, serialNo, isAccount);

        String uri = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudCheckUIUri();

        UICloudService service = new UICloudService(uri);

        StateResult result = service.activateAccount(parameter);

        int state = 0;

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
        // Writes the device ID to the system settings and repeats until reading it back gives
        // non-empty text, so it relies on the non-empty ID activateInformation passes. Then the
        // activation time, the activated flag 1 and the last sync time are stored, both times
        // being the current one. Returns false only when the shared context is null.
        if (applicationContext == null) {
            return false;
        }

        ContentResolver cr = applicationContext.getContext().getContentResolver();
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
        // Lets other classes push an event on the page's event channel.
        this.retResult(event.toString(), true);
    }

    /**
     * No upgrade is offered when the result is missing or failed, NeedUpgrade is not TRUE, or the
     * authorization has expired; a manual check then gets VERSION_CHECK_RESULT 20003 and an
     * automatic one gets nothing. Otherwise NEW_APP_PREPARED carries the description, the new
     * version and the URL, with state DOWNLOADED and success false.
     */
    @Override
    public void checkApplicationCompleted(OperatingResult<CheckAppVersionServiceResult> result, boolean isAutoCheck) {
        if (result == null || result.ErrorCode != 0 || !Boolean.TRUE.equals(result.Result.NeedUpgrade)
                || applicationContext.getSessionManager().isAuthorizationExpires()) {
            if (isAutoCheck) {
                // nothing to do now

            } else {
                updateReturn("updateVersionAction", "VERSION_CHECK_RESULT", 20003, "DO NOT NEED UPDATE");
            }

            return;
        }

        if (result.Result.NeedUpgrade != null && result.Result.NeedUpgrade) {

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

        // Signal listening was stopped before the event channel check, so it stops even when
        // nothing is sent.
        if (eventCallbackContext == null) return;

        // Only failures are sent from here. No result gives 20001, and 20001, 20009, 20010 and
        // 20011 pass through. Any other positive code c becomes c - 5 + 20201, so 7 becomes 20203.
        // A negative code is sent as 0.
        if (result == null || result.ErrorCode != 0) {
            JavascriptEvent event = new JavascriptEvent<>();
            event.setFrom("updateDiagnosticPackages");
            event.setCode("LOAD_DIAGNOSIS_PACKAGE_RESULT");
            OperatingResult<Void> returnResult = new OperatingResult();

            if (result == null) {
                returnResult.ErrorCode = 20001;
            } else {
                switch (result.ErrorCode) {
                    case 20001:
                    case 20009:
                    case 20010:
                    case 20011:
                        returnResult.ErrorCode = result.ErrorCode;
                        break;
                    default:
                        if (result.ErrorCode > 0) {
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
        // No result becomes 20001 with ERR_CLOUD_CONNECTION_LOST. Positive codes below 20101 are
        // moved up by 20100, so 5 is sent as 20105; codes of 20101 and above pass unchanged. The
        // object passed in is changed in place.
        if (eventCallbackContext == null) return;

        JavascriptEvent event = new JavascriptEvent<>();
        event.setFrom("login");
        event.setCode("LOGIN_RESULT");

        // cannot visit network
        if (loginResult == null) {
            loginResult = new OperatingResult();
            loginResult.ErrorCode = 20001; // err cloud connection lost
            loginResult.Message = "ERR_CLOUD_CONNECTION_LOST";
        } else if (loginResult.ErrorCode > 0) {
            // shift error code into the login error range

            if (loginResult.ErrorCode < 20101) {
                loginResult.ErrorCode += 20100;
            }
        }

        event.setData(loginResult);
        retResult(event.toString(), true);
    }

  /**
   * Decides, from the remote UI version, whether to install the embedded UI, report the installed
   * one, or download the remote package. A failed or empty answer reports 20006 and then installs
   * the embedded UI when nothing versioned is stored or the embedded version is higher. Once a
   * remote URL exists, the local versions are compared first, and any download runs on a pool
   * thread.
   */
  @Override
  public void checkUICompleted(StateResult<UIVersionModel> uiPackage) {

    if (uiPackage == null
        || uiPackage.code > 0
        || uiPackage.data == null) {
      processCheckUICompletedResult(20006, "download failed", false, "");

      UIPackage pkg = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUIPackage();
      if (uiPackage == null || pkg == null || TextUtils.isEmpty(pkg.getVersionName())) {
        installEmbededUI();
      } else {
        String embedVerString = applicationContext.getEmbededUIManager().getUIVserion();
        String pkgVersion = pkg.getVersionName();
        if (MiscUtils.numericVersionCompare(embedVerString, pkgVersion) > 0) {
          installEmbededUI();
        }
      }

      return;
    }

    // A remote answer without a URL can only be reported as a failure.
    if (TextUtils.isEmpty(uiPackage.data.url)) {
      processCheckUICompletedResult(20006, "download failed", false, "");
      return;
    }

    UIPackage uiPkg = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUIPackage();
    if (uiPkg != null) {
      // The stored version is at least the remote one: the embedded UI replaces it only when
      // higher, and an existing local UI is reported with the stored path, ending here.
      if (MiscUtils.numericVersionCompare(uiPkg.getVersionName(), uiPackage.data.ver) >= 0) {

        String embedVerString = applicationContext.getEmbededUIManager().getUIVserion();
        String pkgVersion = uiPkg.getVersionName();
        if (MiscUtils.numericVersionCompare(embedVerString, pkgVersion) > 0) {
          installEmbededUI();
        }

        String path = getLocalNewestUI();
        if (eventCallbackContext != null && !TextUtils.isEmpty(path)) {
          processCheckUICompletedResult(0, "install ok", true, uiPkg.getPath());
          return;
        }
      } else {

        // The stored version is older than the remote one: an embedded UI at least as new as the
        // remote is installed and reported, and the download is skipped.
        String embedVerString = applicationContext.getEmbededUIManager().getUIVserion();
        String pkgVersion = uiPackage.data.ver;
        if (MiscUtils.numericVersionCompare(embedVerString, pkgVersion) >= 0) {
          installEmbededUI();

          String path = getLocalNewestUI();
          if (eventCallbackContext != null && !TextUtils.isEmpty(path)) {
            processCheckUICompletedResult(0, "install ok", true, uiPkg.getPath());
            return;
          }
        }
      }
    }

    // Download rules: a freshly created context (bootMode 1) or no stored package means download
    // and install, while a stored version older than the remote means download only, after which
    // nothing is installed or reported on success. For stored 2.0, remote 2.1 and embedded 1.9 in
    // bootMode 2, only the download runs.
    boolean needDownload = false;
    boolean needInstall = false;
    if (bootMode == 1) {
      needDownload = true;
      needInstall = true;
    } else if (uiPkg == null) {
      needDownload = true;
      needInstall = true;
    } else if (MiscUtils.numericVersionCompare(uiPkg.getVersionName(), uiPackage.data.ver) < 0) {
      needDownload = true;
    }

    if (!needDownload) {
      return;
    }

    final boolean finalNeedInstall = needInstall;
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        String url = uiPackage.data.url;
        DownloadParameter param = new DownloadParameter();
        param.setShowProgress(true);
        param.setServiceName("downloadAndInstallUI");
        param.setUrls(new String[]{url});
        param.setTargetDir(UIPackageFileManager.getUIDir(myCordova.getContext()));

        FileUtils.createDir(param.getTargetDir());

        MiscUtils.sleep(1500);
        applicationContext.getDownloadService().download(param);
        // error starts at 1, so a wait that ends without a stored state is reported as a failure.
        int error = 1;

        try {
          // The shared lock is taken after the download starts; if it is held elsewhere, the
          // download is cancelled and 10140 is reported.
          boolean b = downloadUIPackageSyncObject.tryLock();
          if (!b) {
            applicationContext.getDownloadService().cancel(url);
            if (eventCallbackContext != null) {
              processCheckUICompletedResult(10140, "lock failed", false, param.getTargetDir());
            }
            return;
          }

          // wait for the download service to report the result of the UI package download
          downloadUIPackageSyncObject.wait(120000);
          if (downloadUIPackageSyncObject != null) {
            if (downloadUIPackageSyncObject.getUserState() != null) {
              error = (int)downloadUIPackageSyncObject.getUserState();
            }
            downloadUIPackageSyncObject.unlock();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        if (error > 0) {
          if (eventCallbackContext != null) {
            processCheckUICompletedResult(20006, "download failed", false, param.getTargetDir());
          }
        } else {
          if (finalNeedInstall) {
            try {
              UIPackageInstaller installer = new UIPackageInstaller(
                  myCordova.getContext(),
                  applicationContext.getEnvironmentBuilder().getEnvironment().getSettings());

              String file = param.getTargetDir() + "/" + FileUtils.getFileName(url);

              // Waits for the downloaded file for up to three tries, 500 ms apart, before
              // installing; a file still missing counts as install failure 10141.
              int counter = 3;
              while (counter > 0 && !FileUtils.fileExists(file)) {
                --counter;
                try {
                  Thread.sleep(500);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
              boolean result = false;
              if (FileUtils.fileExists(file)) {
                result = installer.install(file);
              }

              if (eventCallbackContext != null) {
                if (!result) {
                  processCheckUICompletedResult(10141, "install failed", false, param.getTargetDir());
                } else {
                  processCheckUICompletedResult(0, "install ok", true, param.getTargetDir());
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
              if (eventCallbackContext != null) {
                processCheckUICompletedResult(10141, "install failed", false, param.getTargetDir());
              }
            }
          }
        }
      }
    });
  }

  @Override
  public void onServiceResult(ClientBaseImpl<?, ?> client, ServiceInvokeNotification notify) {
    // Only download service results are handled. Each one is forwarded as progress, and a UI
    // package download that has ended stores its outcome on the shared lock and wakes the waiting
    // worker.
    switch (client.getName()) {
      case "DownloadServiceClient":
        DownloadNotification downloadNotify = (DownloadNotification)notify;
        sendDownloadProgressChangedEvent(downloadNotify);

        if (notify.getServiceName().equals("downloadAndInstallUI")) {
          SyncObject syncObject = downloadUIPackageSyncObject;
          if (syncObject != null) {
            // A download counts as ended when it is cancelled or in error, has a non-zero error
            // code, or has reached its total size in state END.
            boolean downloadEnded = ((DownloadNotification) notify).isCanceled()
                || ((DownloadNotification) notify).isHasError()
                || ((DownloadNotification) notify).getErrorCode() != 0
                || (((DownloadNotification) notify).getCurrentSize() >= ((DownloadNotification) notify).getTotalSize()
                && ((DownloadNotification) notify).getState().equals("END"));
            if (downloadEnded) {

              try {
                syncObject.tryLock();

                // The stored state is the notification's error code when it is neither cancelled
                // nor in error, or when that code is non-zero; otherwise it is 500. So a success
                // stores 0 and a cancel with code 0 stores 500, and the worker treats any value
                // above 0 as failure.
                if (!((DownloadNotification) notify).isCanceled() && !((DownloadNotification) notify).isHasError()
                    || ((DownloadNotification) notify).getErrorCode() != 0) {
                  syncObject.setUserState(notify.getErrorCode());
                } else {
                  syncObject.setUserState(500);
                }

                syncObject.signAll();
                if (syncObject != null) {
                  syncObject.unlock();
                }
              } catch (Exception e) {
                e.printStackTrace();
              }

            }
          }
        }
        break;
      default:
        break;
    }


  }

  @Override
  public void onPMGetPackageInfo(DiagnosticPackageInfo info, DiagnosticPackageServiceNotification notify) {
    // Sends the package info as LOCAL_PACKAGE_INFO when an event channel exists.
    if (eventCallbackContext == null) {
      return;
    }

    JavascriptEvent event = new JavascriptEvent();
    String code = "LOCAL_PACKAGE_INFO";
    JavascriptEvent.PackageInstallResult data = new JavascriptEvent.PackageInstallResult();
    event.setCode(code);
    event.setData(info);
    event.setFrom("PackageManager");
    retResult(event.toString(), true);
  }

  @Override
  public void onPMGetPackageTree(DiagnosticPackageMenuNode node, DiagnosticPackageServiceNotification notify) {
    Log.d("PluginCore", "get package tree.");
  }

  @Override
  public void onLocalPackageCacheUpdated() {
    // Posts the cache only when its JSON text is not empty.
    if (!TextUtils.isEmpty(applicationContext.getLocalPackageCache().getCacheJson())) {
      postLocalPackageCacheUpdated(applicationContext.getLocalPackageCache().getCacheJson());
    }
  }

  private void postLocalPackageCacheUpdated(String json) {
    // Sends LOCAL_PACKAGE_LIST with a number as data, swaps that number's text for the cache JSON,
    // and then sends the TP model info. The swap replaces every 1234 in the serialized text, so
    // the code and source must not contain it.
    if (eventCallbackContext == null) {
      return;
    }

    JavascriptEvent event = new JavascriptEvent();
    String code = "LOCAL_PACKAGE_LIST";
    JavascriptEvent.PackageInstallResult data = new JavascriptEvent.PackageInstallResult();
    int dummy = 1234;
    event.setCode(code);
    event.setData(dummy);
    event.setFrom("PackageManager");

    // the placeholder is swapped for the raw JSON so it is not serialized as a string
    String temp = event.toString();
    temp = temp.replace(String.valueOf(dummy), json);
    retResult(temp, true);


    postLocalTPPackageModelInfo();
  }

  private void postLocalTPPackageModelInfo() {
    // Same placeholder swap for LOCAL_TP_MODEL_INFO; empty TP info or no event channel sends
    // nothing.
    String json = applicationContext.getLocalPackageCache().getTpmsPackageInfoJson();
    if (TextUtils.isEmpty(json)) {
      return;
    }
    if (eventCallbackContext == null) {
      return;
    }

    JavascriptEvent event = new JavascriptEvent();
    String code = "LOCAL_TP_MODEL_INFO";
    int dummy = 1234;
    event.setCode(code);
    event.setData(dummy);
    event.setFrom("PackageManager");

    // the placeholder is swapped for the raw JSON so it is not serialized as a string
    String temp = event.toString();
    temp = temp.replace(String.valueOf(dummy), json);
    retResult(temp, true);
  }

  @Override
  public void onPMInstallCompleted(String packagePath, boolean result, int errorCode, String desc) {
    // The package file is deleted first, whether or not the install succeeded and whether or not
    // any page is listening; the result is then sent as PACKAGE_INSTALL_RESULT.
    FileUtils.deleteFile(packagePath);
    if (eventCallbackContext == null) {
      return;
    }

    JavascriptEvent event = new JavascriptEvent();
    String code = "PACKAGE_INSTALL_RESULT";
    JavascriptEvent.PackageInstallResult data = new JavascriptEvent.PackageInstallResult();
    data.path= packagePath;
    data.success = result;
    data.errorCode = errorCode;
    data.errorText = desc;
    event.setCode(code);
    event.setData(data);
    event.setFrom("PackageManager");
    retResult(event.toString(), true);
  }

  @Override
  public void onPMUninstallCompleted(String packagePath, boolean result, int errorCode, String desc) {
    // Same shape as the install result, sent as PACKAGE_UNINSTALL_RESULT, without deleting
    // anything.
    if (eventCallbackContext == null) {
      return;
    }

    JavascriptEvent event = new JavascriptEvent();
    String code = "PACKAGE_UNINSTALL_RESULT";
    JavascriptEvent.PackageInstallResult data = new JavascriptEvent.PackageInstallResult();
    data.path= packagePath;
    data.success = result;
    data.errorCode = errorCode;
    data.errorText = desc;
    event.setCode(code);
    event.setData(data);
    event.setFrom("PackageManager");
    retResult(event.toString(), true);
  }

  @Override
  public void onPMBatchInstallCompleted(DiagnosticPackageInstallerEventArguments e) {
    // Batch completion is only logged; preparing and progress are both sent as
    // BATCH_INSTALL_STATE.
    Log.d("PluginCore", "batch installation event " + e.getActionStatus() + " for " + e.getUri());
  }

  @Override
  public void onPMBatchInstallPreparing(DiagnosticPackageInstallerEventArguments e) {
    Log.d("PluginCore", "batch installation event " + e.getActionStatus() + " for " + e.getUri());

    JavascriptEvent event = new JavascriptEvent();
    event.setFrom("LocalPackageCopy");
    event.setData(e);
    event.setCode("BATCH_INSTALL_STATE");
    this.retResult(event.toString(), true);
  }

  @Override
  public void onPMBatchInstallProgress(DiagnosticPackageInstallerEventArguments e) {
    Log.d("PluginCore", "batch installation event " + e.getActionStatus() + " for " + e.getUri());

    JavascriptEvent event = new JavascriptEvent();
    event.setFrom("LocalPackageCopy");
    event.setData(e);
    event.setCode("BATCH_INSTALL_STATE");
    this.retResult(event.toString(), true);
  }

  @Override
  public void updaterStateChange(DiagnosticPackageUpdaterManager.RemotePackageState state) {
    // Uses toStringJson, as do the batch and list events below, with the state's own JSON text as
    // data; a null state sends null data.
    if (eventCallbackContext == null) {
      return;
    }

    JavascriptEvent event = new JavascriptEvent();
    String json = state == null ? null : state.toJsonString();
    String code = "UPGRADE_STATE_CHANGE";
    event.setCode(code);
    event.setData(json);
    event.setFrom("DiagnosticPackageUpdaterManager");
    retResult(event.toStringJson(), true);
  }

  @Override
  public void updaterBatchStateChange(List<DiagnosticPackageUpdaterManager.RemotePackageState> items) {
    if (eventCallbackContext == null) {
      return;
    }
    String json = DiagnosticPackageUpdaterManager.RemotePackageState.toArrayString(items);

    JavascriptEvent event = new JavascriptEvent();
    String code = "UPGRADE_STATES_CHANGE";
    event.setCode(code);
    event.setData(json);
    event.setFrom("DiagnosticPackageUpdaterManager");
    retResult(event.toStringJson(), true);
  }

  @Override
  public void updaterStateListPrepared(List<DiagnosticPackageUpdaterManager.RemotePackageState> items) {
    if (eventCallbackContext == null) {
      return;
    }
    String json = DiagnosticPackageUpdaterManager.RemotePackageState.toArrayString(items);

    JavascriptEvent event = new JavascriptEvent();
    String code = "UPGRADE_LIST_PREPARED";
    event.setCode(code);
    event.setData(json);
    event.setFrom("DiagnosticPackageUpdaterManager");
    retResult(event.toStringJson(), true);
  }

  @Override
  public void onDiagnosticMessageArrived(DiagnosticMessage davmMessage) {
    // Forwards diagnostic messages as DIAGNOSTIC_DATA, with side effects for some codes: 0 posts
    // message 5 to the main thread, 14 posts message 6, and 40 passes the body to the IBM manager.
    // Code 41 is only saved through saveRecord. runDiagnosticPackageExImpl feeds a synthetic code
    // 14 through here.
    switch (davmMessage.getCode()) {
      case 0: {
        Log.i("PluginCore", ">> start <<");
        Message msg = mainThreadHandler.obtainMessage(5);
        mainThreadHandler.sendMessage(msg);
      }
      break;
      case 40:
        applicationContext.getIBMManager().selectIBMURI(davmMessage.getBody());
        break;
      case 14: {
        Log.i("PluginCore", ">> end <<");
        Message msg = mainThreadHandler.obtainMessage(6);
        mainThreadHandler.sendMessage(msg);
      }
      break;
      case 41: {
        // records are saved only, not forwarded to the page
        saveRecord(davmMessage);
        return;
      }
      default:
        break;
    }
    JavascriptEvent event = new JavascriptEvent();
    String code = "DIAGNOSTIC_DATA";
    event.setCode(code);
    event.setData(davmMessage);
    event.setFrom("Davm");
    retResult(event.toString(), true);
  }

  @Override
  public void onDiagnosticUserMessageArrived(int type, int code, byte[] data) {
    // Decodes user messages by code and ignores type. Codes 1 (path), 3 (VIN) and 4 (VIN detail)
    // carry UTF-8 text, and code 3 also stops the runner first. Code 2 carries no data. Code 5
    // needs two bytes, the item number and 1 for pass. Code 6 is decoded with the platform default
    // charset. Other codes are ignored.
    String value = "";
    switch (code) {
      case 1:
        try {
          value = new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
          e.printStackTrace();
        }
        processDiagnosticUserMessageForDiagnosticPath(value);
        break;
      case 2:
        processDiagnosticUserMessageForScanningVinBegin();
        break;
      case 3: {
        applicationContext.getDiagnosticPackageRunner().forceStop();
        try {
          value =  new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
          e.printStackTrace();
        }
        processDiagnosticUserMessageForScanningVinEnd(value);
      }
      break;
      case 4:
        try {
          value = new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
          e.printStackTrace();
        }
        processDiagnosticUserMessageForVinDetail(value);
        break;
      case 5:
        processDiagnosticUserMessageForSelfTestResult((int)data[0], data[1] == (byte)1);
        break;
      case 6:
        processDiagnosticUserMessageForSelfTestResultNew(new String(data));
        break;
      default:
        break;
    }
  }

  @Override
  public void onWifiStateChanged(int wifiState) {
    JavascriptEvent event = new JavascriptEvent();
    event.setCode("WIFI_STATE");
    event.setData(wifiState);
    event.setFrom("WifiManager");
    retResult(event.toString(), true);
  }

  @Override
  public void onWifiScanResult(List<WifiInformation> networks) {
    JavascriptEvent event = new JavascriptEvent();
    event.setCode("WIFI_SCAN_RESULT");
    event.setData(networks);
    event.setFrom("WifiManager");
    retResult(event.toString(), true);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    // Starting the activity through Cordova with this plugin makes Cordova deliver the result to
    // this plugin's onActivityResult.
    myCordova.startActivityForResult(this, intent, requestCode);
  }

  @Override
  public void onDataStreamPlayNotify(DataStreamPlayerNotification notification) {

    // START, FRAME and STOP map to the same op code, and any other state leaves it null. The state
    // is always reported as true, with the full notification attached.
    JavascriptEvent.DataStreamPlayerState data = new JavascriptEvent.DataStreamPlayerState();

    switch (notification.getState()) {
      case "START":
        data.optCode = "START";
        break;
      case "FRAME":
        data.optCode = "FRAME";
        break;
      case "STOP":
        data.optCode = "STOP";
        break;
    }

    data.state = true;
    data.notification = notification;
    JavascriptEvent event = new JavascriptEvent();
    event.setFrom("DataStreamPlayer");
    event.setData(data);
    event.setCode("DATA_STREAM_PLAYER_STATE");

    Log.d("PluginCore",
        "C/T: " + data.notification.getCurrentFrameIndex() + "/" + data.notification.getFrameCount()
        + ", ErrorCode: " + data.notification.getErrorCode() + ", OptCode: " + data.optCode);

    retResult(event.toString(), true);
  }

  @Override
  public void onVINDatabaseInstalled(String nodeCode, String path, Exception e, int result) {
    // Stops the installer and clears its listener, so the next installEmbededVinDatabase registers
    // this plugin again. A result of 0 is reported as success.
    applicationContext.getVinDatabaseManager().getInstaller().stop();
    applicationContext.getVinDatabaseManager().getInstaller().setListener(null);

    JavascriptEvent.VINDatabaseState data = new JavascriptEvent.VINDatabaseState();
    data.optCode = "INSTALL";
    data.optStat = "END";
    data.state = result == 0;

    if (e != null) {
      Log.d("PluginCore", String.valueOf(e.getMessage()));
      e.printStackTrace();
    }

    JavascriptEvent event = new JavascriptEvent();
    event.setFrom("VINDatabase");
    event.setData(data);
    event.setCode("VIN_DATABASE_STATE");
    retResult(event.toString(), true);
  }

  @Override
  public void onPrintSuccess(String pdfPath) {
    // Successful prints report the PDF path; the failure handler below reports a null path.
    JavascriptEvent.PrintPdfState data = new JavascriptEvent.PrintPdfState();
    data.state = true;
    data.filePath = pdfPath;

    JavascriptEvent event = new JavascriptEvent();
    event.setFrom("PdfPrinter");
    event.setData(data);
    event.setCode("PRINT_PDF_RESULT");
    retResult(event.toString(), true);
  }

  @Override
  public void onPrintFailed() {
    JavascriptEvent.PrintPdfState data = new JavascriptEvent.PrintPdfState();
    data.state = false;
    data.filePath = null;

    JavascriptEvent event = new JavascriptEvent();
    event.setFrom("PdfPrinter");
    event.setData(data);
    event.setCode("PRINT_PDF_RESULT");
    retResult(event.toString(), true);
  }

  @Override
  public void onDownloadTaskCompleted(DownloaderBase downloadTask) {

    // Sends TASK_END with the task's cancel state and its cancelled, failed and completed counts;
    // both sizes are 0.
    JavascriptEvent.UserDownloadState data = new JavascriptEvent.UserDownloadState();

    data.canceled = downloadTask.isCanceled();
    data.canceledNum = downloadTask.getCancelledNum();
    data.currentSize = 0;
    data.errorCode = 0;
    data.failedNum = downloadTask.getFailedNum();
    data.hasError = false;
    data.state = "TASK_END";
    data.successNum = downloadTask.getCompletedNum();
    data.totalSize = 0;
    data.url = null;

    JavascriptEvent event = new JavascriptEvent();
    event.setFrom("UserDefinedDownload");
    event.setData(data);
    event.setCode("USER_DOWNLOAD_STATE");
    retResult(event.toString(), true);

  }

    /**
     * 当下载开始的时候触发该事件。
     *
     * @param downloader 执行下载的下载器。
     * @param state      下载的状态。
     */
    @Override
    public void onDownloadStart(DownloaderBase downloader, DownloadNotification state) {
        // Sends START carrying only the URL and the cancel flag; counts and sizes are 0.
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
        // Sends PROGRESS with the sizes and the error details taken from the notification.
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
        if (!userDownloadState.canceled && !userDownloadState.hasError) {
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
        // state is true exactly when the uploader's error code is 0.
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
        // Only the DOWNLOADED state reaches the page, as NEW_APP_PREPARED.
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
        // COPY_INSTALL_STOP resets the updater manager, and error code 0 resets it and invalidates
        // the package cache, so a stop with code 0 resets twice. Every event is still forwarded as
        // LOCAL_PACKAGE_COPY.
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
        // No result gives 20002; otherwise the result's code is copied, and its listing fields too
        // when data is present. objectSummaries is cleared only after the event text is built.
        JavascriptEvent<JavascriptEvent.ECUDataListFileResult> event = new JavascriptEvent<>();
        JavascriptEvent.ECUDataListFileResult listFileResult = new JavascriptEvent.ECUDataListFileResult();
        listFileResult.errorCode = 0;
        listFileResult.errorText = null;
        event.setFrom("listFile");
        event.setCode("ECU_DATA_LIST_FILE");
        event.setData(listFileResult);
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
        // Copies the code, message, parent path, folders and files; both the result and its data
        // must be non-null.
        JavascriptEvent<JavascriptEvent.EcuDataLocalResult> event = new JavascriptEvent<>();
        JavascriptEvent.EcuDataLocalResult ecuDataLocalResult = new JavascriptEvent.EcuDataLocalResult();
        event.setFrom("EcuBackups");

        event.setCode("ECU_DATA_BACKUPS");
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
        // Sends only the code and the message, as ECU_DATA_UPDATA_BACKUPS.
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
        // Also used by listEcuDataFile and scoreEcuDataFile to report a refused request with
        // 20002. No result gives 20002; otherwise the score fields are copied when data is
        // present.
        JavascriptEvent<JavascriptEvent.ECUDataUserScoreResult> event = new JavascriptEvent<>();
        JavascriptEvent.ECUDataUserScoreResult userScoreResult = new JavascriptEvent.ECUDataUserScoreResult();
        userScoreResult.errorCode = 0;
        userScoreResult.errorText = null;
        event.setFrom("userScore");
        event.setCode("ECU_DATA_USER_SCORE");
        event.setData(userScoreResult);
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
        // Ignores a null notification or an empty state and, when a downloader is given, downloads
        // that do not show progress. A null downloader, as downloadEcuDataFile passes for
        // failures, skips that check. START, PROGRESS and END go to the matching user download
        // handlers.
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
        // Builds the event on a pool thread: the file list with code 0 when a result arrived, else
        // 20002 with ERR_CLOUD_CONNECTION_LOST.
        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent<JavascriptEvent.ECUQCDataListFileResult> event = new JavascriptEvent<JavascriptEvent.ECUQCDataListFileResult>();
            JavascriptEvent.ECUQCDataListFileResult listFileResult = new JavascriptEvent.ECUQCDataListFileResult();
            if (datas != null && datas.Result != null) {
                listFileResult.errorCode = 0;
                listFileResult.errorText = null;
                listFileResult.setEcuFiles(datas.Result.getEcuFiles());
            } else {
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
        // The listener added by vciFwUpgrade has just been removed, so each upgrade call adds it
        // afresh.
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
        // Sends the server time only after openSystemSettings has been asked for WIFI-15.
        if (isUpdateServerTime) {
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

    /**
     * Stores an operating record taken from a code 41 diagnostic message; empty or unparsable
     * bodies are dropped. The record is uploaded when online and marked as uploaded on success. It
     * is stamped with the package name and version from commonPost, then saved at the front of the
     * stored list.
     */
    private void saveRecord(DiagnosticMessage obj) {
        if (obj == null) {
            return;
        }
        String json = obj.getBody();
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
        if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
            upload = applicationContext.getReportDataUploader().upLoadOperatingRecord(item, 3);
        }
        if (upload) {
            item.setUpload(upload);
        }
        item.pack_ver = diagnosePackageVersion;
        item.packagename = diagnosePackageName;

        // When file.json exists, the list in SharedPreferences under OperatingRecord takes
        // precedence over the file's list, and the new record is put first in whichever is used.
        // When file.json does not exist, only the new record is saved, even if SharedPreferences
        // holds older ones.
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
        // Sends the records as EVENT_OPERATING_RECORD, taken from SharedPreferences when it holds
        // any and from file.json otherwise. Null and deleted records are left out, and unparsable
        // text gives an empty list.
        String operatingRecordPath = DiagnosticPackageFileManager.getOperatingRecordPath(ContextHolder.getContext());
        //本地缓存的日志
        String SPOperatingRecord = (String) SharedPreferencesHelper.getInstance().get("OperatingRecord", "");
        //存放需要保存的本地日志数据
        List<DiagnosisLog> saveList = new ArrayList<>();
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
        // Empties the SharedPreferences copy, then in file.json marks every record not yet deleted
        // as deleted and removes those already uploaded. Records already marked deleted are
        // skipped, uploaded or not. With [A uploaded, B not uploaded], the result is [B deleted].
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
                    if (datalist.get(i) == null) continue;
                    if (datalist.get(i).isDel()) continue;
                    datalist.get(i).setDel(true);
                    if (!datalist.get(i).isUpload()) continue;
                    datalist.remove(datalist.get(i));
                    // Stepping back keeps the index on the element that moved into the removed
                    // slot.
                    i--;
                }
                //存储列表文件
                DiagnosticPackageFileManager.saveFile(JSON.toJSONString(datalist), operatingRecordPath + "/file.json");
            }
        }
    }

    private void getDefaultBatteryEntity(Context context) {
        // Reads the battery once and pushes the reading through onCallBackBattery, on Android 5.0
        // and later only. Capacity comes from BatteryManager, and charging from the sticky battery
        // broadcast: CHARGING or FULL gives 1 and anything else 0. Any exception is dropped
        // silently.
        if (context == null) return;
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);

        BatteryEntity batteryEntity = BatteryEntity.getInstance();

        if (batteryEntity == null) {
            batteryEntity = new BatteryEntity();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                int measure = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                batteryEntity.setMeasure(measure);

                // Registering a null receiver returns the last battery broadcast without listening
                // for new ones.
                Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int currentStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharge = currentStatus == BatteryManager.BATTERY_STATUS_CHARGING || currentStatus == BatteryManager.BATTERY_STATUS_FULL;
                batteryEntity.setStatus(isCharge ? 1 : 0);
                onCallBackBattery(batteryEntity);
            } catch (Exception ex) {

            }
        }
    }
}
