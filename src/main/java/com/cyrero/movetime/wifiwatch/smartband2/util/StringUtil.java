/*
 * String and dimension helpers: trimming spaces, escaping double quotes, converting dip to pixels,
 * and cutting a string to a UTF-8 byte budget with trailing dots. The only shared state is a
 * lazily filled DisplayMetrics cache. The first dipToPx call reads it from the application's
 * resources, and later calls reuse it.
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static DisplayMetrics displayMetrics = null;

    public StringUtil() {
    }

    public static String trimSpaces(String str) {
        if (str == null || str.length() == 0) {
            return str;
        } else {
            // Matches a run of plain spaces only (flag 2 is case-insensitivity, which has no
            // effect here), so tabs and newlines stay. The match can be empty, so lookingAt always
            // succeeds, and with no spaces nothing changes.
            Pattern pattern = Pattern.compile("[ ]*+", 2);
            // Trailing spaces are removed by reversing the string so they lead, stripping the
            // match, then reversing back. For example "  ab  " becomes "ba  " after stripping, "
            // ab" after reversing back, and "ab" after the leading pass below.
            StringBuffer reversed = new StringBuffer(str).reverse();
            Matcher matcher = pattern.matcher(reversed);
            String result;
            if (matcher.lookingAt()) {
                int trailingEnd = matcher.end();
                result = reversed.substring(trailingEnd);
                reversed = new StringBuffer(result);
                result = reversed.reverse().toString();
                str = result;
            }

            matcher = pattern.matcher(str);
            if (matcher.lookingAt()) {
                int leadingEnd = matcher.end();
                result = str.substring(leadingEnd);
                str = result;
            }

            return str;
        }
    }

    public static String escapeDoubleQuotes(String str) {
        if ((str == null) || (str.length() == 0)) {
            return str;
        }
        // The regex matches each double quote and the replacement writes backslash-quote, so say
        // "hi" becomes say \"hi\". A quote that is already escaped gains another backslash.
        String escaped = str.replaceAll("\\\"", "\\\\\"");
        Logger.log("StringUtil","destStream : "+escaped);
        return escaped;
    }

    /**
     * dip转为PX
     */
    public static  float dipToPx(int dip) {
        if(displayMetrics==null){
            displayMetrics = WifiWatchApp.getApplication().getApplicationContext().getResources().getDisplayMetrics();
        }
        // If no metrics can be read, the dip value is returned unchanged as pixels.
        if(displayMetrics==null) return dip;

        // Scales by screen density, for example 10 dip at density 2.0 gives 20.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip,
                displayMetrics);
    }
    /**
     * 通过字节长度截取字符串，如果超过最大字节长度显示...
     */
    public static String truncateWithEllipsis(String str, int maxBytes) {
        StringBuilder truncated = new StringBuilder(maxBytes);
        try {
            int len = str.getBytes("UTF-8").length;
            int clen = str.length();
            int nbytes = 0;

            // The byte budget is measured in UTF-8, so a string that already fits is returned
            // whole.
            if (len <= maxBytes) {
                return str.toString();
            }

            // Equal byte and char counts mean one byte per char. The code keeps maxBytes minus 3
            // chars, then adds dots up to maxBytes: "abcdefgh" with 5 gives "ab...", and with 2
            // gives "..".
            if (len == clen) {
                int keep = Math.max(0, maxBytes - 3);
                truncated.append(str.substring(0, keep));
                for (int j = keep; j < maxBytes && j < keep + 3; j++) {
                    truncated.append(".");
                }
                return truncated.toString();
            }

            // Adds chars while the running UTF-8 total stays within maxBytes minus 3. At the first
            // char that does not fit, it adds at most three dots, never past maxBytes. For example
            // "你好世界" (12 bytes) with 8 keeps "你" (3 bytes), then adds three dots, giving "你...".
            for(int i = 0; i < clen; i++) {
                char text = str.charAt(i);
                int nextBytes = nbytes + String.valueOf(text).getBytes("UTF-8").length;
                if (nextBytes <= (maxBytes - 3)) {
                    truncated.append(text);
                    nbytes = nextBytes;
                }
                else {
                    for(int j = nbytes; j < maxBytes; j++) {
                        truncated.append(".");
                        if ((j - nbytes) == 2) {
                            break;
                        }
                    }
                    break;
                }
            }

            return truncated.toString();
        }
        catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this branch is not expected to run. If it did,
            // the text built so far would be returned.
            e.printStackTrace();
        }
        return truncated.toString();
    }
}
