/*
 * Stand-in for the Facebook SDK's com.facebook.share.model.SharePhotoContent (the SDK talks to a service that can't be had here):
 * only the members the app calls.
 */
package com.facebook.share.model;

public final class SharePhotoContent extends ShareContent {

    private SharePhotoContent() {
    }

    public static final class Builder {

        public Builder addPhoto(SharePhoto photo) {
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent();
        }
    }
}
