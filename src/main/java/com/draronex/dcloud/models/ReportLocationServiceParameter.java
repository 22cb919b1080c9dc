/*
 * Sends a device's serial number with its position as a DiagnosticReport.Location.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 位置上报参数
 */
public class ReportLocationServiceParameter extends PadCloudWebServiceParameter implements Serializable {

    public String SerialNo;

    public DiagnosticReport.Location Position;
}
