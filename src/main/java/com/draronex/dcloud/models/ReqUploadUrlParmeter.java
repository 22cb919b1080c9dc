package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Asks where a file is to be uploaded; url is its path relative to the backups folder.
 */
public class ReqUploadUrlParmeter implements Serializable {

    public String source;

    public String url;

    public String toHttpGetParameter() {
        return FormEncoder.encode("source", source, "url", url);
    }
}
