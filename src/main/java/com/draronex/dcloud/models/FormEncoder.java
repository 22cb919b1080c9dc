package com.draronex.dcloud.models;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Writes name/value pairs as an application/x-www-form-urlencoded body (UTF-8). Pairs whose value
 * is null are left out, e.g. ("a", "x y", "b", null, "c", 2) gives "a=x+y&c=2".
 */
final class FormEncoder {

    private FormEncoder() {
    }

    static String encode(Object... namesAndValues) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
                Object value = namesAndValues[i + 1];
                if (value == null) continue;
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(String.valueOf(namesAndValues[i]), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
