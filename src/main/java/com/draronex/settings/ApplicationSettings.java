/*
 * Provides one process-wide access point for application settings, delegating every load and save
 * to ApplicationProfileStorage. getInstance creates the single instance on its first call and
 * keeps the Context passed then; Contexts passed later are ignored. The profile getters load with
 * force set to false and return one part of the loaded ApplicationProfile, and getUserProfile also
 * updates that profile's network card count.
 */
package com.draronex.settings;

import android.content.Context;

import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.socket.SocketService;

public class ApplicationSettings {

    /**
     * This field is assigned only inside the synchronized getInstance, which makes creation happen
     * once even across threads.
     */
    static ApplicationSettings instance;
    /**
     * This is the Context from the first getInstance call. It is used for loading and for reading
     * the package name.
     */
    private Context context;

    public static synchronized ApplicationSettings getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationSettings(context);
        }
        return instance;
    }

    ApplicationSettings(Context context) {
        this.context = context;
    }

    /**
     * The force flag is passed unchanged to ApplicationProfileStorage.load; the other getters
     * always pass false.
     */
    public ApplicationProfile getApplicationProfile(boolean force) {
        return ApplicationProfileStorage.load(context, force);
    }

    /**
     * Each call changes the user profile inside the loaded ApplicationProfile before returning it.
     * The ECU-flash package gets its interface count from SocketService, and every other package
     * gets 1. The change stays in memory until persist is called.
     */
    public UserProfile getUserProfile() {
        ApplicationProfile profile = this.getApplicationProfile(false);
        UserProfile u = profile.getUserProfile();

        // 该包需要额外获取网卡个数
        String packageName = AppUtils.getPackageName(context);
        if ("com.peldatix.ECUFLASH".equals(packageName)) {
            u.seNetworkCardNumbers(SocketService.getInstance().getNetworkInterfaces());
        } else {
            u.seNetworkCardNumbers(1);
        }

        return profile.getUserProfile();
    }

    public ModelProfile getModelProfile() {
        ApplicationProfile profile = this.getApplicationProfile(false);
        return profile.getModelProfile();
    }

    public UIPackage getUIPackage() {
        ApplicationProfile profile = this.getApplicationProfile(false);
        return profile.getUiPackage();
    }

    /**
     * 获取授权区域信息配置
     *
     * @return 区域授权信息配置
     */
    public String getAreaAllowInfo() {
        return ApplicationProfileStorage.getAreaAllowInfoJsonCfg();
    }

    /**
     * 保存区域授权信息到本地
     *
     * @param strCfgJson String
     */
    public void saveAreaAllowInfo(String strCfgJson) {
        ApplicationProfileStorage.saveAreaAllowInfoJsonCfg(strCfgJson);
    }

    /**
     * 获得ADAS接口相关信息
     *
     * @return AdasProfile
     */
    public AdasProfile getAdasProfile() {
        return ApplicationProfileStorage.getAdasCfg();
    }

    /**
     * 设置ADAS配置文件
     *
     * @param adasProfile
     */
    public void setAdasProfile(AdasProfile adasProfile) {
        ApplicationProfileStorage.saveAdasCfg(adasProfile);
    }

    public void clearAdasProfile() {
        ApplicationProfileStorage.clearAdasCfg();
    }

    public <T> T getThirdActivateProfile(Class<T> clazz) {
        return ApplicationProfileStorage.getThirdActivateProfile(clazz);
    }

    public <T> boolean saveThirdActivateCfg(T t) {
        return ApplicationProfileStorage.saveThirdActivateCfg(t);
    }

    public void clearThirdActivate() {
        ApplicationProfileStorage.clearThirdActivate();
    }

    /**
     * 保存内存中的profile
     */
    public boolean persist() {
        // This returns the storage result, so callers can tell whether writing the in-memory
        // profile succeeded.
        return ApplicationProfileStorage.save();
    }

    public void sync() {

    }
}
