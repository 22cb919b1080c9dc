package com.draronex.appcore.report;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UIPackage;

import java.io.File;
import java.util.Date;
import java.util.UUID;

/**
 * Collects the data of one diagnosis run into the generator's report between startCollection and
 * stopCollection. Data offered while no run is collected is dropped.
 */
public class ReportDataCollector {
    private final ReportGenerator generator;
    private String traceFile;

    public ReportDataCollector(ReportGenerator generator) {
        this.generator = generator;
    }

    public ReportGenerator getReportGenerator() {
        return generator;
    }

    /**
     * The trace file of the current run, or null.
     */
    public synchronized String getTraceFile() {
        return traceFile;
    }

    /**
     * Starts the report of a run.
     *
     * @param category report type of the run, e.g. "DIAGNOSIS" or "VINSCAN"
     */
    public synchronized void startCollection(String packageId, String packageVersion, String packageName, String category) {
        Context context = ContextHolder.getContext();
        DiagnosticReportModel master = new DiagnosticReportModel();
        master.rep_guid = UUID.randomUUID().toString();
        master.category = category;
        master.pack_id = packageId;
        master.pack_ver = packageVersion;
        master.packagename = packageName;
        master.vehicle = packageName;
        master.time = new Date();
        master.state = "COMPLETED";
        master.model = DeviceCompat.getModel(context);
        master.app_ver = AppUtils.getVerName(context);
        UIPackage uiPackage = ApplicationSettings.getInstance(context).getUIPackage();
        master.ui_ver = uiPackage == null ? null : uiPackage.getVersionName();
        generator.begin(master);
    }

    /**
     * Ends the run: the report is generated and stored with the run's trace file. Returns its id,
     * or -1.
     */
    public synchronized int stopCollection() {
        int reportId = generator.generate();
        traceFile = null;
        return reportId;
    }

    /**
     * Records the trace file of the run; it stays in the trace cache of its root
     * ("&lt;traces&gt;/&lt;package&gt;/&lt;file&gt;") until it is uploaded.
     */
    public synchronized void collectTraceFile(String path) {
        traceFile = path;
        if (!TextUtils.isEmpty(path)) {
            File root = new File(path).getParentFile().getParentFile();
            TraceFileCache.getInstance(root.getPath()).addItem(path);
        }
    }

    public void collectGeoLocation(DiagnosticReport.Location location) {
        ReportTempData data = generator.getReportTempData();
        if (data != null) {
            data.setPosition(location);
        }
    }

    public void collectVehicleModel(String vehicleModel) {
        ReportTempData data = generator.getReportTempData();
        if (data != null) {
            data.setVehicleModel(vehicleModel);
        }
    }

    public void collectVehicleYear(String vehicleYear) {
        ReportTempData data = generator.getReportTempData();
        if (data != null) {
            data.setVehicleYear(vehicleYear);
        }
    }

    public void collectVehicleName(String vehicleName) {
        ReportTempData data = generator.getReportTempData();
        if (data != null) {
            data.setVehicleName(vehicleName);
        }
    }

    public void collectDiagnosisPath(String diagnosisPath) {
        ReportTempData data = generator.getReportTempData();
        if (data != null) {
            data.setDiagPath(diagnosisPath);
        }
    }

    public void collectVehicleSystemId(long vehicleSystemId) {
        DiagnosticReportModel master = generator.getMaster();
        if (master != null) {
            master.vehSysId = String.valueOf(vehicleSystemId);
        }
    }

    public void collectRemarks(String remarks) {
        DiagnosticReportModel master = generator.getMaster();
        if (master != null) {
            master.remarks = remarks;
        }
    }
}
