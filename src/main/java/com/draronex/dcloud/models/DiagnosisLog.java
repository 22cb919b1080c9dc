package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 诊断日志: the log of one diagnosis or operation record as the log service takes it; also kept
 * in the local operation record list, where upload and del mark its state.
 */
public class DiagnosisLog implements Serializable {

    public String app_ver;
    public String att_file1;
    public String att_file2;
    public String att_file3;
    public String bill_order;
    public String category;
    /**
     * Report content, gzip-compressed and hex-encoded.
     */
    public String content;
    public String cust_addr;
    public String cust_email;
    public String cust_name;
    public String cust_tel;
    public int duration;
    public String model;
    public String pack_id;
    public String pack_ver;
    public String packagename;
    public String remarks;
    public String rep_guid;
    public int reportId;
    public String sno;
    public String state;
    public String time;
    public String trace_file;
    public String ui_ver;
    public String vehicle;
    public String vehSysId;
    public String vin;
    public String diag_path;

    private boolean upload;
    private boolean del;

    public boolean isUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public boolean isDel() {
        return del;
    }

    public void setDel(boolean del) {
        this.del = del;
    }
}
