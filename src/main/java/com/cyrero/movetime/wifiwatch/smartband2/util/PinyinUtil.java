/*
 * Turns text into an uppercase string: text starting with a CJK ideograph has symbols removed and
 * is converted character by character to pinyin, other text is only uppercased. getPinyin uses
 * PinyinConverter on Android N and later and PinyinHelper tokens before that.
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.os.Build;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PinyinUtil {
    public static String toPinyinUpperCase(String src) {
        // Only the first character decides the path, so "A张" is treated as non-Chinese and
        // returned as "A张".
        boolean isChinese = isChineseText(src);
        StringBuilder sb = new StringBuilder();
        if (isChinese) {
            String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(src);
            String firstInfo = m.replaceAll("").trim();
            // Text made only of the removed symbols would leave nothing to convert, so a single
            // space is used instead.
            if (firstInfo.length() <= 0) {
                firstInfo += " ";
            }
            for (int i = 0; i < firstInfo.length(); i++) {
                String childNameStr = firstInfo.substring(i, i + 1);
                childNameStr = getPinyin(childNameStr).toUpperCase();
                sb.append(childNameStr);
            }
            return sb.toString();
        } else {
            return src.toUpperCase();
        }
    }

    public static String getPinyin(String src) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return PinyinConverter.getInstance().convert(src);
        }
        StringBuilder sb = new StringBuilder();
        ArrayList<PinyinHelper.PinyinToken> tokens = PinyinHelper.getInstance().getTokens(src);
        if (tokens != null && tokens.size() > 0) {
            for (PinyinHelper.PinyinToken pt : tokens) {
                // token type 2 carries a converted target, others keep their source text
                if (PinyinHelper.PinyinToken.PINYIN == pt.type) {
                    sb.append(pt.target);
                } else {
                    sb.append(pt.source);
                }
            }
        }

        String value = sb.toString();

        String ret;
        // An empty conversion, such as no tokens, comes back as one space, matching the padding in
        // toPinyinUpperCase.
        if (value.length() > 0) {
            ret = sb.toString();
        } else {
            ret = sb.toString() + " ";
        }
        return ret;
    }

    public static boolean isChineseText(String cont) {
        if (cont == null || "".equals(cont.trim())) {
            return false;
        }
        // Only the first character is tested; later characters do not affect the answer.
        if (isChineseChar(cont.charAt(0))) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isChineseChar(char c) {
        boolean result = false;
        // 19968 is U+4E00 and 40869 is U+9FA5.
        if (c >= 19968 && c <= 40869) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

}
