/*
 * Result of the emulate state query; it declares no fields of its own.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class GetEmulateStateServiceResult implements Serializable {
}
