package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * App version check request: CurrentVersion as an int, plus client, product and OS details.
 */
public class CheckAppVersionServiceParameter extends PadCloudWebServiceParameter implements Serializable {

    public String Characters;

    public String ClientID;

    public int CurrentVersion;

    public String OSVersion;

    public String PID;

    public String ProductID;
}
