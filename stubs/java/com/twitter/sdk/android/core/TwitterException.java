/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterException (the kit talks to a sign-in
 * service that can't be had here): only the members the app calls.
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
