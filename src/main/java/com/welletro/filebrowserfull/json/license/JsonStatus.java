package com.welletro.filebrowserfull.json.license;

import org.json.JSONObject;

/**
 * Status of a licence reply (the data of its JsonLicenseCommand): keys status (1 success, 0
 * failure) and data (the token JSON on success, the JsonErrorCode JSON on failure). Unparsable
 * JSON gives status -1 and data null.
 */
public class JsonStatus {
    private int status = -1;
    private String data;

    public JsonStatus(String json) {
        try {
            JSONObject o = new JSONObject(json);
            status = o.getInt("status");
            data = o.optString("data", null);
        } catch (Exception e) {
            status = -1;
        }
    }

    public int getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }

    public String toJsonString() {
        JSONObject o = new JSONObject();
        try {
            o.put("status", status);
            o.put("data", data);
        } catch (Exception e) {}
        return o.toString();
    }
}
