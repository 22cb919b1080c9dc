/*
 * Upgrade service request for the newest product PDF by serial, code, language and timestamp.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class GetLatestProductPdfParameter extends PadCloudUpgradeWebServiceParameter implements Serializable {

    public String ProductSN;

    public String Code;

    public long Timestamp;

    public String LanguageCode;
}
