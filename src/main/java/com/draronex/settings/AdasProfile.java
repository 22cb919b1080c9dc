package com.draronex.settings;

import java.io.Serializable;
import java.util.Date;

/**
 * ADAS activation
 * Saved in its own file by ApplicationProfileStorage; no file means not activated.
 */
public final class AdasProfile
        implements Serializable {

    /**
     * Serial number of the ADAS part
     */
    private String serialNo;
    /**
     * Serial number of the device it is bound to
     */
    private String deviceSerialNo;
    private boolean activate;
    private String activateCode;
    /**
     * Time it was bound
     */
    private Date datetime;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getDeviceSerialNo() {
        return deviceSerialNo;
    }

    public void setDeviceSerialNo(String deviceSerialNo) {
        this.deviceSerialNo = deviceSerialNo;
    }

    public boolean isActivate() {
        return activate;
    }

    public void setActivate(boolean activate) {
        this.activate = activate;
    }

    public String getActivateCode() {
        return activateCode;
    }

    public void setActivateCode(String activateCode) {
        this.activateCode = activateCode;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }
}
