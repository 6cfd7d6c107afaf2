package com.welletro.filebrowserfull.json.license;

import com.welletro.filebrowserfull.helper.LogWrapper;

import org.json.JSONObject;

/**
 * Envelope of licence server messages: keys command (a LicenseCommands code) and data (the JSON
 * text of the request or reply). Unparsable JSON leaves command 0 and data null.
 */
public class JsonLicenseCommand {
    private int command;
    private String data;

    public JsonLicenseCommand(int command, String data) {
        this.command = command;
        this.data = data;
    }

    public JsonLicenseCommand(String json) {
        try {
            JSONObject o = new JSONObject(json);
            command = o.getInt("command");
            data = o.optString("data", null);
        } catch (Exception e) {
            LogWrapper.e("Malformed licence command: " + json);
        }
    }

    public int getCommand() {
        return command;
    }

    public String getData() {
        return data;
    }

    /**
     * Returns null on failure.
     */
    public String toJsonString() {
        JSONObject o = new JSONObject();
        try {
            o.put("command", command);
            o.put("data", data);
        } catch (Exception e) {
            return null;
        }
        return o.toString();
    }
}
