/*
 * Formats dates with one shared instance. Its format can be reset to "yyyy-MM-dd HH:mm:ss". Each
 * call builds a new SimpleDateFormat with the English locale, because SimpleDateFormat is not
 * thread-safe.
 */
package com.draronex.diagnostic.fwcom;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {
    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final DateTimeUtils instance = new DateTimeUtils();

    private volatile String format = DEFAULT_FORMAT;

    public static DateTimeUtils getInstance() {
        return instance;
    }

    /**
     * Selects the default format "yyyy-MM-dd HH:mm:ss".
     */
    public DateTimeUtils setDefFormat() {
        format = DEFAULT_FORMAT;
        return this;
    }

    public String dateToString(Date date) {
        if (date == null) {
            // A null date gives an empty string instead of throwing.
            return "";
        }
        return new SimpleDateFormat(format, Locale.ENGLISH).format(date);
    }
}
