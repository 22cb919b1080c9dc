package com.draronex.diagnostic.fwcom;

/**
 * An object whose texts depend on the selected culture.
 */
public interface ICultureObject {
    String getCulture();

    void setCulture(String value);
}
