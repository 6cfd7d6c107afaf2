package com.welletro.filebrowserfull.json;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Delete, copy and move of several remote files: keys files (array of full paths) and
 * destination (the target folder; "" for a delete).
 */
public class JsonRemoteBatchOperation {
    List<String> files;
    String destination;

    public JsonRemoteBatchOperation(List<String> files, String destination) {
        this.files = files;
        this.destination = destination;
    }

    /**
     * Returns null on failure.
     */
    public String toJsonString() {
        JSONObject o = new JSONObject();
        try {
            JSONArray a = new JSONArray();
            if (files != null) {
                for (String f : files) {
                    a.put(f);
                }
            }
            o.put("files", a);
            o.put("destination", destination);
        } catch (Exception e) {
            return null;
        }
        return o.toString();
    }
}
