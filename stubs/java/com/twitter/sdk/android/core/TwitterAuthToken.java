/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterAuthToken (the kit talks to a sign-in
 * service that can't be had here): only the members the app calls.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
