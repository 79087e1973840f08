// Plain stand-in for Facebook's GraphResponse, written for this project (no Graph API is rebuilt).
package com.facebook;

import org.json.JSONObject;

/**
 * Unlike the library class, the JSON cannot be read back, since there is no getJSONObject.
 */
public class GraphResponse {
    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    @Override
    public String toString() {
        return "GraphResponse{" + object + "}";
    }
}
