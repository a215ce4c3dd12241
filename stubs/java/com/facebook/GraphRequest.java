/*
 * Stand-in for the Facebook SDK's com.facebook.GraphRequest (the SDK talks to a sign-in service that can't be had here):
 * only the members the app calls. "/me" answers with the signed-in user (the token's user id and the
 * current Profile's name); without a token, or for any other path, the answer has no body.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
            HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void executeAsync() {
        JSONObject body = null;
        if (accessToken != null && "/me".equals(graphPath)) {
            try {
                body = new JSONObject();
                body.put("id", accessToken.getUserId());
                Profile profile = Profile.getCurrentProfile();
                if (profile != null) {
                    body.put("name", profile.getName());
                }
            } catch (JSONException e) {
                body = null;
            }
        }
        if (callback != null) {
            callback.onCompleted(new GraphResponse(body));
        }
    }
}
