package com.cyrero.movetime;

/**
 * Ids of the data-binding properties (what the data-binding compiler would generate): {@code _all}
 * tells an observer that every property of the object changed.
 */
public class BR {
    public static final int _all = 0;
}
