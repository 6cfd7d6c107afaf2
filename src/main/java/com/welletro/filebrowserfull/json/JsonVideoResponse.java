package com.welletro.filebrowserfull.json;

import org.json.JSONObject;

/**
 * Video boost channel reply: key status, 0 when the computer is ready. Unparsable JSON or a
 * missing key gives -1.
 */
public class JsonVideoResponse {
    int status = -1;

    public JsonVideoResponse(String json) {
        try {
            status = new JSONObject(json).getInt("status");
        } catch (Exception e) {}
    }

    public int getStatus() {
        return status;
    }
}
