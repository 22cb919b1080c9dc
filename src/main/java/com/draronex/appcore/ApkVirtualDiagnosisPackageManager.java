/*
 * Turns helper apps and a product manual into "virtual" diagnostic packages, then resolves,
 * launches and stops them. appendApkVirtualPackages checks the model and user profiles to decide
 * which entries to build. Each build method fills a DiagnosticPackageInfo whose entry assembly is
 * a download URL from detectVirtualPackageDownloadUrl, or a local path for ECU_PICT. URLs are
 * cached in two kinds of shared static state: the per-app URL_* fields and the cloudResources map,
 * keyed by cloud resource code. runVirtualPackage and openAppByPkgName map a virtual code to an
 * installed Android package and start it, while the product manual is treated as a local
 * downloaded file.
 */
package com.draronex.appcore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.draronex.dcloud.ResourceCloudService;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApkVirtualDiagnosisPackageManager {
    /**
     * Android package names (VIRTUAL_PACKAGE_NAME_*) pair with cloud resource codes (*_CODE).
     * getVirtualPackageName and runVirtualPackage map the public codes to the names, and the build
     * methods pass the cloud codes to detectVirtualPackageDownloadUrl.
     */
    private static final String VIRTUAL_PACKAGE_NAME_SCREENRECORDER = "com.communication.endoscope";
    private static final String VIRTUAL_PACKAGE_NAME_SCREENRECORDER_CODE = "diagnosisEndoscope_APP_AND";
    private static final String VIRTUAL_PACKAGE_NAME_OBD_PREVIEW = "com.ralmezo.padpreview";
    private static final String VIRTUAL_PACKAGE_NAME_OBD_PREVIEW_CODE = "PADOBDPRE_APP_AND";
    private static final String VIRTUAL_PACKAGE_NAME_PDF_READER = "com.diagnosishelper.A30ProPdfReader";
    /**
     * The PDF reader has two cloud codes; the device model picks one in buildPDFReaderPackageInfo
     * and getVirtualPackageDownloadUrl.
     */
    private static final String VIRTUAL_PACKAGE_NAME_PDF_READER_CODE_A30PRO = "A30PROPdfReader_APP_AND";
    private static final String VIRTUAL_PACKAGE_NAME_PDF_READER_CODE_PS701PRO = "PS701PROPdfReader_APP_AND";
    private static final String VIRTUAL_PACKAGE_NAME_PRODUCT_MANUAL = "com.peldatix.product.manual";

    /**
     * These codes become the application id of each built DiagnosticPackageInfo. ECU_PICT is also
     * the file name looked up under the installed package root, and isApkVirtualDiagnosisPackage
     * does not accept it.
     */
    public static final String VIRTUAL_PACKAGE_CODE_ECU_PICT = "ECU_PICT";
    public static final String VIRTUAL_PACKAGE_CODE_SCREENRECORDER = "LXH_VIR_SCREENRECORDER"; /* 内窥镜类型id值 */
    public static final String VIRTUAL_PACKAGE_CODE_OBD_PREVIEW = "LXH_VIR_OBDPREVIEW"; /* obd预览 */
    public static final String VIRTUAL_PACKAGE_CODE_PDF_READER = "LXH_VIR_PDF_READER"; /* pdf阅读器 */
    public static final String VIRTUAL_PACKAGE_CODE_PRODUCT_MANUAL = "LXH_VIR_PDF_FILE"; /* 产品手册 */
    /**
     * Last resolved download URLs, passed back as defaultUrl. Once one holds a non-empty value,
     * later lookups return it without reading the cache map or the cloud.
     */
    private static String URL_SCREEN_RECORDER; /* 内窥镜下载地址*/
    private static String URL_OBD_PREVIEW; /* OBD PREVIEW 下载地址 */
    private static String URL_PDF_READER; /* PDF READER 下载地址 */
    /**
     * buildProductManualPackageInfo resets this to null; the manual URL used in this class comes
     * from the application updater instead.
     */
    public static String URL_PRODUCT_MANUAL; /* PRODUCT_MANUAL 下载地址 */
    /**
     * 虚拟软件包云查询结果缓存
     */
    private static Map<String, StateResult<String>> cloudResources = new HashMap<>();

    /**
     * The resolved URL is written back to URL_SCREEN_RECORDER. On failure it stays null or empty,
     * so the next call resolves again.
     */
    public static DiagnosticPackageInfo buildEndoscopePackageInfo(ApplicationContext context) {
        DiagnosticPackageInfo info = new DiagnosticPackageInfo();
        String downloadUrl = detectVirtualPackageDownloadUrl(context, VIRTUAL_PACKAGE_NAME_SCREENRECORDER_CODE, URL_SCREEN_RECORDER);
        URL_SCREEN_RECORDER = downloadUrl;
        info.setEntryAssembly(downloadUrl);
        info.setApplicationId(VIRTUAL_PACKAGE_CODE_SCREENRECORDER);
        info.setSelectedCulture((context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture()));
        info.setIconPath(("ignored"));
        return info;
    }

    /**
     * Same flow as the endoscope builder, using the OBD preview cloud code and URL_OBD_PREVIEW.
     */
    public static DiagnosticPackageInfo buildOBDPreviewPackageInfo(ApplicationContext context) {
        DiagnosticPackageInfo info = new DiagnosticPackageInfo();
        String downloadUrl = detectVirtualPackageDownloadUrl(context, VIRTUAL_PACKAGE_NAME_OBD_PREVIEW_CODE, URL_OBD_PREVIEW);
        URL_OBD_PREVIEW = downloadUrl;
        info.setEntryAssembly(downloadUrl);
        info.setApplicationId(VIRTUAL_PACKAGE_CODE_OBD_PREVIEW);
        info.setSelectedCulture((context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture()));
        info.setIconPath(("ignored"));
        return info;
    }

    /**
     * ECU_PICT needs no download: the path found by appendApkVirtualPackages becomes the entry
     * assembly.
     */
    public static DiagnosticPackageInfo buildECUPICTPackageInfo(ApplicationContext context, String path) {
        DiagnosticPackageInfo info = new DiagnosticPackageInfo();
        info.setEntryAssembly((path));
        info.setApplicationId(VIRTUAL_PACKAGE_CODE_ECU_PICT);
        info.setSelectedCulture((context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture()));
        info.setIconPath(("ignored"));
        return info;
    }

    public static DiagnosticPackageInfo buildPDFReaderPackageInfo(ApplicationContext context) {
        DiagnosticPackageInfo info = new DiagnosticPackageInfo();
        String model = DeviceCompat.getModel(context.getContext());
        // The model is upper-cased before comparing, so a lower-case report of the PS701PRO model
        // still selects its code; an empty or different model falls back to the A30PRO code. Both
        // codes share URL_PDF_READER, so the first URL cached is reused whatever the model.
        String downloadUrl = detectVirtualPackageDownloadUrl(context, (!TextUtils.isEmpty(model) && model.toUpperCase().equals("PS701PRO") ? VIRTUAL_PACKAGE_NAME_PDF_READER_CODE_PS701PRO : VIRTUAL_PACKAGE_NAME_PDF_READER_CODE_A30PRO), URL_PDF_READER);
        URL_PDF_READER = downloadUrl;
        info.setEntryAssembly(downloadUrl);
        info.setApplicationId(VIRTUAL_PACKAGE_CODE_PDF_READER);
        info.setSelectedCulture((context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture()));
        info.setIconPath(("ignored"));
        return info;
    }

    /**
     * The entry assembly is left null; the manual's URL and local file are resolved later through
     * getVirtualPackageDownloadUrl and getProductManualLocalFilePath.
     */
    public static DiagnosticPackageInfo buildProductManualPackageInfo(ApplicationContext context) {
        DiagnosticPackageInfo info = new DiagnosticPackageInfo();
        URL_PRODUCT_MANUAL = null;
        info.setEntryAssembly(null);
        info.setApplicationId(VIRTUAL_PACKAGE_CODE_PRODUCT_MANUAL);
        info.setSelectedCulture((context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture()));
        info.setIconPath(("ignored"));
        return info;
    }

    /**
     * 检测获取虚拟软件包下载地址
     *
     * @return 下载地址
     */
    public static synchronized String detectVirtualPackageDownloadUrl(ApplicationContext app, String virtualPackageCode, String defaultUrl) {
        // A non-empty defaultUrl skips both the cache and the cloud and is returned unchanged.
        String result = defaultUrl;

        if (result == null || TextUtils.isEmpty(result)) {
            StateResult<String> stateResult = null;

            /* 优先从缓存中读取*/
            if (cloudResources.containsKey(virtualPackageCode)) {
                stateResult = cloudResources.get(virtualPackageCode);
            }

            /* 判断缓存中的下载地址是否可用,不可用则从云中读取*/
            if (stateResult == null || stateResult.code != 0) {
                // On a cache miss, or a cached entry without code 0, a new ResourceCloudService is
                // built for each query from the model profile's request URI, with its test flag
                // set from the environment's debug flag. Because the method is synchronized on the
                // class, lookups for any code wait while this query runs.
                ResourceCloudService resourceCloudService = new ResourceCloudService(
                        app.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile()
                                .getCloudResRequestUri());
                resourceCloudService.setTest(app.getEnvironmentBuilder().getEnvironment().isDebug());
                stateResult = resourceCloudService.checkLatestResource(virtualPackageCode, 2000, 5000);
                // Example: with defaultUrl null and no cache entry, a reply with code 0 returns
                // its data and caches it. A null reply or a nonzero code returns the original null
                // and caches nothing.
                if (stateResult != null && stateResult.code == 0) {
                    result = stateResult.data;
                    cloudResources.put(virtualPackageCode, stateResult);
                }
            } else {
                // A cached result with code 0 is returned without a network query.
                result = stateResult.data;
            }
        }

        return result;
    }

    /**
     * 生成虚拟软件包信息
     *
     * @param context ApplicationContext
     * @return 虚拟软件包信息集合
     */
    public static List<DiagnosticPackageInfo> appendApkVirtualPackages(ApplicationContext context) {
        // Entries are appended in a fixed order: OBD preview, endoscope, ECU_PICT, PDF reader,
        // product manual. Builders that resolve URLs may query the cloud, so this call can block
        // on the network.
        List<DiagnosticPackageInfo> infos = new ArrayList<>();
        ModelProfile modelProfile = context.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile();
        UserProfile userProfile = context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile();
        // The culture must equal "zh-CN" exactly; "zh-cn" or "en-US" leaves OBD preview out even
        // when the model supports it.
        boolean support = modelProfile.getSupportOBDPreview() && "zh-CN".equals(userProfile.getCulture());
        // In ECU flash mode neither OBD preview nor the endoscope is listed; the remaining entries
        // are unaffected.
        if (!ModelProfile.isDiagnosisEcuFlash()) {
            if (support) {
                infos.add(buildOBDPreviewPackageInfo(context));
            }

            // The Boolean flags here and below are null-checked before unboxing, so a missing
            // setting counts as false.
            if (modelProfile.getSupportEndoscope() != null && modelProfile.getSupportEndoscope()) {
                infos.add(buildEndoscopePackageInfo(context));
            }
        }
        String rootPath;
        // In debug mode ECU_PICT is looked up under the external package root, otherwise under the
        // internal one; the entry appears only if that path exists.
        if (context.getEnvironmentBuilder().getEnvironment().isDebug()) {
            rootPath = DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context.getContext());
        } else {
            rootPath = DiagnosticPackageFileManager.getInstalledPackageRoot(context.getContext());
        }
        File ecuFile = new File(rootPath + "/" + VIRTUAL_PACKAGE_CODE_ECU_PICT);
        if (ecuFile.exists()) {
            infos.add(buildECUPICTPackageInfo(context, ecuFile.getAbsolutePath()));
        }
        if (modelProfile.getA30SeriesApp() != null && modelProfile.getA30SeriesApp()) {
            infos.add(buildPDFReaderPackageInfo(context));
        }

        if (modelProfile.getSupportPDFFile() != null && modelProfile.getSupportPDFFile()) {
            infos.add(buildProductManualPackageInfo(context));
        }

        return infos;
    }

    /**
     * 是否为APK虚拟软件包code
     *
     * @param virtualPackageCode 虚拟软件包Code
     * @return 是否为虚拟软件包
     */
    public static boolean isApkVirtualDiagnosisPackage(String virtualPackageCode) {
        // Only the four codes in the switch give true; ECU_PICT and unknown codes give false.
        if (TextUtils.isEmpty(virtualPackageCode)) {
            return false;
        }
        switch (virtualPackageCode) {
            case VIRTUAL_PACKAGE_CODE_PDF_READER:
            case VIRTUAL_PACKAGE_CODE_OBD_PREVIEW:
            case VIRTUAL_PACKAGE_CODE_SCREENRECORDER:
            case VIRTUAL_PACKAGE_CODE_PRODUCT_MANUAL:
                return true;
        }
        return false;
    }

    /**
     * 获取虚拟软件包名称
     *
     * @param virtualPackageCode 虚拟软件包Code
     * @return 包名
     */
    public static String getVirtualPackageName(String virtualPackageCode) {
        // ECU_PICT has no Android package, so it returns null like an unknown code.
        if (TextUtils.isEmpty(virtualPackageCode)) {
            return null;
        }
        switch (virtualPackageCode) {
            case VIRTUAL_PACKAGE_CODE_PDF_READER:
                return VIRTUAL_PACKAGE_NAME_PDF_READER;
            case VIRTUAL_PACKAGE_CODE_OBD_PREVIEW:
                return VIRTUAL_PACKAGE_NAME_OBD_PREVIEW;
            case VIRTUAL_PACKAGE_CODE_SCREENRECORDER:
                return VIRTUAL_PACKAGE_NAME_SCREENRECORDER;
            case VIRTUAL_PACKAGE_CODE_PRODUCT_MANUAL:
                return VIRTUAL_PACKAGE_NAME_PRODUCT_MANUAL;
        }
        return null;
    }

    /**
     * 获取虚拟软件下载地址
     *
     * @param context            ApplicationContext
     * @param virtualPackageCode 虚拟软件包Code
     * @return 下载地址
     */
    public static String getVirtualPackageDownloadUrl(ApplicationContext context, String virtualPackageCode) {
        if (TextUtils.isEmpty(virtualPackageCode)) {
            return null;
        }
        // Uses the same caches as the build methods, except for the product manual, whose URL is
        // fetched from the application updater on every call without caching.
        switch (virtualPackageCode) {
            case VIRTUAL_PACKAGE_CODE_PDF_READER:
                String model = DeviceCompat.getModel(context.getContext());
                return detectVirtualPackageDownloadUrl(context, (!TextUtils.isEmpty(model) && model.toUpperCase().equals("PS701PRO") ? VIRTUAL_PACKAGE_NAME_PDF_READER_CODE_PS701PRO : VIRTUAL_PACKAGE_NAME_PDF_READER_CODE_A30PRO), URL_PDF_READER);
            case VIRTUAL_PACKAGE_CODE_OBD_PREVIEW:
                return detectVirtualPackageDownloadUrl(context, VIRTUAL_PACKAGE_NAME_OBD_PREVIEW_CODE, URL_OBD_PREVIEW);
            case VIRTUAL_PACKAGE_CODE_SCREENRECORDER:
                return detectVirtualPackageDownloadUrl(context, VIRTUAL_PACKAGE_NAME_SCREENRECORDER_CODE, URL_SCREEN_RECORDER);
            case VIRTUAL_PACKAGE_CODE_PRODUCT_MANUAL:
                return context.getApplicationUpdater().getRemoteProductManual();
        }
        return null;
    }

    /**
     * 运行虚拟应用
     *
     * @param context            ApplicationContext
     * @param virtualPackageCode 虚拟软件包Code
     */
    public static boolean runVirtualPackage(ApplicationContext context, String virtualPackageCode) {
        // Returns true only when an installed package was started, or, for the product manual,
        // when its local file exists; that branch never opens anything. ECU_PICT and unknown codes
        // leave pkgName empty and return false.
        if (TextUtils.isEmpty(virtualPackageCode)) {
            return false;
        }
        String pkgName = "";
        switch (virtualPackageCode) {
            case VIRTUAL_PACKAGE_CODE_PDF_READER:
                pkgName = VIRTUAL_PACKAGE_NAME_PDF_READER;
                break;
            case VIRTUAL_PACKAGE_CODE_OBD_PREVIEW:
                pkgName = VIRTUAL_PACKAGE_NAME_OBD_PREVIEW;
                break;
            case VIRTUAL_PACKAGE_CODE_SCREENRECORDER:
                pkgName = VIRTUAL_PACKAGE_NAME_SCREENRECORDER;
                // The endoscope app needs a version code of at least 4; version 3, for example,
                // returns false before any launch attempt.
                if (AppUtils.getVersionCode(context.getContext(), VIRTUAL_PACKAGE_NAME_SCREENRECORDER) < 4) {
                    return false;
                }
                break;
            case VIRTUAL_PACKAGE_CODE_PRODUCT_MANUAL:
                // 产品手册是本地文件，只检查文件是否存在
                String path = getProductManualLocalFilePath(context, virtualPackageCode);
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    return file.exists();
                }
                // A null path falls through with pkgName still empty, so the method returns false
                // below.
                break;
        }

        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }

        // A missing package and a failed launch both give false.
        if (AppUtils.isPackageExists(context.getContext(), pkgName)) {
            if (!openAppByPkgName(context.getContext(), pkgName)) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * The manual URL is looked up in the "DRARONEX" preferences under "<code>_<CULTURE>", for example
     * "LXH_VIR_PDF_FILE_ZH-CN". When offline, it falls back to the key without the culture. The
     * result is the downloads folder plus the file name taken from the URL.
     */
    public static String getProductManualLocalFilePath(ApplicationContext context, String productCode) {
        String folder;
        String local = "";
        // If reading the culture throws, local stays empty and the key becomes "<code>_", which is
        // looked up like any other key.
        try {
            local = context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture().toUpperCase();
        } catch (Exception e) {
        }
        // 检查本地是否已经存有请求到的url 地址 有的话直接返回
        String key = productCode + "_" + local;
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance().setFileName("DRARONEX");
        String url = (String) helper.get(key, "");
        // A URL fetched online is used only for this call; nothing here writes it back to the
        // preferences.
        if (TextUtils.isEmpty(url)) {
            // 没有就去请求 有网
            if (context.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
                url = context.getApplicationUpdater().getRemoteProductManual();
            } else {
                // 没网取不区分语言的本地记录
                key = productCode;
                url = (String) helper.get(key, "");
            }
        }

        if (!TextUtils.isEmpty(url)) {
            // Example: a URL ending in "/docs/manual.pdf" gives the app's external downloads
            // folder plus "/manual.pdf". A URL with no "/" keeps the whole string as the file
            // name, because lastIndexOf returns -1.
            folder = context.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            folder = folder + "/" + url.substring(url.lastIndexOf("/") + 1);
            return folder;
        }
        return null;
    }

    /**
     * Joins the package names with ";", so {"a","b"} becomes "a;b", and broadcasts them under the
     * action "com.ralmezo.repeltask". Returns false only if sending throws.
     */
    private static boolean killAppsOnDraronexPadOnly(Context context, String[] apps) {
        // Null or empty input counts as success and sends no broadcast.
        if (apps == null || apps.length == 0) return true;
        String appList = "";
        // Each name is prefixed with ";" and the leading one is stripped afterwards, so {"x"}
        // gives "x".
        for (int i = 0; i < apps.length; i++) {
            appList = appList + ";" + apps[i];
        }
        //remove first ';'
        if (appList.startsWith(";")) {
            appList = appList.substring(1);
        }

        try {
            // The intent names no package or component, so it reaches any receiver registered for
            // this action.
            Intent intent = new Intent();
            intent.setAction("com.ralmezo.repeltask");
            intent.putExtra("repeltask", appList);
            context.sendBroadcast(intent);
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    /**
     * 通过广播通知结束占用资源的应用
     *
     * @param context Context
     */
    public static void killExclusiveApps(Context context) {
        // The one package sent has the same name as VIRTUAL_PACKAGE_NAME_OBD_PREVIEW.
        ApkVirtualDiagnosisPackageManager.killAppsOnDraronexPadOnly(context, new String[]{"com.ralmezo.padpreview"});
    }

    /**
     * Launches the package's launcher activity if it has one; otherwise the package name itself is
     * used as the intent action. Returns false if starting the activity fails.
     */
    public static boolean openAppByPkgName(Context context, final String packageName) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                // Only the launcher activity's class name is kept. A fresh MAIN/LAUNCHER intent is
                // built around it, so the flags and extras set here are the ones used.
                String className = intent.getComponent().getClassName();
                intent = new Intent();
                intent.setAction("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity.
                // Together with RESET_TASK_IF_NEEDED this matches how a launcher starts an app.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                ComponentName cn = new ComponentName(packageName, className);

                intent.setComponent(cn);
                // dependPackage passes the calling app's package name to the started app.
                intent.putExtra("dependPackage", context.getPackageName());
            } else {
                intent = new Intent();
                // With no launcher activity the package name is used as an action. If no activity
                // handles it, startActivity throws and the catch returns false.
                intent.setAction(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("dependPackage", context.getPackageName());
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
