package com.welletro.filebrowserfull.json.license;

import org.json.JSONObject;

/**
 * Error of a failed licence reply: key error (-1 key invalid, -2 key expired, -3 key invalid and
 * token dropped, -4 activations used up). Unparsable JSON gives 0, which matches none of them.
 */
public class JsonErrorCode {
    private int error;

    public JsonErrorCode(String json) {
        try {
            error = new JSONObject(json).getInt("error");
        } catch (Exception e) {
            error = 0;
        }
    }

    public int getError() {
        return error;
    }
}
