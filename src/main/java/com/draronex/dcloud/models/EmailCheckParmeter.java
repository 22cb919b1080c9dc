/*
 * Email address to check, sent with the base session and culture.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class EmailCheckParmeter extends PadCloudWebServiceParameter implements Serializable {

    public String Email;
}
