/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.Callback (the kit talks to a sign-in service
 * that can't be had here): only the members the app calls.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
