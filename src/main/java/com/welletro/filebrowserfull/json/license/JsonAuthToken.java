package com.welletro.filebrowserfull.json.license;

import org.json.JSONObject;

/**
 * Licence auth token: keys authToken and appVersion. Read from the data of a successful
 * ADD_LICENSE reply; sent as the data of CHECK_LICENSE.
 */
public class JsonAuthToken {
    private String authToken;
    private String appVersion;

    private JsonAuthToken(String authToken, String appVersion) {
        this.authToken = authToken;
        this.appVersion = appVersion;
    }

    /**
     * Unparsable JSON gives a token of null.
     */
    public static JsonAuthToken JsonAuthTokenFromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            return new JsonAuthToken(o.optString("authToken", null), o.optString("appVersion", null));
        } catch (Exception e) {
            return new JsonAuthToken(null, null);
        }
    }

    public static JsonAuthToken JsonAuthTokenFromTokenAndAppVersion(String authToken, String appVersion) {
        return new JsonAuthToken(authToken, appVersion);
    }

    public String getAuthToken() {
        return authToken;
    }

    public String toJsonString() {
        JSONObject o = new JSONObject();
        try {
            o.put("authToken", authToken);
            o.put("appVersion", appVersion);
        } catch (Exception e) {}
        return o.toString();
    }
}
