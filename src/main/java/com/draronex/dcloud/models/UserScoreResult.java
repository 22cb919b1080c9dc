package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Statistics of one file of the ECU data store.
 */
public class UserScoreResult implements Serializable {

    public int download_count;

    public long lastModified;

    public String md5;

    public String url;

    public float score;

    public long size;

    public int use_count;
}
