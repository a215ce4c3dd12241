/*
 * Stand-in for the Facebook SDK's com.facebook.GraphResponse (the SDK talks to a sign-in service that can't be had here):
 * only the members the app calls.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;

    public GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /** The answer's body; null when the request had no signed-in user to answer for. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }

    /** The stand-in's answers carry no request error. */
    public FacebookRequestError getError() {
        return null;
    }
}
