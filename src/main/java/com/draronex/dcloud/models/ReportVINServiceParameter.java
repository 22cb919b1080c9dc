package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * VIN report (read from the page's JSON); vinpic is a local picture path until uploaded, then its
 * URL.
 */
public class ReportVINServiceParameter extends PadCloudWebServiceParameter implements Serializable {

    public String vin;

    public String carmodel;

    public String vinpic;
}
