package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Asks for a download URL of a stored file.
 */
public class GetAuthFileParameter extends PadCloudWebServiceParameter implements Serializable {

    public String Bucket;

    public String Key;

    public String Region;

    public String Params;
}
