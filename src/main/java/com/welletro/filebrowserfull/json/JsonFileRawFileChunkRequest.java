/*
 * Builds the request for one chunk of a raw file transfer, identified by transfer id and chunk id
 * under the keys TransId and ChunkId.
 */
package com.welletro.filebrowserfull.json;

import org.json.JSONObject;

public class JsonFileRawFileChunkRequest {
    int transId;
    int chunkId;

    public JsonFileRawFileChunkRequest(int transId, int chunkId) {
        this.transId = transId;
        this.chunkId = chunkId;
    }

    /**
     * Returns null if a put fails; toJsonString returns null in the same case and otherwise the
     * text of a freshly built object.
     */
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            o.put("TransId", transId);
            o.put("ChunkId", chunkId);
        } catch (Exception e) {
            o = null;
        }
        return o;
    }

    public String toJsonString() {
        JSONObject o = new JSONObject();
        String s = null;
        try {
            o.put("TransId", transId);
            o.put("ChunkId", chunkId);
        } catch (Exception e) {
            return s;
        }

        s = o.toString();
        return s;
    }
}
