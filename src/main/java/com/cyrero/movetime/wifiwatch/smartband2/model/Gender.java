/*
 * Gender values a UserProfile can hold: male, female, or NA.
 */
package com.cyrero.movetime.wifiwatch.smartband2.model;

public enum Gender {
    male,
    female,
    NA
}
