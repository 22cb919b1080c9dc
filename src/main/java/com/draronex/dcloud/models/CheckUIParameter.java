/*
 * Device details of a UI package check, written by toHttpGetParameter as the form body of
 * UICloudService.checkUI. Null fields are left out.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 界面包版本检测参数
 */
public class CheckUIParameter implements Serializable {

    public String sno;

    public String model;

    public String hwid;

    public String osv;

    public String characters;

    public String toHttpGetParameter() {
        return FormEncoder.encode("sno", sno, "model", model, "hwid", hwid, "osv", osv, "characters", characters);
    }
}
