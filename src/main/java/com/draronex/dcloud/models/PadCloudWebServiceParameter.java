package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Base of the parameters of the auth service: the session of the call and its culture.
 */
public class PadCloudWebServiceParameter implements Serializable {

    public String SessionID;

    public String CultureInfo;
}
