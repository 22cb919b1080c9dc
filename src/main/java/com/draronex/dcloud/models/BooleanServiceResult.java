/*
 * A yes/no answer of an auth service call, held in IsOK.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class BooleanServiceResult implements Serializable {

    public boolean IsOK;
}
