package com.draronex.diagnostic.fwcom;

public class ArrayUtil {
    /**
     * True when the array holds the value, case ignored.
     */
    public static boolean containsIgnoreCase(String[] array, String value) {
        if (array == null || value == null) {
            return false;
        }
        for (String item : array) {
            if (value.equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }
}
