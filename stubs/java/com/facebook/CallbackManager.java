/*
 * Stand-in for the Facebook SDK's com.facebook.CallbackManager (the SDK talks to a sign-in service that can't be had here):
 * only the members the app calls. No sign-in page is ever opened, so no activity result belongs to it.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
