/*
 * Request for the emulate state; it adds no fields to its base.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class GetEmulateStateServiceParameter extends PadCloudWebServiceParameter implements Serializable {
}
