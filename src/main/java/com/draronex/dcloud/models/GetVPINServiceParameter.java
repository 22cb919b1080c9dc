/*
 * Request of the VPIN call; it adds nothing to the base fields.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class GetVPINServiceParameter extends PadCloudWebServiceParameter implements Serializable {
}
