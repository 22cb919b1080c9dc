/*
 * Holds a device serial and a product model code, with no encoding of its own.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class DiagnosticDecouplingParameter implements Serializable {

    public String sno;

    public String productModelCode;
}
