package com.cyrero.smartings.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

public class TextUtil {

    public static final String TAG = "TextUtil";

    /**
     * Null and an empty collection are treated alike.
     */
    public static boolean isEmpty(Collection<?> c){
        return c == null || c.isEmpty();
    }
    public static boolean isEmpty(Map<?,?> c){
        return c == null || c.isEmpty();
    }
    public static boolean isEmpty(Object[] objects) {
        // True for a null array or one of length 0.
        return objects != null ? objects.length > 0 ? false : true: true;
    }
    public static boolean isEmpty(int[] objects) {
        return objects != null ? objects.length > 0 ? false : true: true;
    }
    public static boolean isEmpty(CharSequence input) {
        // Whitespace is not trimmed here, so " " is not empty; see isBlank.
        return input == null || input.length() <= 0;
    }
    public static boolean isBlank(CharSequence input) {
        // Trimming drops every char up to U+0020, so a string of only spaces or tabs counts as
        // blank.
        return input == null || input.toString().trim().length() <= 0;
    }
    /**
     * Whether the length of object array is not less than the parameter
     *
     * @param objects
     *            the array of object, may be null
     * @return true if the array is not null and has at least len elements
     */
    public static boolean isLeast(Object[] objects, int len) {
        // Any len of 0 or below is true for every non-null array, including an empty one.
        return objects != null && objects.length >= len;
    }

    /**
     * Whether the length of object array is not less than the parameter
     *
     * @param objects
     *            the array of object, may be null
     * @return true if the array is not null and has at least len elements
     */
    public static boolean isLeast(int[] objects, int len) {
        return objects != null && objects.length >= len;
    }

    /**
     * Whether a is the same as b
     *
     * @param a
     * @param b
     * @return true if both are null or a equals b
     */
    public static boolean isEquals(Object a, Object b) {
        // Uses a's equals, so the result follows a's equality rules when the two types differ.
        return ( a == null ? b == null : a.equals(b));
    }

    /**
     * @see String#trim()
     * @return the trimmed string
     */
    public static String trim(CharSequence input) {
        return (input == null ? null : input.toString().trim());
    }

    /**
     * Reads to end of stream and leaves the stream open; the caller must close it.
     */
    public static String inputStream2String(InputStream ins) throws IOException {
        StringBuffer sb = new StringBuffer();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len = ins.read(buffer);
        while (len != -1) {
            // All bytes are collected first and decoded once with the platform default charset.
            bos.write(buffer, 0, len);
            len = ins.read(buffer);
        }
        sb.append(bos.toString());
        return sb.toString();
    }
    private static int getShort(byte[] data) {
    	// Big-endian with the high byte sign-extended: {0x12,0x34} gives 4660, {0xFF,0x00} gives
    	// -256. Needs at least two bytes.
    	return (data[0] << 8) | (data[1] & 0xff);
    }
    /**
     * 获取并解析异常栈信息
     * @param e  {@link Throwable}
     * @return   异常信息
     * */
    public static String getExceptionStackTrace(Throwable e){
    	if(e != null){
    		//*****************获取并解析异常栈信息************************
			StringBuilder sb = new  StringBuilder(String.valueOf(e.getMessage()));
			sb.append("\n");
			StackTraceElement[] stackTrace = e.getStackTrace();
			for(StackTraceElement stack: stackTrace){
				sb.append(stack.toString());
				// Frames end with "\r\n" while the message line ends with "\n".
				sb.append("\r\n");
			}
			return sb.toString();
    	}
    	else {
    		// A null throwable yields the literal text "null", never a null reference.
    		return "null";
		}
    }

}
