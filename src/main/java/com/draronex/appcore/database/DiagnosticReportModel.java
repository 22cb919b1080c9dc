package com.draronex.appcore.database;

import java.util.Date;

/**
 * A row of the diagnostic report table. content holds the report detail (ReportTempData as JSON,
 * gzip-compressed); TPMSRunParameter is not stored but filled from the detail for summaries.
 */
public class DiagnosticReportModel {
    public int reportId;
    public String rep_guid;
    /**
     * Report type of the run, e.g. "DIAGNOSIS" or "VINSCAN".
     */
    public String category;
    public String vehicle;
    public String packagename;
    public Date time;
    /**
     * Length of the run in seconds.
     */
    public int duration;
    public boolean sawn;
    public boolean synced;
    public boolean thirdsynced;
    public String state;
    public String trace_file;
    public String att_file1;
    public String att_file2;
    public String att_file3;
    public String remarks;
    public String pack_id;
    public String pack_ver;
    public String app_ver;
    public String ui_ver;
    public String model;
    public String vehSysId;
    public String diag_path;
    public String bill_order;
    public String cust_name;
    public String cust_email;
    public String cust_tel;
    public String cust_addr;
    public byte[] content;
    public String TPMSRunParameter;
}
