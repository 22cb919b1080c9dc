/*
 * Binds an ADAS part, named by serial and activation code, to a device.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * ADAS部件绑定参数
 */
public class AdasActivateParameter extends PadCloudWebServiceParameter implements Serializable {

    public String PartSerialNo;

    public String ActivateCode;

    public String PadSerialNo;
}
