/*
 * Parsed answer of the ADAS state query: the device's serial and one AdasData per part, each with
 * its serial and bind time.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The ADAS parts bound to a device.
 */
public class AdasQueryStateServiceResult implements Serializable {

    public String PadSerialNo;

    public List<AdasData> Parts;

    public static class AdasData implements Serializable {

        public String PartSerialNo;

        public Date BindDateTime;
    }
}
