package com.peldatix;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.appcore.report.ReportDetailRecord;
import com.draronex.appcore.report.ReportManager;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.manager.FileSystem;
import com.draronex.diagnostic.fs.manager.UserMaintainFileStorage;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.fwcom.bt.ble.BlueClient;
import com.draronex.diagnostic.fwcom.bt.ble.ScanCallback;
import com.draronex.diagnostic.fwcom.io.ZipUtils;
import com.draronex.diagnostic.fwcom.media.CameraManager;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.diagnostic.fwcom.net.NetworkUtils;
import com.draronex.diagnostic.fwcom.wifi.WifiManager;
import com.draronex.diagnostic.fwcom.wifi.WifiScanner;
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
import org.json.JSONObject;

/**
 * Diagnostic application plugin. Handles page requests for Bluetooth, diagnostic reports,
 * Wi-Fi, camera media, storage nodes and barcode scanning, running the work on the
 * Cordova thread pool and replying to the page.
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin implements IDiagnosticApplicationPlugin, INetworkStateWatcherCallback {

    public static ApplicationContext applicationContext;
    private CameraManager cameraManager;

    public CordovaInterface myCordova;

    private MainThreadHandler mainThreadHandler;

    private DiagnosticApplication myApplication;

    /*
     * 登录
     */
    private void login(CallbackContext callback, JSONArray args) {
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
        JSONObject json = args.getJSONObject(0);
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
        myCordova.getThreadPool().submit(() -> applicationContext.getDiagnosticPackageRunner().getDiagnosticPath());
    }

    WifiManager wifiManager;
    private WifiScanner scanner;

    /*
     * 打开wifi系统
     */
    private void openWifiSystem(CallbackContext callback, JSONArray args) throws JSONException {
        returnNoResult(callback);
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
        boolean state = applicationContext.getDiagnosticPackageRunner().forceStop();
        callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, state ? "1" : "0"));
    }

    /*
     * 扫描二维码
     */
    private void scanBarcode(CallbackContext callback, JSONArray args) throws JSONException {
        int scanWidth = args.getInt(0);
        int scanHeight = args.getInt(1);

        // 请求扫描
        returnNoResult(callback);
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_WIDTH", scanWidth);
        intent.putExtra("SCAN_HEIGHT", scanHeight);
        startActivityForResult(intent, 1989);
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
}
