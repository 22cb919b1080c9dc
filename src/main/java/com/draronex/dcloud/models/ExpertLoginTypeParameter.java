/*
 * Expert login credentials, written by toHttpGetParameter as a form body.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 专家权限登录参数
 */
public class ExpertLoginTypeParameter implements Serializable {

    public String pno;

    public String loginno;

    public String pwd;

    public String diag_sno;

    /**
     * Null fields are left out, e.g. only pno "1" and pwd "x" set gives "pno=1&pwd=x".
     */
    public String toHttpGetParameter() {
        return FormEncoder.encode("pno", pno, "loginno", loginno, "pwd", pwd, "diag_sno", diag_sno);
    }
}
