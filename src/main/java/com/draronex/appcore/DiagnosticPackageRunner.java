/*
 * Drives one diagnostic package run from start to end. The run* entry points reset the shared
 * ProcessorContext and ask the package manager for package info under PRE_RUN_INVOKE_ID.
 * setPackageInfo then checks the package files, attaches a VCI channel through buildVCIIfNecessary
 * and hands off to setRunningPackage, which starts the processing engine and the DAVM service,
 * real or dummy as chosen by applicationContext.isUseDummyDavm(). Service results return through
 * onDiagnosticServiceResult or onDummyDiagnosticServiceResult and are fed to the
 * V1DiagnosisProcessor; a fixed-header type 14 message stops the engine. User actions reach the
 * same processor only while a current package is set, and every failure reaches the front end as
 * an EndMessage JSON body with code 14 on the shared global DiagnosticMessage.
 */
package com.draronex.appcore;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.common.VoltageModel;
import com.draronex.appcore.database.CdsReferenceValueDb;
import com.draronex.appcore.device.IUsbstateListener;
import com.draronex.appcore.diagnosis.DiagnosisProcessor;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.diagnosis.IDiagnosisExtraService;
import com.draronex.appcore.diagnosis.IDiagnosticToFrontEndCallback;
import com.draronex.appcore.diagnosis.ProcessorContext;
import com.draronex.appcore.diagnosis.PtMsgProcessor;
import com.draronex.appcore.diagnosis.V1DiagnosisProcessor;
import com.draronex.appcore.enhance.BLeVCIScanner;
import com.draronex.appcore.localpack.LocalPackageCache;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.appcore.report.ReportManager;
import com.draronex.dcloud.models.VCIVersionResult;
import com.draronex.diagnostic.fs.DiagnosticReportFileManager;
import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.Configurations;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.v1.LinkJsonFile;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.v1.LinkJsonItem;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;
import com.draronex.diagnostic.fwcom.vci.IVCIChannel;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.legacycore.LegacyVCIDetector;
import com.draronex.legacycore.LegacyVCIDevice;
import com.draronex.legacycore.SharedMessage;
import com.draronex.legacycore.TtyLegacyVCIChannel;
import com.draronex.legacycore.USBLegacyVCIChannel;
import com.draronex.legacycore.UsbDeviceManager;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.VCIProfile;
import com.draronex.settings.VCIProfileStorage;
import com.ralmezo.platform.ConnectState;
import com.ralmezo.platform.MyExport;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 诊断包运行引擎：基于某个诊断包，运行诊断V1，并内部提供回调处理
 */
public class DiagnosticPackageRunner implements
        LegacyVCIDevice.ILegacyVCIDeviceCallback,
        UsbDeviceProvider.IUsbDeviceReceiver,
        IDiagnosisExtraService ,
        BLeVCIScanner.IBLeVCIScannerCallback
{
    private static final java.lang.String TAG = "DiagnosticRunner";

    /**
     * Values stored through processorContext.setCurrentRunMode and switched on by runLinkEx. runTP
     * and the normal branch of runLinkEx also store a fourth value, 3, when a vehicle system id
     * parses as a number.
     */
    public static final int RUN_MODE_NORMAL = 0;
    public static final int RUN_MODE_VIN_DETAIL = 1;
    public static final int RUN_MODE_AUTO_SCAN = 2;

    /**
     * Id passed to the last run, runTP or runLinkEx call. setPackageInfo falls back to it for the
     * package name and show name when the package info supplies none.
     */
    private String appId;

    /**
     * Set to true when the channel in use closes with an IOException. The next native message from
     * the service then stops the DAVM run through whenVCIInvalid and clears the flag. Each run
     * entry point resets it to false.
     */
    private AtomicBoolean needEndWhenNextMessageArrived;
    /**
     * When true, the next onChannelClosed call only clears it and returns without stopping
     * anything.
     */
    private boolean isVCISwitched;
    private ApplicationContext applicationContext;
    /**
     * Outer listener that receives forwarded channel-opened and firmware-progress callbacks; it
     * may be null.
     */
    private LegacyVCIDevice.ILegacyVCIDeviceCallback callback;
    /**
     * Real service client taken from applicationContext at construction. The dummy paths fetch
     * applicationContext.getDavmDummyService() at each use instead of storing it.
     */
    private DAVMServiceClient davmService;
    private DiagnosticPackageManager diagnosticPackageManager;
    private Context context;
    /**
     * State shared with V1DiagnosisProcessor: current package, VCI, run mode, VIN, link menu,
     * report type, and the global DiagnosticMessage that every front-end error post reuses.
     */
    private ProcessorContext processorContext;

    /**
     * diagnostic processor
     */
    private V1DiagnosisProcessor processor;

    /**
     * application settings for make a only app/culture result diagnostic package
     */
    private ApplicationSettings applicationSettings;

    public static final String INVOKE_ID = "DiagnosticPackageRunner";

    public static final String FIND_LINK_MENU_PACK_INVOKE_ID = "FindLinkMenuPack";

    public static final String PRE_RUN_INVOKE_ID = "DiagPackagePreRun";

    /**
     * Set to false by runTP and to true by runEx, runLinkEx and the VIN-detail and auto-scan
     * helpers.
     */
    private boolean needConnectVci = true;

    /**
     * Package ids, compared ignoring case, that setPackageInfo runs like demo packages without
     * connecting a VCI. The array is empty as declared, so no id matches.
     */
    String[] notRequiredConnectVciPackage = {};

    public DAVMServiceClient getDavmService() {
        return davmService;
    }

    public ProcessorContext getProcessorContext() {
        return processorContext;
    }

    protected void setDavmService(DAVMServiceClient service) {
        davmService = service;
    }

    public IDiagnosticToFrontEndCallback getDiagnosticToFrontEndCallback() {
        return processorContext.getDiagnosticToFrontEndCallback();
    }


    public void setDiagnosticToFrontEndCallback(IDiagnosticToFrontEndCallback callback) {
        processorContext.setDiagnosticToFrontEndCallback(callback);
    }
    /**
     * Must be set through setUsbToFrontEndCallback before any USB device event, because
     * onUsbDeviceEnabled and onUsbDeviceDisabled call it without a null check.
     */
    private IUsbstateListener usblistener;
    public void setUsbToFrontEndCallback(IUsbstateListener usblistener)
    {
        this.usblistener=usblistener;
    }

    public ReportManager getReportManager() {
        return processorContext.getReportManager();
    }

    /**
     * Sends the GET_DIAGNOSTIC_PATH control to the active service and returns its result. On the
     * real-service path it returns false without calling when no package is current or the client
     * is null.
     */
    public boolean getDiagnosticPath(){
        if(!applicationContext.isUseDummyDavm()) {
              if(processorContext==null||processorContext.getCurrentPackage()==null||davmService==null)
                  return false;
              return davmService.control("GET_DIAGNOSTIC_PATH",null);
        }else {
            return  applicationContext.getDavmDummyService().control("GET_DIAGNOSTIC_PATH",null);
        }
    }
    /**
     * The ProcessorContext is filled first because V1DiagnosisProcessor is created from it and the
     * ReportManager needs its Android context. The runner then registers itself as a callback on
     * the LegacyVCIDevice singleton and as a listener on UsbDeviceManager.
     */
    public DiagnosticPackageRunner(ApplicationContext applicationContext, LegacyVCIDevice.ILegacyVCIDeviceCallback callback) {

        processorContext=new ProcessorContext();
        processorContext.setApplicationContext(applicationContext);
        processorContext.setApplicationSettings(applicationContext.getEnvironmentBuilder().getEnvironment().getSettings());
        processorContext.setContext(applicationContext.getContext());
        processorContext.setDiagnosticPackageManager( applicationContext.getDiagnosticPackageManager());
        // A group of one executor, so events submitted through the context run one at a time on a
        // single thread.
        processorContext.setEventExecutors(new DefaultEventExecutorGroup(1));
        processorContext.setGlobalDiagnosticMessage(new DiagnosticMessage());
        processor=new V1DiagnosisProcessor(processorContext);
        processorContext.setReportManager(new ReportManager(DiagnosticReportFileManager.getExternalStorageReportDir(processorContext.getContext()),processorContext.getContext()));
        processorContext.setRunner(this);
        processorContext.setDummyDavmService(applicationContext.isUseDummyDavm());
        if(!applicationContext.isUseDummyDavm()) {
            // Only one of the two service clients is stored in the context, chosen by the dummy
            // flag; the other stays unset.
            processorContext.setDavmService(applicationContext.getDavmService());
        }else {
            processorContext.setDavmDummyServiceClient(applicationContext.getDavmDummyService());
        }
        processorContext.setExtraService(this);
        needEndWhenNextMessageArrived = new AtomicBoolean(false);

        context = applicationContext.getContext();
        this.applicationContext = applicationContext;
        applicationSettings = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();
        this.callback = callback;
        diagnosticPackageManager = applicationContext.getDiagnosticPackageManager();
        davmService = applicationContext.getDavmService();

        vci = LegacyVCIDevice.getInstance(context);
        // Removed before adding, so this runner is not added twice to the device's callback list.
        vci.removeCallback(this);
        vci.addCallback(this);

        UsbDeviceManager.getInstance().addListener(this);

        // The trial limit comes from the model profile. setRunningPackage checks it under the key
        // ANY_DIAGNOSIS_PACKAGE when the device is not activated.
        tryoutManager=new TryoutManager(context,applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getTryoutTimes());

        mCdsReferenceValueDb = new CdsReferenceValueDb(context);
    }
    private  TryoutManager tryoutManager;
    private CdsReferenceValueDb mCdsReferenceValueDb;
    /**
     * 运行诊断包
     *
     * @param appId 诊断包ID，可以是VINSCAN这样轻描述的特殊标志
     * @return 运行成功或失败
     * <p>
     * 注意：运行诊断包后，该接口会缓存任务尝试会去查找诊断包，但并不确定包一定存在，如果因为诊断包不存在，该接口会投递错误
     * 到上层界面。
     */
    public boolean run(String appId) {
        this.appId = appId;

        // Returns as soon as the lookup under PRE_RUN_INVOKE_ID is requested. Nothing here starts
        // the package; that happens in setPackageInfo.
        boolean requested = this.diagnosticPackageManager.getPackageInfo(
                appId,
                PRE_RUN_INVOKE_ID
        );

        if (!requested) {
            // A refused lookup posts an EndMessage with error 10112 and reportId -1 straight to
            // the front end, reusing the global message with code 14.
            DiagnosticMessage.EndMessage message = new DiagnosticMessage.EndMessage();
            message.errorCode = 10112;
            message.errorText = "R.text.CannotGetPackageInformation";
            message.reportId = -1;
            processorContext.getGlobalDiagnosticMessage().setAppId(appId);
            processorContext.getGlobalDiagnosticMessage().setBody(JSON.toJSONString(message));
            processorContext.getGlobalDiagnosticMessage().setCode(14);
            postDiagnositcMessageToFrontEndDirectly(processorContext.getGlobalDiagnosticMessage());
            return false;
        }

        return true;
    }

    /** 运行诊断包
     * 重载 增加mode 参数 带执行类型
     * @param appId  应用id
     * @param mode   类型  普通执行  单车执行 自动扫描
     * @param packageParameter 型号参数 普通 和单车执行 这里 packageParameter[0] 必须是车架号 自动扫描 packageParameter[0] 车架号    packageParameter[1]scandPath 自动扫描内容
     * @return
     */
    public boolean  runEx(String appId,int mode,String[] packageParameter)
    {
        // runLinkEx sets this flag again. An empty link-menu id is passed, which runLinkEx treats
        // as no link.
        needConnectVci=true;
        return runLinkEx(appId,"",mode,packageParameter);
    }

    /**
     * 运行轮胎压力
     * @param appId
     * @param VIN
     * @param VehicleInfo
     * @param TPMSRunParamete
     * @return
     */
    public boolean runTP(String appId,String VIN,String VehicleInfo,String TPMSRunParamete,String vehSysId,String[] packageParameter)
    {
        // Fills the context like the normal branch of runLinkEx, but also stores vehicle info and
        // the TPMS parameter, and takes the VIN from its own argument rather than from
        // packageParameter[0].
        needConnectVci=false;
        this.appId = appId;
        needEndWhenNextMessageArrived.set(false);

        // 前一个诊断包的信息清空掉
        processorContext.setLinkMenu(null);
        processorContext.setMotorDir(null);
        processorContext.setVehicleInfo(VehicleInfo);
        processorContext.setTPMSRunParameter(TPMSRunParamete);
        processorContext.setPackageIdInLinkMenu(null);
        processorContext.setCurrentRunMode(RUN_MODE_NORMAL);
        processorContext.setCurrentVin(VIN);

        if(!TextUtils.isEmpty(vehSysId)) {
            processorContext.setVehSysId(Long.valueOf(vehSysId));
        }
        // packageParameter[0] is not read here. Index 1 is the report type, and a numeric index 2
        // becomes the vehicle system id and switches the run mode to 3. Example: {"x","FULL","42"}
        // gives report type FULL, vehSysId 42 and mode 3; {"x","FULL","abc"} gives vehSysId 0 and
        // leaves mode at RUN_MODE_NORMAL.
        if (packageParameter != null && packageParameter.length > 0) {
            if (packageParameter.length > 1) {
                processorContext.setReportType(packageParameter[1]);
            }
            if (packageParameter.length > 2&&!TextUtils.isEmpty(packageParameter[2])) {
                try {
                    processorContext.setVehSysId(Long.valueOf(packageParameter[2]));
                    processorContext.setCurrentRunMode(3);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    processorContext.setVehSysId(0l);
                }
            }
        }

        return run(appId);
    }

    /**
     * 1、需要连接
     * 2、 设置增量参数 处理器需要设置参数
     * 3 run
     * @param appId  应用id
     * @param packageIdInLinkMenu 型号参数  链接
     * @param mode   类型  普通执行  单车执行 自动扫描
     * @param packageParameter 型号参数 普通 和单车执行 这里 packageParameter[0] 必须是车架号 自动扫描 packageParameter[0] 车架号    packageParameter[1]scandPath 自动扫描内容
     * @return
     */
    public boolean runLinkEx(String appId,String packageIdInLinkMenu,int mode,String[] packageParameter) {
        // Every call resets the link menu, motor directory and link id before the mode-specific
        // setup, so nothing from a previous package carries over into this one.
        this.appId = appId;
        needConnectVci=true;
        needEndWhenNextMessageArrived.set(false);

        // 前一个诊断包的信息清空掉
        processorContext.setLinkMenu(null);
        processorContext.setMotorDir(null);
        // Cleared first, so a non-empty argument replaces the old link id and an empty one leaves
        // none. setPackageInfo reads this value to choose the link route.
        processorContext.setPackageIdInLinkMenu(null);
        if (!TextUtils.isEmpty(packageIdInLinkMenu)) {
            processorContext.setPackageIdInLinkMenu(packageIdInLinkMenu);
        }

        // The auto-scan and VIN-detail branches index packageParameter without a null check.
        // Auto-scan needs at least two entries and VIN detail at least one.
        switch (mode)
        {
            // Auto-scan layout: [0] VIN, [1] scan path, [2] optional report type, [3] optional
            // VIN-detail text. Example: a length-3 array sets the report type and passes null as
            // the detail text.
            case RUN_MODE_AUTO_SCAN:
                processorContext.setCurrentRunMode(RUN_MODE_AUTO_SCAN);
                if(packageParameter.length>2)
                {
                    processorContext.setReportType(packageParameter[2]);
                }
                return  this.runForAutoScan(appId,packageParameter[0],packageParameter[1],packageParameter.length>3?packageParameter[3]:null);

            // VIN-detail layout: [0] VIN, [1] optional report type.
            case RUN_MODE_VIN_DETAIL:
                processorContext.setCurrentRunMode(RUN_MODE_VIN_DETAIL);
                if(packageParameter.length>1)
                {
                    processorContext.setReportType(packageParameter[1]);
                }
                return this.runForVinDetail(appId,packageParameter[0]);

            default://普通的
                // Normal layout matches runTP, except that [0] is stored as the current VIN. A
                // parsable [2] raises the mode to 3, and an unparsable one stores vehSysId 0.
                processorContext.setCurrentRunMode(RUN_MODE_NORMAL);
                if (packageParameter != null && packageParameter.length > 0) {
                    processorContext.setCurrentVin(packageParameter[0]);
                    if(packageParameter.length>1)
                    {
                        processorContext.setReportType(packageParameter[1]);
                    }
                    if (packageParameter.length > 2&&!TextUtils.isEmpty(packageParameter[2])) {
                        try {
                            processorContext.setVehSysId(Long.valueOf(packageParameter[2]));
                            processorContext.setCurrentRunMode(3);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            processorContext.setVehSysId(0l);
                        }
                    }
                }
                return this.run(appId);
        }
    }

    /**
     * Stores only the VIN; runLinkEx has already set the mode and report type.
     */
    private boolean runForVinDetail(String appId, String vin) {
        needConnectVci=true;

        processorContext.setCurrentVin(vin);
        return this.run(appId);
    }

    /**
     * Replaces any earlier VIN-detail information. With empty text the context gets null rather
     * than keeping the previous value.
     */
    private boolean runForAutoScan(String appId, String vin, String scanPath, String vinDetailText) {
        needConnectVci=true;

        processorContext.setCurrentVin(vin);
        processorContext.setCurrentScanPath(scanPath);
        ProcessorContext.VinDetailVehicleInformation v = null;
        if (!TextUtils.isEmpty(vinDetailText)) {
            v = ProcessorContext.VinDetailVehicleInformation.parseFromText(vinDetailText);
        }
        processorContext.setVinDetailVehicleInformation(v);

        return this.run(appId);
    }

    /**
     * Skips the package-manager lookup and runs a virtual package built in place. LXH_VINSCAN is
     * one of the two ids isVirtualPackage accepts, so setRunningPackage checks no files for it.
     */
    public boolean runVinScan() {

        UMengHelper.onEvent(UMengEvent.DiagAutoScanA);

        DiagnosticPackageInfo pi = new DiagnosticPackageInfo();
        pi.setApplicationId("LXH_VINSCAN");
        pi.setDescription("This is a virtual package for scanning vin of vehicle.");
        pi.setSelectedCulture(applicationSettings.getUserProfile().getCulture());
        pi.setSchema("SchemaV1");
        pi.setVersionCode(1);
        pi.setVersionName("V1.0.0");
        pi.setText("VINSCAN");

        processorContext.setReportType("VINSCAN");

        processorContext.setCurrentPackage(pi);

        // runCurrentPackage connects the VCI and, if a channel is attached, starts the run. False
        // means either no channel or a setRunningPackage failure.
        boolean result = runCurrentPackage();

        UMengHelper.onEvent(result?UMengEvent.DiagAutoScanAOK:UMengEvent.DiagAutoScanAFail);

        // Only the missing-channel case posts an error here. A setRunningPackage failure has
        // already posted its own message.
        if (vci.getChannel() == null)
        {
            DiagnosticMessage.EndMessage message = new DiagnosticMessage.EndMessage();
            message.errorCode = 10111;
            message.errorText = "R.text.ConnectVCI";
            message.reportId = -1;
            processorContext.getGlobalDiagnosticMessage().setAppId(pi.getApplicationId());
            processorContext.getGlobalDiagnosticMessage().setBody(JSON.toJSONString(message));
            processorContext.getGlobalDiagnosticMessage().setCode(14);
            postDiagnositcMessageToFrontEndDirectly(processorContext.getGlobalDiagnosticMessage());

        }

        return result;
    }

    public boolean runSelfTest() {

        if (processorContext.getCurrentPackage() != null) {
            // Waits up to 100 × 50 ms, about 5 s, for an earlier package to be cleared. After that
            // it starts anyway and only logs if one is still set.
            int waitCount = 100;
            while (waitCount>0) {
                --waitCount;
                if(processorContext.getCurrentPackage()==null)
                    break;
                MiscUtils.sleep(50 );
            }
        }

        if (processorContext.getCurrentPackage() != null) {
            Log.e(TAG, ">>>>>>>>>>>>>上一次的诊断包未结束....");
        }

        Log.e(TAG, ">>>>>>>>>>>>>开始自检....");
        DiagnosticPackageInfo pi = new DiagnosticPackageInfo();
        pi.setApplicationId("LXH_SELFTEST");
        pi.setDescription("This is a virtual package for self testing of vci.");
        pi.setSelectedCulture(applicationSettings.getUserProfile().getCulture());
        pi.setSchema("SchemaV1");
        // The self-test package carries the model profile's self-test list as its keywords.
        pi.setKeywords(applicationSettings.getModelProfile().getSelfTestList());

        // No package lookup or file check is done. A null channel asks for the Bluetooth adapter
        // to be enabled and returns false.
        buildVCIIfNecessary(false, pi);
        if (vci.getChannel() == null) {
            Log.e(TAG, ">>>>>>>>>>>>this.vci.getChannel() == null");
            if (applicationSettings.getModelProfile().getBleVCI()) {
                BluetoothManager.enableBluetoothAdapterIfNecessary();
            } else {
                BluetoothManager.enableBluetoothAdapterIfNecessary();
            }
            return false;
        } else {
            // Set before setRunningPackage, which sets it again as its first step.
            processorContext.setCurrentPackage(pi);
            return setRunningPackage(processorContext.getCurrentPackage());
        }
    }
    /**
     * Stops the service only when the current package is the self-test one, so a normal diagnosis
     * is not stopped through here. Unlike forceStop, it leaves the current package set.
     */
    public void stopSelfTest(){
        Log.d(TAG," stop SelfTest");
        if (processorContext!=null&&processorContext.getCurrentPackage() != null&&processorContext.getCurrentPackage().getApplicationId().equals("LXH_SELFTEST")) {
            if(!applicationContext.isUseDummyDavm()) {
                davmService.stop(true);
            }else{
                applicationContext.getDavmDummyService().stop(true);
            }
        }
    }

    /**
     * The same connect-then-run step that runSelfTest uses, applied to whatever package is already
     * current.
     */
    private boolean runCurrentPackage() {

        buildVCIIfNecessary(false, processorContext.getCurrentPackage());
        if (vci.getChannel() == null) {
            Log.e(TAG, ">>>>>>>>>>>>this.vci.getChannel() == null");
            if (applicationSettings.getModelProfile().getBleVCI()) {
                BluetoothManager.enableBluetoothAdapterIfNecessary();
            } else {
                BluetoothManager.enableBluetoothAdapterIfNecessary();
            }
            return false;
        } else {
            return setRunningPackage(processorContext.getCurrentPackage());
        }
    }


    /**
     * 强制停止正在运行的诊断包
     *
     * @return 成功或失败
     */
    public boolean forceStop() {
        // Returns the service's stop result. A self-test package is cleared from the context
        // first, so the wait loop in runSelfTest sees no current package; other packages stay
        // current here.
        if(!applicationContext.isUseDummyDavm()) {
            if (processorContext.getCurrentPackage() == null || davmService == null) {
                return false;
            }
            if (processorContext.getCurrentPackage().getApplicationId().equals("LXH_SELFTEST")) {
                processorContext.setCurrentPackage(null);
            }
            return davmService.stop(true);
        }else {
            if (processorContext.getCurrentPackage() == null) {
                return false;
            }
            if (processorContext.getCurrentPackage().getApplicationId().equals("LXH_SELFTEST")) {
                processorContext.setCurrentPackage(null);
            }
            return applicationContext.getDavmDummyService().stop(true);
        }
    }

    public boolean back() {
        // Sent as an ordinary selection of key 0xFFFC with no values. Like every input, it is
        // dropped and returns false when no package is current.
        return select(0xFFFC, null);
    }

    /** 与back 相同  但是需要传处理器的类型*/
    public boolean backEx(int processorType) {
        return selectEx(processorType,0xFFFC, null);
    }

    public boolean select(int selectedItemKey, int[] selectedItemValues) {
        return selectList(selectedItemKey, 0, selectedItemValues);
    }

    /**带处理器类型的  相同select
     *
     * @param processorType
     * @param selectedItemKey
     * @param selectedItemValues
     * @return
     */
    public boolean selectEx(int processorType,int selectedItemKey, int[] selectedItemValues) {
        return selectListEx(processorType,selectedItemKey, 0, selectedItemValues);
    }

    /**
     * This method just for keep compatible to old solution,it is unique to the MenuProcessor.
     * <p>
     * Note:current versions NOT support multipart SelectList,simply treat it as a normal select.
     *
     * @param selectedItemKey
     * @param region
     * @param selectedItemValues
     * @return
     */
    public boolean selectList(int selectedItemKey, int region, int[] selectedItemValues) {
        //convert selectedItemValues to string array
        String[] userSelectedValues = null;
        // Each int becomes its decimal string, so {3, 12} gives {"3","12"}; a null or empty array
        // gives null. region is not passed on.
        if (selectedItemValues != null && selectedItemValues.length > 0) {
            userSelectedValues = new String[selectedItemValues.length];
            for (int i = 0; i < selectedItemValues.length; ++i) {
                userSelectedValues[i] = String.valueOf(selectedItemValues[i]);
            }
        }
        return input(selectedItemKey, userSelectedValues);
    }

    /**
     * This method just for keep compatible to old solution,it is unique to the MenuProcessor.
     * <p>
     * Note:current versions NOT support multipart SelectList,simply treat it as a normal select.
     *
     * @param processorType
     * @param selectedItemKey
     * @param region
     * @param selectedItemValues
     * @return
     */
    public boolean selectListEx(int processorType,int selectedItemKey, int region, int[] selectedItemValues) {
        //convert selectedItemValues to string array,
        String[] userSelectedValues = null;
        // Same conversion as selectList; only the processor type is added when the UserInput is
        // built.
        if (selectedItemValues != null && selectedItemValues.length > 0) {
            userSelectedValues = new String[selectedItemValues.length];
            for (int i = 0; i < selectedItemValues.length; ++i) {
                userSelectedValues[i] = String.valueOf(selectedItemValues[i]);
            }
        }
        return inputEx(processorType,selectedItemKey, userSelectedValues);
    }

    /**
     * 文本框，按钮，菜单 输入 统一吸入口
     *
     * @param selectedItemKey
     * @param userSelectedValues
     * @return
     */
    public boolean input(int selectedItemKey, String[] userSelectedValues) {
        // True only means the input was handed to the processor. Input is refused while no package
        // is current.
        if (processorContext.getCurrentPackage() == null) {
            return false;
        }
        DiagnosisProcessor.UserInput userInput = new DiagnosisProcessor.UserInput(selectedItemKey, userSelectedValues);
        processor.userInput(userInput);
        return true;
    }
    public boolean inputEx(int processorType,int selectedItemKey, String[] userSelectedValues) {

        if (processorContext.getCurrentPackage() == null) {
            return false;
        }
        DiagnosisProcessor.UserInput userInput = new DiagnosisProcessor.UserInput(processorType,selectedItemKey, userSelectedValues);
        processor.userInput(userInput);
        return true;
    }
    /**
     * 开启本条数据流记录
     *
     * @return
     */
    public boolean startDataStreamRecord() {
        // Data-stream calls are forwarded only while processor.isAlive() is true. Otherwise the
        // start methods return false and the stop methods do nothing or return null.
        if (processor != null && processor.isAlive()) {
            return processor.startDataStreamRecord();
        }
        return false;
    }
    /**
     * 关闭本条数据流记录
     *
     */
    public void stopDataStreamRecord() {
        if (processor != null && processor.isAlive()) {
            processor.stopDataStreamRecord();
        }
    }

    /**
     * 开启数据流导出
     *
     * @param dataStreamName
     * @return
     */
    public boolean startDataStreamExport(String dataStreamName) {
        if (processor != null && processor.isAlive()) {
            return processor.startDataStreamExport(dataStreamName);
        }
        return false;
    }

    /**
     * 关闭数据流导出
     *
     * @return 导出数据流的结果，处理器未运行时为null
     */
    public String stopDataStreamExport() {
        if (processor != null && processor.isAlive()) {
            return processor.stopDataStreamExport();
        }
        return null;
    }

    public VoltageModel.Voltage getVoltage() {

        // Returns null when no VCI is stored in the context or it is closing or closed. Pin
        // voltages default to an empty array, and the vehicle voltage is null when Pair.first
        // reports a failed read.
        if (processorContext == null || processorContext.getVci() == null || processorContext.getVci().getState() == VCIDevice.VCIDeviceState.Closing || processorContext.getVci().getState() == VCIDevice.VCIDeviceState.Closed) {
            return null;
        }
        VoltageModel.Voltage voltage = new VoltageModel.Voltage();
        short[] volts = MyExport.shareReadPinVoltage();
        if (volts == null) {
            volts = new short[0];
        }
        voltage.setPinVoltage(volts);
        Pair<Boolean, Short> vechicalVoltage = MyExport.readVehicleVoltage();
        if (vechicalVoltage.first)
            voltage.setVehicleVoltage(vechicalVoltage.second);
        else
            voltage.setVehicleVoltage(null);

        return voltage;
    }


    public TryoutManager getTryoutManager() {
        return tryoutManager;
    }

    public CdsReferenceValueDb getCdsReferenceValueDb() {
        return mCdsReferenceValueDb;
    }

    /**
     * Rejects a package only when the model supports arm64 and the device is arm64. In that case
     * the entry assembly's directory must hold libscan_x64.so: entry /p/V1/libscan.so needs
     * /p/V1/libscan_x64.so. An empty entry path passes.
     */
    private boolean checkPackageInfo(String entryAssembly) {
        if (getProcessorContext().getApplicationSettings().getModelProfile().getSupportArm64()&&MiscUtils.isArm64()){
            if (!TextUtils.isEmpty(entryAssembly)) {
                String path = new File(entryAssembly).getParent();
                // File.getParent returns the path without a trailing separator, so one is appended
                // before the file name is joined.
                if(  !path.endsWith(File.separator)){
                    path += File.separator;
                }
                if (!new File(path + "libscan_x64.so").exists()){
                    return false;
                }

            }
        }
        return true;
    }
    /**
     * 这是对外统一对入口
     * 1、如果 当前诊断包未执行   直接执行路径中信息
     * 2、如果 当前诊断包已执行  有二级路线 return 处理器路径中信息
     *
     * @param packageInfo
     */
    public void setPackageInfo(DiagnosticPackageInfo packageInfo) {

        // Clears the data-stream activity flag first, whatever the outcome.
        DataStreamActivityRpc.setShowDataStreamActivity(false);

        // errCode 0 means the package was started or handed on. Any other value is posted as one
        // EndMessage at the end of the method.
        int errCode=0;
        String errMsg="";
        String packageName="";

        // No package info at all gives error 10113 with an empty name, which later falls back to
        // appId.
        if (packageInfo == null) {
            errCode = 10113;
            errMsg = "R.text.DiagnosticPackageNotFound";
            packageName = "";
        } else {

            // 如果包信息不合法，arm64 环境执行32 的诊断包
            if (!checkPackageInfo(packageInfo.getEntryAssembly())) {
                errCode = 10113;
                errMsg = "R.text.DiagnosticPackageNotFound";
                // The error's package name is the dependency ids joined by commas with the leading
                // comma removed, so {A, B} gives "A,B". Without dependencies the package's own id
                // is used.
                if (packageInfo.getDependencies() != null) {
                    StringBuilder sb = new StringBuilder();
                    for (String item : packageInfo.getDependencies()) {
                        sb.append(",");
                        sb.append(item);
                    }
                    String dependencyNames = sb.toString();
                    if (!TextUtils.isEmpty(dependencyNames)) {
                        dependencyNames = dependencyNames.substring(1);
                    }
                    packageName = dependencyNames;
                } else {
                    packageName = packageInfo.getApplicationId();
                }
            } else {
                // 诊断js 中 sendlink(pack,link词条,menu)
                // 1. 如果是第2个包 即 pack2  pack 不等于 packageIdInLinkMenu,都需要路线 menu 是 两级组合的menu数组[l1,l2]
                // 2. 如果pack 与packageIdInLinkMenu 相等  执行第一个pack  只需要 menuL1
                String packageIdInLinkMenu = processorContext.getPackageIdInLinkMenu();
                if (!TextUtils.isEmpty(packageIdInLinkMenu)) {
                    // 第二个包  即将执行本地包
                    if (!packageInfo.getApplicationId().equals(packageIdInLinkMenu)) {
                        // Link route: reads link.json from the package's version directory, stores
                        // the menu for the link id if one is found, remembers this package as the
                        // link package, and calls run with the link id, so setPackageInfo is
                        // entered again for that package.
                        String packagePath = packageInfo.getInstallPath() + "/" + packageInfo.getVersionName() + "/";
                        LinkJsonFile linkJsonFile = new LinkJsonFile(packagePath + "/link.json");
                        LinkJsonItem item = linkJsonFile.getItemByPackageId(processorContext.getPackageIdInLinkMenu());
                        if (item != null) {
                            processorContext.setLinkMenu(item.getMenu());
                        }
                        processorContext.setCurrentLinkPackage(packageInfo);
                        // Returns without posting anything; any error from the second lookup is
                        // reported by that later call.
                        run(processorContext.getPackageIdInLinkMenu());
                        return;
                    } else {
                        // 如果是第一个包   需要设置  包路径
                        String packagePath = packageInfo.getInstallPath() + "/" + packageInfo.getVersionName() + "/";
                        // The first package's version directory is kept as the motor directory for
                        // the linked run.
                        processorContext.setMotorDir(packagePath);
                    }
                } else {  // 如果是第1个包  第2个包结束       第1个包 需要设置  包路径
                    // Only packages with dependencies set a motor directory on this route.
                    if (packageInfo.getDependencies() != null && packageInfo.getDependencies().length > 0) {
                        String packagePath = packageInfo.getInstallPath() + "/" + packageInfo.getVersionName() + "/";
                        processorContext.setMotorDir(packagePath);
                    }
                }
                // A missing entry file gives the same 10113 error, with the name built from the
                // dependencies as above.
                if (!FileUtils.fileExists(packageInfo.getEntryAssembly())) {
                    if (packageInfo.getDependencies() != null) {
                        StringBuilder sb = new StringBuilder();
                        for (String item : packageInfo.getDependencies()) {
                            sb.append(",");
                            sb.append(item);
                        }
                        String oldPackageName = sb.toString();
                        if (!TextUtils.isEmpty(oldPackageName)) {
                            oldPackageName = oldPackageName.substring(1);
                        }
                        errCode = 10113;
                        errMsg = "R.text.DiagnosticPackageNotFound";
                        packageName = oldPackageName;
                    } else {
                        errCode = 10113;
                        errMsg = "R.text.DiagnosticPackageNotFound";
                        packageName = packageInfo.getApplicationId();
                    }

                } else {
                    // The entry assembly is handed to the VCI device before any connection is
                    // attempted.
                    vci.setDiagnosisApp(packageInfo.getEntryAssembly());
                    // Ids ending in demo in any case, ids in notRequiredConnectVciPackage and ids
                    // in LocalPackageCache.TPMS skip VCI connection and run without requiring a
                    // channel.
                    boolean isDemoPackage = packageInfo.getApplicationId().toLowerCase().endsWith("demo");

                    if (!isDemoPackage&&ArrayUtil.containsIgnoreCase(notRequiredConnectVciPackage, packageInfo.getApplicationId())) {
                        isDemoPackage = true;
                    }
                    // Stays ERROR_NONE when no connection is attempted; otherwise it holds the
                    // detector state returned by buildVCIIfNecessary.
                    ConnectState connectState = ConnectState.ERROR_NONE;

                    if (!isDemoPackage&&ArrayUtil.containsIgnoreCase(LocalPackageCache.TPMS, packageInfo.getApplicationId())) {
                        isDemoPackage = true;
                    }

                    if(!isDemoPackage) {
                        connectState=buildVCIIfNecessary(false, packageInfo);
                    }

                    // Without a channel, the error is 10118 with VciConfigNotFound when the
                    // detector reported a state other than ERROR_NONE, and 10111 with ConnectVCI
                    // otherwise.
                    if (this.vci.getChannel() == null && !isDemoPackage) {
                        BluetoothManager.enableBluetoothAdapterIfNecessary();
                        errCode = 10111;
                        if (connectState != ConnectState.ERROR_NONE) {
                            errCode = 10118;
                            errMsg = "R.text.VciConfigNotFound";
                        } else {
                            errMsg = "R.text.ConnectVCI";
                        }
                    } else {
                        // Its return value is not read. setRunningPackage posts its own error, and
                        // errCode is reset to 0 so no second message is sent.
                        this.setRunningPackage(packageInfo);

                        // The OpenDiagDemo event is sent for every package started here, demo or
                        // not.
                        UMengHelper.onEvent(UMengEvent.OpenDiagDemo);

                        errCode = 0;
                        errMsg = "";
                    }

                }

            }
        }
        if(errCode!=0)
        {
            DiagnosticMessage.EndMessage message = new DiagnosticMessage.EndMessage();
            message.errorCode = errCode;
            message.errorText = errMsg;
            message.reportId = -1;
            if (TextUtils.isEmpty(packageName)) {
                // An empty package name falls back to the appId of the last run call.
                packageName = appId;
            }
            message.data.packageName = packageName;
            // The show name comes from the remote state of the first name, so "A,B" looks up A.
            // When the map has entries but lacks that key, showName stays unset. With no remote
            // states it falls back to the package text or appId.
            Map<String, DiagnosticPackageUpdaterManager.RemotePackageState> remotePackageStateMap = applicationContext.getDiagnosticPackageUpdaterManager().getAllRemotePackageStates();
            if (remotePackageStateMap != null && remotePackageStateMap.size() > 0) {
                String[] packageNames;
                if (message.data.packageName.contains(",")) {
                    packageNames = message.data.packageName.split(",");
                } else {
                    packageNames = new String[]{message.data.packageName};
                }
                if (remotePackageStateMap.containsKey(packageNames[0])) {
                    message.data.showName = remotePackageStateMap.get(packageNames[0]).getRemotePackage().SelName;
                }
            } else {
                message.data.showName = packageInfo == null ? appId : packageInfo.getText();
            }
            // The app id is the package's id when info exists, and the requested appId otherwise.
            processorContext.getGlobalDiagnosticMessage().setAppId(packageInfo == null ? appId : packageInfo.getApplicationId());
            processorContext.getGlobalDiagnosticMessage().setBody(JSON.toJSONString(message));
            processorContext.getGlobalDiagnosticMessage().setCode(14);
            postDiagnositcMessageToFrontEndDirectly(processorContext.getGlobalDiagnosticMessage());
        }
    }

    private void processBleVCIPreRun(DiagnosticPackageInfo packageInfo) {

        int reason = 0;
        String errorText = "";

        // Created lazily; onScanCompleted writes them. Both are reset to false after each scan so
        // the next call starts clean.
        if (this.bleScanCompleted == null) {
            this.bleScanCompleted = new AtomicBoolean(false);
        }
        if (this.bleDeviceFound == null) {
            this.bleDeviceFound = new AtomicBoolean(false);
        }

        BluetoothManager.enableBluetoothAdapterIfNecessary();
        // Polls every 500 ms, for at most about 10 s, for the adapter to become enabled. It goes
        // on to scan even if the adapter is still off.
        long begin = System.currentTimeMillis();
        while (!BluetoothManager.isBluetoothAdapterEnabled()) {
            MiscUtils.sleep(500);
            long cost = (System.currentTimeMillis() - begin) / 1000;
            if (cost >= 10) {
                break;
            }
        }

        applicationContext.getBLeVCIScanner().addListener(this);

        boolean started = applicationContext.getBLeVCIScanner().start();
        Log.d(TAG, "start ble scan " + started);

        // Loops without pausing until onScanCompleted sets the flag. The loop is skipped when
        // start() returned false.
        while (started && !this.bleScanCompleted.get()) {

        }

        boolean result = this.bleDeviceFound.get();
        Log.d(TAG, "ble scan completed,vci found result " + result);
        applicationContext.getBLeVCIScanner().removeListener(this);

        // Only a found device leads to channel detection.
        if (result) {
            buildVCIIfNecessary(false, packageInfo);
        }

        this.bleDeviceFound.set(false);
        this.bleScanCompleted.set(false);

        // The do/while(false) gives a single exit: break skips setRunningPackage and leaves result
        // false for the post below.
        do {
            if (this.vci == null) {
                result = false;
                reason = 10111;
                errorText = "R.text.ConnectVCI";
                break;
            }

            // now use bluetooth channel
            setRunningPackage(packageInfo);
            result = true;
            reason = 0;
        } while (false);

        if (!result) {
            DiagnosticMessage.EndMessage message = new DiagnosticMessage.EndMessage();
            message.errorCode = reason;
            message.errorText = errorText;
            message.reportId = -1;
            processorContext.getGlobalDiagnosticMessage().setAppId(packageInfo == null ? "unknown" : packageInfo.getApplicationId());
            processorContext.getGlobalDiagnosticMessage().setBody(JSON.toJSONString(message));
            processorContext.getGlobalDiagnosticMessage().setCode(14);
            postDiagnositcMessageToFrontEndDirectly(processorContext.getGlobalDiagnosticMessage());
        }
    }

    /**
     * Runs in this order: downloads the zoo if necessary, using the encryption flag of the VCI
     * profile's bins info for this hardware type (false when there is no profile or entry); tells
     * the processor the app runs; enters it with -1; sets this runner as extra service; opens the
     * context.
     */
    private void startProcessEngine() {
        Log.d(TAG, "process engine started!");

        VCIProfile vciProfile = VCIProfileStorage.getVCIProfile();
        boolean encry = false;
        if (vciProfile != null) {
            VCIVersionResult.BinsInfo binsInfo = vciProfile.getBinsInfo(vci.getHardwareType());
            if (binsInfo != null) {
                encry = binsInfo.isEncry();
            }
        }
        vci.downloadZooIfNecessary(encry);
        processor.onAppRun(processorContext.getCurrentPackage());
        processor.enter(-1);
        processorContext.setExtraService((IDiagnosisExtraService) this);
        processorContext.open();
    }

    /**
     * Undoes startProcessEngine: clears the service's package info, exits the processor with 14,
     * closes the context and resumes the legacy detector that buildVCIIfNecessary paused.
     */
    private void stopProcessEngine() {
        Log.d(TAG, "process engine stopped!");

        if(!applicationContext.isUseDummyDavm()) {
            applicationContext.getDavmService().clearPackageInfo();
        }else {
            applicationContext.getDavmDummyService().clearPackageInfo();
        }
        processor.exit(14);
        processor.onAppExit(processorContext.getCurrentPackage());
        processorContext.close();
        applicationContext.getLegacyVCIDetector().resume();
    }

    /**
     * portability interface for pushing diagnostic message into front end
     *
     * @param message the diagnostic message
     */
    private void postDiagnositcMessageToFrontEndDirectly(DiagnosticMessage message) {
        // Drops the message without notice when no front-end callback is set.
        if (processorContext.getDiagnosticToFrontEndCallback() != null) {
            processorContext.getDiagnosticToFrontEndCallback().onDiagnosticMessageArrived(message);
        }
    }

    /**
     * portability interface for pushing diagnostic message into front end
     *
     * @param msgType    the diagnostic message type
     * @param msgCode
     * @param msgContent the diagnostic message payload
     */
    private void postDiagnositcUserMessageToFrontEndDirectly(int msgType, int msgCode, byte[] msgContent) {
        if (processorContext.getDiagnosticToFrontEndCallback() != null) {
            processorContext.getDiagnosticToFrontEndCallback().onDiagnosticUserMessageArrived(msgType, msgCode, msgContent);
        }
    }

    /**
     * Reports the device to the front-end listener, then stores the device manager's current Kc501
     * device in the context; the disabled callback clears it.
     */
    @Override
    public void onUsbDeviceEnabled(UsbDeviceProvider provider, UsbDevice device) {
        usblistener.onUsbDevice(device,true);
        Log.d(TAG, "kcxxx plugin.");
        processorContext.setKc501Device(UsbDeviceManager.getInstance().getKc501Device());
    }

    @Override
    public void onUsbDeviceDisabled(UsbDeviceProvider provider, UsbDevice device) {
        processorContext.setKc501Device(null);
        usblistener.onUsbDevice(device,false);
    }

    /**
     * Called by BLeVCIScanner. It releases the wait loop in processBleVCIPreRun and records
     * whether a VCI was found.
     */
    @Override
    public void onScanCompleted(boolean vciFound) {
        this.bleScanCompleted.set(true);
        this.bleDeviceFound.set(vciFound);
    }

    private AtomicBoolean bleScanCompleted;
    private AtomicBoolean bleDeviceFound;

    /**
     * Tries transports in this order: tty, then USB, then socket, then Bluetooth, with the legacy
     * detector paused during the search. synchronized, so only one thread at a time runs detection
     * on this runner. Returns the detector's connect state, which setPackageInfo uses to choose
     * between error 10118 and 10111.
     */
    private synchronized ConnectState buildVCIIfNecessary(boolean isSwitch, DiagnosticPackageInfo packageInfo) {
        Log.e(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>buildVCIIfNecessary");

        VCIChannelImpl usedChannel = null;
        // When the model downloads VCI firmware from the data package, a vci.bin next to the entry
        // assembly becomes the download path. The path is reset to empty first, so an earlier
        // package's file is not reused.
        boolean downloadVciByDatapacket = applicationSettings.getModelProfile().getDownloadVciModel();
        Configurations.getInstance().setDownloadVciPath("");
        String assemblyPAth = packageInfo == null ? "" : packageInfo.getEntryAssembly();
        // Smart-enter is on only for the PD_QUICKENTER package; a null package turns it off.
        Configurations.getInstance().setSmartEnter(packageInfo == null ? false : packageInfo.getApplicationId().equals("PD_QUICKENTER"));
        if (downloadVciByDatapacket && !TextUtils.isEmpty(assemblyPAth)) {
            String packageDirectory = new File(assemblyPAth).getParent();
            String vciPath = packageDirectory + File.separator + "vci.bin";
            if (new File(vciPath).exists()) {
                Configurations.getInstance().setDownloadVciPath(vciPath);
            }
        }

        LegacyVCIDetector detector = applicationContext.getLegacyVCIDetector();
        detector.pause();
        // Tty detection is skipped on the IP819TP model.
        if (!DeviceCompat.getModel(ContextHolder.getContext()).equals("IP819TP")) {
            usedChannel = detector.detectTty();
        }
        List<VCIChannelImpl> channels = detector.getAvailableChannels();
        if (usedChannel != null) {
            this.initVCIUsedTty(usedChannel, channels);
        } else {
            usedChannel = detector.detectUsb();
            if (usedChannel != null) {
                // When USB is detected but not yet connected, waits up to 101 × 50 ms, about 5 s,
                // for a device, then detects again.
                if (!UsbDeviceManager.getInstance().isConnected()) {
                    // 等待USB设备就绪
                    int permisionmaxCount = 0;
                    while (!UsbDeviceManager.getInstance().hasUsbDevice() && permisionmaxCount <= 100) {
                        ++permisionmaxCount;
                        MiscUtils.sleep(50);
                    }
                    usedChannel = detector.detectUsb();
                }
                if (usedChannel == null) {
                    Log.e(TAG, "Usb detection failure.........");
                } else {
                    this.initVCIUsedUSB(usedChannel, channels);
                }
            }
            // Socket detection runs only when tty and USB both gave no channel; Bluetooth runs
            // only when the socket also gave none.
            if (usedChannel == null) {
                usedChannel = detector.detectSocketEX();
                if (usedChannel == null) {
                    Boolean enableBluetoothAdapterWithReboot = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getSupportRebootBlueTooth();
                    // Bluetooth gets three rounds. Each round waits for detection, pauses, and
                    // tries the available channels; after a failed try it closes the VCI's
                    // channel, resumes detection and waits 1 s.
                    int _detectCount = 3;
                    // 蓝牙只允许重启一次
                    boolean canRestartBluetooth = true;

                    if (enableBluetoothAdapterWithReboot == null) {
                        enableBluetoothAdapterWithReboot = false;
                    }

                    while (_detectCount > 0) {
                        Log.e(TAG, "Ble try connect ........." + _detectCount);
                        detector.waitForDetectingComplete();
                        detector.pause();
                        channels = detector.getAvailableChannels();

                        if (channels != null && channels.size() > 0) {
                            if (this.initVCIUsedBT(channels, _detectCount)) {
                                break;
                            }
                        }

                        if (this.vci.getChannel() != null) {
                            this.vci.getChannel().close();
                        }

                        _detectCount--;

                        // On Android 5.1 or older, with the model's reboot option on and the
                        // adapter enabled, the third failed round turns Bluetooth off and on, 3 s
                        // each. This happens once and starts three more rounds, so at most six
                        // rounds run.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1
                                && enableBluetoothAdapterWithReboot
                                && _detectCount == 0
                                && BluetoothManager.isBluetoothAdapterEnabled()
                                && canRestartBluetooth) {
                            // 重启蓝牙
                            Log.e(TAG, "Start Restart bluetooth .........");
                            BluetoothManager.enableBluetooth(false);
                            MiscUtils.sleep(3000);
                            BluetoothManager.enableBluetooth(true);
                            MiscUtils.sleep(3000);

                            _detectCount = 3;
                            canRestartBluetooth = false;
                        }

                        detector.resumeImmediately();
                        MiscUtils.sleep(1000);
                    }
                } else {
                    this.initVCIUsedSocket(usedChannel, channels);
                }
            }
        }

        if (channels != null) {
            channels.clear();
        }

        // A VCI without a serial number counts as not connected. Its channel is closed and
        // detached, so callers see a null channel.
        if (this.vci == null || TextUtils.isEmpty(this.vci.getSerialNo())) {
            Log.d(TAG, ">>>>>>>>>>序列号为空");
            if (this.vci.getChannel() != null) {
                this.vci.getChannel().close();
                this.vci.setChannel(null);
            }
        } else {
            // Only a VCI with a serial number is stored in the context; getVoltage depends on that
            // entry.
            processorContext.setVci(vci);
            Log.d(TAG, ">>>>>>>>>>" + vci.getSerialNo());
        }

        ConnectState connectState = detector.getConnectState();

        processorContext.setKc501Device(UsbDeviceManager.getInstance().getKc501Device());

        // The detector stays paused while a channel is held and is resumed only when none was
        // attached.
        if (this.vci.getChannel() == null) {
            detector.resume();
        }
        return connectState;
    }

    //针对有线
    private void initVCIUsedTty(VCIChannelImpl usedChannel, List<VCIChannelImpl> channels) {

        // With no current channel, takes the tty channel and closes the type-2 channel if more
        // than one was found. A current channel of any type other than 1 is replaced and closed. A
        // current type-1 channel is kept.
        if (vci.getChannel() == null) {
            if (usedChannel != null) {
                vci.setChannel(usedChannel);

                if (channels.size() > 1) {
                    this.closeBluetoothChannelIfNecessary(channels);
                }
            } else {
                vci.setChannel(channels.get(0));
            }
        } else if (vci.getChannel().getChannelType() != 1) {
            if (usedChannel != null) {
                IVCIChannel oldChannels = vci.getChannel();
                vci.setChannel(usedChannel);
                if (oldChannels != null) {
                    oldChannels.close();
                }
            }
        } else {
            if (channels.size() > 1) {
                this.closeBluetoothChannelIfNecessary(channels);
            }
        }

        // select() is called on whichever channel ends up attached.
        vci.getChannel().select();
    }

    /**
     * Same rules as initVCIUsedTty, applied to type 8. A type-8 channel that is already attached
     * is re-checked with initializeVCIForDetectingAvailable and replaced by the first detected
     * channel if that fails.
     */
    private void initVCIUsedUSB(VCIChannelImpl usedChannel, List<VCIChannelImpl> channels) {

        if (this.vci.getChannel() == null) {
            if (usedChannel != null) {
                this.vci.setChannel(usedChannel);

                if (channels.size() > 1) {
                    this.closeBluetoothChannelIfNecessary(channels);
                }
            } else {
                this.vci.setChannel(channels.get(0));
            }
        } else if (this.vci.getChannel().getChannelType() != 8) {
            if (usedChannel != null) {
                IVCIChannel oldChannels = this.vci.getChannel();
                this.vci.setChannel(usedChannel);
                if (oldChannels != null) {
                    oldChannels.close();
                }
            }
        } else {// 当前已使用USB通道
            if (((USBLegacyVCIChannel) this.vci.getChannel()).initializeVCIForDetectingAvailable()) {
                if (channels.size() > 1) {
                    this.closeBluetoothChannelIfNecessary(channels);
                }
            } else {
                IVCIChannel oldChannels = this.vci.getChannel();
                this.vci.setChannel(channels.get(0));
                if (oldChannels != null) {
                    oldChannels.close();
                }
            }
        }
        this.vci.getChannel().select();
    }

    /**
     * result tracks whether setChannel or the availability check succeeded. A current channel of
     * type 1, 8, 2 or 4 is re-initialized and kept, or replaced by the socket channel if that is
     * available. Any other current channel is kept if available; if not, it is handed to the
     * detector to close. select() runs only on success with a channel attached.
     */
    private void initVCIUsedSocket(VCIChannelImpl usedChannel, List<VCIChannelImpl> channels) {
        boolean result = true;
        VCIChannelImpl closeChannel = null;
        if (vci.getChannel() == null) {
            if (usedChannel != null) {
                result = vci.setChannel(usedChannel);

                if (channels.size() > 1) {
                    this.closeBluetoothChannelIfNecessary(channels);
                }
            } else {
                result = vci.setChannel(channels.get(0));
            }
        } else if (vci.getChannel().getChannelType() == 1
                || vci.getChannel().getChannelType() == 8
                || vci.getChannel().getChannelType() == 2
                || vci.getChannel().getChannelType() == 4
                ) {
            boolean initialized;
            if (vci.getChannel() instanceof USBLegacyVCIChannel) {
                initialized = ((USBLegacyVCIChannel) vci.getChannel()).initializeVCIForDetectingAvailable();
            } else {
                initialized = ((TtyLegacyVCIChannel) vci.getChannel()).initializeVCIForDetectingAvailable();
            }
            if (initialized) {
                if (channels.size() > 1) {
                    this.closeBluetoothChannelIfNecessary(channels);
                }
            } else {
                IVCIChannel oldChannels = vci.getChannel();
                result = false;
                if (usedChannel.isAvailable()) {
                    result = vci.setChannel(usedChannel);
                } else {
                    Log.d(TAG, "初始化失败");
                }
                if (oldChannels != null) {
                    oldChannels.close();
                }
            }
        } else {
            closeChannel = (VCIChannelImpl) this.vci.getChannel();
            result = closeChannel.isAvailable();
        }
        if (!result || vci.getChannel() == null) {

            if (closeChannel != null) {
                applicationContext.getLegacyVCIDetector().closeChannel(closeChannel);
            }
        } else {
            this.vci.getChannel().select();
        }
    }

    /**
     * Same pattern for one Bluetooth round, re-initializing types 1, 8, 16 and 32. On failure the
     * tried channel is closed through the detector only in the last round (times == 1), so earlier
     * rounds can retry it. A true result ends the round loop in buildVCIIfNecessary.
     */
    private boolean initVCIUsedBT(List<VCIChannelImpl> channels, int times) {
        VCIChannelImpl usedChannel = null;
        boolean result = true;
        if (vci.getChannel() == null) {
            usedChannel = channels.get(0);
            result = vci.setChannel(usedChannel);
        } else if (vci.getChannel().getChannelType() == 1
                || vci.getChannel().getChannelType() == 8
                || vci.getChannel().getChannelType() == 16
                || vci.getChannel().getChannelType() == 32
                ) {
            boolean initialized;
            if (vci.getChannel() instanceof USBLegacyVCIChannel) {
                initialized = ((USBLegacyVCIChannel) vci.getChannel()).initializeVCIForDetectingAvailable();
            } else {
                initialized = ((TtyLegacyVCIChannel) vci.getChannel()).initializeVCIForDetectingAvailable();
            }
            if (initialized) {
                if (channels.size() > 1) {
                    this.closeBluetoothChannelIfNecessary(channels);
                }
            } else {
                IVCIChannel oldChannels = vci.getChannel();
                usedChannel = channels.get(0);
                result = vci.setChannel(usedChannel);
                if (oldChannels != null) {
                    oldChannels.close();
                }
            }
        } else {
            usedChannel = (VCIChannelImpl) this.vci.getChannel();
            result = usedChannel.isAvailable();
        }
        if (!result || vci.getChannel() == null) {

            if (usedChannel != null && times == 1) {
                applicationContext.getLegacyVCIDetector().closeChannel(usedChannel);
            }
        } else {
            this.vci.getChannel().select();
        }
        return result;
    }

    /**
     * close bluetooth channel if necessary
     *
     * @param channels
     */
    private void closeBluetoothChannelIfNecessary(List<VCIChannelImpl> channels) {
        // Closes only the first channel of type 2 in the list; other channels are left open.
        VCIChannelImpl btChannel = null;
        for (VCIChannelImpl temp : channels) {
            if (temp.getChannelType() == 2) {
                btChannel = temp;
                break;
            }
        }
        if (btChannel != null) {
            btChannel.close();
        }
    }

    /**
     * Runs one tty detection pass before reading the channel list, and returns false when no
     * channels are available.
     */
    @Override
    public boolean switchVCI(boolean isToUsb) {

        applicationContext.getLegacyVCIDetector().resume();
        applicationContext.getLegacyVCIDetector().detectTty();
        applicationContext.getLegacyVCIDetector().pause();
        applicationContext.getLegacyVCIDetector().waitForDetectingComplete();

        List<VCIChannelImpl> channels = applicationContext.getLegacyVCIDetector().getAvailableChannels();

        if (channels == null || channels.size() == 0) {
            return false;
        }

        // The USB side means channel type 1 or 8. An attached one is kept; otherwise the first
        // listed one is used, or else a USB detection pass is run. The replaced channel is closed
        // after the switch.
        if (isToUsb) {
            if (vci.getChannel() != null && (vci.getChannel().getChannelType() == 1 || vci.getChannel().getChannelType() == 8)) {
                return true;
            } else {

                VCIChannelImpl usedChannel = null;

                for (VCIChannelImpl channel : channels) {
                    if (channel.getChannelType() == 1 || channel.getChannelType() == 8) {
                        usedChannel = channel;
                        break;
                    }
                }

                if (usedChannel == null) {
                    applicationContext.getLegacyVCIDetector().resume();
                    usedChannel = applicationContext.getLegacyVCIDetector().detectUsb();
                    applicationContext.getLegacyVCIDetector().pause();
                    applicationContext.getLegacyVCIDetector().waitForDetectingComplete();
                }
                if (usedChannel != null) {
                    if (vci.getChannel() == null || (vci.getChannel().getChannelType() != 1 && vci.getChannel().getChannelType() != 8)) {
                        IVCIChannel oldChannels = vci.getChannel();
                        vci.setChannel(usedChannel);
                        if (oldChannels != null) {
                            oldChannels.close();
                        }
                    }

                    if (vci.getChannel() != null) {
                        vci.getChannel().select();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }

        } else {
            // The other side means channel type 2. Unlike the USB branch, the previous channel is
            // not closed here.
            VCIChannelImpl usedChannel = null;

            if (vci.getChannel() != null && vci.getChannel().getChannelType() == 2) {
                return true;
            } else {

                for (VCIChannelImpl channel : channels) {
                    if (channel.getChannelType() == 2) {
                        usedChannel = channel;
                        break;
                    }
                }

                if (usedChannel != null) {

                    vci.setChannel(usedChannel);

                    vci.getChannel().select();
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Reconnects for the current package and reports whether a channel is now attached.
     */
    @Override
    public boolean vciConnect() {
        buildVCIIfNecessary(false, processorContext.getCurrentPackage());
        if (this.vci != null && this.vci.getChannel() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A link package has dependencies and an install path, and its entry assembly is empty or lies
     * outside that path. Example: install /pk/A with entry /pk/B/V1/libscan.so gives true; entry
     * /pk/A/V1/libscan.so gives false.
     */
    private boolean isLinkPackage(DiagnosticPackageInfo packageInfo) {
        if (packageInfo == null) {
            return false;
        }

        if (packageInfo.getDependencies() == null || packageInfo.getDependencies().length == 0) {
            return false;
        }

        if (TextUtils.isEmpty(packageInfo.getInstallPath())) {
            return false;
        }

        if (TextUtils.isEmpty(packageInfo.getEntryAssembly())) {
            return true;
        }

        return !packageInfo.getEntryAssembly().startsWith(packageInfo.getInstallPath());
    }
    /**
     * Takes the directory name two levels above the file, so /x/pkgs/ABC/V2/libscan.so gives ABC.
     * A path that does not end in libscan.so, in any case, gives an empty string.
     */
    private String parsePackageIdFromPath(String entryAssembly) {
        if (TextUtils.isEmpty(entryAssembly)) {
            return "";
        }

        if (!entryAssembly.toLowerCase().endsWith("libscan.so")) {
            return "";
        }

        String lastName = entryAssembly.substring(0, entryAssembly.lastIndexOf("/"));

        lastName = lastName.substring(0, lastName.lastIndexOf("/"));

        lastName = lastName.substring(lastName.lastIndexOf("/") + 1);

        return lastName;
    }

    /**
     * Only the two built-in ids created by runVinScan and runSelfTest count as virtual.
     */
    private boolean isVirtualPackage(String packageId) {
        if (TextUtils.isEmpty(packageId)) {
            return false;
        }

        return packageId.equals("LXH_VINSCAN")
                || packageId.equals("LXH_SELFTEST");
    }


    /**
     * Stops the running service. On the real path a null client is skipped.
     */
    private void whenVCIInvalid() {

        if(!applicationContext.isUseDummyDavm()) {
            if (this.davmService != null) {
                this.davmService.stop(true);
            }
        }else{
            applicationContext.getDavmDummyService().stop(true);
        }
    }

    /**
     * Sets the package as current before any check, so input and message handling see it even when
     * the checks fail. It then checks the trial limit, service availability and package files, in
     * that order. The first failure breaks out and posts one EndMessage.
     */
    public boolean setRunningPackage(DiagnosticPackageInfo packageInfo) {
        processorContext.setCurrentPackage(packageInfo);
        String packageName = "";

        int reason = 0;

        boolean result = true;

        do {
            // The trial limit applies only to devices that are not activated.
            if (!DeviceCompat.isActivated(context) && tryoutManager.hasLimited("ANY_DIAGNOSIS_PACKAGE")) {
                result = false;
                reason = 10115;
                packageName = "";
                break;
            }

            if(!applicationContext.isUseDummyDavm()) {
                if (this.davmService == null||!applicationContext.getEnvironmentBuilder().getEnvironment().isDavmServiceAvailable()) {
                    Log.i(TAG, "davm service unavailable,please wait... ");
                    result = false;
                    reason = 10114;
                    packageName = "";
                    break;
                }
            }else{
                if (!applicationContext.getEnvironmentBuilder().getEnvironment().isDavmServiceAvailable()) {
                    Log.i(TAG, "davm service unavailable,please wait... ");
                    result = false;
                    reason = 10114;
                    packageName = "";
                    break;
                }
            }


            boolean isNotVirtualPackage = false;
            boolean isExists = false;
            boolean isMainPackageExists = false;

            // A plain package needs its install directory and its entry file. A link package needs
            // its install directory, and its entry file, which sits in the main package, decides
            // isMainPackageExists. Virtual packages pass without checks.
            if (packageInfo != null) {
                isNotVirtualPackage = !isVirtualPackage(packageInfo.getApplicationId());
                if (isNotVirtualPackage) {
                    if (!TextUtils.isEmpty(packageInfo.getInstallPath())) {
                        if (new File(packageInfo.getInstallPath()).exists()) {
                            if (!isLinkPackage(packageInfo)) {
                                isMainPackageExists = true;
                                if (!TextUtils.isEmpty(packageInfo.getEntryAssembly())) {
                                    if (new File(packageInfo.getEntryAssembly()).exists()) {
                                        isExists = true;
                                    }
                                }
                            } else {
                                // 链接包：入口在主诊断包中
                                isExists = true;
                                if (!TextUtils.isEmpty(packageInfo.getEntryAssembly())) {
                                    if (new File(packageInfo.getEntryAssembly()).exists()) {
                                        isMainPackageExists = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    isExists = true;
                    isMainPackageExists = true;
                }
            }

            // A missing package gets 10113 with its own id. A link package whose main package is
            // missing gets 10117 with the id parsed from the entry path. When the package service
            // is available, that id is uninstalled and queued for upgrade.
            if (packageInfo == null || !isExists || !isMainPackageExists) {
                if (!isExists) {
                    result = false;
                    reason = 10113;
                    packageName = packageInfo == null ? "" : packageInfo.getApplicationId();
                } else if (!isMainPackageExists) {
                    result = false;
                    reason = 10117;
                    packageName = packageInfo == null ? "" : parsePackageIdFromPath(packageInfo.getEntryAssembly());
                }

                if (packageInfo != null && !TextUtils.isEmpty(packageName)) {
                    if(applicationContext.getEnvironmentBuilder().getEnvironment().isDpackServiceAvailable()) {
                        applicationContext.getDiagnosticPackageManager().uninstall(packageName);
                        applicationContext.getDiagnosticPackageUpdaterManager().addPackageToUpgradeCache(packageName);
                    }
                }
                break;
            }

            Log.i(TAG, "start to run " + packageInfo.getApplicationId());

            // Clears any stop reason left by an earlier channel loss before the new run starts.
            processorContext.setExternalStopReason(null);

            // start engine for process incoming events
            startProcessEngine();
            // start tracing log
            if (packageInfo.getApplicationId().equals("LXH_VINSCAN")) {
                // For VIN scan, the entry assembly is replaced by the value
                // startLogTraceIfNecessary returns.
                packageInfo.setEntryAssembly(processorContext.startLogTraceIfNecessary());
            }

            // set global diagnostic message for closing service wait until get close message
            // need to set appId to null when diagnostic was closed.
            // It is set before the engine runs, so that its first screen names this package.
            processorContext.getGlobalDiagnosticMessage().setAppId(packageInfo.getApplicationId());

            // The dummy service also receives the context's run parameters; the real service gets
            // only the package.
            if(!applicationContext.isUseDummyDavm()) {
                davmService.run(packageInfo);
            }else{
                applicationContext.getDavmDummyService().run(packageInfo, processorContext.getRunParameters());
            }

            // The package is registered as launched only after run has been called.
            applicationContext.getDiagnosticPackageManager().registerPackageLaunched(packageInfo.getApplicationId());

        } while (false);

        if (!result) {
            DiagnosticMessage.EndMessage message = new DiagnosticMessage.EndMessage();
            message.errorCode = reason;
            // Error text by reason: 10115 gives the trial limit text, 10117 master package
            // missing, 10114 service unavailable, and any other reason package not found.
            String tmp = "R.text.DiagnosticPackageNotFound";
            if (reason == 10115) {
                tmp = "R.text.TRYOUTLIMITED";
            } else if (reason == 10117) {
                tmp = "R.text.MasterDiagnosticPackageNotFound";
            } else if (reason == 10114) {
                tmp = "R.text.DAVMServiceUnavailable";
            }
            message.errorText = tmp;
            message.reportId = -1;
            message.data.packageName = packageName;
            message.data.showName = packageInfo == null ? "" : packageInfo.getText();
            // On this failure the app id is cleared, while the other error posts set it.
            processorContext.getGlobalDiagnosticMessage().setAppId("");
            processorContext.getGlobalDiagnosticMessage().setBody(JSON.toJSONString(message));
            processorContext.getGlobalDiagnosticMessage().setCode(14);
            this.postDiagnositcMessageToFrontEndDirectly(processorContext.getGlobalDiagnosticMessage());
        }

        return result;
    }

    /**
     * When a link id is set, requests that package's info under FIND_LINK_MENU_PACK_INVOKE_ID and
     * returns true. The packageInfo argument is not read.
     */
    private boolean fixRunningPackageAssemblyIfNecessary(DiagnosticPackageInfo packageInfo) {

        //如果是link 路线
        if (!TextUtils.isEmpty(processorContext.getPackageIdInLinkMenu())) {

            diagnosticPackageManager.getPackageInfo(processorContext.getPackageIdInLinkMenu(), FIND_LINK_MENU_PACK_INVOKE_ID);
            return true;
        }
        return false;
    }

    /**
     * Calls the UI notification hook, whose body is empty, then forwards the event to the outer
     * callback if one is set.
     */
    @Override
    public void onChannelOpened(VCIChannelImpl channel) {

        Log.d(TAG, "vci channel opened!");

        this.deviceStatenotifyUI(channel.getChannelType(), true);

        if (this.callback != null) {
            this.callback.onChannelOpened(channel);
        }
    }

    private LegacyVCIDevice vci;

    /**
     * A close caused by a channel switch, or one that arrives while isVCISwitched is set, is
     * ignored apart from clearing that flag.
     */
    @Override
    public void onChannelClosed(VCIChannelImpl channel, VCIDevice.ChannelCloseReason closeReason) {
        this.deviceStatenotifyUI(channel.getChannelType(), false);

        if (!closeReason.isSwitchChannel && !isVCISwitched) {
        } else {
            this.isVCISwitched = false;
            return;
        }


        // For an IOException close of the channel in use, records stop reason 10116, marks the run
        // to end at the next message and stops the service. The service is not stopped if the
        // current PtMsgProcessor's last message has flag 14 or 15. A close of any other channel is
        // ignored.
        if (closeReason != null && closeReason.error != null && closeReason.error instanceof IOException) {//if current channel disconnected abnormally.
            // ensure is currently used channel was closed
            if (channel != this.vci.getChannel()) {
                Log.d(TAG, "bt channel disconnected,but current used channel is tty,so ignore it.");
                return;
            }

            Log.d(TAG, "vci has disconnected which use bt channel.");

            if (processorContext != null) {
                ProcessorContext.ExternalStopReason externalStopReason = new ProcessorContext.ExternalStopReason();
                externalStopReason.code = 10116;
                externalStopReason.text = "R.text.BLUETOOTH_DISCONNECTED";
                processorContext.setExternalStopReason(externalStopReason);
            }

            needEndWhenNextMessageArrived.set(true);

            // when current used channel disconnected,but running status has not updated yet is the important point to processing.

            Log.d(TAG, "VCI channel disconnected,diagnostic app should exit.");

            processorContext.setRuning(false);

            if (processorContext != null && this.processor != null && this.processor.getCurrentProcessor() != null
                    && this.processor.getCurrentProcessor() instanceof PtMsgProcessor) {
                PtMsgProcessor processor1 = (PtMsgProcessor) this.processor.getCurrentProcessor();
                DiagnosticMessage.MessageMessage message = processor1.getLastMsgMessage();
                if (message != null && (message.flag == 15
                        || message.flag == 14)
                ) {
                    return;
                }
            }

            // channel 不存在
            whenVCIInvalid();

        } else {// change current used channel for misc reasons,such as user force switch channel.

            // Any other close while a package runs sends back, clears the current package and
            // stops the service.
            if (this.davmService != null) {
                if (this.davmService.getRunningPackage() != null) {
                    this.back();

                    processorContext.setCurrentPackage(null);

                    // disable channel
                    if (this.davmService != null) {
                        this.davmService.stop(true);
                    }
                }
            }
        }
    }

    @Override
    public void onChannelChanged(VCIChannelImpl oldChannel, VCIChannelImpl newChannel) {
        Log.d(TAG, "vci channel changed!");
    }

    @Override
    public void onVCIFirmwareUpgradeProgressChanged(int percent) {
        if (this.callback != null) {
            this.callback.onVCIFirmwareUpgradeProgressChanged(percent);
        }
    }

    @Override
    public void onZooFirmwareUpgradeProgressChanged(int percent) {
        if (this.callback != null) {
            this.callback.onZooFirmwareUpgradeProgressChanged(percent);
        }
    }

    /**
     * Empty hook, called on every channel open and close.
     */
    private void deviceStatenotifyUI(int channelType, boolean isVciConnectSuccess) {
    }

    private void closeVCIIfNecessary() {
    }

    /**
     * Casts to the dummy types, so a caller or notification that is not a dummy type throws
     * ClassCastException.
     */
    public void onDummyDiagnosticServiceResult(DummyClientBaseImpl caller, ServiceInvokeNotification result) {
        DummyDAVMNotification notification = (DummyDAVMNotification) result;
        DAVMDummyServiceClient davmService = (DAVMDummyServiceClient) caller;
        DiagnosticPackageInfo packageInfo = davmService.getRunningPackage();
        this.processDummyDiagnosticMessage(davmService, packageInfo, notification);
    }

    /**
     * Casts to the real DAVM types, so a caller or notification of another type throws
     * ClassCastException.
     */
    public void onDiagnosticServiceResult(ClientBaseImpl<?, ?> caller, ServiceInvokeNotification result) {
        DAVMNotification notification = (DAVMNotification) result;
        DAVMServiceClient davmService = (DAVMServiceClient) caller;
        DiagnosticPackageInfo packageInfo = davmService.getRunningPackage();
        this.processDiagnosticMessage(davmService, packageInfo, notification);
    }

    /**
     * Content arrives as a hex string and is decoded to bytes, or left empty when missing. Type
     * 120 carries a SharedMessage for the processor. Type 121 goes to the front end as a user
     * message, and code 3 first stops the service and the engine.
     */
    private void processDiagnosticMessage(DAVMServiceClient davmService, DiagnosticPackageInfo packageInfo, DAVMNotification notification) {
        {
            byte[] content = {};
            if (!TextUtils.isEmpty(notification.getMessageContent())) {
                content = MiscUtils.hexStringToByteArray(notification.getMessageContent());
            }

            if (notification.getMessageType() == 120) {
                SharedMessage nativeMessage = SharedMessage.parse(content, 0, content.length, "");
                if (nativeMessage != null) {
                    this.processNativeMessage(davmService, nativeMessage, notification);
                }
            } else if (notification.getMessageType() == 121) {
                if (notification.getMessageCode() == 3 || notification.getMessageCode() == 3) {
                    this.davmService.stop(true);
                    this.closeVCIIfNecessary();
                    this.stopProcessEngine();
                }
                this.postDiagnositcUserMessageToFrontEndDirectly(notification.getMessageType(), notification.getMessageCode(), content);
            }
        }
    }

    /**
     * Messages are dropped while no package is current. For packages whose id does not end in
     * demo, messages other than type 14 are also dropped when vci is null.
     */
    private void processNativeMessage(DAVMServiceClient davmService, SharedMessage nativeMessage, DAVMNotification notification) {

        if (processorContext.getCurrentPackage() == null || TextUtils.isEmpty(processorContext.getCurrentPackage().getApplicationId())) {
            Log.d(TAG, "message ignored.");
            return;
        }

        if (!processorContext.getCurrentPackage().getApplicationId().toLowerCase().endsWith("demo")) {
            if (nativeMessage.getHeader().getFixedHeader().getType() != 14) {
                if (this.vci == null) {
                    return;
                }
            }
        }

        processor.process(davmService, nativeMessage, notification);

        // A type-14 message stops the engine and clears the pending-end flag. Otherwise, a flag
        // set by a lost channel stops the service now, after the processor has handled this
        // message.
        if (nativeMessage.getHeader().getFixedHeader().getType() == 14) {
            this.closeVCIIfNecessary();
            stopProcessEngine();
            needEndWhenNextMessageArrived.set(false);
        } else if (needEndWhenNextMessageArrived.get()) {
            needEndWhenNextMessageArrived.set(false);
            this.whenVCIInvalid();
        }
    }

    private void processDummyDiagnosticMessage(DAVMDummyServiceClient davmDummyServiceClient, DiagnosticPackageInfo packageInfo, DummyDAVMNotification notification) {
        // Content is already raw bytes on the dummy path and defaults to an empty array.
        Object content = new byte[0];
        if (notification.getMessageContent() != null) {
            content = notification.getMessageContent();
        }

        if (notification.getMessageType() == 120) {
            SharedMessage nativeMessage = SharedMessage.parse((byte[]) content, 0, ((byte[]) content).length, "");
            if (nativeMessage != null) {
                this.processDummyNativeMessage(davmDummyServiceClient, nativeMessage, notification);
            }
        } else if (notification.getMessageType() == 121) {
            // For type 121, code 2 starts report collection. Code 3 decodes the content as UTF-8
            // into the report's remarks and vehicle name, stops collection, and then stops the
            // dummy service and the engine.
            if (notification.getMessageCode() == 2) {
                processorContext.startDiagnosisReportCollection();
            }
            if (notification.getMessageCode() == 3) {
                String vn = null;
                try {
                    vn = new String((byte[]) content, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (vn != null) {
                    processorContext.getReportManager().getReportDataCollector().collectRemarks(vn);
                    processorContext.getReportManager().getReportDataCollector().collectVehicleName(vn);
                }
                processorContext.stopDiagnosisReportCollection();
            }
            if (notification.getMessageCode() == 3 || notification.getMessageCode() == 3) {
                applicationContext.getDavmDummyService().stop(true);
                this.closeVCIIfNecessary();
                // Both branches stop the engine; the self-test branch only skips the front-end
                // post that follows.
                if (notification.getMessageCode() == 3 && processorContext.getCurrentPackage() != null
                        && processorContext.getCurrentPackage().getApplicationId().equals("LXH_SELFTEST")) {
                    // 自检结束不通知前端
                    this.stopProcessEngine();
                    return;
                } else {
                    this.stopProcessEngine();
                }
            }
            this.postDiagnositcUserMessageToFrontEndDirectly(notification.getMessageType(), notification.getMessageCode(), (byte[]) content);
        }
    }

    /**
     * Unlike the real path, a non-demo message other than type 14 that arrives with no channel and
     * a pending end is still processed; then the service is stopped and the method returns.
     */
    private void processDummyNativeMessage(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage nativeMessage, DummyDAVMNotification notification) {
        if (processorContext.getCurrentPackage() == null || TextUtils.isEmpty(processorContext.getCurrentPackage().getApplicationId())) {
            Log.d(TAG, "message ignored.");
            return;
        }

        if (!processorContext.getCurrentPackage().getApplicationId().toLowerCase().endsWith("demo")) {
            if (nativeMessage.getHeader().getFixedHeader().getType() != 14) {
                if (vci.getChannel() == null && needEndWhenNextMessageArrived.get()) {
                    this.processor.processDummy(davmDummyServiceClient, nativeMessage, notification);
                    this.whenVCIInvalid();
                    return;
                }
            }
        }

        this.processor.processDummy(davmDummyServiceClient, nativeMessage, notification);

        if (nativeMessage.getHeader().getFixedHeader().getType() == 14) {
            this.closeVCIIfNecessary();
            this.stopProcessEngine();
            needEndWhenNextMessageArrived.set(false);
        } else if (needEndWhenNextMessageArrived.get()) {
            needEndWhenNextMessageArrived.set(false);
            this.whenVCIInvalid();
        }
    }

}
