/*
 * Holds a user's saved application profile, serialized to and from JSON with fastjson, and tracks
 * whether it needs saving. The setters for sync time, user, model and UI package raise the changed
 * flag when the stored reference is replaced. isChanged also asks the user and model profiles, and
 * setChanged pushes the same value down to them. The changed flag never enters JSON, and the app
 * version and app model fields are written out but skipped on parsing. upgrade fills gaps in a
 * loaded profile from a default one.
 */
package com.draronex.settings;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Serializable;
import java.util.Date;

/**
 * 应用配置文件
 * 应用用户的配置
 */
public final class ApplicationProfile
        implements Serializable {

    /**
     * 是否有修改
     */
    @JSONField(serialize = false, deserialize = false)
    private boolean changed;
    /**
     * 最后修改时间
     */
    private Date lastChangeTime;
    /**
     * 最后同步时间
     */
    private Date lastSyncTime;
    /**
     * 用户配置
     */
    private UserProfile userProfile;
    /**
     * 车型profile
     */
    private ModelProfile modelProfile;

    /**
     * Only replacing this reference through setUiPackage counts as a change; isChanged and
     * setChanged do not look inside it.
     */
    private UIPackage uiPackage;

    /**
     * App版本名称
     */
    @JSONField(deserialize = false)
    private String appVersionName;

    /**
     * App版本
     */
    @JSONField(deserialize = false)
    private int appVersionCode;

    /**
     * App机型
     */
    @JSONField(deserialize = false)
    private String appModel;

    /**
     * 获取最后修改时间
     * @return
     */
    public Date getLastChangeTime() {
        return lastChangeTime;
    }

    /**
     * 设置最后修改时间
     * @param lastChangeTime
     */
    public void setLastChangeTime(
            Date lastChangeTime
    ) {
        // Unlike setLastSyncTime, this setter leaves the changed flag alone.
        this.lastChangeTime = lastChangeTime;
    }

    /**
     * 获取最后同步时间
     * @return
     */
    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * 设置最后同步时间
     * @param lastSyncTime
     */
    public void setLastSyncTime(
            Date lastSyncTime
    ) {
        // Compares by reference, so a different Date instance marks the profile changed even if it
        // holds the same time. Setting null over null leaves changed as it was.
        if (this.lastSyncTime != null) {
            changed |= this.lastSyncTime != lastSyncTime;
        } else {
            changed |= lastSyncTime != null;
        }
        this.lastSyncTime = lastSyncTime;
    }

    /**
     * 获取用户配置
     * @return
     */
    public UserProfile getUserProfile() {
        return userProfile;
    }

    /**
     * 设置用户配置
     * @param userProfile
     */
    public void setUserProfile(
            UserProfile userProfile
    ) {
        if (this.userProfile != null) {
            // Same reference rule as setLastSyncTime; edits made inside the same UserProfile
            // object are reported through isChanged instead.
            changed |= this.userProfile != userProfile;
        } else {
            changed |= userProfile != null;
        }
        this.userProfile = userProfile;
    }

    /**
     * 获取电子车型目录配置
     * @return
     */
    public ModelProfile getModelProfile() {
        return modelProfile;
    }

    /**
     * 设置电子车型目录配置
     * @param modelProfile
     */
    public void setModelProfile(
            ModelProfile modelProfile
    ) {
        if (this.modelProfile != null) {
            // Same reference rule; passing the same ModelProfile object again leaves changed as it
            // was.
            changed |= this.modelProfile != modelProfile;
        } else {
            changed |= modelProfile != null;
        }
        this.modelProfile = modelProfile;
    }

    public UIPackage getUiPackage() {
        return uiPackage;
    }

    public void setUiPackage(UIPackage uiPackage) {
        if (this.uiPackage != null) {
            changed |= this.uiPackage != uiPackage;
        } else {
            changed |= uiPackage != null;
        }
        this.uiPackage = uiPackage;
    }

    /**
     * 获取App版本名称
     * @return
     */
    public String getAppVersionName() {
        return appVersionName;
    }

    /**
     * 设置App版本名称
     * @param appVersionName
     */
    public void setAppVersionName(
            String appVersionName
    ) {
        // Parsing skips this field, the app version code and the app model, so after fromJSON they
        // stay null or 0 until set through these setters.
        this.appVersionName = appVersionName;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(
            int appVersionCode
    ) {
        this.appVersionCode = appVersionCode;
    }

    /**
     * 获取App型号
     * @return
     */
    public String getAppModel() {
        return appModel;
    }

    /**
     * 设置App型号
     * @param appModel
     */
    public void setAppModel(
            String appModel
    ) {
        this.appModel = appModel;
    }

    /**
     * 是否有修改
     * @return
     */
    public boolean isChanged() {
        // The profile's own flag is checked first; a null child counts as unchanged.
        if (changed) {
            return true;
        }
        if (userProfile != null &&
                userProfile.isChanged()) {
            return true;
        }
        if (modelProfile != null &&
                modelProfile.isChanged()) {
            return true;
        }

        return false;
    }

    /**
     * 设置是否有修改
     * @param changed
     */
    public void setChanged(
            boolean changed
    ) {
        // Clearing or setting this also sets the user and model profiles' own flags to the same
        // value.
        this.changed = changed;

        if (userProfile != null) {
            userProfile.setChanged(changed);
        }

        if (modelProfile != null) {
            modelProfile.setChanged(changed);
        }
    }

    /**
     * 输出JSON字符串
     * @return
     */
    @Override
    public String toString() {
        // WriteMapNullValue writes null fields as explicit nulls instead of omitting them, so the
        // JSON lists every serialized field.
        return JSON.toJSONString(
                this,
                SerializerFeature.WriteMapNullValue
        );
    }

    /**
     * 从JSON字符串反序列化
     * @param jsonString
     * @return
     */
    public static ApplicationProfile fromJSON(
            String jsonString
    ) {
        try {
            // Null, empty and unparsable input all give null, so callers must check the result.
            if (TextUtils.isEmpty(jsonString)) {
                return null;
            }
            return JSON.parseObject(
                    jsonString,
                    ApplicationProfile.class
            );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 升级配置
     * @param defaultProfile 默认使用的配置
     * @return 返回是否已经被替换
     */
    public static boolean upgrade(
            ApplicationProfile defaultProfile,
            ApplicationProfile applicationProfile
    ) {
        // Each null field of applicationProfile takes the default's reference directly, bypassing
        // the setters, so changed is not raised. A null in the default is copied too and still
        // counts as a replacement. For example, lastSyncTime null in both gives replaced true with
        // lastSyncTime still null.
        boolean replaced = false;
        if (defaultProfile == null || applicationProfile == null) {
            return false;
        }
        if (applicationProfile.lastChangeTime == null) {
            applicationProfile.lastChangeTime = defaultProfile.lastChangeTime;
            replaced = true;
        }
        if (applicationProfile.lastSyncTime == null) {
            applicationProfile.lastSyncTime = defaultProfile.lastSyncTime;
            replaced = true;
        }

        if (applicationProfile.uiPackage == null) {
            applicationProfile.uiPackage = defaultProfile.uiPackage;
            replaced = true;
        }

        if (applicationProfile.userProfile == null) {
            applicationProfile.userProfile = defaultProfile.userProfile;
            replaced = true;
        } else {
            // The nested upgrade runs even when replaced is already true, and its result is kept
            // only if nothing was replaced before, which amounts to an OR. For example, a filled
            // lastSyncTime plus a false result here still returns true.
            boolean replaced1 = UserProfile.upgrade(
                    defaultProfile.userProfile,
                    applicationProfile.userProfile
            );
            if (!replaced) {
                replaced = replaced1;
            }
        }
        if (applicationProfile.modelProfile == null) {
            applicationProfile.modelProfile = defaultProfile.modelProfile;
            replaced = true;
        } else {
            boolean replaced1 = ModelProfile.upgrade(
                    defaultProfile.modelProfile,
                    applicationProfile.modelProfile
            );
            if (!replaced) {
                replaced = replaced1;
            }
        }
        return replaced;
    }
}
