package com.draronex.diagnostic.fwcom.servicedriver.dpack;

/**
 * The manifest a package schema may carry; SchemaV1 packages carry none.
 */
public class ApplicationManifest {
}
