/*
 * Phone number for a check code request, sent with the base session and culture.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class PhoneCheckCodeParameter extends PadCloudWebServiceParameter implements Serializable {

    public String Phone;
}
