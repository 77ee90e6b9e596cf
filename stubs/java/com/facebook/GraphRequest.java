// Stand-in for com.facebook.GraphRequest (Facebook Android SDK): a Graph API request. Only /me is asked
// for; SignInService answers it. executeAndWait runs the request and its callback on the calling thread,
// as the SDK does.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public GraphResponse executeAndWait() {
        GraphResponse response = SignInService.me(accessToken, parameters.getString("fields"));
        if (callback != null)
            callback.onCompleted(response.getJSONObject(), response);
        return response;
    }
}
