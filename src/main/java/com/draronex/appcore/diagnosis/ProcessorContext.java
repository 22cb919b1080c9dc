package com.draronex.appcore.diagnosis;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.DiagnosticPackageRunner;
import com.draronex.appcore.datastreamplay.DataStreamExporter;
import com.draronex.appcore.datastreamplay.DataStreamRecorder;
import com.draronex.appcore.report.ReportManager;
import com.draronex.diagnostic.fs.DiagnosticReportFileManager;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.legacycore.KC501DeviceEx;
import com.draronex.legacycore.LegacyVCIDevice;
import com.draronex.settings.ApplicationSettings;
import com.ralmezo.platform.MyExport;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The state one diagnosis run shares between the runner and the processors: services, the data
 * of the run, the global message for the front end and the reply path to the engine.
 * <p>
 * Replies: a processor writes a frame into {@link #getGlobalBuffer()}, copies it into
 * {@link #getGlobalDavmParameter()} and calls {@link #postMessageToDAVMAutoReset()}, which empties
 * buffer and parameter and posts the content to the engine (DAVMDummyServiceClient.post).
 * {@link #unlock(int)} and {@link #unlockUsedByCdsAct(int, int, int)} release the engine without a
 * frame through the control command UNLOCK_WITH_SELECTED_KEY, whose parameter is "key" or
 * "key,itemIndex,focusIndex" (decimal).
 */
public class ProcessorContext {
    private static final String TAG = "ProcessorContext";

    private ApplicationContext applicationContext;
    private ApplicationSettings applicationSettings;
    private Context context;
    private DiagnosticPackageManager diagnosticPackageManager;
    private EventExecutorGroup eventExecutors;
    private DiagnosticMessage globalDiagnosticMessage;
    private ReportManager reportManager;
    private DiagnosticPackageRunner runner;
    private boolean dummyDavmService;
    private DAVMServiceClient davmService;
    private DAVMDummyServiceClient davmDummyServiceClient;
    private IDiagnosisExtraService extraService;
    private IDiagnosticToFrontEndCallback diagnosticToFrontEndCallback;
    private LegacyVCIDevice vci;
    private KC501DeviceEx kc501Device;

    private volatile DiagnosticPackageInfo currentPackage;
    private DiagnosticPackageInfo currentLinkPackage;
    private int currentRunMode;
    private String currentVin;
    private String currentScanPath;
    private String packageIdInLinkMenu;
    private String[] linkMenu;
    private String motorDir;
    private String reportType;
    private long vehSysId;
    private String vehicleInfo;
    private String TPMSRunParameter;
    private VinDetailVehicleInformation vinDetailVehicleInformation;
    private volatile ExternalStopReason externalStopReason;
    private volatile boolean runing;
    private volatile DiagnosticMessage.CDSMessage lastCDSMessage;
    private volatile DiagnosticMessage.DTCMessage lastDTCMessage;
    private volatile DiagnosticMessage.VersionMessage lastVersionMessage;
    private volatile String freezeDtcCode;

    private final ByteBuf globalBuffer = Unpooled.buffer(1024);
    private final DavmParameter globalDavmParameter = new DavmParameter();
    private final Map<String, Object> env = new HashMap<>();
    private String traceFile;
    private volatile DataStreamRecorder dataStreamRecorder;
    private volatile DataStreamExporter dataStreamExporter;

    // region services

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public ApplicationSettings getApplicationSettings() {
        return applicationSettings;
    }

    public void setApplicationSettings(ApplicationSettings applicationSettings) {
        this.applicationSettings = applicationSettings;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setDiagnosticPackageManager(DiagnosticPackageManager diagnosticPackageManager) {
        this.diagnosticPackageManager = diagnosticPackageManager;
    }

    /**
     * The single-thread executor the user's input runs on.
     */
    public EventExecutorGroup getEventExecutors() {
        return eventExecutors;
    }

    public void setEventExecutors(EventExecutorGroup eventExecutors) {
        this.eventExecutors = eventExecutors;
    }

    public DiagnosticMessage getGlobalDiagnosticMessage() {
        return globalDiagnosticMessage;
    }

    public void setGlobalDiagnosticMessage(DiagnosticMessage globalDiagnosticMessage) {
        this.globalDiagnosticMessage = globalDiagnosticMessage;
    }

    public ReportManager getReportManager() {
        return reportManager;
    }

    public void setReportManager(ReportManager reportManager) {
        this.reportManager = reportManager;
    }

    public DiagnosticPackageRunner getRunner() {
        return runner;
    }

    public void setRunner(DiagnosticPackageRunner runner) {
        this.runner = runner;
    }

    public boolean isDummyDavmService() {
        return dummyDavmService;
    }

    public void setDummyDavmService(boolean dummyDavmService) {
        this.dummyDavmService = dummyDavmService;
    }

    public void setDavmService(DAVMServiceClient davmService) {
        this.davmService = davmService;
    }

    public DAVMDummyServiceClient getDavmDummyServiceClient() {
        return davmDummyServiceClient;
    }

    public void setDavmDummyServiceClient(DAVMDummyServiceClient davmDummyServiceClient) {
        this.davmDummyServiceClient = davmDummyServiceClient;
    }

    public IDiagnosisExtraService getExtraService() {
        return extraService;
    }

    public void setExtraService(IDiagnosisExtraService extraService) {
        this.extraService = extraService;
    }

    public IDiagnosticToFrontEndCallback getDiagnosticToFrontEndCallback() {
        return diagnosticToFrontEndCallback;
    }

    public void setDiagnosticToFrontEndCallback(IDiagnosticToFrontEndCallback diagnosticToFrontEndCallback) {
        this.diagnosticToFrontEndCallback = diagnosticToFrontEndCallback;
    }

    public LegacyVCIDevice getVci() {
        return vci;
    }

    public void setVci(LegacyVCIDevice vci) {
        this.vci = vci;
    }

    public void setKc501Device(KC501DeviceEx kc501Device) {
        this.kc501Device = kc501Device;
    }

    // endregion

    // region data of the run

    public DiagnosticPackageInfo getCurrentPackage() {
        return currentPackage;
    }

    public void setCurrentPackage(DiagnosticPackageInfo currentPackage) {
        this.currentPackage = currentPackage;
    }

    public void setCurrentLinkPackage(DiagnosticPackageInfo currentLinkPackage) {
        this.currentLinkPackage = currentLinkPackage;
    }

    /**
     * 0 normal, 1 VIN detail, 2 auto scan, 3 with a vehicle system id.
     */
    public int getCurrentRunMode() {
        return currentRunMode;
    }

    public void setCurrentRunMode(int currentRunMode) {
        this.currentRunMode = currentRunMode;
    }

    public String getCurrentVin() {
        return currentVin;
    }

    public void setCurrentVin(String currentVin) {
        this.currentVin = currentVin;
    }

    public String getCurrentScanPath() {
        return currentScanPath;
    }

    public void setCurrentScanPath(String currentScanPath) {
        this.currentScanPath = currentScanPath;
    }

    public String getPackageIdInLinkMenu() {
        return packageIdInLinkMenu;
    }

    public void setPackageIdInLinkMenu(String packageIdInLinkMenu) {
        this.packageIdInLinkMenu = packageIdInLinkMenu;
    }

    public void setLinkMenu(String[] linkMenu) {
        this.linkMenu = linkMenu;
    }

    public void setMotorDir(String motorDir) {
        this.motorDir = motorDir;
    }

    /**
     * The VM's run parameters: the motor directory ("" when none), then the link's menu route.
     */
    public String[] getRunParameters() {
        String[] menu = linkMenu == null ? new String[0] : linkMenu;
        String[] parameters = new String[menu.length + 1];
        parameters[0] = motorDir == null ? "" : motorDir;
        System.arraycopy(menu, 0, parameters, 1, menu.length);
        return parameters;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public void setVehSysId(long vehSysId) {
        this.vehSysId = vehSysId;
    }

    public void setVehicleInfo(String vehicleInfo) {
        this.vehicleInfo = vehicleInfo;
    }

    public String getTPMSRunParameter() {
        return TPMSRunParameter;
    }

    public void setTPMSRunParameter(String TPMSRunParameter) {
        this.TPMSRunParameter = TPMSRunParameter;
    }

    public VinDetailVehicleInformation getVinDetailVehicleInformation() {
        return vinDetailVehicleInformation;
    }

    public void setVinDetailVehicleInformation(VinDetailVehicleInformation vinDetailVehicleInformation) {
        this.vinDetailVehicleInformation = vinDetailVehicleInformation;
    }

    public ExternalStopReason getExternalStopReason() {
        return externalStopReason;
    }

    public void setExternalStopReason(ExternalStopReason externalStopReason) {
        this.externalStopReason = externalStopReason;
    }

    public boolean isRuning() {
        return runing;
    }

    public void setRuning(boolean runing) {
        this.runing = runing;
    }

    public Object getEnv(String key) {
        synchronized (env) {
            return env.get(key);
        }
    }

    public void setEnv(String key, Object value) {
        synchronized (env) {
            env.put(key, value);
        }
    }

    // endregion

    // region life cycle

    /**
     * Starts a run: empty reply buffer, empty environment, running, the run's report opened.
     */
    public void open() {
        synchronized (globalBuffer) {
            globalBuffer.clear();
            globalDavmParameter.reset();
        }
        synchronized (env) {
            env.clear();
        }
        runing = true;
        startDiagnosisReportCollection();
    }

    /**
     * Ends a run: stops the trace log, empties the reply buffer and forgets the run's report type.
     */
    public void close() {
        runing = false;
        reportType = null;
        stopLog();
        synchronized (globalBuffer) {
            globalBuffer.clear();
            globalDavmParameter.reset();
        }
    }

    // endregion

    // region report and trace

    /**
     * Opens the report of the run: the current package, with the run's report type as category
     * ("DIAGNOSIS" when none is given).
     */
    public void startDiagnosisReportCollection() {
        DiagnosticPackageInfo packageInfo = currentPackage;
        String category = TextUtils.isEmpty(reportType) ? "DIAGNOSIS" : reportType;
        if (packageInfo == null) {
            reportManager.getReportDataCollector().startCollection(null, null, null, category);
        } else {
            reportManager.getReportDataCollector().startCollection(packageInfo.getApplicationId(),
                    packageInfo.getVersionName(), packageInfo.getText(), category);
        }
    }

    /**
     * Closes the report of the run; its id, or -1 when none was made.
     */
    public int stopDiagnosisReportCollection() {
        return reportManager.getReportDataCollector().stopCollection();
    }

    /**
     * Keeps the data stream page and hands its values to the report being collected.
     */
    public void setLastCDSMessage(DiagnosticMessage.CDSMessage lastCDSMessage) {
        this.lastCDSMessage = lastCDSMessage;
        reportManager.getReportDataCollector().collectDataStreams(lastCDSMessage);
    }

    /**
     * Keeps the trouble code page and hands its codes to the report being collected.
     */
    public void setLastDTCMessage(DiagnosticMessage.DTCMessage lastDTCMessage) {
        this.lastDTCMessage = lastDTCMessage;
        reportManager.getReportDataCollector().collectTroubleCodes(lastDTCMessage);
    }

    /**
     * Keeps the version page and hands its lines to the report being collected as ECU infos.
     */
    public void setLastVersionMessage(DiagnosticMessage.VersionMessage lastVersionMessage) {
        this.lastVersionMessage = lastVersionMessage;
        reportManager.getReportDataCollector().collectEcuInfos(lastVersionMessage);
    }

    public void setFreezeDtcCode(String freezeDtcCode) {
        this.freezeDtcCode = freezeDtcCode;
    }

    /**
     * Starts the engine's trace log of this run unless it runs already; its file path.
     */
    public synchronized String startLogTraceIfNecessary() {
        if (traceFile != null) {
            return traceFile;
        }
        String packageId = currentPackage == null ? "unknown" : currentPackage.getApplicationId();
        String path = DiagnosticReportFileManager.newTraceFile(packageId, context);
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        MyExport.startLog(path);
        traceFile = path;
        reportManager.getReportDataCollector().collectTraceFile(path);
        Log.d(TAG, "trace log: " + path);
        return path;
    }

    public synchronized void stopLog() {
        if (traceFile == null) {
            return;
        }
        MyExport.endLog();
        traceFile = null;
    }

    // endregion

    // region front end

    public void postDiagnosticMessageToFrontEnd() {
        if (diagnosticToFrontEndCallback != null) {
            diagnosticToFrontEndCallback.onDiagnosticMessageArrived(globalDiagnosticMessage);
        }
    }

    public void postDiagnosticUserMessageToFrontEnd(int msgType, int msgCode, byte[] msgContent) {
        if (diagnosticToFrontEndCallback != null) {
            diagnosticToFrontEndCallback.onDiagnosticUserMessageArrived(msgType, msgCode, msgContent);
        }
    }

    // endregion

    // region engine

    /**
     * The buffer a reply frame is written into before it is posted.
     */
    public ByteBuf getGlobalBuffer() {
        return globalBuffer;
    }

    public DavmParameter getGlobalDavmParameter() {
        return globalDavmParameter;
    }

    /**
     * Takes the parameter's content and empties the buffer and the parameter, then posts the
     * content to the engine. Emptied first: the engine goes on at once, and the reply to its next
     * screen may already be written while this post returns.
     */
    public void postMessageToDAVMAutoReset() {
        byte[] content;
        synchronized (globalBuffer) {
            content = globalDavmParameter.getMessageContent();
            globalBuffer.clear();
            globalDavmParameter.reset();
        }
        if (content == null) {
            return;
        }
        if (dummyDavmService && davmDummyServiceClient != null) {
            davmDummyServiceClient.post(content);
        } else {
            Log.w(TAG, "no engine to post the reply to");
        }
    }

    /**
     * Releases the engine with the selected key.
     */
    public void unlock(int selectedKey) {
        controlDavm("UNLOCK_WITH_SELECTED_KEY", String.valueOf(selectedKey));
    }

    /**
     * Releases the engine with the selected key, item index and focus index (data stream and
     * actuation pages).
     */
    public void unlockUsedByCdsAct(int selectedKey, int itemIndex, int focusIndex) {
        controlDavm("UNLOCK_WITH_SELECTED_KEY", selectedKey + "," + itemIndex + "," + focusIndex);
    }

    public boolean controlDavm(String command, String parameter) {
        if (dummyDavmService) {
            return davmDummyServiceClient != null && davmDummyServiceClient.control(command, parameter);
        }
        return davmService != null && davmService.control(command, parameter);
    }

    // endregion

    // region data stream

    public DataStreamRecorder getDataStreamRecorder() {
        return dataStreamRecorder;
    }

    public void setDataStreamRecorder(DataStreamRecorder dataStreamRecorder) {
        this.dataStreamRecorder = dataStreamRecorder;
    }

    public DataStreamExporter getDataStreamExporter() {
        return dataStreamExporter;
    }

    public void setDataStreamExporter(DataStreamExporter dataStreamExporter) {
        this.dataStreamExporter = dataStreamExporter;
    }

    // endregion

    /**
     * The reply to post: when it was made and its frame bytes.
     */
    public static class DavmParameter {
        private Date messageTime;
        private byte[] messageContent;

        public void setMessageTime(Date messageTime) {
            this.messageTime = messageTime;
        }

        public byte[] getMessageContent() {
            return messageContent;
        }

        public void setMessageContent(byte[] messageContent) {
            this.messageContent = messageContent;
        }

        void reset() {
            messageTime = null;
            messageContent = null;
        }
    }

    /**
     * Why a run was stopped from outside (for instance the VCI link dropped); shown in the end
     * message.
     */
    public static class ExternalStopReason {
        public int code;
        public String text;
    }

    /**
     * Vehicle data of a VIN detail, passed back by the front end when it starts an auto scan.
     */
    public static class VinDetailVehicleInformation {
        public String vehicleModel;
        public String vehicleYear;

        /**
         * The text is the VIN detail's JSON object {"vehicleModel":..,"vehicleYear":..}; null
         * when it is not one.
         */
        public static VinDetailVehicleInformation parseFromText(String text) {
            try {
                return JSON.parseObject(text, VinDetailVehicleInformation.class);
            } catch (Exception e) {
                Log.w(TAG, "not a vehicle information: " + text);
                return null;
            }
        }
    }
}
