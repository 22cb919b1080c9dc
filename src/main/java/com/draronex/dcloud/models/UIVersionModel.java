package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * The newest UI package: its download URL and version.
 */
public class UIVersionModel implements Serializable {

    public String url;

    public String ver;
}
