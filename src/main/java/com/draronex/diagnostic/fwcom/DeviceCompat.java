package com.draronex.diagnostic.fwcom;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Device identity and vendor device functions.
 *
 * The vendor firmware and the activation flow keep the device's serial number, client id and
 * activation state in Settings.System under the draronex_* keys. A device without the vendor system
 * service "draronex_service" is a Wild device (an ordinary phone or tablet): it has no integrated
 * VCI, no netport and no vendor feature characters, and the VCI power functions do nothing there.
 */
public class DeviceCompat {
    private static final String TAG = "DeviceCompat";

    private static final String KEY_SERIAL_NO = "draronex_serialno";
    private static final String KEY_DEVICE_ID = "draronex_deviceid";
    private static final String KEY_IS_ACTIVATED = "draronex_isactivated";
    private static final String VENDOR_SERVICE = "draronex_service";

    // app-private fallback for values that Settings.System refuses to keep
    private static final String PREFS_NAME = "DeviceCompat";
    private static final String KEY_LAST_VERSION_REPORT = "lastVersionReportRequestParams";

    public static double ScreenInch;
    public static int ScreenWidth;
    public static int ScreenHeight;

    public enum DeviceType {
        Normal,
        Wild
    }

    public enum DeviceSerials {
        NormalSerials,
        WildSerials
    }

    /**
     * Normal on the vendor's own firmware (its system service is present), Wild elsewhere.
     */
    public static DeviceType getDeviceType(Context context) {
        Object service = null;
        try {
            service = context.getSystemService(VENDOR_SERVICE);
        } catch (Exception e) {
            Log.d(TAG, "vendor service unavailable: " + e.getMessage());
        }
        return service != null ? DeviceType.Normal : DeviceType.Wild;
    }

    public static DeviceSerials getDeviceSerials(Context context) {
        return getDeviceType(context) == DeviceType.Wild ? DeviceSerials.WildSerials : DeviceSerials.NormalSerials;
    }

    /**
     * Activated only after the activation flow wrote draronex_isactivated=1 together with a client
     * id (draronex_deviceid) into the system settings.
     */
    public static boolean isActivated(Context context) {
        try {
            ContentResolver cr = context.getContentResolver();
            int activated = Settings.System.getInt(cr, KEY_IS_ACTIVATED, 0);
            String deviceId = Settings.System.getString(cr, KEY_DEVICE_ID);
            return activated == 1 && !TextUtils.isEmpty(deviceId);
        } catch (Exception e) {
            Log.e(TAG, "isActivated: " + e.getMessage());
            return false;
        }
    }

    public static String getSerialNo(Context context) {
        return readValue(context, KEY_SERIAL_NO);
    }

    public static void setSerialNo(Context context, String serialNo) {
        writeValue(context, KEY_SERIAL_NO, serialNo);
    }

    /**
     * The serial number the device itself carries: the vendor setting, else the legacy serial.
     */
    public static String getSerialNoReally(Context context) {
        String serialNo = readSetting(context, KEY_SERIAL_NO);
        if (TextUtils.isEmpty(serialNo)) {
            serialNo = DeviceLegacy.getSerialNo(context);
        }
        return serialNo;
    }

    public static String getDeviceID(Context context) {
        return readValue(context, KEY_DEVICE_ID);
    }

    public static void setDeviceID(Context context, String deviceId) {
        writeValue(context, KEY_DEVICE_ID, deviceId);
    }

    public static String getModel(Context context) {
        return Build.MODEL != null ? Build.MODEL : "";
    }

    /**
     * The model of this application build: the last part of its package name, e.g. "H6DPHONE" for
     * com.ralmezo.H6DPHONE.
     */
    public static String getApplicationModel(Context context) {
        String packageName = AppUtils.getPackageName(context);
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    public static boolean isF500Series() {
        Context context = ContextHolder.getContext();
        String model = context == null ? Build.MODEL : getModel(context);
        return model != null && model.toUpperCase().startsWith("F500");
    }

    /**
     * Only vendor devices carry a built-in VCI; it cannot be detected without the vendor firmware.
     */
    public static boolean isVCIIntegrated(Context context) {
        return false;
    }

    /**
     * Vendor feature characters; a device without the vendor firmware has none.
     */
    public static String getCharacters(Context context) {
        return "";
    }

    /**
     * Netport type of the device; 0 when it has no netport.
     */
    public static int getNetportType(Context context) {
        return 0;
    }

    public static int getUid(Context context) {
        return context.getApplicationInfo().uid;
    }

    /**
     * Version of the device software (the firmware build).
     */
    public static String getProductVersion() {
        return Build.DISPLAY != null ? Build.DISPLAY : "";
    }

    /**
     * Hardware id of this device.
     */
    public static String getHwidParameter() {
        Context context = ContextHolder.getContext();
        String id = null;
        if (context != null) {
            try {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                Log.e(TAG, "getHwidParameter: " + e.getMessage());
            }
        }
        return id != null ? id : "";
    }

    /**
     * Device part of the version report; the caller adds serial number, app and UI versions.
     */
    public static Map<String, Object> getVersionReportParameters() {
        Context context = ContextHolder.getContext();
        if (context == null) {
            return null;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("model", getModel(context));
        params.put("appModel", getApplicationModel(context));
        params.put("osVersion", getProductVersion());
        params.put("hwid", getHwidParameter());
        return params;
    }

    public static String getLastVersionReportRequestParams() {
        Context context = ContextHolder.getContext();
        if (context == null) {
            return "";
        }
        return prefs(context).getString(KEY_LAST_VERSION_REPORT, "");
    }

    public static void saveLastVersionReportRequestParams(String md5) {
        Context context = ContextHolder.getContext();
        if (context != null) {
            prefs(context).edit().putString(KEY_LAST_VERSION_REPORT, md5).apply();
        }
    }

    /**
     * Records the VCI type (hex text) and firmware version for the version information page.
     */
    public static void saveVciVersion(String vciType, int version) {
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance().setFileName("Version");
        helper.put("vciType", vciType);
        helper.put("vciVersion", version);
    }

    public static void powerOnVCI(Context context) {
        if (!isVCIIntegrated(context)) {
            Log.d(TAG, "powerOnVCI: no integrated VCI");
        }
    }

    public static void powerOffVCI(Context context) {
        if (!isVCIIntegrated(context)) {
            Log.d(TAG, "powerOffVCI: no integrated VCI");
        }
    }

    public static void rebootVCI(Context context, boolean wait) {
        if (!isVCIIntegrated(context)) {
            Log.d(TAG, "rebootVCI: no integrated VCI");
        }
    }

    public static void resetVCIAutoDetect(Context context, boolean reset) {
        if (!isVCIIntegrated(context)) {
            Log.d(TAG, "resetVCIAutoDetect: no integrated VCI");
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String readSetting(Context context, String key) {
        try {
            return Settings.System.getString(context.getContentResolver(), key);
        } catch (Exception e) {
            Log.e(TAG, "read " + key + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The system setting, else the app's own copy of a value the system settings refused.
     */
    private static String readValue(Context context, String key) {
        if (context == null) {
            return "";
        }
        String value = readSetting(context, key);
        if (value == null) {
            value = prefs(context).getString(key, "");
        }
        return value;
    }

    private static void writeValue(Context context, String key, String value) {
        boolean saved = false;
        try {
            saved = Settings.System.putString(context.getContentResolver(), key, value);
        } catch (Exception e) {
            // only system apps may write custom system settings
            Log.e(TAG, "write " + key + ": " + e.getMessage());
        }
        SharedPreferences.Editor editor = prefs(context).edit();
        if (saved) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }
}
