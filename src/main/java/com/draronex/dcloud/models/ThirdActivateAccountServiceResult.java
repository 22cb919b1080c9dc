/*
 * Serializable result of an account activation call; IsOK carries its outcome.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ThirdActivateAccountServiceResult implements Serializable {

    public boolean IsOK;
}
