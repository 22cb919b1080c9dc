/*
 * Manages diagnostic reports stored in a database and their files under one storage directory. The
 * constructor wires a ReportGenerator to this object as its notifier and wraps it in a
 * ReportDataCollector. When the generator reports a finished model, onReportGenerated attaches the
 * collector's trace file and inserts the row. Reads page through summaries or load one report and
 * gunzip its content, which is JSON, into a ReportTempData. Other calls delete reports along with
 * their files, add extra customer details or set sync flags, all by delegating to ReportDatabase.
 */
package com.draronex.appcore.report;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.ReportDatabase;
import com.draronex.appcore.database.SearchResult;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.ZipUtils;

import java.io.File;

/**
 * Receives the generator's callback through IReportGeneratorNotifier, so a report reaches the
 * database only through onReportGenerated.
 */
public class ReportManager implements IReportGeneratorNotifier {
    private ReportGenerator generator;
    private ReportDatabase reportDatabase;
    private ReportDataCollector reportDataCollector;
    private String repository;
    private Context context;

    public ReportDataCollector getReportDataCollector() {
        return reportDataCollector;
    }

    public String getRepositoryDir() {
        return this.repository;
    }

    /**
     * The generator gets this object as its notifier before the collector is built around it, and
     * the generator and getRepositoryDir share the same storageDir.
     */
    public ReportManager(String storageDir, Context context) {
        this.repository = storageDir;
        this.context = context;
        generator = new ReportGenerator(storageDir, this);
        reportDataCollector = new ReportDataCollector(generator);
        reportDatabase = new ReportDatabase(this.context);
    }

    @Override
    public boolean onReportGenerated(DiagnosticReportModel model) {
        // The trace path is read from the collector when the callback fires. A path naming a file
        // that no longer exists is stored as null, while an empty path is kept as is. The result
        // is whatever insertReport returns.
        model.trace_file = this.reportDataCollector.getTraceFile();
        if (!TextUtils.isEmpty(model.trace_file) && !new File(model.trace_file).exists()) {
            model.trace_file = null;
        }
        return this.reportDatabase.insertReport(model);
    }

    /**
     * The condition is a WHERE fragment that gets extended, so "synced=0" becomes "synced=0 AND
     * category<>'VINSCAN'", and a null or empty condition becomes just the filter. The column list
     * passed on leaves out content, so summaries never carry the compressed body.
     */
    public SearchResult<DiagnosticReportModel> getReportsSummary(String condition, int pageIndex, int pageSize, boolean isFilterVinSearch) {
        if (isFilterVinSearch) {
            if (!TextUtils.isEmpty(condition)) {
                condition += " AND category<>'VINSCAN'";
            } else {
                condition = "category<>'VINSCAN'";
            }
        }
        // IP819TP设备需要添加TPMS运行参数
        SearchResult<DiagnosticReportModel> result = this.reportDatabase.getReports("report_id,rep_guid,category,vehicle,packagename,time,duration,sawn,synced,thirdsynced,state,trace_file,att_file1,att_file2,att_file3,remarks,pack_id,pack_ver,app_ver,ui_ver,model,vehSysId,diag_path,cust_name", condition, pageIndex, pageSize);
        // On this model each summary row costs one more detail query. A row whose detail comes
        // back null keeps its TPMSRunParameter unset.
        if (DeviceCompat.getModel(ContextHolder.getContext()).equals("IP819TP")){
            if (result!=null && result.getData()!=null){
                for (int i = 0; i < result.getData().length; i++) {
                    int reportId = result.getData()[i].reportId;
                    ReportTempData data = this.reportDatabase.getReportContentDetail(reportId);
                    if (data!=null){
                        result.getData()[i].TPMSRunParameter = data.getTPMSRunParameter();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null when no row matches. Unlike restoreReport, a gunzip or JSON failure is not
     * caught here and propagates to the caller.
     */
    public ReportDetailRecord getReportDetail(int reportId, boolean wantSaveContent) {
        DiagnosticReportModel report = this.reportDatabase.getReport(reportId);
        if (report == null) return null;

        ReportTempData tempData = (report.content != null && report.content.length > 0)
                ? JSON.parseObject(ZipUtils.decompressForGzip(report.content), ReportTempData.class) : null;

        // The raw blob is dropped only after parsing, so the record still carries the parsed
        // detail.
        if (!wantSaveContent) {
            report.content = null;
        }

        // Null or empty remarks both become "", so callers of the record never see null remarks.
        if (TextUtils.isEmpty(report.remarks)) report.remarks = "";

        ReportDetailRecord record = new ReportDetailRecord();
        record.master = report;
        record.detail = tempData;

        return record;
    }

    public int getReportIdByGuid(String guid) {
        return this.reportDatabase.getReportIdByGuid(guid);
    }

    public boolean removeReport(int reportId) {
        return this.reportDatabase.removeReport(reportId);
    }

    /**
     * 删除报告，联动删除所有相关的保存文件
     *
     * @param reportId 报告ID
     * @return true 正常 false 异常
     */
    public boolean removeReportDeep(int reportId) {
        DiagnosticReportModel report = this.reportDatabase.getReport(reportId);
        // A report that is already gone counts as a successful removal.
        if (report == null) return true;
        return removeReportDeep(report);
    }

    /**
     * 删除报告，联动删除所有相关的保存文件
     *
     * @param report 报告
     * @return true 正常 false 异常
     */
    public boolean removeReportDeep(DiagnosticReportModel report) {
        // Each non-empty file path is deleted before the row. The result of deleteFile is ignored,
        // so the return value reflects only the database removal.
        if (report == null) return true;
        if (!TextUtils.isEmpty(report.trace_file)) {
            FileUtils.deleteFile(report.trace_file);
        }
        if (!TextUtils.isEmpty(report.att_file1)) {
            FileUtils.deleteFile(report.att_file1);
        }
        if (!TextUtils.isEmpty(report.att_file2)) {
            FileUtils.deleteFile(report.att_file2);
        }
        if (!TextUtils.isEmpty(report.att_file3)) {
            FileUtils.deleteFile(report.att_file3);
        }
        return this.reportDatabase.removeReport(report.reportId);
    }

    /**
     * Same decoding as getReportDetail, but empty or null content, and any decode failure, which
     * is printed, both give null.
     */
    public ReportTempData restoreReport(DiagnosticReportModel model) {
        if (model.content == null || model.content.length == 0) {
            return null;
        }
        try {
            byte[] zipSrc = model.content;
            return JSON.parseObject(ZipUtils.decompressForGzip(zipSrc), ReportTempData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean addAdditionInformation(int reportId,
                                          String orderNo,
                                          String customerName,
                                          String customerEmail,
                                          String customerPhoneNo,
                                          String customerAddr,
                                          String attFile1,
                                          String attFile2,
                                          String attFile3,
                                          String remarks) {
        return this.reportDatabase.addAdditionInformation(reportId, orderNo, customerName, customerEmail, customerPhoneNo, customerAddr, attFile1, attFile2, attFile3, remarks);
    }

    /**
     * This overload forwards only the remarks and a raw byte array to the database.
     */
    public boolean addAdditionInformation(int reportId,
                                          String remarks,
                                          byte[] syncToolFiles
    ) {
        return this.reportDatabase.addAdditionInformation(reportId, remarks, syncToolFiles);
    }

    public boolean syncReport(int reportId) {
        return this.reportDatabase.syncReport(reportId);
    }

    public boolean syncthirdReport(int reportId) {
        return this.reportDatabase.syncthirdReport(reportId);
    }

}
