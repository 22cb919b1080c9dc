/*
 * Request parameters for the upgrade service's update list, adding language, per-code count and
 * product serial.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class GetUpdateListParameter extends PadCloudUpgradeWebServiceParameter implements Serializable{

    public String LanguageCode;

    public Integer NumPerCode;

    public String ProductSN;

}
