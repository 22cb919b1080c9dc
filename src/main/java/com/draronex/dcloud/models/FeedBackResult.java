/*
 * Answer of a feedback submission; IsOK reads false when the JSON leaves it out.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class FeedBackResult implements Serializable {

    public boolean IsOK;
}
