package com.welletro.filebrowserfull.json;

import org.json.JSONObject;

/**
 * Rename of one remote file: keys source (its full path) and destination (the new name).
 */
public class JsonRemoteFileOperation {
    String source;
    String destination;

    public JsonRemoteFileOperation(String source, String destination) {
        this.source = source;
        this.destination = destination;
    }

    /**
     * Returns null on failure.
     */
    public String toJsonString() {
        JSONObject o = new JSONObject();
        try {
            o.put("source", source);
            o.put("destination", destination);
        } catch (Exception e) {
            return null;
        }
        return o.toString();
    }
}
