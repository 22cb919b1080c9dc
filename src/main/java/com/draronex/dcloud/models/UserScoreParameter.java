package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Rates one file of the ECU data store (read from the page's JSON).
 */
public class UserScoreParameter implements Serializable {

    /**
     * Key of the file in the store.
     */
    public String url;

    public int score;

    public String toHttpGetParameter() {
        return FormEncoder.encode("url", url, "score", score);
    }
}
