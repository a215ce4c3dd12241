/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookRequestError (the SDK talks to a sign-in service that can't be had here):
 * only the members the app calls.
 */
package com.facebook;

public class FacebookRequestError {
    public enum Category {
        LOGIN_RECOVERABLE,
        OTHER,
        TRANSIENT
    }

    private final Category category;
    private final String errorUserTitle;
    private final String errorUserMessage;

    public FacebookRequestError(Category category, String errorUserTitle, String errorUserMessage) {
        this.category = category;
        this.errorUserTitle = errorUserTitle;
        this.errorUserMessage = errorUserMessage;
    }

    public Category getCategory() {
        return category;
    }

    public String getErrorUserTitle() {
        return errorUserTitle;
    }

    public String getErrorUserMessage() {
        return errorUserMessage;
    }
}
