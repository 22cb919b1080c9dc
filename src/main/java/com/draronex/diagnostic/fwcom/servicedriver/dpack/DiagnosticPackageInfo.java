/*
 * A serializable record of one installed package. It holds the selected culture's texts as flat
 * fields, the full per-culture list, the install location and version, usage counters, flags and
 * dependency data. isValid only checks that the id, install path and version name are present. The
 * static isLocalPackageValid builds on isValid and then checks the file system, so a package can
 * be valid as data yet fail as a local install. The JSONField annotation keeps isValid out of the
 * serialized form.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.File;
import java.util.Date;

/**
 * An installed diagnostic package as the package cache keeps it (a fastjson bean): its id (the
 * package folder name), schema ("SchemaV1"), the texts of the selected culture, where it is
 * installed, its version folder name, its dependencies and the library that runs it.
 */
public class DiagnosticPackageInfo {
    private String applicationId;
    private String schema;
    private String text;
    private String iconPath;
    private String topMenuPath;
    private String[] keywords;
    private String description;
    private String funcPdfPath;
    private String installPath;
    private String versionName;
    /**
     * Boxed, so it stays null until something sets it.
     */
    private Integer versionCode;
    private String[] cultures;
    private String selectedCulture;
    private Date installTime;
    private Date lastLaunchTime;
    private Date lastUpdateTime;
    /**
     * These flags and launchedTimes are boxed and start as null, so their getters can return null.
     * Unboxing a getter's result directly, as in if (info.isRunning()), throws
     * NullPointerException for a package that never had the value set.
     */
    private Boolean running;
    private Boolean locked;
    private Boolean keepUpdateHistory;
    private Integer launchedTimes;
    private String[] permissions;
    private String[] dependencies;
    private String entryAssembly;
    /**
     * Every culture's texts, while text, iconPath and the other text fields hold only the chosen
     * culture's copy.
     */
    private DiagnosticPackageCultureInfo[] cultureInformationList;
    /**
     * A primitive, unlike the boxed flags, so it defaults to false rather than null.
     */
    private boolean resourcePackage;

    public DiagnosticPackageInfo() {
    }

    /**
     * Sets only the schema; every other field keeps its default (null, or false for
     * resourcePackage).
     */
    public DiagnosticPackageInfo(String schema) {
        this.schema = schema;
    }

    /**
     * Has an id, an install path and a version.
     */
    @JSONField(serialize = false)
    public boolean isValid() {
        // TextUtils.isEmpty is true for null or a zero-length string, so any of the three missing
        // or "" makes the package invalid. A whitespace-only value such as " " still counts as
        // present.
        return !TextUtils.isEmpty(applicationId) && !TextUtils.isEmpty(installPath)
                && !TextUtils.isEmpty(versionName);
    }

    /**
     * A valid package whose install folder exists and that can run: its entry library exists, or
     * it runs through its dependencies.
     */
    public static boolean isLocalPackageValid(DiagnosticPackageInfo packageInfo) {
        // The null check and isValid must come before new File(installPath), because a null path
        // would make the File constructor throw NullPointerException. The order of these checks is
        // what makes the method return false rather than throw on incomplete data.
        if (packageInfo == null || !packageInfo.isValid() || !new File(packageInfo.installPath).exists()) {
            return false;
        }
        // An existing entry library is enough to return true, whatever the dependencies hold. The
        // entryAssembly path is tested exactly as stored, not joined to installPath.
        if (!TextUtils.isEmpty(packageInfo.entryAssembly) && new File(packageInfo.entryAssembly).exists()) {
            return true;
        }
        // The fallback when there is no entry library, or its file is missing. Any non-empty
        // dependency array counts as runnable, and the dependency entries themselves are not
        // checked on disk. For example, with entryAssembly missing and dependencies {"X"} the
        // result is true; with dependencies {} or null it is false.
        return packageInfo.dependencies != null && packageInfo.dependencies.length > 0;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getTopMenuPath() {
        return topMenuPath;
    }

    public void setTopMenuPath(String topMenuPath) {
        this.topMenuPath = topMenuPath;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFuncPdfPath() {
        return funcPdfPath;
    }

    public void setFuncPdfPath(String funcPdfPath) {
        this.funcPdfPath = funcPdfPath;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(Integer versionCode) {
        this.versionCode = versionCode;
    }

    public String[] getCultures() {
        return cultures;
    }

    public void setCultures(String[] cultures) {
        this.cultures = cultures;
    }

    public String getSelectedCulture() {
        return selectedCulture;
    }

    public void setSelectedCulture(String selectedCulture) {
        this.selectedCulture = selectedCulture;
    }

    public Date getInstallTime() {
        return installTime;
    }

    public void setInstallTime(Date installTime) {
        this.installTime = installTime;
    }

    public Date getLastLaunchTime() {
        return lastLaunchTime;
    }

    public void setLastLaunchTime(Date lastLaunchTime) {
        this.lastLaunchTime = lastLaunchTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public Boolean isRunning() {
        return running;
    }

    public void setRunning(Boolean running) {
        this.running = running;
    }

    public Boolean isLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public Boolean isKeepUpdateHistory() {
        return keepUpdateHistory;
    }

    public void setKeepUpdateHistory(Boolean keepUpdateHistory) {
        this.keepUpdateHistory = keepUpdateHistory;
    }

    public Integer getLaunchedTimes() {
        return launchedTimes;
    }

    public void setLaunchedTimes(Integer launchedTimes) {
        this.launchedTimes = launchedTimes;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public String[] getDependencies() {
        return dependencies;
    }

    public void setDependencies(String[] dependencies) {
        this.dependencies = dependencies;
    }

    public String getEntryAssembly() {
        return entryAssembly;
    }

    public void setEntryAssembly(String entryAssembly) {
        this.entryAssembly = entryAssembly;
    }

    public DiagnosticPackageCultureInfo[] getCultureInformationList() {
        return cultureInformationList;
    }

    public void setCultureInformationList(DiagnosticPackageCultureInfo[] cultureInformationList) {
        this.cultureInformationList = cultureInformationList;
    }

    public boolean isResourcePackage() {
        return resourcePackage;
    }

    public void setResourcePackage(boolean resourcePackage) {
        this.resourcePackage = resourcePackage;
    }
}
