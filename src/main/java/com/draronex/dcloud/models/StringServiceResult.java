/*
 * Auth service answer carrying one string in the field named String.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class StringServiceResult implements Serializable {

    public String String;
}
