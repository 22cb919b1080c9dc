/*
 * Builds the default ApplicationProfile from the device locale, the installed package name and the
 * device and application model strings. getDefaultApplicationProfile puts together the model, user
 * and UI parts, and the model part is where most choices are made: most capability flags come from
 * looking the model, application model or package name up in hard-coded lists. Besides filling the
 * object it returns, getDefaultModelProfile writes static ModelProfile settings and the
 * DeviceCompatRWXml singleton, so calling it changes shared state even if its result is dropped.
 * Service endpoints come in two sets chosen by package name, plus a set that every package shares.
 */
package com.draronex.settings;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.DeviceCompatRWXml;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.socket.BroadcastResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Profile解析类
 * 需要根据不同 packageName 设置不同的配置参数
 * 由此生成默认的配置文件 ApplicationProfile
 */
public class ApplicationProfileDefaultValueParser {

    /**
     * Culture is the language alone when the default locale has no country, otherwise language and
     * country joined by a hyphen. For example, locale en_US gives "en-US" and a locale that is
     * only "fr" gives "fr". This is the same key format used by the cultures map in
     * getDefaultModelProfile. The unit always starts as Metric, and device ID, serial number and
     * model are read from DeviceCompat.
     */
    public static UserProfile getDefaultUserProfile(Context context) {
        UserProfile ups = new UserProfile();
        Locale defaultLocale = Locale.getDefault();            //语言
        String lang = defaultLocale.getCountry();
        String language = defaultLocale.getLanguage();
        String culture = "";
        if (TextUtils.isEmpty(lang)) {
            culture = language;
        } else {
            culture = language + "-" + lang;
        }
        ups.setCulture(culture);
        ups.setUnit("Metric");
        ups.setDeviceID(DeviceCompat.getDeviceID(context));
        ups.setSerialNo(DeviceCompat.getSerialNo(context));
        ups.setModel(DeviceCompat.getModel(context));
        ups.setBocshResponse(new BroadcastResponse());
        return ups;
    }

    /**
     * Package name, model and application model are read once, and every flag below is derived
     * from them. The model must be non-null, because several lines call model.toUpperCase() or
     * switch on model without an emptiness check; applicationModel is used the same way.
     */
    public static ModelProfile getDefaultModelProfile(Context context) {
        String packageName = AppUtils.getPackageName(context);
        //应用型号的差异化配置项 ModelProfile
        ModelProfile mdps = new ModelProfile();
        // This exact, case-sensitive package match picks the endpoint set. The ModelProfile.set...
        // calls here are static, so they change the value for every ModelProfile, not only mdps,
        // and each call of this method overwrites them.
        if ("com.peldatix.ECUFLASH".equals(packageName)) {
            ModelProfile.setDiagnosisEcuFlash(true);
            mdps.setCloudPadServiceUri("http://alt-svc.example/AuthService.asmx/");
            mdps.setCloudUpgradeServiceUri("http://alt-svc.example/UpgradeService.asmx/");
            mdps.setCloudCheckUIUri("http://alt-svc.example/");
            ModelProfile.setVinDatabaseUri("http://alt-svc.example/vsearch/");
            ModelProfile.setEcuDataUri("http://alt-svc.example/ECUData/");
            mdps.setCloudOSSServiceUri("http://alt-svc.example/");
            mdps.setCloudLogServiceUri("http://alt-svc.example/");
            mdps.setCloudEcuDataBaseUri("http://alt-svc.example/vinpic/upload");
            mdps.setDtcOnlineServiceUri("http://alt-svc.example/malCode/findCode");
        } else {
            ModelProfile.setDiagnosisEcuFlash(false);
            mdps.setCloudPadServiceUri("http://auth.vendor.example/AuthService.asmx/");
            mdps.setCloudUpgradeServiceUri("http://upgrade.vendor.example/UpgradeService.asmx/");
            mdps.setCloudCheckUIUri("http://203.0.113.10:7034/");
            ModelProfile.setVinDatabaseUri("http://apps.vendor.example/vsearch/");
            ModelProfile.setEcuDataUri("http://203.0.113.20:7777/ECUData/");
            mdps.setCloudOSSServiceUri("http://203.0.113.30:9101/");
            mdps.setCloudLogServiceUri("http://203.0.113.10:7013/");
            mdps.setCloudEcuDataBaseUri("http://203.0.113.30:9101/vinpic/upload");
            mdps.setDtcOnlineServiceUri("http://203.0.113.20:8596/malCode/findCode");
        }
        // These endpoints are set after the branch and are the same whatever the package name.
        mdps.setStaticResourceBaseUri("http://static.vendor.example/");
        mdps.setCloudAppUpgradeUri("http://apps.vendor.example/");
        mdps.setCloudOSSUploadBaseUri("http://oss-bucket.example/");
        mdps.setCloudResRequestUri("http://203.0.113.10:7034/");
        mdps.setVciCheckingVerUri("http://203.0.113.10:7034");
        mdps.setIdmUrlHead("https://view.vendor.example/diagview/index.html");
        mdps.setEmailSendUri("http://mail-api.vendor.example/");

        String model = DeviceCompat.getModel(context);
        String applicationModel = DeviceCompat.getApplicationModel(context);
        //根据model,生成特征
        String[] modeleVer2 = {"AG2T(AUTOPROPAD G2 TURBO)", "AUTOPROPAD G2", "AUTOPROPAD G2T", "AG2(AUTOPROPAD G2)", "A30 PRO", "ASD60", "A30UK", "PS701PRO", "PS90PRO"};
        // The list entries are uppercase and the model is uppercased before the lookup, so
        // matching ignores case. For example, "a30 pro" becomes "A30 PRO", matches, and gives
        // false. An empty model also gives false.
        boolean support2OS = !TextUtils.isEmpty(model) && !Arrays.asList(modeleVer2).contains(String.valueOf(model.toUpperCase()));
        // Two application models force the new stream off; every other application model takes
        // support2OS unchanged.
        mdps.setSupportNewStream(Arrays.asList(new String[]{"A30UK", "ASD60"}).contains(String.valueOf(applicationModel.toUpperCase())) ? false : support2OS);
        mdps.setSupportNativeStream(ArrayUtil.containsIgnoreCase(new String[]{"A80", "AUTOPROPADBASIC", "D7", "DIAGNOSIS", "DIAGNOSISEN", "EZ400PRONEW", "H6", "H6DPRO", "H6ELITE", "H6PRO", "H6PROMASTER", "NEUTRAL", "NITRO", "PS70PROEN", "SCANTECH", "X100PAD3", "X100PADELITE", "X100PADNEW", "X100PADP", "I80PRO", "IP819TP"}, applicationModel));
        mdps.setSupportUMengSDK(ArrayUtil.containsIgnoreCase(new String[]{"H6", "H6PRO"}, applicationModel));
        mdps.setSupportBPIC(Arrays.asList(new String[]{"E2"}).contains(String.valueOf(model.toUpperCase())));
        String[] supportAdasDeviceList = new String[]{"H6PRO", "H6 PRO II", "NITRO XT", "NITRO LT", "NITRO GT"};
        mdps.setSupportAdas(!TextUtils.isEmpty(model) ? Arrays.asList(supportAdasDeviceList).contains(String.valueOf(model.toUpperCase())) : false);
        String[] supportVciRebootDeviceList = new String[]{"D7", "SCANTECH", "X100PAD", "X100PADNEW", "X100PAD PLUS", "PS70PROEN", "PS70PRO", "EZ400PRO", "AUTOPROPADBASIC", "AUTOPROPADBASIC2"};
        mdps.setSupportRebootVic(!TextUtils.isEmpty(model) ? Arrays.asList(supportVciRebootDeviceList).contains(String.valueOf(model.toUpperCase())) : false);
        String[] supportRebootDeviceList = new String[]{"D9", "D9PRO", "PS80PRO"};
        mdps.setSupportRebootBlueTooth(!TextUtils.isEmpty(model) ? Arrays.asList(supportRebootDeviceList).contains(String.valueOf(model.toUpperCase())) : false);
        String[] supportTopologyModelList = {"E2", "PS80PRO", "H6", "D8", "TP80PRO", "PS80S", "E600PRO", "H6PRO", "D9", "D9PRO", "E600S", "PS90PRO", "H6 PRO II", "H6DPRO", "PS90DPRO", "H6DPROII", "H6PROMASTER", "A80MASTER", "H6PROMASTER II", "TDS900", "TDS900 PRO", "BY91", "NITRO XT", "NITRO GT"};
        String[] supportPackageList = {"com.peldatix.E2", "com.peldatix", "com.ralmezo.H6", "com.ralmezo.H6PRO", "com.ralmezo.H6DPRO", "com.ralmezo.H6PROMaster", "com.ralmezo.neutral"};
        // Topology needs both lists to match: a supported model alone is not enough unless the
        // package name is also listed, and an empty model or package name turns it off.
        mdps.setSupportTopology(!TextUtils.isEmpty(model) && !TextUtils.isEmpty(packageName) && ArrayUtil.containsIgnoreCase(supportTopologyModelList, model) && ArrayUtil.containsIgnoreCase(supportPackageList, packageName));
        mdps.setSupportShowPrivacyPolicy("com.ralmezo.Anyscan".equals(packageName));
        mdps.setTtys(new String[]{"/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3"});

        String[] supportImmoBoxList = {"I80PAD", "X100PAD", "X100PAD2", "X100F", "AUTOPROPADBASIC", "AUTOPROPADBASEC", "AUTOPROPAD", "PS90", "PS90PRO", "PS80LITE", "PS80", "X7", "E600", "PS60", "PS60S", "E400", "X500PRO", "PS80TUHU",
                "PS80E", "H6", "H6PRO", "H6PROMASTER", "PRODYCT", "AUTOPROPADELITE", "K001", "K001P6", "K001OVERSEAS", "I80PRO", "X100PAD3", "X100PADELITE", "AG2T(AUTOPROPAD G2 TURBO)", "AUTOPROPAD G2", "AUTOPROPAD G2T", "AG2(AUTOPROPAD G2)",
                "H6DPRO", "H6D", "PS80S", "PS80PRO", "D8", "D9", "D9PRO","E600PRO","X100MAX","E600S","TP80PRO","A80","A80PRO","A80PRO","D8BT", "H6ELITE","H6E","H6EB","X100PADNEW",
                "IK618E","IK618","IP616","IP819","A80MASTER","H6 PRO II","IP508","IP508S","NITROXT","NITROGT","NITROLT","PS90DPRO","H6DPROII","AUTOPROPADBASIC2", "SCANTECH", "IP819TP","H6PROMASTER II"};
        mdps.setSupportImmoBox(!TextUtils.isEmpty(model) ? ArrayUtil.containsIgnoreCase(supportImmoBoxList, model) : false);

        String[] kcModelList = {"I80PAD", "I80PRO", "X100PAD", "X100PAD3", "X100PADELITE", "AUTOPROPADELITE", "AG2T(AUTOPROPAD G2 TURBO)", "AUTOPROPAD G2", "AUTOPROPAD G2T", "AUTOPROPADBASIC", "AG2(AUTOPROPAD G2)",
                "X100MAX","H6ELITE","H6E","H6EB","X100PADNEW","IK618E","IK618","IP616","IP819","IP508","IP508S","NITROXT","NITROGT","NITROLT", "AUTOPROPADBASIC2", "IP819TP"};
        mdps.setSupportKC501(!TextUtils.isEmpty(model) ? ArrayUtil.containsIgnoreCase(kcModelList,model) : false);

        String[] obdPreviewList = {"PS90", "PS90PRO", "PS90HD", "PS80", "X960", "X7", "E600", "PS70PRO", "H6", "H6DPRO", "H6PRO", "H6D", "PS80S", "E600PRO", "E600D", "E600S","H6T","D8","D9","PS80PRO","TP80PRO","PS90PRO","H6 PRO II","PS90DPRO","H6DPROII","I80PRO"};
        // An empty model disables OBD preview even when DeviceUtil.isH6DPhone() is true, because
        // the emptiness check is evaluated first.
        mdps.setSupportOBDPreview(!TextUtils.isEmpty(model) && (ArrayUtil.containsIgnoreCase(obdPreviewList, model) || DeviceUtil.isH6DPhone()));

        String[] tpmsList = new String[]{"H6", "H6PRO", "TPMS","IP819TP"};
        mdps.setSupportTpms(ArrayUtil.containsIgnoreCase(tpmsList, applicationModel));

        mdps.setIgnoreDownloadVci(Arrays.asList(new String[]{"com.peldatix.ECUFLASH"}).contains(String.valueOf(packageName)));

        // The empty string is kept when no rule below matches.
        String customSerialPort = "";
        // The model is uppercased here, so listed models match in any case.
        switch (model.toUpperCase()) {
            case "A80MASTER":
            case "H6D":
            case "D9HD":
            case "E600S":
            case "A80PRO":
                customSerialPort = "/dev/ttyS2|NONE";
                break;
        }
        // This check runs after the model switch and replaces its result. An Android 10 PX30
        // device therefore gets ttyS4 even if its model was matched above.
        if (DeviceUtil.isAndroid10() && DeviceUtil.isPX30()) {
            customSerialPort = "/dev/ttyS4|NONE";
        }
        mdps.setCustomSerialPort(customSerialPort);

        mdps.setSupportPDFFile(ArrayUtil.containsIgnoreCase(new String[]{"IP608", "IP508", "IP508S"}, model));
        mdps.setSupportArm64(Arrays.asList(new String[]{"com.ralmezo.Anyscan", "com.ralmezo.ASD60"}).contains(String.valueOf(packageName)));
        mdps.setSupportResetAuth(Arrays.asList(new String[]{"com.ralmezo.H6DPHONE"}).contains(String.valueOf(packageName)));

        String[] supportEndoscopeList = new String[]{"H6", "E600PRO", "PS80S", "H6PRO", "H6PROMASTER", "E600S","D8","PS80PRO","X100MAX","TP80PRO","A80","A80PRO",
                "H6ELITE","H6EB","D8BT","PS90PRO","A80MASTER","H6 PRO II","H6PROMASTER II"};
        mdps.setSupportEndoscope(!TextUtils.isEmpty(model) ? Arrays.asList(supportEndoscopeList).contains(String.valueOf(model.toUpperCase())) : false);

        String[] rWXmList = new String[]{"ASD60", "ANYSCAN", "H6DPHONE", "A30UK"};

        // The same flag is stored both in the profile and in the DeviceCompatRWXml singleton, so
        // both hold the value from the latest call.
        boolean bRWXml = !TextUtils.isEmpty(applicationModel) ? Arrays.asList(rWXmList).contains(String.valueOf(applicationModel.toUpperCase())) : false;
        mdps.setRwXml(bRWXml);
        DeviceCompatRWXml.getInstance().setRwXml(bRWXml);

        String[] a30SeriesList = new String[]{"A30 PRO", "PS701PRO"};
        mdps.setA30SeriesApp(!TextUtils.isEmpty(model) ? Arrays.asList(a30SeriesList).contains(String.valueOf(model.toUpperCase())) : false);
        // equalsIgnoreCase is called on applicationModel, so a null application model would throw
        // here.
        mdps.setBleVCI(applicationModel.equalsIgnoreCase("ASD60"));

        {
            // Models in str cancel the product macro for every package, giving 0 whatever the map
            // holds.
            String[] str = new String[]{"D9", "D9PRO", "PS701PRO"};  //开发宏检查
            Map<String, Integer> map = new HashMap<>();

            //注意：优先比较型号
            switch (model){
                case "IP508":
                case "IP508S":
                    map.put("com.ralmezo.D7", 11);
                    break;
                case "IP608":
                case "IP616":
                    map.put("com.ralmezo.D7", 10);
                    break;
            }

            map.put("com.ralmezo.Anyscan",1);          //Anyscan开发宏默认是1
            map.put("com.ralmezo.X100PADP",4);
            map.put("com.ralmezo.X100PADElite",1);
            map.put("com.ralmezo.A30PRO",1);
            map.put("com.ralmezo.AutoProPadBasic", 4);
            // The package must have an entry and the uppercased model must not be in str. For
            // example, package com.ralmezo.D7 with model "IP608" gives 10, the same package with
            // model "IP508S" gives 11, and any package not in the map gives 0.
            if(map.containsKey(packageName) && !Arrays.asList(str).contains(model.toUpperCase())){
                mdps.setProdMacro(map.get(packageName));
            }else {
                mdps.setProdMacro(0);
            }
        }

        String[] noSupportNewReportSelection = new String[]{"AG2T(AUTOPROPAD G2 TURBO)", "AUTOPROPAD G2", "AUTOPROPAD G2T", "AG2(AUTOPROPAD G2)", "A30 PRO", "PS701PRO"};
        boolean comparatorPackage = !TextUtils.isEmpty(model) ? Arrays.asList(noSupportNewReportSelection).contains(String.valueOf(model.toUpperCase())) : false;
        // The ECU-flash package clears the flag even for a listed model.
        boolean checkVersionC = !TextUtils.isEmpty(packageName) && packageName.equals("com.peldatix.ECUFLASH") ? false : comparatorPackage;
        // One package always clears it as well; otherwise the model list decides. For example, a
        // listed model under any other package gives true.
        mdps.setNoSupportNewReport(!TextUtils.isEmpty(packageName) && packageName.equals("com.ralmezo.ASD60") ? false : checkVersionC);

        Map<String, Integer> downloadVciMap = new HashMap<>();
        // The raw model is matched case-sensitively, so the D7 package downloads the VCI only on a
        // model written exactly "D7"; the two packages added after the switch download it on any
        // model.
        switch (model) {
            case "D7":
                // D7 下载VCI的包名
                downloadVciMap.put("com.ralmezo.D7", 1);
                break;
        }
        downloadVciMap.put("com.ralmezo.Scantech", 1);
        downloadVciMap.put("com.ralmezo.A30PRO", 1);
        // Only the key set matters here; the stored value 1 is never read.
        mdps.setDownloadVciModel(downloadVciMap.containsKey(packageName));

        //维修手册文档库类型
        mdps.setMaintainDocType("DAIDA");
        mdps.setSelfTestList(new String[]{"8", "9", "10", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "2", "3", "25", "26", "4", "5", "6", "7", "12", "1", "11", "24"});

        // Keys use the same language or language-country form as UserProfile culture, and values
        // are each language's own display name.
        HashMap<String, String> cultures = new HashMap<String, String>();
        cultures.put("zh-CN", "简体中文");
        cultures.put("zh-TW", "繁體中文");
        cultures.put("ar", "عربي");
        cultures.put("de", "Deutsch");
        cultures.put("en", "English");
        cultures.put("es", "Español");
        cultures.put("fr", "Français");
        cultures.put("it", "Italiano");
        cultures.put("ja", "日本語");
        cultures.put("ko", "한국어");
        cultures.put("pl", "Polski");
        cultures.put("pt", "Português");
        cultures.put("ru", "Pусский");
        cultures.put("fi", "Suomi");
        cultures.put("vn", "Tiếng Việt");
        mdps.setCultures(cultures);
        mdps.setUnitList(new String[]{"Metric", "British", "American"});                  //支持的单位
        mdps.setVciIntegrated(DeviceCompat.isVCIIntegrated(context));
        String vciOrVersion = DeviceCompat.getCharacters(context);
        mdps.setCharacter(vciOrVersion);

        //邮箱配置
        {
            String[] strs = new String[]{"AG2T(AUTOPROPAD G2 TURBO)", "AUTOPROPAD G2", "AUTOPROPAD G2T", "AG2(AUTOPROPAD G2)"};
            // Both branches use the same host and port; only the account depends on whether the
            // model is one of the four listed.
            if (!TextUtils.isEmpty(model) ? Arrays.asList(strs).contains(String.valueOf(model.toUpperCase())) : false) {
                mdps.setMailHost("smtp.263.net");
                mdps.setMailPort(25);
                mdps.setMailAccount("reports@reports.example");
                mdps.setMailPassword("YOUR_MAIL_PASSWORD");
            } else {
                mdps.setMailHost("smtp.263.net");
                mdps.setMailPort(25);
                mdps.setMailAccount("feedback@vendor.example");
                mdps.setMailPassword("YOUR_MAIL_PASSWORD");
            }
        }

        mdps.setTryoutTimes(10);
        return mdps;
    }

    /**
     * The model profile is built first, and building it also updates static ModelProfile fields
     * and DeviceCompatRWXml. The UI package part is always null, because getDefaultUIPackage
     * returns null.
     */
    public static ApplicationProfile getDefaultApplicationProfile(Context context) {
        ApplicationProfile aps = new ApplicationProfile();
        aps.setModelProfile(getDefaultModelProfile(context));
        aps.setUserProfile(getDefaultUserProfile(context));
        aps.setUiPackage(getDefaultUIPackage(context));
        return aps;
    }

    public static UIPackage getDefaultUIPackage(Context context) {
        return null;
    }

    /**
     * 判断是否是中文
     *
     * @return 是否是中文
     */
    private static boolean isChineseVersion() {
        boolean flag = false;
        Locale locale = Locale.getDefault();
        if (null != locale) {
            // The result is true only when the default locale's country equals "CN" ignoring case,
            // so "cn" also counts; the language is not checked.
            String country = locale.getCountry();
            if (null != country) {
                return country.equalsIgnoreCase("CN");
            }
        }
        return flag;
    }
}
