package com.welletro.filebrowserfull.json.license;

import org.json.JSONObject;

/**
 * ADD_LICENSE request: keys license, uid, email, make, model, productId, os, appVersion and
 * androidVersion. toString gives the JSON text; a null value drops its key.
 */
public class JsonLicense {
    private final JSONObject o = new JSONObject();

    public JsonLicense(String license, String uid, String email, String make, String model,
            String productId, String os, String appVersion, String androidVersion) {
        try {
            o.put("license", license);
            o.put("uid", uid);
            o.put("email", email);
            o.put("make", make);
            o.put("model", model);
            o.put("productId", productId);
            o.put("os", os);
            o.put("appVersion", appVersion);
            o.put("androidVersion", androidVersion);
        } catch (Exception e) {}
    }

    public String toString() {
        return o.toString();
    }
}
