/*
 * Stand-in for the Facebook SDK's com.facebook.share.Sharer (the SDK talks to a service that can't be had here):
 * only the members the app calls.
 */
package com.facebook.share;

public interface Sharer {
    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
