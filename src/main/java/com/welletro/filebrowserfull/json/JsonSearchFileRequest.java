package com.welletro.filebrowserfull.json;

import org.json.JSONObject;

/**
 * Search request: keys folder ("" for everywhere), term and options (2 asks for the next page of
 * the search already running).
 */
public class JsonSearchFileRequest {
    String folder;
    String term;
    int options;

    public JsonSearchFileRequest(String folder, String term, int options) {
        this.folder = folder;
        this.term = term;
        this.options = options;
    }

    /**
     * Returns null on failure.
     */
    public String toJsonString() {
        JSONObject o = new JSONObject();
        try {
            o.put("folder", folder);
            o.put("term", term);
            o.put("options", options);
        } catch (Exception e) {
            return null;
        }
        return o.toString();
    }
}
