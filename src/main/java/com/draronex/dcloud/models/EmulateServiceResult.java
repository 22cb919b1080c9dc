/*
 * Emulate call result; it declares no fields of its own.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class EmulateServiceResult implements Serializable {
}
