package com.draronex.appcore.report;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UIPackage;

import java.io.File;
import java.util.ArrayList;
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

    /**
     * The codes of a trouble code page, into the module of the run's diagnosis path.
     */
    public synchronized void collectTroubleCodes(DiagnosticMessage.DTCMessage message) {
        ReportTempData.ReportVehicleModule module = currentModule();
        if (module == null || message == null || message.items == null) {
            return;
        }
        module.troubleCodes = new ArrayList<>();
        for (DiagnosticMessage.DTCMessage.DTCItem item : message.items) {
            DiagnosticReport.VehicleTroubleCode code = new DiagnosticReport.VehicleTroubleCode();
            code.Code = item.name;
            code.Description = item.text;
            module.troubleCodes.add(code);
        }
    }

    /**
     * The values of a data stream page, into the module of the run's diagnosis path.
     */
    public synchronized void collectDataStreams(DiagnosticMessage.CDSMessage message) {
        ReportTempData.ReportVehicleModule module = currentModule();
        if (module == null || message == null || message.items == null) {
            return;
        }
        module.dataStreams = new ArrayList<>();
        for (DiagnosticMessage.CDSMessage.CDSItem item : message.items) {
            if (item == null) {
                continue;
            }
            ReportTempData.ReportDataStreamItem stream = new ReportTempData.ReportDataStreamItem();
            stream.name = item.name;
            stream.text = item.value;
            stream.unit = item.unit;
            stream.min = item.min;
            stream.max = item.max;
            module.dataStreams.add(stream);
        }
    }

    /**
     * The lines of a version page, into the module of the run's diagnosis path as its ECU infos.
     */
    public synchronized void collectEcuInfos(DiagnosticMessage.VersionMessage message) {
        ReportTempData.ReportVehicleModule module = currentModule();
        if (module == null || message == null || message.items == null) {
            return;
        }
        module.ecuInfos = new ArrayList<>();
        for (DiagnosticMessage.VersionMessage.VersionItem item : message.items) {
            DiagnosticReport.NameValuePair info = new DiagnosticReport.NameValuePair();
            info.Name = item.name;
            info.Value = item.value;
            module.ecuInfos.add(info);
        }
    }

    /**
     * The report's module named by its diagnosis path, added when it has none yet; null while no
     * run is collected.
     */
    private ReportTempData.ReportVehicleModule currentModule() {
        ReportTempData data = generator.getReportTempData();
        if (data == null) {
            return null;
        }
        for (ReportTempData.ReportVehicleModule module : data.getVehicleModules()) {
            if (TextUtils.equals(module.moduleName, data.getDiagPath())) {
                return module;
            }
        }
        ReportTempData.ReportVehicleModule module = new ReportTempData.ReportVehicleModule();
        module.moduleName = data.getDiagPath();
        data.getVehicleModules().add(module);
        return module;
    }
}
