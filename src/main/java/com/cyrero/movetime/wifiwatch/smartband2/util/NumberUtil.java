package com.cyrero.movetime.wifiwatch.smartband2.util;

public class NumberUtil {
    public static double roundTo(double value, int places)
    {
        // Before rounding
        double beforeRounding = 0;
        // After rounding
        double afterRounding = 0;

        // Scale factor 10^places, e.g. places 2 gives 100, so 3.14159 becomes 314.159 before
        // rounding.
        double power = (int) Math.pow(10, places);

        // Moving decimal place
        beforeRounding = value * power;
        // round

        afterRounding = (double) Math.round(beforeRounding);

        // Smallest step at this precision, e.g. 0.01 for two places, so 0.001 returns 0.01 rather
        // than 0.
        double smallestStep = Math.pow(0.1, places);

        // positive values below the smallest step are clamped to that step
        if( value > 0 && (afterRounding/power) < smallestStep  ){
            afterRounding = smallestStep;
        }else if(value==0){
            afterRounding = afterRounding/power;
        }else{
            //change postion
            afterRounding = afterRounding/power;
        }
        return afterRounding;
    }
    /**
     * Reads four bytes from off, lowest byte first, e.g. 01 00 00 00 gives 1. Masking with 0xFF
     * stops each byte from sign-extending. off+3 must be within buf.
     */
    public static int readIntLittleEndian(final byte[] buf,final int off){
        return ((buf[off+0] & 0xFF)<<0) | ((buf[off+1] & 0xFF)<<8) | ((buf[off+2] & 0xFF)<<16) | ((buf[off+3] & 0xFF)<<24);
    }


}
