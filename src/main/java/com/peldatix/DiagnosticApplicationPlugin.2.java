package com.peldatix;
import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.database.AppFileHelper;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.diagnostic.fwcom.AdvancePermissionManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.diagnostic.fwcom.net.NetworkUtils;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.UIPackage;
import com.draronex.settings.UserProfile;
import com.draronex.xsettings.ui.MainSettingActivity;

import io.netty.util.internal.StringUtil;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class DiagnosticApplicationPlugin extends CordovaPlugin implements IDiagnosticApplicationPlugin,
        INetworkStateWatcherCallback {
    public static ApplicationContext applicationContext;
    public CordovaInterface myCordova;
    private DiagnosticApplication myApplication;
    private CallbackContext eventCallbackContext;
    private AdvancePermissionManager advancePermissionManager;
    private AtomicBoolean isPermissionRequesting; //是否为权限请求状态
    private boolean isShowPrivacyPolicy = false; //是否隐私协议弹框

    private void sendServerTime() {
        // "isNet" is true only when the environment reports the network available and the direct
        // check also passes.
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
        // "timeStamp" is the raw file text when present, otherwise the number -1.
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

    private void futureSystemDormancy(String futureDate) {
        // Only a positive integer sets stay-up; an empty, non-numeric, zero or negative value
        // clears it.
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

    private void sendData(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
    }

    private void responseException(Exception e) {
        try {
            org.json.JSONObject ret = new org.json.JSONObject();
            ret.put("code", "SEND_DATA");
            ret.put("data", e.getMessage());
            // Sent on the shared callback with keepCallback true, so that channel stays open.
            ret.put("flag", 20001);
            String retStr = ret.toString();

            retResult(DiagnosticApplication.callbackContext, retStr, true);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    private final Map<String, Method> executeMap = new HashMap<>();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Blocks the calling thread until the permission flag is cleared; the clearing has to
        // happen on another thread or this call never returns.
        while (isPermissionRequesting.get()) {
            //等待请求权限,空转..
        }
        // Without the storage write permission and with no privacy dialog pending, the process is
        // killed instead of dispatching the action.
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
                    // unknown name throws NoSuchMethodException, which is only logged, and execute
                    // still returns true, so the JavaScript side never gets a reply.
                    execMethod = this.getClass().getDeclaredMethod(action, CallbackContext.class, JSONArray.class);
                    execMethod.setAccessible(true);
                    // Each lookup is cached by action name, so reflection runs once per distinct
                    // action.
                    executeMap.put(action, execMethod);
                }

                if (execMethod != null) {
                    execMethod.invoke(this, callbackContext, args);
                }
            } catch (Exception e) {
                // Exceptions thrown by the invoked method also end up here, wrapped in
                // InvocationTargetException, and are swallowed.
                e.printStackTrace();
            }

        }
        return true;
    }

    private void agreesPrivacy(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        isPermissionRequesting = new AtomicBoolean(true);
        advancePermissionManager.request(myCordova.getActivity());
    }

    private void feedback(CallbackContext callbackContext, JSONArray args) {
        if (callbackContext == null) {
            return;
        }

        // Replies with status only, OK or ERROR, and no payload, then releases the callback.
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

    private void flowMonitoring(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);

        // A null args throws NullPointerException, which is caught only by execute. A missing flag
        // counts as false.
        if (Objects.requireNonNull(args).length() > 0) {
            try {
                org.json.JSONObject jsonObject = args.getJSONObject(0);
                boolean isAutoTransfUnit = !jsonObject.isNull("isAutoTransfUnit") && jsonObject.getBoolean("isAutoTransfUnit");
                applicationContext.getNetworkInterfaceManager()
                        .isAutoTransfUnit(isAutoTransfUnit)
                        .setRecycleTime(2000L)
                        .setNetworkSpeedListener(networkSpeed -> {
                            // Speed updates are pushed through the event channel, not through this
                            // action's callback.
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

    private void initJavascriptContext(CallbackContext callbackContext, JSONArray args) {

        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        // This callback is kept open and becomes the channel for every event sent by retResult.
        // Events sent before this call are dropped.
        pluginResult.setKeepCallback(true);
        eventCallbackContext = callbackContext;
        callbackContext.sendPluginResult(pluginResult);

        // The same callback is shared so that responseException can reach it.
        DiagnosticApplication.callbackContext = callbackContext;
    }

    private void checkUIPackage(CallbackContext callbackContext, JSONArray args) {
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String installed = getLocalNewestUI();
                if (TextUtils.isEmpty(installed)) {
                    // No local UI yet, so the embedded one is unpacked and installed.
                    installed = installEmbededUI();
                } else {
                    // Offline with a UI present, the embedded UI replaces it only if the settings
                    // record no UI version or the embedded version compares higher.
                    if (!myApplication.getEnvironment().isNetworkAvailable()) {
                        UIPackage settingsUiPackage = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUIPackage();
                        if (settingsUiPackage == null ||
                                TextUtils.isEmpty(settingsUiPackage.getVersionName()) ||
                                MiscUtils.numericVersionCompare(applicationContext.getEmbededUIManager()
                                        .getUIVserion(), settingsUiPackage.getVersionName()) > 0) {
                            installed = installEmbededUI();
                        }
                    } else {
                        // When the network is available, an empty string is returned even though a
                        // local UI exists.
                        installed = "";
                    }
                }
                // A null result is sent as an empty string.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, (TextUtils.isEmpty(installed) ? "" : installed));
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    private String installEmbededUI() {
        String installed;
        String unzipEmbededResult = applicationContext.getEmbededUIManager()
                .releaseEmbededUISync();


        // Returns the newest UI directory after a successful install, or "" if the install fails.
        if (applicationContext.getUiPackageInstaller()
                .install(unzipEmbededResult)) {
            installed = getLocalNewestUI();
        } else {
            installed = "";
        }
        return installed;
    }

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

    private void startXSettings(final CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            Intent intent = new Intent(myCordova.getActivity(), MainSettingActivity.class);
            ApplicationProfile applicationProfile = myApplication.getEnvironment().getSettings().getApplicationProfile(false);
            intent.putExtra("Cultures", JSON.toJSONString(applicationProfile.getModelProfile().getCultures()));
            intent.putExtra("UnitList", JSON.toJSONString(applicationProfile.getModelProfile().getUnitList()));
            intent.putExtra("Culture", applicationProfile.getUserProfile().getCulture());
            intent.putExtra("Unit", applicationProfile.getUserProfile().getUnit());
            // UiVerName is passed only when a UI package is recorded.
            if (applicationProfile.getUiPackage() != null) {
                intent.putExtra("UiVerName", applicationProfile.getUiPackage().getVersionName());
            }
            // 9568 is the request code that identifies this activity's result.
            myCordova.getActivity().startActivityForResult(intent, 9568);
        });

    }

    public void finishXSettings() {
        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent<String> javascriptEvent = new JavascriptEvent<>();
            javascriptEvent.setCode("EVENT_X_SETTINGS_FINISH");
            javascriptEvent.setData(null);
            retResult(javascriptEvent.toString(), true);
        });
    }


    private void getApplicationProfile(final CallbackContext callbackContext, JSONArray args) {
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // WriteMapNullValue writes null fields as explicit nulls instead of dropping
                    // them.
                    String result = JSON.toJSONString(getApplicationProfile(), SerializerFeature.WriteMapNullValue);
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, (TextUtils.isEmpty(result) ? "" : result));
                    callbackContext.sendPluginResult(pluginResult);
                } catch (Exception e) {
                    // On failure the error is only written to the profile file, and the callback
                    // gets no reply.
                    AppFileHelper.saveProfileFile("getApplicationProfile error>>>>"+e);
                }

            }
        });

    }

    private ApplicationProfile getApplicationProfile() {
        ApplicationProfile applicationProfile = myApplication.getEnvironment().getSettings()
                .getApplicationProfile(false);
        // The integrated flag is computed once and then kept in the profile, so later calls skip
        // the device check.
        if (applicationProfile.getModelProfile().getVciIntegrated() == null) {
            applicationProfile.getModelProfile().setVciIntegrated(DeviceCompat.isVCIIntegrated(applicationContext.getContext()));
        }

        // Bluetooth discovery and last-device selection run only for a non-integrated VCI. The app
        // version fields below are set in every case.
        if (!applicationProfile.getModelProfile().getVciIntegrated()) {
            if(BluetoothManager.isBluetoothAdapterEnabled()) {
                if (BluetoothManager.enableBluetoothAdapterIfNecessary()) {
                    ArrayList<BluetoothDevice> allBoundDevices = BluetoothManager.findAllBoundDevices();
                    if (allBoundDevices != null && allBoundDevices.size() > 0) {
                        for (int i = 0; i < allBoundDevices.size(); i++) {
                            BluetoothDevice bluetoothDevice = allBoundDevices.get(i);
                            UserProfile.FavouriteBluetoothDevice favouriteBluetoothDevice = new UserProfile.FavouriteBluetoothDevice();
                            favouriteBluetoothDevice.setMac(bluetoothDevice.getAddress());
                            favouriteBluetoothDevice.setName(bluetoothDevice.getName());
                            // A device without a name is listed under its MAC.
                            if (TextUtils.isEmpty(favouriteBluetoothDevice.getName())) {
                                favouriteBluetoothDevice.setName(favouriteBluetoothDevice.getMac());
                            }
                            applicationProfile.getUserProfile().addFavouriteBluetoothDevice(favouriteBluetoothDevice);
                        }
                        if (applicationProfile.getUserProfile().getLastBluetoothDevice() == null) {
                            // The default last device is the bonded device named after the serial
                            // number if it exists, otherwise the first bonded device.
                            BluetoothDevice bondedDevice = BluetoothManager.findBoundDeviceByName(DeviceCompat.getSerialNo(myCordova.getActivity()));
                            String mac = allBoundDevices.get(0).getAddress();
                            if (bondedDevice != null) {
                                mac = bondedDevice.getAddress();
                            }
                            applicationProfile.getUserProfile().setLastBluetoothDeviceByMac(mac);
                        }
                        // Persisted only when at least one bonded device was found; the selection
                        // below is not persisted here.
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
                    if (DeviceUtil.isAnyScan()) {
                        if (TextUtils.isEmpty(applicationProfile.getUserProfile().getCheckBluetooth())) {
                            // Names without a '-' are skipped, and getName() must not be null.
                            // Among the names whose prefix before the first '-' is in the list,
                            // the last one wins. Before any listed prefix is seen, the most recent
                            // hyphenated name is taken. For example, ["XYZ-9", "A30-12", "ZB-3"]
                            // selects "ZB-3", and CheckBluetooth becomes "ZB-3".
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
                                    // The map is filled only by a listed prefix, so once one has
                                    // matched, an unlisted name no longer replaces it.
                                    if (map.size() == 0) {
                                        deviceName = bluetoothDevices[i].getName();
                                        deviceMac = bluetoothDevices[i].getMac();
                                    }
                                }
                            }


                        }
                    } else {
                        Object object = null;
                        // A BLE VCI is checked as a remote device and any other VCI as a bonded
                        // one. If the stored MAC is not found, the first favourite is used when
                        // there is one.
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
                    device.setName(deviceName);
                    device.setMac(deviceMac);
                    applicationProfile.getUserProfile().setLastBluetoothDevice(device);
                } else {
                    // With no last device, prefer the bonded device named after this unit's serial
                    // number, else the first favourite, else clear it.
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
    private void setApplicationProfile(CallbackContext callbackContext, JSONArray args) {
        myCordova.getThreadPool().submit(() -> {
            // Only element 0 of args is used as the profile JSON.
            String applicationProfileString = ParseUtils.getInstance().safeJSONArray2String(args, 0);
            setApplicationProfile(callbackContext, applicationProfileString);
        });
    }



    private void setApplicationProfile(CallbackContext callbackContext, String applicationProfileString) {
        // This runs as its own pool task, so the array overload hops through the thread pool
        // twice.
        myCordova.getThreadPool().submit(() -> {
            if (TextUtils.isEmpty(applicationProfileString)) {
                sendPluginResult(callbackContext, "0");
                return;
            }
            ApplicationProfile applicationProfile = null;
            try {
                applicationProfile = JSON.parseObject(applicationProfileString, ApplicationProfile.class);
                // preCulture always comes from the current settings, never from the incoming JSON.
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
                        // Read the old user profile before it is replaced below, because it is
                        // needed for the MAC, serial number and culture comparisons.
                        oldProfile = myApplication.getEnvironment().getSettings().getApplicationProfile(false).getUserProfile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        String str1 = JSON.toJSONString(myApplication.getEnvironment().getSettings().getApplicationProfile(false));
                        //比较字符串，确认两个profile相同则不再处理
                        if(TextUtils.equals(str1,applicationProfileString)){
                            sendPluginResult(callbackContext, "0");
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only the user profile is taken from the incoming JSON; its other parts are
                    // ignored.
                    myApplication.getEnvironment().getSettings().getApplicationProfile(false).setUserProfile(newProfile);
                    UserProfile.FavouriteBluetoothDevice favouriteBluetoothDevice = newProfile.getLastBluetoothDevice();
                    if (favouriteBluetoothDevice != null && !TextUtils.isEmpty(favouriteBluetoothDevice.getMac())) {
                        myApplication.getEnvironment().getSettings().getApplicationProfile(false).getUserProfile().setLastBluetoothDeviceByMac(favouriteBluetoothDevice.getMac());

                        if (oldProfile != null) {
                            UserProfile.FavouriteBluetoothDevice oldLastBluetoothDevice = oldProfile.getLastBluetoothDevice();
                            // Detection restarts only when a previous last device existed and its
                            // MAC differs.
                            if ((oldLastBluetoothDevice != null) && (!TextUtils.equals(oldLastBluetoothDevice.getMac(), favouriteBluetoothDevice.getMac()))) {
                                applicationContext.getLegacyVCIDetector().startDetectImmediately();
                            }
                        }
                    }
                    // An empty serial number in the incoming profile keeps the old one.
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
                    // "1" means saved and "0" means empty, unparsable, unchanged or without a user
                    // profile.
                    sendPluginResult(callbackContext, "1");
                    return;
                }
            }
            sendPluginResult(callbackContext, "0");
        });
    }

    /**
     * The order is: set the culture on the package manager, tell the cache, rebuild the cache,
     * reset the updater, then force a new login.
     */
    private void changeLanguage(String culture){
        //切换语言，刷新缓存
        applicationContext.getDiagnosticPackageManager().setCulture(culture);

        applicationContext.getLocalPackageCache().cultureChanged(culture);
        applicationContext.getLocalPackageCache().getCacheObject(); //只是刷新缓存...

        applicationContext.getDiagnosticPackageUpdaterManager().reset(true);

        applicationContext.getSessionManager().forceLogin();
    }


    public void setApplicationProfileCulture(String culture) {
        myCordova.getThreadPool().submit(() -> {
            ApplicationProfile applicationProfile = getApplicationProfile();
            if (applicationProfile == null) return;
            UserProfile newProfile = applicationProfile.getUserProfile();

            if (newProfile != null && !TextUtils.isEmpty(culture)) {
                if (!newProfile.getCulture().equals(culture)) {
                    // The caches switch language before the profile records the new culture.
                    changeLanguage(culture);

                    newProfile.setPreCulture(newProfile.getCulture());
                    newProfile.setCulture(culture);
                    JavascriptEvent<String> javascriptEvent = new JavascriptEvent<>();
                    javascriptEvent.setCode("EVENT_X_SETTINGS_CHANGE");
                    javascriptEvent.setData(applicationProfile.toString());
                    retResult(javascriptEvent.toString(), true);

                    // The event is pushed first, then the profile is saved through the string
                    // overload with no callback.
                    setApplicationProfile(null, applicationProfile.toString());
                }
            }
        });
    }

    public void setApplicationProfileUnit(String unit) {
        myCordova.getThreadPool().submit(() -> {
            ApplicationProfile applicationProfile = getApplicationProfile();
            if (applicationProfile == null) return;
            UserProfile newProfile = applicationProfile.getUserProfile();

            if (newProfile != null && !TextUtils.isEmpty(unit)) {
                // getUnit() must not be null. Nothing is sent or saved when the unit is unchanged.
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

    public void setApplicationProfileBluetooth() {
        myCordova.getThreadPool().submit(() -> {
            // This also reruns Bluetooth discovery and last-device selection before pushing the
            // profile.
            ApplicationProfile applicationProfile = getApplicationProfile();
            if (applicationProfile == null) return;
            JavascriptEvent<String> javascriptEvent = new JavascriptEvent<>();
            javascriptEvent.setCode("EVENT_X_SETTINGS_CHANGE");
            javascriptEvent.setData(applicationProfile.toString());
            retResult(javascriptEvent.toString(), true);
            setApplicationProfile(null, applicationProfile.toString());
        });
    }

    private void sendPluginResult(final CallbackContext callbackContext, String result) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
    }

    final void retResult(String retStr, boolean isEvent) {
        // Events go to the callback registered by initJavascriptContext.
        retResult(eventCallbackContext, retStr, isEvent);
    }

    private void retResult(CallbackContext callbackContext, String retStr, boolean isEvent) {
        // This does nothing when there is no callback. keepCallback is true for events so the
        // channel stays open for more.
        if (callbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, retStr);
            pluginResult.setKeepCallback(isEvent);
            callbackContext.sendPluginResult(pluginResult);
        }
    }
}
