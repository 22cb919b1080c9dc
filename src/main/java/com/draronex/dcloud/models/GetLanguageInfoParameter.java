/*
 * Upgrade service request for a product's language info, keyed by ProductSN.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class GetLanguageInfoParameter extends PadCloudUpgradeWebServiceParameter implements Serializable {

    public String ProductSN;
}
