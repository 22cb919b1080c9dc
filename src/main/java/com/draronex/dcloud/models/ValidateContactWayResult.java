package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Handed on to the page as it comes.
 */
public class ValidateContactWayResult implements Serializable {
}
