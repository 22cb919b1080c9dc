package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small shared helpers: sleeping, versions, cultures, hex text and formatting.
 */
public class MiscUtils {
    private static final String TAG = "MiscUtils";
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Compares dotted versions part by part as numbers ("5.54" > "5.6", "1.10" > "1.9"); letters
     * such as a leading "V" are ignored and a missing part counts as 0. Returns &lt;0, 0 or &gt;0.
     */
    public static int numericVersionCompare(String a, String b) {
        String[] pa = a == null ? new String[0] : a.trim().split("\\.");
        String[] pb = b == null ? new String[0] : b.trim().split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            long va = i < pa.length ? versionPart(pa[i]) : 0;
            long vb = i < pb.length ? versionPart(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static long versionPart(String part) {
        String digits = part.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Removes the control characters that break the JSON sent to the page (NUL and the other C0
     * controls except tab, line feed and carriage return).
     */
    public static String deleteSpecifiedCharactersForJsonFast(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        StringBuilder sb = null;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            boolean drop = c < 0x20 && c != '\t' && c != '\n' && c != '\r';
            if (drop && sb == null) {
                sb = new StringBuilder(len);
                sb.append(text, 0, i);
            } else if (!drop && sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? text : sb.toString();
    }

    /**
     * Upper-case hex digits without separators, e.g. {0x0A, 0xFF} gives "0AFF".
     */
    public static String byteArrayToHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = HEX[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * Reverse of byteArrayToHexString; either case is accepted.
     */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        int len = hex.length() / 2;
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4)
                    | Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return out;
    }

    /**
     * Big-endian bytes of a short, the byte order of the message bodies.
     */
    public static byte[] toBytes(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Dotted IPv4 text of an address whose most significant byte comes first.
     */
    public static String longToIP(long address) {
        return ((address >>> 24) & 0xFF) + "." + ((address >>> 16) & 0xFF) + "."
                + ((address >>> 8) & 0xFF) + "." + (address & 0xFF);
    }

    public static boolean isNumeric(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isArm64() {
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null) {
            for (String abi : abis) {
                if ("arm64-v8a".equals(abi)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void closeObject(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            Log.e(TAG, "close failed: " + e.getMessage());
        }
    }

    /**
     * Formats a date; a null format means "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatDate(Date date, String format) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(TextUtils.isEmpty(format) ? DEFAULT_DATE_FORMAT : format, Locale.ENGLISH)
                .format(date);
    }

    /**
     * Charset of the text files a package ships for a culture (the Windows code page of that
     * language); UTF-8 for cultures without one.
     */
    public static String cultureToCharsetName(String culture) {
        String c = fixCulture(culture);
        if (c == null) {
            return "UTF-8";
        }
        if (c.equals("zh-CN") || c.equals("zh")) {
            return "GBK";
        }
        if (c.equals("zh-TW") || c.equals("zh-HK")) {
            return "Big5";
        }
        String language = languageOf(c);
        switch (language) {
            case "ja":
                return "Shift_JIS";
            case "ko":
                return "EUC-KR";
            case "ru":
                return "windows-1251";
            case "ar":
                return "windows-1256";
            case "pl":
                return "windows-1250";
            case "vn":
            case "vi":
                return "windows-1258";
            case "en":
            case "de":
            case "es":
            case "fr":
            case "it":
            case "pt":
            case "fi":
                return "windows-1252";
            default:
                return "UTF-8";
        }
    }

    /**
     * Normalises a culture name to the app's form: language lower case, region upper case, joined
     * by '-', e.g. "ZH_cn" gives "zh-CN" and "EN" gives "en".
     */
    public static String fixCulture(String culture) {
        if (culture == null) {
            return null;
        }
        String c = culture.trim().replace('_', '-');
        int dash = c.indexOf('-');
        if (dash < 0) {
            return c.toLowerCase(Locale.ENGLISH);
        }
        return c.substring(0, dash).toLowerCase(Locale.ENGLISH) + "-"
                + c.substring(dash + 1).toUpperCase(Locale.ENGLISH);
    }

    /**
     * The file-name form of a culture (the reverse of fixCulture's separator): "zh-CN" gives
     * "zh_CN", "en" stays "en".
     */
    public static String reverseCulture(String culture) {
        String c = fixCulture(culture);
        return c == null ? null : c.replace('-', '_');
    }

    /**
     * Two cultures match when they are the same (case and separator ignored) or when one names a
     * language only and the other is a region of it: "en" matches "en-US", "zh-CN" does not match
     * "zh-TW".
     */
    public static boolean matchCulture(String a, String b) {
        String ca = fixCulture(a);
        String cb = fixCulture(b);
        if (TextUtils.isEmpty(ca) || TextUtils.isEmpty(cb)) {
            return false;
        }
        if (ca.equals(cb)) {
            return true;
        }
        boolean aLanguageOnly = ca.indexOf('-') < 0;
        boolean bLanguageOnly = cb.indexOf('-') < 0;
        if (aLanguageOnly == bLanguageOnly) {
            return false;
        }
        return languageOf(ca).equals(languageOf(cb));
    }

    private static String languageOf(String culture) {
        int dash = culture.indexOf('-');
        return dash < 0 ? culture : culture.substring(0, dash);
    }

    /**
     * Drops the line breaks and blanks at the end of a text.
     */
    public static String trimEndLines(String text) {
        if (text == null) {
            return null;
        }
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * Opens a local document with the app the system picks for its MIME type.
     */
    public static boolean openDocument(String path, String mimeType, Context context) {
        if (TextUtils.isEmpty(path) || context == null) {
            return false;
        }
        return AppUtils.openFile(path, mimeType, context);
    }
}
