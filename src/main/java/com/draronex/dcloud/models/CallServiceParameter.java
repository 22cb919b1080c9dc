package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Call of a back-end service through the auth service's gateway: ServiceName and Invoke (its
 * path) select the service, Content is the body handed on with ContentType.
 */
public class CallServiceParameter extends PadCloudWebServiceParameter implements Serializable {

    public String ServiceName;

    public String Invoke;

    public String Content;

    public String ContentType;

    public boolean CheckSession = true;
}
