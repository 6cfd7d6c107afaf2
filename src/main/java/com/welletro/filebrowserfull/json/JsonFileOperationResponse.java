/*
 * Holds the result of a file operation as a status code and an error text. It can be read from a
 * JSONObject or from the data string of a JsonCommand, and written back with toJsonString.
 */
package com.welletro.filebrowserfull.json;

import org.json.JSONObject;

public class JsonFileOperationResponse {
    int status;

    String error;

    /**
     * If the command data is not JSON, the response stays at status 0 and error null. Otherwise
     * error and status are read independently, so either may be missing.
     */
    public JsonFileOperationResponse(JsonCommand c) {
        JSONObject o;
        try {
            o = new JSONObject(c.getData());
        } catch (Exception e) {
            return;
        }
        try {
            error = o.getString("error");
        } catch (Exception e) {}
        try {
            status = o.getInt("status");
        } catch (Exception e) {}
    }

    public JsonFileOperationResponse(int status, String error) {
        this.status = status;
        this.error = error;
    }

    public JsonFileOperationResponse(JSONObject o) {
        try {
            error = o.getString("error");
        } catch (Exception e) {
        }
        try {
            status = o.getInt("status");
        } catch (Exception e) {}
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * A null error leaves the error key out, since org.json removes keys put with null.
     */
    public String toJsonString() {
        JSONObject o = new JSONObject();
        try {
            o.put("status", status);
        } catch (Exception e) {}
        try {
            o.put("error", error);
        } catch (Exception e) {}
        return o.toString();
    }
}
