package com.draronex.diagnostic.fwcom;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FormatUtils {
    /**
     * A DecimalFormat that always writes '.' as the decimal point, whatever the device language, so
     * the numbers stay readable by Float.parseFloat and in exported files.
     */
    public static DecimalFormat getDecimalFormat(String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }
}
