// Plain stand-in for Facebook's GraphRequest, written for this project.
// No Graph API is rebuilt here: the "me" request answers with the id, name and email
// of the account the login result carried, on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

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

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                if (accessToken != null) {
                    try {
                        me = new JSONObject();
                        me.put("id", accessToken.userId);
                        me.put("name", accessToken.name);
                        me.put("email", accessToken.email);
                    } catch (Exception e) {
                        me = null;
                    }
                }
                if (callback != null) callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
