/*
 * Acts as the application's central hub: the constructor builds most managers once, onStart wires
 * them together and starts them, and onStop unregisters and stops them before dropping the service
 * clients. The class implements the same callback interface it exposes. Events from sessions,
 * updaters, the package-manager service, the download, RPC and DAVM clients, the VCI detectors,
 * USB and socket state all arrive here first. Some are consumed or rerouted to the
 * DiagnosticPackageRunner, LocalPackageCache, LocalPackageManager or
 * DiagnosticPackageUpdaterManager, and the rest are rebroadcast to every registered listener.
 * Service connect and disconnect events also set availability flags on the environment. The
 * runner, the report uploader and the service clients exist only once onStart has run.
 */
package com.draronex.appcore;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.draronex.appcore.adas.AdasManager;
import com.draronex.appcore.app.AppDownloadAndInstallState;
import com.draronex.appcore.app.AppDownloadAndInstaller;
import com.draronex.appcore.battery.BatteryEntity;
import com.draronex.appcore.battery.ElectricQuantityManager;
import com.draronex.appcore.bins.BinFileLocalManage;
import com.draronex.appcore.bpic.BpicManager;
import com.draronex.appcore.database.IDMMappingModel;
import com.draronex.appcore.device.ApplicationDevice;
import com.draronex.appcore.device.IUsbstateListener;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.ecudata.ECUDataManager;
import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.appcore.enhance.BLeVCIScanner;
import com.draronex.appcore.ibm.IDMManager;
import com.draronex.appcore.localpack.DiagConfigManager;
import com.draronex.appcore.localpack.LocalPackageCache;
import com.draronex.appcore.localpack.LocalPackageManager;
import com.draronex.appcore.localvin.VINDatabaseManager;
import com.draronex.appcore.localvin.VINDatabaseUpgrader;
import com.draronex.appcore.report.ReportDataUploader;
import com.draronex.appcore.session.ApplicationUpdater;
import com.draronex.appcore.session.DiagnosticPackageUpdater;
import com.draronex.appcore.session.LocationReporter;
import com.draronex.appcore.session.MaintainDocManager;
import com.draronex.appcore.session.ProfileSyncManager;
import com.draronex.appcore.session.SessionManager;
import com.draronex.appcore.session.UIPackageUpdater;
import com.draronex.appcore.thirdservice.AreaAllowInfoMgr;
import com.draronex.appcore.thirdservice.ThirdServiceManager;
import com.draronex.appcore.ui.EmbededUIManager;
import com.draronex.appcore.ui.UIPackageInstaller;
import com.draronex.appcore.vci.VCIFirmwareUpgradeManager;
import com.draronex.appcore.vdi.BindResult;
import com.draronex.appcore.vdi.BoschVdiManager;
import com.draronex.appcore.vsearch.VehicleDatabaseManager;
import com.draronex.appcore.vsearch.VehicleDatabaseUpgrader;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.davm.v1.dummy.DAVMDummyService;
import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.VINDatabaseFileManager;
import com.draronex.diagnostic.fs.VehicleDatabaseFileManager;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.app.AppManager;
import com.draronex.diagnostic.fwcom.bt.ble.BlueClient;
import com.draronex.diagnostic.fwcom.net.NetworkInterfaceManager;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.rpc.RPCSystemServiceClient;
import com.draronex.diagnostic.fwcom.socket.ISocketConnectState;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.vci.VCIDetector;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.legacycore.LegacyVCIDetector;
import com.draronex.legacycore.USBLegacyVCIChannel;
import com.draronex.legacycore.UsbDeviceManager;
import com.draronex.legacycore.VDISocketLegacyVCIChannel;
import com.draronex.settings.ApplicationEnvironmentBuilder;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves both as the single listener that managers, service clients and detectors report to and as
 * the dispatcher that forwards those reports to the listeners held in callbacks, which is why it
 * implements the same callback interface it fans out.
 */
public class ApplicationContext extends MachineBase implements IApplicationContextCallback, VCIDetector.IVCIDetectorEventListener ,IUsbstateListener, ISocketConnectState{
    /**
     * Assigned at the very start of the constructor, so it points at the most recently built
     * instance and is already visible while the managers below are still being created; it is null
     * before the first construction.
     */
    private static ApplicationContext applicationContext;
    /**
     * Private constant read only through isUseDummyDavm(); initDAVMSystem builds the dummy client
     * without consulting it.
     */
    private static final boolean USE_DUMMY_DAVM = true;
    private Context context;
    private ApplicationEnvironmentBuilder environmentBuilder;
    /**
     * Assigned in onStart after the RPC, DAVM, download and package-manager clients are
     * initialised; null until the first onStart.
     */
    private DiagnosticPackageRunner diagnosticPackageRunner;
    /**
     * Listener list shared by every dispatch method; being copy-on-write, each for-each loop
     * iterates a stable snapshot even when a listener adds or removes itself during a callback.
     */
    private List<IApplicationContextCallback> callbacks;
    private SessionManager sessionManager;
    private ProfileSyncManager profileSyncManager;
    private ApplicationUpdater applicationUpdater;
    private UIPackageUpdater uiPackageUpdater;
    private DiagnosticPackageUpdater diagnosticPackageUpdater;
    private MaintainDocManager maintainDocManager;
    private AppManager appManager;
    private AppDownloadAndInstaller appDownloadAndInstaller;
    private DiagnosticPackageUpdaterManager diagnosticPackageUpdaterManager;
    private UIPackageInstaller uiPackageInstaller;
    private VINDatabaseManager vinDatabaseManager;
    private VehicleDatabaseManager vehicleDatabaseManager;
    private LocalPackageManager localPackageManager;
    private BluetoothWatcher bluetoothWatcher;
    private LocationReporter locationReporter;
    /**
     * Assigned in onStart rather than in the constructor, so it stays null until then.
     */
    private ReportDataUploader reportDataUploader;
    private VINDatabaseUpgrader vinDatabaseUpgrader;
    private VehicleDatabaseUpgrader vehicleDatabaseUpgrader;
    private ECUDataManager ecuDataManager;
    private AdasManager mAdasManager;
    private ThirdServiceManager mThirdServiceManager;
    private AreaAllowInfoMgr mAreaAllowInfoMgr;
    private BLeVCIScanner bLeVCIScanner;
    private LegacyVCIDetector legacyVCIDetector;
    private EmbededUIManager embededUIManager;
    private LocalPackageCache localPackageCache;
    private VCIFirmwareUpgradeManager vciFirmwareUpgradeManager;
    private DiagConfigManager diagnosticConfigManager;
    private ElectricQuantityManager batteryManager;
    private BinFileLocalManage binLocalManage;
    private NetworkInterfaceManager networkInterfaceManager;
    private IDMManager bindIBMManager;
    private BoschVdiManager boschVdiManager;
    private ApplicationDevice applicationDevice;
    private BpicManager bpicManager;

    /**
     * Builds the managers so that each one is created after any object it receives, for example
     * appManager before appDownloadAndInstaller. Several managers receive this as their context or
     * callback while construction is still running, and fields assigned later in this constructor
     * are still null at that point.
     */
    public ApplicationContext(ApplicationEnvironmentBuilder environmentBuilder) {
        applicationContext = this;
        this.environmentBuilder = environmentBuilder;
        context = environmentBuilder.getContext();
        callbacks = new CopyOnWriteArrayList<IApplicationContextCallback>();

        sessionManager = new SessionManager(environmentBuilder);
        profileSyncManager = new ProfileSyncManager(environmentBuilder.getEnvironment());
        applicationUpdater = new ApplicationUpdater(environmentBuilder);
        uiPackageUpdater = new UIPackageUpdater(environmentBuilder.getEnvironment(), context);
        diagnosticPackageUpdater = new DiagnosticPackageUpdater(environmentBuilder.getEnvironment());
        maintainDocManager = new MaintainDocManager(environmentBuilder.getEnvironment());
        appManager = new AppManager(context);
        // appManager must already exist here because the installer is handed it along with this as
        // its callback.
        appDownloadAndInstaller = new AppDownloadAndInstaller(context, appManager, this);

        //in debug mode, use external storage.
        String diagnosticPackageCacheDir;
        String vinDatabaseDir;
        String vehicleDatabaseDir;
        // All three directories follow the same debug flag. In a debug environment the package
        // cache, the VIN database and the vehicle database all resolve to external storage, and
        // otherwise all three resolve to the internal locations.
        if (environmentBuilder.getEnvironment().isDebug()) {
            diagnosticPackageCacheDir = DiagnosticPackageFileManager.getDownloadPackageCacheFromExternalStorage(context);
            vinDatabaseDir = VINDatabaseFileManager.getExternalStorageDatabaseDir(context);
            vehicleDatabaseDir = VehicleDatabaseFileManager.getExternalStorageDatabaseDir(context);
        } else {
            diagnosticPackageCacheDir = DiagnosticPackageFileManager.getDownloadPackageCacheDir(context);
            vinDatabaseDir = VINDatabaseFileManager.getDatabaseDir(context);
            vehicleDatabaseDir = VehicleDatabaseFileManager.getDatabaseDir(context);
        }
        // Receives this as owner and the cache directory picked above; its state events reach
        // updaterStateChange and the related methods only after onStart registers this as a state
        // listener.
        diagnosticPackageUpdaterManager = new DiagnosticPackageUpdaterManager(this, diagnosticPackageCacheDir);
        uiPackageInstaller = new UIPackageInstaller(context, this.environmentBuilder.getEnvironment().getSettings());
        vinDatabaseManager = new VINDatabaseManager(vinDatabaseDir);
        vehicleDatabaseManager = new VehicleDatabaseManager(context, vehicleDatabaseDir);
        // Its install outcomes are fed back through notifyInstallResult in onPMInstallCompleted
        // and onPMBatchInstallCompleted. The boolean it returns decides how listeners hear about
        // the install.
        localPackageManager = new LocalPackageManager(this, this);
        bluetoothWatcher = new BluetoothWatcher(context, this);
        locationReporter = new LocationReporter(this.environmentBuilder);
        vinDatabaseUpgrader = new VINDatabaseUpgrader(this);
        vehicleDatabaseUpgrader = new VehicleDatabaseUpgrader(this);
        ecuDataManager = new ECUDataManager(this);
        mAdasManager = new AdasManager(this.environmentBuilder.getEnvironment());
        mThirdServiceManager = new ThirdServiceManager(this.environmentBuilder.getEnvironment());
        mAreaAllowInfoMgr = new AreaAllowInfoMgr(this.environmentBuilder.getEnvironment());
        // init the BLE
        BlueClient.getInstance().init(context);
        // Built only after the shared BlueClient instance has been initialised with the context on
        // the line above.
        bLeVCIScanner = new BLeVCIScanner(this);
        // Only reads the settings here; detection reports reach this context once onStart adds it
        // as event listener and calls start.
        legacyVCIDetector = new LegacyVCIDetector(context, this.environmentBuilder.getEnvironment().getSettings());
        embededUIManager = new EmbededUIManager(this);
        localPackageCache = new LocalPackageCache(this);
        vciFirmwareUpgradeManager = new VCIFirmwareUpgradeManager(this);
        diagnosticConfigManager = new DiagConfigManager(this);
        batteryManager = new ElectricQuantityManager(this);
        binLocalManage = new BinFileLocalManage(this);
        networkInterfaceManager = new NetworkInterfaceManager(context);
        bindIBMManager = new IDMManager(this,this);
        boschVdiManager = new BoschVdiManager(this.environmentBuilder.getEnvironment());
        applicationDevice = new ApplicationDevice(this,this);
        bpicManager=new BpicManager(this);

    }


    /**
     * Returns the instance stored by the most recent constructor call, or null if none has been
     * built yet.
     */
    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Idempotent: a second call while the client exists neither creates nor reconnects one. The
     * connection is reported back through onServiceConnected, which matches the client by its
     * name.
     */
    private void initRPCSystem() {
        if (rpcService == null) {
            rpcService = new RPCSystemServiceClient(context, this);
            rpcService.connect();
        }
    }



    /**
     * Disconnects and drops the client so the next initRPCSystem builds a fresh one; a no-op when
     * no client exists.
     */
    private void deinitRPCSystem() {
        if (rpcService != null) {
            rpcService.disconnect();
            rpcService = null;
        }
    }

    /**
     * Unlike the other init methods, connect runs on every call, not only on first creation, so a
     * second call while the client exists calls connect on it again. The dummy service is built
     * first because the client is handed that service's implementation object.
     */
    private void initDAVMSystem() {
        if (davmDummyServiceClient == null) {
            davmDummyService = new DAVMDummyService(context);
            davmDummyServiceClient = new DAVMDummyServiceClient(context, this, davmDummyService.getServiceImpl());
        }
        davmDummyServiceClient.connect();
    }

    /**
     * The client is stopped and disconnected before the dummy service it was built on is
     * destroyed. davmDummyService keeps its reference, but the next initDAVMSystem replaces it,
     * because the null client triggers a fresh build.
     */
    private void deinitDAVMSystem() {
        if (davmDummyServiceClient != null) {
            davmDummyServiceClient.stop(true);
            davmDummyServiceClient.disconnect();
            davmDummyServiceClient = null;
            davmDummyService.destroy();
        }
    }

    /**
     * Same create-once pattern as initRPCSystem; results from a client with this name are routed
     * by onServiceResult.
     */
    private void initDownloadSystem() {
        if (downloadService == null) {
            downloadService = new DownloadServiceClient(context, this);
            downloadService.connect();
        }
    }

    private void deinitDownloadSystem() {
        if (downloadService != null) {
            downloadService.disconnect();
            downloadService = null;
        }
    }

    /**
     * onPMReady calls setCulture on this field without a null check, so it relies on this method
     * having run first, as onStart ensures.
     */
    private void initDiagnosticPackageManager() {
        if (diagnosticPackageManager == null) {
            diagnosticPackageManager = new DiagnosticPackageManager(context, this);
        }
    }

    /**
     * dispose runs before the field is cleared, so the next initDiagnosticPackageManager builds a
     * new instance instead of reusing a disposed one.
     */
    private void deinitDiagnosticPackageManager() {
        if (diagnosticPackageManager != null) {
            diagnosticPackageManager.dispose();
            diagnosticPackageManager = null;
        }
    }

    /**
     * Set by initRPCSystem and cleared by deinitRPCSystem, so it is null before onStart and after
     * onStop.
     */
    private RPCSystemServiceClient rpcService;
    private DAVMDummyService davmDummyService;
    private DAVMServiceClient davmService;
    /**
     * Rebuilt whenever the DAVM client disconnects while running, and cleared by deinitDAVMSystem.
     */
    private DAVMDummyServiceClient davmDummyServiceClient;
    /**
     * Null outside the window between initDownloadSystem in onStart and deinitDownloadSystem in
     * onStop.
     */
    private DownloadServiceClient downloadService;
    private DiagnosticPackageManager diagnosticPackageManager;

    public Context getContext() {
        return context;
    }

    public ApplicationEnvironmentBuilder getEnvironmentBuilder() {
        return environmentBuilder;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public ProfileSyncManager getProfileSyncManager() {
        return profileSyncManager;
    }

    public ApplicationUpdater getApplicationUpdater() {
        return applicationUpdater;
    }

    public UIPackageUpdater getUiPackageUpdater() {
        return uiPackageUpdater;
    }

    public DiagnosticPackageUpdater getDiagnosticPackageUpdater() {
        return diagnosticPackageUpdater;
    }

    public DiagnosticPackageUpdaterManager getDiagnosticPackageUpdaterManager() {
        return diagnosticPackageUpdaterManager;
    }

    public UIPackageInstaller getUiPackageInstaller() {
        return uiPackageInstaller;
    }

    /**
     * Returns null before onStart and after onStop, because initRPCSystem and deinitRPCSystem own
     * this field.
     */
    public RPCSystemServiceClient getRpcService() {
        return rpcService;
    }

    public DAVMServiceClient getDavmService() {
        return davmService;
    }

    /**
     * Returns the dummy DAVM client that onStart builds; after onStop it is null until the next
     * start.
     */
    public DAVMDummyServiceClient getDavmDummyService() {
        return davmDummyServiceClient;
    }

    public DownloadServiceClient getDownloadService() {
        return downloadService;
    }

    /**
     * Null before onStart and after onStop; onPMReady depends on it being set.
     */
    public DiagnosticPackageManager getDiagnosticPackageManager() {
        return diagnosticPackageManager;
    }

    /**
     * Null until the first onStart. onStop does not clear the field, so a stopped context still
     * returns the last runner it created.
     */
    public DiagnosticPackageRunner getDiagnosticPackageRunner() {
        return diagnosticPackageRunner;
    }

    public VINDatabaseManager getVinDatabaseManager() {
        return vinDatabaseManager;
    }

    public VehicleDatabaseManager getVehicleDatabaseManager() {
        return vehicleDatabaseManager;
    }

    public VINDatabaseUpgrader getVinDatabaseUpgrader() {
        return vinDatabaseUpgrader;
    }

    public VehicleDatabaseUpgrader getVehicleDatabaseUpgrader() {
        return vehicleDatabaseUpgrader;
    }

    public MaintainDocManager getMaintainDocManager() {
        return maintainDocManager;
    }

    public AppManager getAppManager() {
        return appManager;
    }

    public AppDownloadAndInstaller getAppDownloadAndInstaller() {
        return appDownloadAndInstaller;
    }

    public LocalPackageManager getLocalPackageManager() {
        return localPackageManager;
    }

    public LocationReporter getLocationReporter() {
        return locationReporter;
    }

    /**
     * Null until the first onStart, since the uploader is created there rather than in the
     * constructor.
     */
    public ReportDataUploader getReportDataUploader() {
        return reportDataUploader;
    }

    public ECUDataManager getEcuDataManager() {
        return ecuDataManager;
    }

    public AdasManager getAdasManager() {
        return mAdasManager;

    }

    public AreaAllowInfoMgr getAreaAllowInfoMgr() {
        return mAreaAllowInfoMgr;
    }

    public ThirdServiceManager getThirdServiceManager() {
        return mThirdServiceManager;
    }

    public BLeVCIScanner getBLeVCIScanner() {
        return bLeVCIScanner;
    }

    public LegacyVCIDetector getLegacyVCIDetector() {
        return legacyVCIDetector;
    }

    public EmbededUIManager getEmbededUIManager() {
        return embededUIManager;
    }

    public LocalPackageCache getLocalPackageCache() {
        return localPackageCache;
    }

    public VCIFirmwareUpgradeManager getVciFirmwareUpgradeManager() {
        return vciFirmwareUpgradeManager;
    }

    public DiagConfigManager getDiagnosticConfigManager() {
        return diagnosticConfigManager;
    }

    public BinFileLocalManage getBinLocalManage() { return binLocalManage; }

    public NetworkInterfaceManager getNetworkInterfaceManager() {
        return networkInterfaceManager;
    }

    /**
     * The manager is stored in the field batteryManager but exposed under this name.
     */
    public ElectricQuantityManager getElectricQuantityManager() {
        return batteryManager;
    }

    public IDMManager getIBMManager() {
        return bindIBMManager;
    }

    public BoschVdiManager getBoschVdiManager(){
        return boschVdiManager;
    }

    public ApplicationDevice getApplicationDevice() {
        return applicationDevice;
    }

     public  BpicManager getBpicManager(){
        return bpicManager;
    }

    /**
     * The synchronized block makes the contains check and the add one step, so two threads
     * registering the same listener cannot both add it. Null and already registered listeners are
     * ignored.
     */
    public void addApplicationContextListener(IApplicationContextCallback callback) {
        synchronized (callbacks) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    /**
     * Null and unregistered listeners are ignored. Because the list is copy-on-write, a dispatch
     * already in progress still reaches a listener removed mid-loop.
     */
    public void removeApplicationContextListener(IApplicationContextCallback callback) {
        synchronized (callbacks) {
            if (callback != null && callbacks.contains(callback)) {
                callbacks.remove(callback);
            }
        }
    }

    /**
     * Registers this context and the session-dependent managers as listeners before any component
     * is started, so events a component emits while starting reach their receivers. The service
     * clients are initialised next, and the runner and the report uploader are created after them.
     */
    @Override
    protected void onStart() {
        sessionManager.addSessionListener(this);
        profileSyncManager.addProfileSyncListener(this);
        applicationUpdater.addAppUpdaterListener(this);
        uiPackageUpdater.addUIUpdaterListener(this);
        diagnosticPackageUpdater.addDiagnosticUpdaterListener(this);
        diagnosticPackageUpdaterManager.addStateListener(this);
        locationReporter.addLocationReporterListener(this);
        maintainDocManager.addMaintainDocListener(this);
        ecuDataManager.addEventListener(this);
        boschVdiManager.addEventListener(this);
        boschVdiManager.init(this);

        // These managers follow session events themselves, so they are attached to sessionManager
        // before it starts.
        sessionManager.addSessionListener(diagnosticPackageUpdater);
        sessionManager.addSessionListener(profileSyncManager);
        sessionManager.addSessionListener(applicationUpdater);
        sessionManager.addSessionListener(uiPackageUpdater);
        sessionManager.addSessionListener(maintainDocManager);
        sessionManager.addSessionListener(locationReporter);


        localPackageCache.start();
        sessionManager.start();
        profileSyncManager.start();
        applicationUpdater.start();
        uiPackageUpdater.start();
        diagnosticPackageUpdater.start();
        appManager.start();
        locationReporter.start();
        appDownloadAndInstaller.start();
        localPackageManager.start();
        bluetoothWatcher.start();
        // USB device handling is initialised with the context here and closed again near the end
        // of onStop.
        UsbDeviceManager.getInstance().init(context);

        // The runner is built only after the four service clients are initialised. The two setters
        // then make this context its front-end callback for diagnostic and USB traffic.
        initRPCSystem();
        initDAVMSystem();
        initDownloadSystem();
        initDiagnosticPackageManager();
        diagnosticPackageRunner = new DiagnosticPackageRunner(this, this);
        diagnosticPackageRunner.setDiagnosticToFrontEndCallback(this);
        diagnosticPackageRunner.setUsbToFrontEndCallback(this);

        // The uploader is created, attached to sessionManager after that manager has already
        // started, and then started itself.
        reportDataUploader = new ReportDataUploader(this);
        sessionManager.addSessionListener(reportDataUploader);
        reportDataUploader.start();
        vinDatabaseUpgrader.start();
        vehicleDatabaseUpgrader.start();

        environmentBuilder.getEnvironment().getSettings().getModelProfile().getBleVCI().booleanValue();

        // The listener is added before start, so the detector's attach and detach reports reach
        // onVCIAttached and onVCIDetached from its first detection.
        legacyVCIDetector.addEventListener(this);
        legacyVCIDetector.start();
        diagnosticConfigManager.start();
        binLocalManage.start();
        bindIBMManager.start();
        applicationDevice.start();
        bpicManager.start();
        bpicManager.Init(5000);


    }

    /**
     * Detaches and stops the legacy detector first, so it stops reporting channels to this context
     * before the rest is torn down. It then unregisters listeners before stopping each component,
     * and disconnects the service clients last. It relies on a prior onStart, because
     * reportDataUploader is only created there and is stopped below without a check.
     */
    @Override
    protected void onStop() {
        legacyVCIDetector.removeEventListener(this);
        legacyVCIDetector.stop();

        sessionManager.removeSessionListener(this);
        profileSyncManager.removeProfileSyncListener(this);
        applicationUpdater.removeAppUpdaterListener(this);
        uiPackageUpdater.removeUIUpdaterListener(this);
        diagnosticPackageUpdater.removeDiagnosticUpdaterListener(this);
        diagnosticPackageUpdaterManager.removeStateListener(this);
        // The updater manager's schedule is stopped here along with removing its state listener.
        diagnosticPackageUpdaterManager.stopSchedule();
        locationReporter.removeLocationReporterListener(this);
        maintainDocManager.removeMaintainDocListener(this);
        ecuDataManager.removeEventListener(this);

        sessionManager.removeSessionListener(diagnosticPackageUpdater);
        sessionManager.removeSessionListener(profileSyncManager);
        sessionManager.removeSessionListener(applicationUpdater);
        sessionManager.removeSessionListener(uiPackageUpdater);
        sessionManager.removeSessionListener(maintainDocManager);
        sessionManager.removeSessionListener(locationReporter);
        sessionManager.removeSessionListener(reportDataUploader);

        sessionManager.stop();
        profileSyncManager.stop();
        applicationUpdater.stop();
        uiPackageUpdater.stop();
        diagnosticPackageUpdater.stop();
        maintainDocManager.stop();
        appManager.stop();
        appDownloadAndInstaller.stop();
        localPackageManager.stop();
        bluetoothWatcher.stop();
        locationReporter.stop();
        reportDataUploader.stop();
        vinDatabaseUpgrader.stop();
        vehicleDatabaseUpgrader.stop();
        ecuDataManager.stop();
        mAdasManager.stop();
        mAreaAllowInfoMgr.stop();
        localPackageCache.stop();
        UsbDeviceManager.getInstance().close();

        // The service clients are torn down only after every manager above has stopped.
        deinitRPCSystem();
        deinitDAVMSystem();
        deinitDownloadSystem();
        deinitDiagnosticPackageManager();

        DeviceCompat.getApplicationModel(context);
        // The BLE scanner is stopped only when the model profile enables BLE VCI.
        if (environmentBuilder.getEnvironment().getSettings().getModelProfile().getBleVCI()) {
            bLeVCIScanner.stop();
        }
        diagnosticConfigManager.stop();
        batteryManager.stop();
        binLocalManage.stop();
        bindIBMManager.stop();
        applicationDevice.stop();
        bpicManager.stop();
    }

    /**
     * Shows the forwarding pattern used by most dispatch methods here. Each listener is called in
     * registration order, and any exception it throws is swallowed, so one failing listener
     * neither stops the loop nor reaches the component that raised the event.
     */
    @Override
    public void checkApplicationCompleted(OperatingResult<CheckAppVersionServiceResult> operatingResult, boolean isForceUpdate) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.checkApplicationCompleted(operatingResult, isForceUpdate);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The updater manager receives the package list before listeners do. A null result is passed
     * on as null rather than dereferenced, so a failed check still reaches the listeners.
     */
    @Override
    public void checkDiagnosticCompleted(OperatingResult<List<UpdateSoftWithSecurity>> operatingResult) {
        diagnosticPackageUpdaterManager.addDiagnosisPackages(operatingResult == null ? null : operatingResult.Result);
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.checkDiagnosticCompleted(operatingResult);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void syncCompleted(boolean successed) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.syncCompleted(successed);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void loginCompleted(OperatingResult<LoginServiceResult> operatingResult) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.loginCompleted(operatingResult);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The UI check arrives as a StateResult, not an OperatingResult like the application and
     * diagnostic checks, and is forwarded as is.
     */
    @Override
    public void checkUICompleted(StateResult<UIVersionModel> operatingResult) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.checkUICompleted(operatingResult);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps the client's name to an environment availability flag before listeners are told, so a
     * listener that checks the environment on connect sees the service available. Names must match
     * exactly: a client named DAVMDummyServiceClient sets nothing here and is only forwarded.
     */
    @Override
    public void onServiceConnected(ClientBaseImpl<?, ?> serviceClient) {
        switch (serviceClient.getName()){
            case "DownloadServiceClient":
                environmentBuilder.getEnvironment().setDownloadServiceAvailable(true);
                break;
            case "RPCServiceClient":
                environmentBuilder.getEnvironment().setRpcServiceAvailable(true);
                break;
            case "DAVMServiceClient":
                environmentBuilder.getEnvironment().setDavmServiceAvailable(true);
                break;
        }
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onServiceConnected(serviceClient);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Availability flags are cleared only when isRunning() is false, so while running, a dropped
     * download or RPC client leaves its flag set. A DAVM client dropped while running is rebuilt
     * through deinitDAVMSystem and initDAVMSystem, and the runner is then given the davmService
     * field.
     */
    @Override
    public void onServiceDisconnected(ClientBaseImpl<?, ?> serviceClient) {
        switch (serviceClient.getName()){
            case "DownloadServiceClient":
                if (!isRunning()) {
                    environmentBuilder.getEnvironment().setDownloadServiceAvailable(false);
                }
                break;
            case "RPCServiceClient":
                if (!isRunning()) {
                    environmentBuilder.getEnvironment().setRpcServiceAvailable(false);
                }
                break;
            case "DAVMServiceClient":
                if (!isRunning()) {
                    environmentBuilder.getEnvironment().setDavmServiceAvailable(false);
                } else {
                    deinitDAVMSystem();
                    initDAVMSystem();
                    diagnosticPackageRunner.setDavmService(davmService);
                }
                break;
        }
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onServiceDisconnected(serviceClient);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Routes results by client name. Diagnosis-package download progress goes only to the updater
     * manager, and DAVM results go only to the runner, each returning before the listener loop.
     * Other download services, and DAVM results that arrive before the runner exists, fall through
     * to every listener.
     */
    @Override
    public void onServiceResult(ClientBaseImpl<?, ?> serviceClient, ServiceInvokeNotification response) {
        switch (serviceClient.getName()) {
            case "DownloadServiceClient":
                // The cast assumes that any response from a client named DownloadServiceClient is
                // a DownloadNotification; any other type throws ClassCastException here.
                DownloadNotification notification = (DownloadNotification) response;
                if (notification.getServiceName().equals("downloadDiagnosisPackage")) {
                    // Any non-zero error code records the UpdatePackageErr event, yet the
                    // notification is still passed to the updater manager afterwards.
                    if(notification.getErrorCode() != 0){
                        UMengHelper.onEvent(UMengEvent.UpdatePackageErr);
                    }
                    diagnosticPackageUpdaterManager.notifyDownloadProgress(notification);
                    return;
                }
                break;
            case "DAVMServiceClient":
                if (diagnosticPackageRunner != null) {
                    diagnosticPackageRunner.onDiagnosticServiceResult(serviceClient, response);
                    return;
                }
                break;
        }
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onServiceResult(serviceClient, response);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The dpack flag and the culture from the user profile are both set before listeners run, so a
     * listener reacting to readiness sees the service marked available.
     */
    @Override
    public void onPMReady() {
        environmentBuilder.getEnvironment().setDpackServiceAvailable(true);
        diagnosticPackageManager.setCulture(environmentBuilder.getEnvironment().getSettings().getUserProfile().getCulture());
        localPackageCache.getCacheObject();
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onPMReady();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clears the dpack flag whether or not the machine is running, unlike the service-disconnect
     * handlers, which check isRunning().
     */
    @Override
    public void onPMDisconnect() {
        environmentBuilder.getEnvironment().setDpackServiceAvailable(false);
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onPMDisconnect();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Routes by invoke id: DiagnosticPackageRunner sets the running package, DiagPackagePreRun
     * sets the package info, FindLinkMenuPack is dropped, and LocalPackageCache goes to the cache;
     * any other id is broadcast. The first three apply only when the runner exists; otherwise they
     * reach the cache check and, not matching it, are broadcast. getInvokeId() is dereferenced
     * directly, so it must be non-null.
     */
    @Override
    public void onPMGetPackageInfo(DiagnosticPackageInfo packageInfo, DiagnosticPackageServiceNotification notification) {
        if (notification.getInvokeId().equals("DiagnosticPackageRunner")) {
            if (diagnosticPackageRunner != null) {
                diagnosticPackageRunner.setRunningPackage(packageInfo);
                return;
            }
        }
        if (notification.getInvokeId().equals("DiagPackagePreRun")) {
            if (diagnosticPackageRunner != null) {
                diagnosticPackageRunner.setPackageInfo(packageInfo);
                return;
            }
        }
        if (notification.getInvokeId().equals("FindLinkMenuPack")) {
            if (diagnosticPackageRunner != null) {
                return;
            }
        }
        if (notification.getInvokeId().equals("LocalPackageCache")) {
            localPackageCache.onPMGetPackageInfo(notification);
        } else {
            for (IApplicationContextCallback callback : callbacks) {
                try {
                    callback.onPMGetPackageInfo(packageInfo, notification);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onPMGetPackageTree(DiagnosticPackageMenuNode menuNode, DiagnosticPackageServiceNotification notification) {
        // The cache is offered the notification first; a true return means the cache handled it,
        // and listeners never see it.
        if (localPackageCache.onPMGetPackageTree(notification)) {
            return;
        }
        // Unlike the other dispatch loops, this one prints the stack trace of an exception thrown
        // by a listener.
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onPMGetPackageTree(menuNode, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A result claimed by localPackageManager or by the updater manager reaches listeners with
     * successed forced to false, while errorCode and errorText are unchanged. Example: a
     * successful local install makes localPackageManager return true, so the cache is invalidated,
     * the updater manager then receives false, and listeners also see false.
     */
    @Override
    public void onPMInstallCompleted(String codeNo, boolean successed, int errorCode, String errorText) {
        if (localPackageManager.notifyInstallResult(codeNo, successed, errorCode, errorText)) {
            if (successed) {
                localPackageCache.invalidate();
            }
            successed = false;
        }
        if (diagnosticPackageUpdaterManager.notifyInstallResult(codeNo, successed, errorCode, errorText)) {
            successed = false;
        }

        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onPMInstallCompleted(codeNo, successed, errorCode, errorText);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only a successful uninstall updates the cache and the updater manager. If checkIsDelPackage
     * reports the package, listeners are not told. Failed uninstalls always reach them.
     */
    @Override
    public void onPMUninstallCompleted(String codeNo, boolean successed, int errorCode, String errorText) {
        if (successed) {
            localPackageCache.packageUninstalled(codeNo);

            diagnosticPackageUpdaterManager.notifyUninstallResult(codeNo);
            if(diagnosticConfigManager.checkIsDelPackage(codeNo)){
                return;
            }
        }

        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onPMUninstallCompleted(codeNo, successed, errorCode, errorText);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPMBatchInstallCompleted(DiagnosticPackageInstallerEventArguments installerEventArguments) {
        // The cache is invalidated only when the batch ends with error code 0 and a total above
        // zero, so a total of 0 leaves it intact. This runs before localPackageManager is asked,
        // so it applies even when that manager consumes the event and listeners are skipped.
        if (installerEventArguments.getErrorCode() == 0) {
            if (installerEventArguments.getTotal() > 0) {
                localPackageCache.invalidate();
            }
        }

        if (localPackageManager.notifyInstallResult(installerEventArguments)) {
            return;
        }

        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onPMBatchInstallCompleted(installerEventArguments);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPMBatchInstallPreparing(DiagnosticPackageInstallerEventArguments args) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onPMBatchInstallPreparing(args);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPMBatchInstallProgress(DiagnosticPackageInstallerEventArguments args) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onPMBatchInstallProgress(args);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void updaterStateChange(DiagnosticPackageUpdaterManager.RemotePackageState state) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.updaterStateChange(state);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void updaterBatchStateChange(List<DiagnosticPackageUpdaterManager.RemotePackageState> states) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.updaterBatchStateChange(states);
            } catch (Exception e) {
            }
        }
    }

    /**
     * When the config manager has a non-empty filter, listeners receive a new list without the
     * packages that checkIsDelPackage flags, and the caller's list is untouched. Example: states
     * for A, B and C with B flagged give listeners A and C. A null or empty filter passes the list
     * through unchanged.
     */
    @Override
    public void updaterStateListPrepared(List<DiagnosticPackageUpdaterManager.RemotePackageState> states) {
        if (diagnosticConfigManager.getDiagsFilter() != null && diagnosticConfigManager.getDiagsFilter().size() > 0) {
            List<DiagnosticPackageUpdaterManager.RemotePackageState> states_copy = new ArrayList<>();
            for (DiagnosticPackageUpdaterManager.RemotePackageState state : states) {
                if (!diagnosticConfigManager.checkIsDelPackage(state.getRemotePackage().CodeNo)) {
                    states_copy.add(state);
                }
            }
            states = states_copy;
        }

        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.updaterStateListPrepared(states);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The percentage is forwarded exactly as received; no range check is applied here.
     */
    @Override
    public void onVCIFirmwareUpgradeProgressChanged(int percentage) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onVCIFirmwareUpgradeProgressChanged(percentage);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onZooFirmwareUpgradeProgressChanged(int percentage) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onZooFirmwareUpgradeProgressChanged(percentage);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDiagnosticMessageArrived(DiagnosticMessage diagMessage) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onDiagnosticMessageArrived(diagMessage);
            } catch (Exception e) {
            }
        }
    }

    /**
     * dataBuffer is passed by reference, so every listener receives the same array, and a change
     * made by one listener is visible to the next.
     */
    @Override
    public void onDiagnosticUserMessageArrived(int subSystemTag, int messageId, byte[] dataBuffer) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onDiagnosticUserMessageArrived(subSystemTag, messageId, dataBuffer);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onMaintainDocPrepared(MaintainDocManager.MaintainDocEventArguments args) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onMaintainDocPrepared(args);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDownloadAndInstallAppStateChanged(AppDownloadAndInstallState state) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onDownloadAndInstallAppStateChanged(state);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onLocalPackageCopyInstallStateChanged(LocalPackageManager.LocalPackageManageEvent arg) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onLocalPackageCopyInstallStateChanged(arg);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBluetoothStateChanged(int state) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onBluetoothStateChanged(state);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onReportLocationCompleted(boolean successed) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onReportLocationCompleted(successed);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Mirrors onServiceConnected for the dummy clients, except that the DAVM entry matches the
     * name DAVMDummyServiceClient.
     */
    @Override
    public void onDummyServiceConnected(DummyClientBaseImpl serviceClient) {
        switch (serviceClient.getName()){
            case "DownloadServiceClient":
                environmentBuilder.getEnvironment().setDownloadServiceAvailable(true);
                break;
            case "RPCServiceClient":
                environmentBuilder.getEnvironment().setRpcServiceAvailable(true);
                break;
            case "DAVMDummyServiceClient":
                environmentBuilder.getEnvironment().setDavmServiceAvailable(true);
                break;
        }
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onDummyServiceConnected(serviceClient);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Like onServiceDisconnected, it clears a flag only when isRunning() is false, but a dummy
     * DAVM disconnect while running only forwards the event; no rebuild happens here.
     */
    @Override
    public void onDummyServiceDisconnected(DummyClientBaseImpl serviceClient) {
        switch (serviceClient.getName()){
            case "DownloadServiceClient":
                if (!isRunning()) {
                    environmentBuilder.getEnvironment().setDownloadServiceAvailable(false);
                }
                break;
            case "RPCServiceClient":
                if (!isRunning()) {
                    environmentBuilder.getEnvironment().setRpcServiceAvailable(false);
                }
                break;
            case "DAVMDummyServiceClient":
                if (!isRunning()) {
                    environmentBuilder.getEnvironment().setDavmServiceAvailable(false);
                }
                break;
        }
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onDummyServiceDisconnected(serviceClient);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same routing as onServiceResult, minus the error event: diagnosis-package downloads go to
     * the updater manager, and dummy DAVM results go to onDummyDiagnosticServiceResult on the
     * runner.
     */
    @Override
    public void onDummyServiceResult(DummyClientBaseImpl serviceClient, ServiceInvokeNotification response) {
        switch (serviceClient.getName()) {
            case "DownloadServiceClient":
                DownloadNotification notification = (DownloadNotification) response;
                if (notification.getServiceName().equals("downloadDiagnosisPackage")) {
                    diagnosticPackageUpdaterManager.notifyDownloadProgress(notification);
                    return;
                }
                break;
            case "DAVMDummyServiceClient":
                if (diagnosticPackageRunner != null) {
                    diagnosticPackageRunner.onDummyDiagnosticServiceResult(serviceClient, response);
                    return;
                }
                break;
        }
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onDummyServiceResult(serviceClient, response);
            } catch (Exception e) {
            }
        }
    }

    /**
     * This and the ECU data callbacks below forward their results unchanged; they reach this
     * context because onStart registers it with ecuDataManager.
     */
    @Override
    public void onECUDataListFileCompleted(StateResult<ListFileResult> response) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onECUDataListFileCompleted(response);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onECUDataLocalBackupsCompleted(StateResult<EcuDataLocalModel> response) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onECUDataLocalBackupsCompleted(response);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onECUDataDownloadNotificationCompleted(StateResult<String> response) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onECUDataDownloadNotificationCompleted(response);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onECUDataUpdateNotificationCompleted(StateResult<String> response) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onECUDataUpdateNotificationCompleted(response);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onECUDataScoreCompleted(StateResult<UserScoreResult> response) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onECUDataScoreCompleted(response);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onECUDataFileDownloadStateChanged(DownloaderBase state, DownloadNotification notification) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onECUDataFileDownloadStateChanged(state, notification);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onECUQCDataListFileCompleted(OperatingResult<ECUDataListResult> operatingResult) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onECUQCDataListFileCompleted(operatingResult);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCallBackBattery(BatteryEntity mBattery) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onCallBackBattery(mBattery);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCallback(IDMMappingModel ibmMappingModel) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onCallback(ibmMappingModel);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onScreenState(int state) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onScreenState(state);
            } catch (Exception e) {
            }
        }
    }

    /**
     * After each listener receives the result, a result whose isBin is false also calls
     * onChannelClosed with a fresh VDI socket channel named with an empty string, which broadcasts
     * that close to every listener. With three listeners the close is broadcast three times. A
     * listener that throws skips the close for its turn.
     */
    @Override
    public void onBindVdiResult(BindResult newResponse) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onBindVdiResult(newResponse);
                if(!newResponse.isBin){
                    onChannelClosed(new VDISocketLegacyVCIChannel(context, ""), null);
                }
            } catch (Exception e) {
            }
        }
    }


    @Override
    public void onUsbDevice(UsbDevice usbDevice, boolean onOff) {
        // Acts only on a device whose vendor id is 1155, product id 22336 and subclass 2; null or
        // any other device is ignored. onOff true announces a new USB channel as opened, and false
        // announces it as closed with a null reason. There is no try block here, so a listener
        // that throws stops delivery to the rest and the exception reaches the caller.
        if (usbDevice != null && usbDevice.getVendorId() == 1155 && usbDevice.getProductId() == 22336 && usbDevice.getDeviceSubclass() == 2) {
            USBLegacyVCIChannel channel = new USBLegacyVCIChannel(context, "USB");
            for (IApplicationContextCallback callback : callbacks) {
                if(onOff){
                    callback.onChannelOpened(channel);
                }else {
                    callback.onChannelClosed(channel,null);
                }
            }
        }
    }

    /**
     * Exposes the fixed USE_DUMMY_DAVM constant, which is true.
     */
    public boolean isUseDummyDavm() {
        return USE_DUMMY_DAVM;
    }

    @Override
    public void onChannelOpened(VCIChannelImpl channel) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onChannelOpened(channel);
            } catch (Exception e) {
            }
        }
    }

    /**
     * reason may be null: onBindVdiResult and onConnectState both call this with null.
     */
    @Override
    public void onChannelClosed(VCIChannelImpl channel, VCIDevice.ChannelCloseReason reason) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onChannelClosed(channel,reason);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onChannelChanged(VCIChannelImpl fromChannel, VCIChannelImpl toChannel) {
        for (IApplicationContextCallback callback : callbacks) {
            try {
                callback.onChannelChanged(fromChannel, toChannel);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only channels whose type equals channelType are announced, directly on each listener, and an
     * empty deviceList announces nothing. Example: channelType 2 with channels of types 2 and 3
     * opens only the first.
     */
    @Override
    public void onVCIAttached(int channelType, List<VCIChannelImpl> deviceList) {
        for (IApplicationContextCallback callback : callbacks) {
            for (VCIChannelImpl channel : deviceList) {
                try {
                    if (channelType == channel.getChannelType()) {
                        callback.onChannelOpened(channel);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * For each listener, channels matching channelType are closed on that listener. Then the first
     * channel of another type is broadcast as opened through onChannelOpened to every listener, so
     * this fallback open repeats once per registered listener. Example: two listeners, channels of
     * types 1 and 2, channelType 1: each listener gets one close and receives the type-2 open
     * twice.
     */
    @Override
    public void onVCIDetached(int channelType, List<VCIChannelImpl> deviceList) {
        for (IApplicationContextCallback callback : callbacks) {
            for (VCIChannelImpl channel : deviceList) {
                try {
                    if (channelType == channel.getChannelType()) {
                        callback.onChannelClosed(channel,null);
                    }
                } catch (Exception e) {
                }
            }

            for (VCIChannelImpl channel : deviceList) {
                try {
                    if (channelType != channel.getChannelType()) {
                        onChannelOpened(channel);
                        break;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A false state broadcasts a close for a fresh VDI socket channel, reads the legacy detector's
     * available channels and calls resumeImmediately. It then closes any VDI socket channel in
     * that list and re-announces every other channel as opened. A true state only broadcasts an
     * open for a new VDI socket channel with an empty name.
     */
    @Override
    public void onConnectState(boolean state) {
        Log.d("state", "state:" + state);
        if (!state) {
            onChannelClosed(new VDISocketLegacyVCIChannel(context, ""), null);
            List<VCIChannelImpl> channel = getLegacyVCIDetector().getAvailableChannels();
            getLegacyVCIDetector().resumeImmediately();
            for (VCIChannelImpl ch : channel) {
                if (ch instanceof VDISocketLegacyVCIChannel) {
                    ch.close();
                } else {
                    onChannelOpened(ch);
                }
            }
        } else {
            onChannelOpened(new VDISocketLegacyVCIChannel(context, ""));
        }
    }
}
