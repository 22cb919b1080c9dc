/*
 * Result of an ADAS part binding: the date and time of the binding.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.Date;

public class AdasActivateServiceResult implements Serializable {

    public Date BindDateTime;
}
