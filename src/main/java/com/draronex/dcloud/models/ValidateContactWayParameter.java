package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Request fields Email, Phone and ClientID, added to those inherited from
 * PadCloudWebServiceParameter.
 */
public class ValidateContactWayParameter extends PadCloudWebServiceParameter implements Serializable {

    public String Email;

    public String Phone;

    public String ClientID;
}
