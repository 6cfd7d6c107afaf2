package com.welletro.filebrowserfull.json;

import org.json.JSONObject;

/**
 * Search details of a listing header (its IN member): keys folder and term, as in the search
 * request. A missing key leaves null.
 */
public class JsonSearchNi {
    String folder;
    String term;

    public JsonSearchNi(String folder, String term) {
        this.folder = folder;
        this.term = term;
    }

    public JsonSearchNi(JSONObject in) {
        folder = in.optString("folder", null);
        term = in.optString("term", null);
    }

    public String getFolderName() {
        return folder;
    }

    public String toString() {
        JSONObject o = new JSONObject();
        try {
            o.put("folder", folder);
            o.put("term", term);
        } catch (Exception e) {}
        return o.toString();
    }
}
