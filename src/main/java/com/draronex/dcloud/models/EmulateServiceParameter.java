/*
 * Emulate call request; it adds nothing to the base session and culture.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class EmulateServiceParameter extends PadCloudWebServiceParameter implements Serializable {
}
