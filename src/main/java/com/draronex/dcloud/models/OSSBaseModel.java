/*
 * Parsed GetAuthFile answer. Data, and with it the URL, is null when the JSON lacks it.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Answer of GetAuthFile: <code>{"Data":{"url":"..."}}</code>.
 */
public class OSSBaseModel implements Serializable {

    public SignedUrl Data;

    public static class SignedUrl implements Serializable {

        public String url;
    }
}
