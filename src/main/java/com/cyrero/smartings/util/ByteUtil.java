/*
 * Reads little-endian unsigned integers and a float from byte arrays at a given offset, and writes
 * ints and shorts back as little-endian arrays; getRealtimeStepsInt uses its own byte order. Each
 * reader masks every byte with 0xff so a negative Java byte adds no sign bits. Each reader also
 * throws ArrayIndexOutOfBoundsException when the array is shorter than index plus the bytes read.
 */
package com.cyrero.smartings.util;

public class ByteUtil {
    /**
     * The 0xffL masks widen to long before shifting, so the 32-bit value comes back unsigned:
     * bytes FF FF FF FF give 4294967295, not -1.
     */
    public static long getInt(byte[] bytes, int index) {
        return (bytes[index + 0] & 0xffL) | ((bytes[index + 1] & 0xffL) << 8) | ((bytes[index + 2] & 0xffL) << 16)
                | ((bytes[index + 3] & 0xffL) << 24);
    }

    public static long getTimestampInt(byte[] bytes, int index) {
        return (bytes[index + 0] & 0xffL) | ((bytes[index + 1] & 0xffL) << 8) | ((bytes[index + 2] & 0xffL) << 16)
                | ((bytes[index + 3] & 0xffL) << 24);
    }

    public static long getRealtimeStepsInt(byte[] bytes, int index) {
        // Byte order is middle, high, low: the result is b[i+1]<<16 | b[i]<<8 | b[i+2], so bytes
        // 01 02 03 give 0x020103 = 131331.
        return ((bytes[index + 0] & 0xff) | ((bytes[index + 1] & 0xff) << 8)) << 8 | (bytes[index + 2] & 0xff);
    }

    public static long getHistoryStepsInt(byte[] bytes, int index) {
        return (bytes[index + 0] & 0xff) | ((bytes[index + 1] & 0xff) << 8);
    }
    /**
     * After each OR, the mask clears the bits that a sign-extended negative byte set above the
     * bytes read so far; e.g. 00 00 80 3F assembles the bits 0x3F800000, which is 1.0f.
     */
    public static float getFloat(byte[] bytes, int index) {
        int l;
        l = bytes[index + 0];
        l &= 0xff;
        l |= ((long) bytes[index + 1] << 8);
        l &= 0xffff;
        l |= ((long) bytes[index + 2] << 16);
        l &= 0xffffff;
        l |= ((long) bytes[index + 3] << 24);
        return  Float.valueOf(Float.intBitsToFloat(l));
    }
    public static  int getShort(byte[] bytes, int index) {
        return (bytes[index + 0] & 0xff) | ((bytes[index + 1] & 0xff) << 8);
    }
    /**
     * Inverse of getInt: 0x12345678 becomes 78 56 34 12; for a negative n, getInt reads back the
     * unsigned value, so -1 returns 4294967295.
     */
    public static byte[] getBytesByInt(int n) {
        byte[] b = new byte[4];
        b[3] = (byte) ((n >> 24) & 0xff);
        b[2] = (byte) ((n >> 16) & 0xff);
        b[1] = (byte) ((n >> 8) & 0xff);
        b[0] = (byte) (n & 0xff);
        return b;
    }

    public  static byte[] getByteByShort(short value){
        byte[] b = new byte[2];
        b[1] =  (byte)((value>>8)&0xff);
        b[0] = (byte)(value&0xff);
        return b;
    }
    /**
     * A negative count throws NegativeArraySizeException at allocation, and a range running past
     * the end of src makes System.arraycopy throw.
     */
    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }
}
