/*
 * Holds the model-dependent settings as nullable wrapper fields behind plain getters and setters,
 * plus three static values shared by every instance. The upgrade method walks the declared fields
 * by reflection and copies any default into a field the loaded profile left null. The two static
 * address getters first ask ApplicationProfileStorage for a saved value and fall back to the
 * static field only when that lookup returns null. The changed flag is kept out of JSON, and no
 * method here sets it, so callers must set and clear it themselves.
 */
package com.draronex.settings;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Model profile
 * The model-dependent part of the profile: feature flags, device facts and the server addresses.
 * Defaults come from ApplicationProfileDefaultValueParser; wrappers are used so that upgrade can
 * tell a value an older profile lacks (null) from one it holds.
 */
public final class ModelProfile
        implements Serializable {

    /**
     * ECU flash edition; set by the defaults on every build of them.
     */
    private static boolean DiagnosisEcuFlash;
    /**
     * VIN database service address; set by the defaults, a saved profile may override it (see
     * ApplicationProfileStorage).
     */
    private static String VinDatabaseUri;
    /**
     * ECU data service address; as VinDatabaseUri.
     */
    private static String EcuDataUri;

    /**
     * Changed since loaded or saved
     */
    @JSONField(serialize = false, deserialize = false)
    private boolean changed;

    /**
     * Like the other object-typed fields, null here is the state upgrade looks for; a saved FALSE
     * or empty string counts as a value and is never overwritten by the defaults.
     */
    private Boolean a30SeriesApp;
    /**
     * Bluetooth LE VCI
     */
    private Boolean bleVCI;
    /**
     * VCI built into the device
     */
    private Boolean vciIntegrated;
    private Boolean supportUMengSDK;
    private Boolean supportShowPrivacyPolicy;
    /**
     * New data stream
     */
    private Boolean supportNewStream;
    /**
     * Native data stream screen
     */
    private Boolean supportNativeStream;
    private Boolean supportBPIC;
    private Boolean supportAdas;
    /**
     * Can reboot the VCI
     */
    private Boolean supportRebootVic;
    /**
     * Can reboot Bluetooth
     */
    private Boolean supportRebootBlueTooth;
    private Boolean supportKC501;
    private Boolean supportOBDPreview;
    /**
     * Product PDF manual
     */
    private Boolean supportPDFFile;
    /**
     * 64-bit diagnosis library
     */
    private Boolean supportArm64;
    private Boolean supportEndoscope;
    private Boolean supportTopology;
    private Boolean supportImmoBox;
    private Boolean supportTpms;
    private Boolean supportResetAuth;
    /**
     * Do not download VCI firmware
     */
    private Boolean ignoreDownloadVci;
    private Boolean noSupportNewReport;
    /**
     * A model that downloads VCI firmware
     */
    private Boolean downloadVciModel;
    private Boolean rwXml;
    /**
     * Device features
     */
    private String character;
    /**
     * Integer rather than int so a missing value stays null and can be filled; upgrade skips
     * primitive fields, so an int here would never receive a default.
     */
    private Integer prodMacro;
    private Integer tryoutTimes;
    /**
     * Custom serial port "<path>|<flow control>"
     */
    private String customSerialPort;
    /**
     * Serial ports
     */
    private String[] ttys;
    /**
     * Self-test items
     */
    private String[] selfTestList;
    /**
     * Supported units
     */
    private String[] unitList;
    /**
     * Supported languages, culture -> name
     */
    private HashMap<String, String> cultures;
    /**
     * Maintenance document library type
     */
    private String maintainDocType;
    /**
     * Mail settings
     */
    private String mailHost;
    /**
     * Nullable for the same reason as prodMacro; unboxing it into an int before upgrade has filled
     * it throws NullPointerException.
     */
    private Integer mailPort;
    private String mailAccount;
    private String mailPassword;
    /**
     * Server addresses
     */
    private String cloudPadServiceUri;
    /**
     * Each address is stored exactly as given, with no check or normalising here; setting one to
     * null makes the next upgrade copy the default back in.
     */
    private String cloudUpgradeServiceUri;
    private String cloudCheckUIUri;
    private String cloudResRequestUri;
    private String cloudOSSServiceUri;
    private String cloudOSSUploadBaseUri;
    private String cloudLogServiceUri;
    private String cloudEcuDataBaseUri;
    private String cloudAppUpgradeUri;
    private String staticResourceBaseUri;
    private String dtcOnlineServiceUri;
    private String vciCheckingVerUri;
    private String idmUrlHead;
    private String emailSendUri;

    /**
     * Returns the wrapper as held, which can still be null before upgrade runs, so a caller that
     * unboxes it straight into a boolean risks NullPointerException.
     */
    public Boolean getA30SeriesApp() {
        return a30SeriesApp;
    }

    public void setA30SeriesApp(Boolean a30SeriesApp) {
        this.a30SeriesApp = a30SeriesApp;
    }

    public Boolean getBleVCI() {
        return bleVCI;
    }

    public void setBleVCI(Boolean bleVCI) {
        this.bleVCI = bleVCI;
    }

    public Boolean getVciIntegrated() {
        return vciIntegrated;
    }

    public void setVciIntegrated(Boolean vciIntegrated) {
        this.vciIntegrated = vciIntegrated;
    }

    public Boolean getSupportUMengSDK() {
        return supportUMengSDK;
    }

    public void setSupportUMengSDK(Boolean supportUMengSDK) {
        this.supportUMengSDK = supportUMengSDK;
    }

    public Boolean getSupportShowPrivacyPolicy() {
        return supportShowPrivacyPolicy;
    }

    public void setSupportShowPrivacyPolicy(Boolean supportShowPrivacyPolicy) {
        this.supportShowPrivacyPolicy = supportShowPrivacyPolicy;
    }

    public Boolean getSupportNewStream() {
        return supportNewStream;
    }

    public void setSupportNewStream(Boolean supportNewStream) {
        this.supportNewStream = supportNewStream;
    }

    public Boolean getSupportNativeStream() {
        return supportNativeStream;
    }

    public void setSupportNativeStream(Boolean supportNativeStream) {
        this.supportNativeStream = supportNativeStream;
    }

    public Boolean getSupportBPIC() {
        return supportBPIC;
    }

    public void setSupportBPIC(Boolean supportBPIC) {
        this.supportBPIC = supportBPIC;
    }

    public Boolean getSupportAdas() {
        return supportAdas;
    }

    public void setSupportAdas(Boolean supportAdas) {
        this.supportAdas = supportAdas;
    }

    public Boolean getSupportRebootVic() {
        return supportRebootVic;
    }

    public void setSupportRebootVic(Boolean supportRebootVic) {
        this.supportRebootVic = supportRebootVic;
    }

    public Boolean getSupportRebootBlueTooth() {
        return supportRebootBlueTooth;
    }

    public void setSupportRebootBlueTooth(Boolean supportRebootBlueTooth) {
        this.supportRebootBlueTooth = supportRebootBlueTooth;
    }

    public Boolean getSupportKC501() {
        return supportKC501;
    }

    public void setSupportKC501(Boolean supportKC501) {
        this.supportKC501 = supportKC501;
    }

    public Boolean getSupportOBDPreview() {
        return supportOBDPreview;
    }

    public void setSupportOBDPreview(Boolean supportOBDPreview) {
        this.supportOBDPreview = supportOBDPreview;
    }

    public Boolean getSupportPDFFile() {
        return supportPDFFile;
    }

    public void setSupportPDFFile(Boolean supportPDFFile) {
        this.supportPDFFile = supportPDFFile;
    }

    public Boolean getSupportArm64() {
        return supportArm64;
    }

    public void setSupportArm64(Boolean supportArm64) {
        this.supportArm64 = supportArm64;
    }

    public Boolean getSupportEndoscope() {
        return supportEndoscope;
    }

    public void setSupportEndoscope(Boolean supportEndoscope) {
        this.supportEndoscope = supportEndoscope;
    }

    public Boolean getSupportTopology() {
        return supportTopology;
    }

    public void setSupportTopology(Boolean supportTopology) {
        this.supportTopology = supportTopology;
    }

    public Boolean getSupportImmoBox() {
        return supportImmoBox;
    }

    public void setSupportImmoBox(Boolean supportImmoBox) {
        this.supportImmoBox = supportImmoBox;
    }

    public Boolean getSupportTpms() {
        return supportTpms;
    }

    public void setSupportTpms(Boolean supportTpms) {
        this.supportTpms = supportTpms;
    }

    public Boolean getSupportResetAuth() {
        return supportResetAuth;
    }

    public void setSupportResetAuth(Boolean supportResetAuth) {
        this.supportResetAuth = supportResetAuth;
    }

    public Boolean getIgnoreDownloadVci() {
        return ignoreDownloadVci;
    }

    public void setIgnoreDownloadVci(Boolean ignoreDownloadVci) {
        this.ignoreDownloadVci = ignoreDownloadVci;
    }

    public Boolean getNoSupportNewReport() {
        return noSupportNewReport;
    }

    public void setNoSupportNewReport(Boolean noSupportNewReport) {
        this.noSupportNewReport = noSupportNewReport;
    }

    public Boolean getDownloadVciModel() {
        return downloadVciModel;
    }

    public void setDownloadVciModel(Boolean downloadVciModel) {
        this.downloadVciModel = downloadVciModel;
    }

    public Boolean getRwXml() {
        return rwXml;
    }

    public void setRwXml(Boolean rwXml) {
        this.rwXml = rwXml;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        this.character = character;
    }

    public Integer getProdMacro() {
        return prodMacro;
    }

    public void setProdMacro(Integer prodMacro) {
        this.prodMacro = prodMacro;
    }

    public Integer getTryoutTimes() {
        return tryoutTimes;
    }

    public void setTryoutTimes(Integer tryoutTimes) {
        this.tryoutTimes = tryoutTimes;
    }

    public String getCustomSerialPort() {
        return customSerialPort;
    }

    public void setCustomSerialPort(String customSerialPort) {
        this.customSerialPort = customSerialPort;
    }

    /**
     * Returns the array held by this profile, not a copy, so writing into it changes the profile
     * without going through a setter or touching changed.
     */
    public String[] getTtys() {
        return ttys;
    }

    /**
     * Keeps the array passed in, so the caller and the profile share it afterwards.
     */
    public void setTtys(String[] ttys) {
        this.ttys = ttys;
    }

    public String[] getSelfTestList() {
        return selfTestList;
    }

    public void setSelfTestList(String[] selfTestList) {
        this.selfTestList = selfTestList;
    }

    public String[] getUnitList() {
        return unitList;
    }

    public void setUnitList(String[] unitList) {
        this.unitList = unitList;
    }

    /**
     * The map itself is returned; after upgrade it can be the very map held by the default
     * profile, so changing it here changes both.
     */
    public HashMap<String, String> getCultures() {
        return cultures;
    }

    /**
     * Stores the given map reference; null leaves the field open to being filled by the next
     * upgrade.
     */
    public void setCultures(HashMap<String, String> cultures) {
        this.cultures = cultures;
    }

    public String getMaintainDocType() {
        return maintainDocType;
    }

    public void setMaintainDocType(String maintainDocType) {
        this.maintainDocType = maintainDocType;
    }

    public String getMailHost() {
        return mailHost;
    }

    public void setMailHost(String mailHost) {
        this.mailHost = mailHost;
    }

    public Integer getMailPort() {
        return mailPort;
    }

    public void setMailPort(Integer mailPort) {
        this.mailPort = mailPort;
    }

    public String getMailAccount() {
        return mailAccount;
    }

    public void setMailAccount(String mailAccount) {
        this.mailAccount = mailAccount;
    }

    public String getMailPassword() {
        return mailPassword;
    }

    public void setMailPassword(String mailPassword) {
        this.mailPassword = mailPassword;
    }

    public String getCloudPadServiceUri() {
        return cloudPadServiceUri;
    }

    public void setCloudPadServiceUri(String cloudPadServiceUri) {
        this.cloudPadServiceUri = cloudPadServiceUri;
    }

    public String getCloudUpgradeServiceUri() {
        return cloudUpgradeServiceUri;
    }

    public void setCloudUpgradeServiceUri(String cloudUpgradeServiceUri) {
        this.cloudUpgradeServiceUri = cloudUpgradeServiceUri;
    }

    public String getCloudCheckUIUri() {
        return cloudCheckUIUri;
    }

    public void setCloudCheckUIUri(String cloudCheckUIUri) {
        this.cloudCheckUIUri = cloudCheckUIUri;
    }

    public String getCloudResRequestUri() {
        return cloudResRequestUri;
    }

    public void setCloudResRequestUri(String cloudResRequestUri) {
        this.cloudResRequestUri = cloudResRequestUri;
    }

    public String getCloudOSSServiceUri() {
        return cloudOSSServiceUri;
    }

    public void setCloudOSSServiceUri(String cloudOSSServiceUri) {
        this.cloudOSSServiceUri = cloudOSSServiceUri;
    }

    public String getCloudOSSUploadBaseUri() {
        return cloudOSSUploadBaseUri;
    }

    public void setCloudOSSUploadBaseUri(String cloudOSSUploadBaseUri) {
        this.cloudOSSUploadBaseUri = cloudOSSUploadBaseUri;
    }

    public String getCloudLogServiceUri() {
        return cloudLogServiceUri;
    }

    public void setCloudLogServiceUri(String cloudLogServiceUri) {
        this.cloudLogServiceUri = cloudLogServiceUri;
    }

    public String getCloudEcuDataBaseUri() {
        return cloudEcuDataBaseUri;
    }

    public void setCloudEcuDataBaseUri(String cloudEcuDataBaseUri) {
        this.cloudEcuDataBaseUri = cloudEcuDataBaseUri;
    }

    public String getCloudAppUpgradeUri() {
        return cloudAppUpgradeUri;
    }

    public void setCloudAppUpgradeUri(String cloudAppUpgradeUri) {
        this.cloudAppUpgradeUri = cloudAppUpgradeUri;
    }

    public String getStaticResourceBaseUri() {
        return staticResourceBaseUri;
    }

    public void setStaticResourceBaseUri(String staticResourceBaseUri) {
        this.staticResourceBaseUri = staticResourceBaseUri;
    }

    public String getDtcOnlineServiceUri() {
        return dtcOnlineServiceUri;
    }

    public void setDtcOnlineServiceUri(String dtcOnlineServiceUri) {
        this.dtcOnlineServiceUri = dtcOnlineServiceUri;
    }

    public String getVciCheckingVerUri() {
        return vciCheckingVerUri;
    }

    public void setVciCheckingVerUri(String vciCheckingVerUri) {
        this.vciCheckingVerUri = vciCheckingVerUri;
    }

    public String getIdmUrlHead() {
        return idmUrlHead;
    }

    public void setIdmUrlHead(String idmUrlHead) {
        this.idmUrlHead = idmUrlHead;
    }

    public String getEmailSendUri() {
        return emailSendUri;
    }

    public void setEmailSendUri(String emailSendUri) {
        this.emailSendUri = emailSendUri;
    }

    /**
     * Static, so every ModelProfile instance and every caller sees the same flag; upgrade never
     * copies it because it skips static fields.
     */
    public static boolean isDiagnosisEcuFlash() {
        return DiagnosisEcuFlash;
    }

    public static void setDiagnosisEcuFlash(boolean diagnosisEcuFlash) {
        DiagnosisEcuFlash = diagnosisEcuFlash;
    }

    /**
     * A saved value wins whenever the lookup returns anything but null, so even an empty saved
     * string replaces the static default; the static field is used only when nothing is saved
     * under KEY_VIN_DATABASE_URI.
     */
    public static String getVinDatabaseUri() {
        String saved = ApplicationProfileStorage.getSavedStaticUri(ApplicationProfileStorage.KEY_VIN_DATABASE_URI);
        return saved != null ? saved : VinDatabaseUri;
    }

    /**
     * Writes only the static fallback; while storage still returns a saved value for this key,
     * getVinDatabaseUri keeps returning that saved value instead.
     */
    public static void setVinDatabaseUri(String vinDatabaseUri) {
        VinDatabaseUri = vinDatabaseUri;
    }

    /**
     * Same lookup order as getVinDatabaseUri, using KEY_ECU_DATA_URI and falling back to
     * EcuDataUri.
     */
    public static String getEcuDataUri() {
        String saved = ApplicationProfileStorage.getSavedStaticUri(ApplicationProfileStorage.KEY_ECU_DATA_URI);
        return saved != null ? saved : EcuDataUri;
    }

    /**
     * Changes only the fallback, which getEcuDataUri returns while nothing is saved under
     * KEY_ECU_DATA_URI.
     */
    public static void setEcuDataUri(String ecuDataUri) {
        EcuDataUri = ecuDataUri;
    }

    /**
     * No setter in this class raises this flag, and upgrade leaves it alone, so it stays false
     * until a caller sets it.
     */
    public boolean isChanged() {
        return changed;
    }

    /**
     * Excluded from serialising and deserialising, so a profile read back from JSON always starts
     * with false.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Upgrades a profile
     * Fills each null property of modelProfile (all are objects) from defaultProfile. Returns true
     * when one was filled; false and no change when either argument is null.
     */
    public static boolean upgrade(
            ModelProfile defaultProfile,
            ModelProfile modelProfile
    ) {
        // Either argument null ends the call at once, with no field changed and false returned.
        if (defaultProfile == null || modelProfile == null) {
            return false;
        }
        // Becomes true on the first filled field and stays true, so the result tells whether at
        // least one field was filled.
        boolean replaced = false;
        try {
            // The caller is the declaring class, so field.get and field.set reach these private
            // fields without setAccessible.
            for (Field field : ModelProfile.class.getDeclaredFields()) {
                // Static fields are shared state rather than part of a profile, and primitive
                // fields such as changed can never be null, so both are left out of the null test
                // below.
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                // Read from the default first; the null check on the target comes next, so a null
                // default is never copied and never counts as a change.
                Object value = field.get(defaultProfile);
                // Example: the saved profile lacks supportTpms (null) and the default holds TRUE,
                // so TRUE is set and replaced becomes true; had the saved profile held FALSE, it
                // would be kept.
                if (field.get(modelProfile) == null && value != null) {
                    // Copies the reference, so arrays such as ttys and the cultures map end up
                    // shared between the two profiles rather than duplicated.
                    field.set(modelProfile, value);
                    replaced = true;
                }
            }
        } catch (IllegalAccessException e) {
            // Wrapped so upgrade declares no checked exception; an access failure reaches the
            // caller as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
        // Reports whether anything was filled but does not set changed, so a caller that wants the
        // filled profile saved has to act on this result itself.
        return replaced;
    }
}
