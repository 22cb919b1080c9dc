/*
 * Holds the four values of a device account activation and writes them as a form body for
 * UICloudService.activateAccount.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 设备账户激活参数
 */
public class AccountActivateParameter implements Serializable {

    public String hwid;

    public String isEmail;

    public String serialNo;

    public String isAccount;

    public AccountActivateParameter(String hwid, String isEmail, String serialNo, String isAccount) {
        this.hwid = hwid;
        this.isEmail = isEmail;
        this.serialNo = serialNo;
        this.isAccount = isAccount;
    }

    /**
     * Null fields are dropped, e.g. hwid "a b" with the rest null gives "hwid=a+b".
     */
    public String toHttpGetParameter() {
        return FormEncoder.encode("hwid", hwid, "isEmail", isEmail, "serialNo", serialNo, "isAccount", isAccount);
    }
}
