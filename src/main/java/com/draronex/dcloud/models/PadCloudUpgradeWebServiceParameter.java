package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Base of the parameters of the upgrade service; Ticket carries the session ID.
 */
public class PadCloudUpgradeWebServiceParameter implements Serializable {

    public String CultureInfo;

    public String Server;

    public String Ticket;
}
