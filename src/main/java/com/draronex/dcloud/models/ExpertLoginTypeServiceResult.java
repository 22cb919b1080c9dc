package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * data is "true" when the login is granted; msg then holds the expert type as a number.
 */
public class ExpertLoginTypeServiceResult implements Serializable {

    public String data;

    public String msg;
}
