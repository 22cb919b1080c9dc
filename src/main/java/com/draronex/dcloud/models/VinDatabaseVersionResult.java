package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * The newest database: its version and download URL.
 */
public class VinDatabaseVersionResult implements Serializable {

    public String ver;

    public String url;
}
