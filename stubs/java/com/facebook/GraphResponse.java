// Stand-in for com.facebook.GraphResponse (Facebook Android SDK): the answer to a Graph API request,
// either a JSON object or an error (toString in the SDK's own form, which callers search for error codes).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject graphObject;
    // 0 when there is no error
    private final int errorCode;
    private final String errorMessage;

    GraphResponse(JSONObject graphObject) {
        this(graphObject, 0, null);
    }

    GraphResponse(int errorCode, String errorMessage) {
        this(null, errorCode, errorMessage);
    }

    private GraphResponse(JSONObject graphObject, int errorCode, String errorMessage) {
        this.graphObject = graphObject;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public JSONObject getJSONObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        String error = errorCode == 0 ? "null" : "{HttpStatus: 400, errorCode: " + errorCode
                + ", errorType: OAuthException, errorMessage: " + errorMessage + "}";
        return "{Response:  responseCode: " + (errorCode == 0 ? 200 : 400) + ", graphObject: "
                + graphObject + ", error: " + error + "}";
    }
}
