/*
 * Sends Umeng analytics events tagged with device, app and user details. preInit records whether
 * analytics is on and pre-initialises the SDK, and init then gathers the shared params map and
 * starts the SDK; while the flag is false, init, onEvent and onKillProcess return at once.
 * syncLoginResult and syncUIVersion only store strings, which reach params when init runs, so they
 * must be called before init. onEvent sends every event with the whole params map.
 */
package com.ralmezo.umeng;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.json.DraronexJson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UMengHelper {
    /**
     * Defaults to false, so nothing is sent until preInit is called with true.
     */
    private static boolean isUMengEnable;   //友盟是否开启标识
    public static final String APP_KEY = "YOUR_UMENG_APP_KEY";
    private static String uiVersion = "";   //ui版本信息
    private static String userDetail = "";  //用户信息
    /**
     * Filled only by buildCustomParams and never cleared, so a second init overwrites matching
     * keys but keeps keys no longer found.
     */
    private static Map<String,String> params = new HashMap<>();

    /***
     * 友盟SDK 预初始化
     */
    public static void preInit(Context context, boolean uMengEnable){
        // Stored before the early return so that disabling also turns the later calls into no-ops.
        isUMengEnable = uMengEnable;
        if(!uMengEnable)
            return;
        UMConfigure.setLogEnabled(false);
        UMConfigure.preInit(context,APP_KEY,getUMengChannel(context));
    }

    /**
     * Falls back to "DRARONEX" when no model is found, so preInit and init always get the same
     * non-empty channel.
     */
    private static String getUMengChannel(Context context) {
        // The same model string is used as the channel by both preInit and init.
        String targetChannel = DeviceCompat.getApplicationModel(context);
        if(TextUtils.isEmpty(targetChannel)){
            targetChannel = "DRARONEX";
        }
        return targetChannel;
    }

    /***
     * 友盟SDK 正式初始化
     */
    public static void init(Context context){
        if(!isUMengEnable)
            return;
        // Reads userDetail and uiVersion at this moment; values synced after init never reach the
        // event params.
        buildCustomParams(context);
        UMConfigure.init(context,UMConfigure.DEVICE_TYPE_PHONE, getUMengChannel(context));
    }

    public static void onKillProcess(Context context){
        if(!isUMengEnable)
            return;
        MobclickAgent.onKillProcess(context);
        // Only the pending strings are reset; values already copied into params stay there.
        userDetail = null;
        uiVersion = null;
    }

    /***
     * 设置UI版本信息
     */
    public static void syncUIVersion(String tectoUIVer){
        uiVersion = tectoUIVer;
    }

    /***
     * 设置用户信息
     */
    public static void syncLoginResult(LoginServiceResult loginServiceResult){
        if(loginServiceResult == null)
            return;
        LoginServiceResult.DevSvcSetConfig devSvcSetConfig = loginServiceResult.ServiceSet;
        if(devSvcSetConfig == null)
            return;
        Map<String, String> userDetails = new HashMap<>();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String activationTime = "";
        if(devSvcSetConfig.RegTime != null)
            activationTime = simpleDateFormat.format(devSvcSetConfig.RegTime);
        userDetails.put("ActivationTime",activationTime);
        String expirationData = "";
        // Expiry takes priority; otherwise the date is computed only when a registration time and
        // a positive trial length exist, else it stays "".
        if(loginServiceResult.isAuthorizationExpires()){
            expirationData = "Expired";
        }else if(devSvcSetConfig.RegTime != null && devSvcSetConfig.TrialDays > 0){
            // The L suffixes make the product long: 30 trial days gives 30 × 86,400,000 =
            // 2,592,000,000 ms added to RegTime.
            long N = devSvcSetConfig.TrialDays * 24L * 3600L * 1000L;
            long M = devSvcSetConfig.RegTime.getTime() + N;
            expirationData = simpleDateFormat.format(new Date(M));
        }
        userDetails.put("ExpirationData",expirationData);
        userDetails.put("BoundPhone",loginServiceResult.Phone);
        userDetails.put("BoundEmail",loginServiceResult.Email);
        // Stored as one JSON string and added to params as UserDetail at the next init.
        userDetail = DraronexJson.toJsonString(userDetails);
    }

    public static void onEvent(UMengEvent event){
        if(!isUMengEnable)
            return;
        if(event == null)
            return;
        Context context = ContextHolder.getContext();
        if(context == null)
            return;
        // With no params, such as when init never ran, the plain event without attributes is sent.
        if(UMengHelper.params != null && UMengHelper.params.size() > 0){
            MobclickAgent.onEvent(context, event.key, UMengHelper.params);
        }else {
            MobclickAgent.onEvent(context, event.key);
        }
    }

    private static Map<String,String> buildCustomParams(Context context) {
        String deviceSN = DeviceCompat.getSerialNo(context);
        if (!TextUtils.isEmpty(deviceSN)) {
            params.put("DeviceSNo",deviceSN);
        }
        String deviceModel = DeviceCompat.getModel(context);
        if (!TextUtils.isEmpty(deviceModel)) {
            params.put("DeviceModel", deviceModel);
        }
        if(!TextUtils.isEmpty(userDetail))
            params.put("UserDetail", userDetail);
        String apkVersion = AppUtils.getVerName(context);
        if(!TextUtils.isEmpty(apkVersion))
            params.put("APPVersion", apkVersion);
        if(!TextUtils.isEmpty(uiVersion))
            params.put("UIVersion", uiVersion);

        try {
            // Prefers ro.product.version and falls back to ro.build.display.id; any exception is
            // swallowed, so SystemVersion is then simply left out.
            String systemVer = SystemProperties.get("ro.product.version");
            if (TextUtils.isEmpty(systemVer))
                systemVer = SystemProperties.get("ro.build.display.id");
            if (!TextUtils.isEmpty(systemVer)) {
                params.put("SystemVersion", systemVer);
            }
        } catch (Exception e) {
            //ignore
        }
        // Always added, in the form release(sdk), e.g. "13(33)".
        String androidVer = Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
        params.put("AndroidVersion", androidVer);
        String deviceFeatures = DeviceCompat.getCharacters(context);
        if(!TextUtils.isEmpty(deviceFeatures))
            params.put("DeviceFeatures", deviceFeatures);
        return params;
    }

    private static String getCustomValue(String value){
        // Null or empty input becomes "Unknown"; other input is returned unchanged.
        if(TextUtils.isEmpty(value))
            value = "Unknown";
        return value;
    }


}
