package com.draronex.diagnostic.dpack;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of Chinese text, for searching package names: Chinese characters become lower-case
 * pinyin without tones, every other character stays as it is.
 */
public class PinYinHelper {
    private static final String TAG = "PinYinHelper";

    private static HanyuPinyinOutputFormat newFormat() {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        return format;
    }

    /**
     * The first pinyin reading of a character, or null when it is not a Chinese character.
     */
    private static String pinyinOf(char c, HanyuPinyinOutputFormat format) {
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            return readings == null || readings.length == 0 ? null : readings[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }

    /**
     * Full pinyin, with the separator between the syllables of neighbouring Chinese characters.
     * Example: "大众" with "" gives "dazhong".
     */
    public static String toPinyin(String text, String separator) {
        if (text == null) {
            return null;
        }
        HanyuPinyinOutputFormat format = newFormat();
        StringBuilder sb = new StringBuilder();
        boolean lastWasPinyin = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String pinyin = pinyinOf(c, format);
            if (pinyin == null) {
                sb.append(c);
                lastWasPinyin = false;
            } else {
                if (lastWasPinyin && separator != null) {
                    sb.append(separator);
                }
                sb.append(pinyin);
                lastWasPinyin = true;
            }
        }
        return sb.toString();
    }

    /**
     * The first letter of each Chinese character's pinyin. Example: "大众" gives "dz".
     */
    public static String toPinyinFirstLetter(String text) {
        if (text == null) {
            return null;
        }
        HanyuPinyinOutputFormat format = newFormat();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String pinyin = pinyinOf(c, format);
            sb.append(pinyin == null || pinyin.length() == 0 ? c : pinyin.charAt(0));
        }
        return sb.toString();
    }
}
