/*
 * Stand-in for the Facebook SDK's com.facebook.Profile (the SDK talks to a sign-in service that can't be had here):
 * only the members the app calls. There is no signed-in profile unless a caller sets one.
 */
package com.facebook;

public class Profile {
    private static Profile currentProfile;

    private final String name;

    public Profile(String name) {
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public String getName() {
        return name;
    }
}
