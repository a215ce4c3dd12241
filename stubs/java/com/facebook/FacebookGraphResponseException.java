/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookGraphResponseException (the SDK talks to a sign-in service that can't be had here):
 * only the members the app calls.
 */
package com.facebook;

public class FacebookGraphResponseException extends FacebookException {
    private final GraphResponse graphResponse;

    public FacebookGraphResponseException(GraphResponse graphResponse, String message) {
        super(message);
        this.graphResponse = graphResponse;
    }

    public GraphResponse getGraphResponse() {
        return graphResponse;
    }
}
