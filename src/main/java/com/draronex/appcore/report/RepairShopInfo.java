package com.draronex.appcore.report;

import com.draronex.settings.UserProfile;

/**
 * The repair shop a report comes from, taken from the user profile.
 */
public class RepairShopInfo {
    public String name;
    public String account;
    public String tel;
    public String serialNo;
    public String model;

    public RepairShopInfo() {
    }

    public RepairShopInfo(UserProfile userProfile) {
        this.name = userProfile.getNickName();
        this.account = userProfile.getAccountName();
        this.tel = userProfile.getTel();
        this.serialNo = userProfile.getSerialNo();
        this.model = userProfile.getModel();
    }
}
