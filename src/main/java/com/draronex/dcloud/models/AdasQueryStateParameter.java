/*
 * Asks which ADAS parts are bound to the device with PadSerialNo.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class AdasQueryStateParameter extends PadCloudWebServiceParameter implements Serializable {

    public String PadSerialNo;
}
