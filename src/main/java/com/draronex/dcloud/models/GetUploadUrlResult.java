package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Where to upload: the bucket, its region and the key of the file.
 */
public class GetUploadUrlResult implements Serializable {

    public String bucketName;

    public String region;

    public String key;
}
