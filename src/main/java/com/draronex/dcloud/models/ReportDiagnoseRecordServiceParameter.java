/*
 * Request carrying one diagnosis record built from DiagnosticReport parts: customer, modules,
 * position, vehicle and time.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 诊断报告上报参数
 */
public class ReportDiagnoseRecordServiceParameter extends PadCloudWebServiceParameter implements Serializable {

    public DiagnosticReport.ClientInfo Client;

    public String DiagPath;

    /**
     * Mileage is a boxed Integer, so it can stay null when unknown, where an int would read 0.
     */
    public Integer Mileage;

    public DiagnosticReport.VehicleModule[] Module;

    public DiagnosticReport.Location Position;

    public String Time;

    public String VehicleName;

    public String VIN;

    public String Unit;

    public String VehicleYear;

    public String PlateNumber;
}
