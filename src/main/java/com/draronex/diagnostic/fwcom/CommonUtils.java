package com.draronex.diagnostic.fwcom;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class CommonUtils {
    private static final Pattern NUMBER = Pattern.compile("^[-+]?(\\d+(\\.\\d*)?|\\.\\d+)$");

    /**
     * True when a text looks garbled: it holds the replacement character, or more than 40 % of its
     * letters are neither CJK nor ASCII (text decoded with the wrong charset).
     */
    public static boolean isMessyCode(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        int total = 0;
        int messy = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\uFFFD') {
                return true;
            }
            if (!Character.isLetterOrDigit(c)) {
                continue;
            }
            total++;
            Character.UnicodeScript script = Character.UnicodeScript.of(c);
            if (c >= 0x80 && script != Character.UnicodeScript.HAN && script != Character.UnicodeScript.HANGUL
                    && script != Character.UnicodeScript.HIRAGANA && script != Character.UnicodeScript.KATAKANA) {
                messy++;
            }
        }
        return total > 0 && (float) messy / total > 0.4f;
    }

    /**
     * True for a plain decimal number such as "12", "-3.5" or ".5".
     */
    public static boolean isNumber(String text) {
        return !TextUtils.isEmpty(text) && NUMBER.matcher(text.trim()).matches();
    }

    /**
     * The larger of two numeric texts; when only one is a number that one, else "".
     */
    public static String getMaxStr(String a, String b) {
        boolean aNumber = isNumber(a);
        boolean bNumber = isNumber(b);
        if (aNumber && bNumber) {
            return Double.parseDouble(a.trim()) >= Double.parseDouble(b.trim()) ? a : b;
        }
        if (aNumber) {
            return a;
        }
        return bNumber ? b : "";
    }
}
