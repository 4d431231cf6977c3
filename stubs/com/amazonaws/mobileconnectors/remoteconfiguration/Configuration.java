/*
 * Stand-in for the remote configuration client's configuration, which no registry serves: a JSON
 * object.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

import org.json.JSONObject;

public class Configuration {
    private final JSONObject mJson;

    Configuration(JSONObject json) {
        mJson = json;
    }

    public JSONObject getAsJsonObject() {
        return mJson;
    }

    public String getAsJsonString() {
        return mJson.toString();
    }
}
