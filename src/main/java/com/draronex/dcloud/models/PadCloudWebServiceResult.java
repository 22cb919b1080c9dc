package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Base of the results of the auth service.
 */
public class PadCloudWebServiceResult implements Serializable {

    public String SessionID;
}
