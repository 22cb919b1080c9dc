/*
 * Auth service request carrying one string in the field named String.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class StringServiceParameter extends PadCloudWebServiceParameter implements Serializable {

    public String String;
}
