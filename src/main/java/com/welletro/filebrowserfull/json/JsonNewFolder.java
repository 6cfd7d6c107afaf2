package com.welletro.filebrowserfull.json;

import org.json.JSONObject;

/**
 * New folder request: key folder, the full path of the folder to create.
 */
public class JsonNewFolder {
    String folder;

    public JsonNewFolder(String folder) {
        this.folder = folder;
    }

    /**
     * Returns null on failure.
     */
    public String toJsonString() {
        JSONObject o = new JSONObject();
        try {
            o.put("folder", folder);
        } catch (Exception e) {
            return null;
        }
        return o.toString();
    }
}
