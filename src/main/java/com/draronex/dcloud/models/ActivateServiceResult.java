/*
 * Result of an account activation: the ClientID the service returns.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ActivateServiceResult implements Serializable {

    public String ClientID;
}
