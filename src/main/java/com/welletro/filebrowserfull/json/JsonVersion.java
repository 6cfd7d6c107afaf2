package com.welletro.filebrowserfull.json;

import org.json.JSONObject;

/**
 * Update server reply: keys version ("major.minor.patch") and link (where to get it). A missing
 * key leaves null.
 */
public class JsonVersion {
    String version;
    String link;

    public JsonVersion(String json) {
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (Exception e) {
            return;
        }
        version = o.optString("version", null);
        link = o.optString("link", null);
    }

    public String getVersion() {
        return version;
    }

    public String getLink() {
        return link;
    }
}
