/*
 * Answer holding the download URL of a product manual.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ProductManualResult implements Serializable {

    public String downloadUrl;
}
