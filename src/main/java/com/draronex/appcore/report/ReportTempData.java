/*
 * Holds the decoded body of a diagnostic report, which ReportManager builds from gunzipped JSON
 * with fastjson. The top level covers vehicle identity, client, location, unit, TPMS data and a
 * list of vehicle modules. Each module groups ECU info pairs, trouble codes, freeze frames and
 * live data streams, and each freeze frame lists its own data stream items under one DTC. Every
 * class here implements Serializable, so each nested type must stay serializable too.
 */
package com.draronex.appcore.report;

import com.draronex.dcloud.models.DiagnosticReport;

import java.io.Serializable;
import java.util.List;

public class ReportTempData implements Serializable {

    /**
     * Reuses the cloud model's ClientInfo type rather than a local one.
     */
    private DiagnosticReport.ClientInfo clientInfo;
    private List<ReportVehicleModule> vehicleModules;
    private String diagPath;
    /**
     * Boxed, so a report without mileage leaves it null, whereas unit is a primitive and defaults
     * to 0.
     */
    private Integer mileage;
    private String vehicleName;
    private String vin;
    private String vehicleModel;
    private String vehicleYear;
    private String vehicleNumber;
    private DiagnosticReport.Location position;
    private String reportName;
    /**
     * ReportManager copies this value into summary rows on IP819TP devices.
     */
    private String TPMSRunParameter;
    private int unit;
    /**
     * Filled only when the report includes TPMS results, otherwise null.
     */
    private TpmsReport tpmsReport;

    public String getTPMSRunParameter() {
        return TPMSRunParameter;
    }

    public void setTPMSRunParameter(String TPMSRunParameter) {
        this.TPMSRunParameter = TPMSRunParameter;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public DiagnosticReport.ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(DiagnosticReport.ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public List<ReportVehicleModule> getVehicleModules() {
        return vehicleModules;
    }

    public TpmsReport getTpmsReport() {
        return tpmsReport;
    }

    public void setTpmsReport(TpmsReport tpmsReport) {
        this.tpmsReport = tpmsReport;
    }

    public void setVehicleModules(List<ReportVehicleModule> vehicleModules) {
        this.vehicleModules = vehicleModules;
    }

    public String getDiagPath() {
        return diagPath;
    }

    public void setDiagPath(String diagPath) {
        this.diagPath = diagPath;
    }

    public Integer getMileage() {
        return mileage;
    }

    public void setMileage(Integer mileage) {
        this.mileage = mileage;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public DiagnosticReport.Location getPosition() {
        return position;
    }

    public void setPosition(DiagnosticReport.Location position) {
        this.position = position;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public void setVehicleModel(String vehicleModel) {
        this.vehicleModel = vehicleModel;
    }

    public String getVehicleYear() {
        return vehicleYear;
    }

    public void setVehicleYear(String vehicleYear) {
        this.vehicleYear = vehicleYear;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    /**
     * One diagnosed module, with its ECU info, trouble codes, freeze frames and live data all held
     * in public fields rather than accessors.
     */
    public static class ReportVehicleModule implements Serializable {
        public String moduleName;
        public List<DiagnosticReport.NameValuePair> ecuInfos;
        public List<DiagnosticReport.VehicleTroubleCode> troubleCodes;
        public List<FreezeItem> freezeItems;
        public List<ReportDataStreamItem> dataStreams;
    }

    /**
     * A freeze frame: the data stream snapshot tied to a single DTC code.
     */
    public static class FreezeItem implements Serializable {
        public String dtcCode;
        public List<ReportDataStreamItem> dataStreams;
    }

    /**
     * Every value, including min and max, is kept as text, so callers must parse any numbers
     * themselves.
     */
    public static class ReportDataStreamItem implements Serializable {
        public String name;
        public String text;
        public String unit;
        public String min;
        public String max;
    }

    /**
     * The sensor array sits beside the sensor print number, serial number and part number as plain
     * strings.
     */
    public static class TpmsReport implements Serializable {
        public TpmsSensor[] tpmsSensors;
        public String TPMSSensorPrintNum;
        public String TPMSSensorSN;
        public String TPMSSensorParNum;
    }

    /**
     * One sensor reading, where tirePos is the wheel position as text and pressure, temp and
     * battery info are kept unparsed.
     */
    public static class TpmsSensor implements Serializable {
        public String activeId;
        public String pressure;
        public String temp;
        public String obdId;
        public String batteryInfo;
        public String tirePos;
    }
}
