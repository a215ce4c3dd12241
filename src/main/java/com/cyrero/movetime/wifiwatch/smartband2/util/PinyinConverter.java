/*
 * Converts text to lowercase pinyin without tones, one character at a time, through pinyin4j and
 * one shared output format. getInstance lazily builds the single converter under a lock. convert
 * asks toPinyin about each char, and PinyinHelper calls toPinyin directly to sort characters into
 * types.
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns Chinese characters into pinyin without tones (the first reading of each character);
 * other characters are kept as they are.
 */
public class PinyinConverter {
    private static PinyinConverter instance;

    /**
     * Set once in the constructor: lowercase, no tone marks, and ü written as v.
     */
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private PinyinConverter() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static synchronized PinyinConverter getInstance() {
        if (instance == null) {
            instance = new PinyinConverter();
        }
        return instance;
    }

    /**
     * The pinyin of one character, or null when it has none.
     */
    String toPinyin(char c) {
        try {
            String[] readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
            // Characters with several readings keep only the first. A null or empty array means
            // the library has no reading for the char.
            return readings == null || readings.length == 0 ? null : readings[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }

    public String convert(String src) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            String pinyin = toPinyin(c);
            // Chars without a reading are copied unchanged, so "a中" becomes "azhong".
            sb.append(pinyin != null ? pinyin : String.valueOf(c));
        }
        return sb.toString();
    }
}
