/*
 * Stand-in for the Facebook SDK's com.facebook.internal.Utility (the SDK talks to a sign-in service that can't be had here):
 * only the members the app calls.
 */
package com.facebook.internal;

import java.util.Collection;

public final class Utility {

    private Utility() {
    }

    public static <T> boolean isNullOrEmpty(Collection<T> collection) {
        return collection == null || collection.isEmpty();
    }
}
