/*
 * Result of the VPIN call; it declares no fields of its own.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class GetVPINServiceResult implements Serializable {
}
