/*
 * Holds a fraction as a raw numerator and denominator, exactly as given and never reduced, with
 * field-wise equality and an "n/d" text form.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper.crop.model;

public class Ratio {
    private final long denominator;
    private final long numerator;

    public Ratio(long numerator, long denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public long getNumerator() {
        return this.numerator;
    }

    public long getDenominator() {
        return this.denominator;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof Ratio) {
            Ratio other = (Ratio) o;
            // Compares the raw parts, so 1/2 and 2/4 are not equal; new Ratio(3, 4).toString()
            // gives "3/4".
            if (this.numerator == other.numerator && this.denominator == other.denominator) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public String toString() {
        return this.numerator + "/" + this.denominator;
    }
}
