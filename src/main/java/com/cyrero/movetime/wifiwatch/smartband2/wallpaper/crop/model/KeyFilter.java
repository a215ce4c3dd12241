package com.cyrero.movetime.wifiwatch.smartband2.wallpaper.crop.model;

import java.util.HashSet;
import java.util.Set;

/**
 * Tags that ElementTable leaves out when it compares two tables. None is listed until a caller
 * adds one.
 */
class KeyFilter {
    private static final Set<Short> ignored = new HashSet<>();

    static synchronized void ignore(short tag) {
        ignored.add(tag);
    }

    static synchronized boolean isIgnored(short tag) {
        return ignored.contains(tag);
    }
}
