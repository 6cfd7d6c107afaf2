/*
 * Builds the request that asks for information on a file to download, sending its path under
 * filename together with the chunk size, either as text or as a JSONObject.
 */
package com.welletro.filebrowserfull.json;

import org.json.JSONObject;

public class JsonFileDownloadInfoRequest {
    String path;
    int chunksize;

    public JsonFileDownloadInfoRequest(String path, int chunksize) {
        this.path = path;
        this.chunksize = chunksize;
    }

    /**
     * Returns null if a put fails; a null path drops the filename key, since org.json removes keys
     * put with null.
     */
    public String toJsonString() {
        JSONObject o = new JSONObject();
        String s = null;
        try {
            o.put("filename", path);
            o.put("chunksize", chunksize);
        } catch (Exception e) {
            return s;
        }
        s = o.toString();
        return s;
    }

    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();

        try {
            o.put("filename", path);
            o.put("chunksize", chunksize);
        } catch (Exception e) {
            o = null;
        }
        return o;
    }
}
