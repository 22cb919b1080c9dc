package com.draronex.appcore.report;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.diagnostic.fwcom.io.ZipUtils;

import java.util.ArrayList;

/**
 * Builds one report at a time: the stored row (master) and its detail (ReportTempData). When the
 * run ends the detail is stored in the row as gzip-compressed JSON and the row is handed to the
 * notifier.
 */
public class ReportGenerator {
    private final IReportGeneratorNotifier notifier;
    private DiagnosticReportModel master;
    private ReportTempData reportTempData;

    /**
     * @param storageDir the report directory of the manager; the report itself is stored in the
     *                   database by the notifier
     */
    public ReportGenerator(String storageDir, IReportGeneratorNotifier notifier) {
        this.notifier = notifier;
    }

    /**
     * The detail of the report being collected, or null when no report is being collected.
     */
    public synchronized ReportTempData getReportTempData() {
        return reportTempData;
    }

    synchronized DiagnosticReportModel getMaster() {
        return master;
    }

    /**
     * Starts a new report; a report not yet generated is dropped.
     */
    synchronized void begin(DiagnosticReportModel master) {
        this.master = master;
        this.reportTempData = new ReportTempData();
        this.reportTempData.setVehicleModules(new ArrayList<ReportTempData.ReportVehicleModule>());
        this.reportTempData.setVehicleName(master.vehicle);
    }

    /**
     * Finishes the current report. Returns its id, or -1 when none was collected or it could not
     * be stored.
     */
    synchronized int generate() {
        if (master == null) {
            return -1;
        }
        DiagnosticReportModel model = master;
        ReportTempData detail = reportTempData;
        master = null;
        reportTempData = null;

        model.duration = (int) ((System.currentTimeMillis() - model.time.getTime()) / 1000);
        model.vehicle = detail.getVehicleName();
        model.diag_path = detail.getDiagPath();
        model.TPMSRunParameter = detail.getTPMSRunParameter();
        model.content = ZipUtils.compressForGzip(JSON.toJSONString(detail));
        if (notifier != null && notifier.onReportGenerated(model)) {
            return model.reportId;
        }
        return -1;
    }
}
