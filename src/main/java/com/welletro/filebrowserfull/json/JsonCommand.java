/*
 * Carries a command message made of a command id, a data string and an index string, either parsed
 * from incoming JSON or built from values to send. The parsed text is kept so that isFromAppEngine
 * can inspect it again for a different message shape. SEQ_NO is a public static counter shared by
 * all instances and is not touched by this class.
 */
package com.welletro.filebrowserfull.json;

import com.welletro.filebrowserfull.helper.LogWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonCommand {
    public static int SEQ_NO = 0;
    private int cmdId;
    private String data;
    private String index;
    private String json;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public int getCmdId() {
        return cmdId;
    }

    public void setCmdId(int cmdId) {
        this.cmdId = cmdId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Fields are read in the order cmdId, data, index. When one is missing or the text is not
     * JSON, the error is logged and that field and the ones after it keep their defaults; a
     * message without data keeps cmdId but leaves data and index null.
     */
    public JsonCommand(String json) {
        this.json = json;
        try {
            JSONObject o = new JSONObject(json);
            cmdId = o.getInt("cmdId");
            data = o.getString("data");
            index = o.getString("index");
        } catch(Exception e) {
            LogWrapper.e("Error in creating Json Object in JsonCommand" + json);
        }
    }

    /**
     * Commands built here have no stored text, so isFromAppEngine returns false for them.
     */
    public JsonCommand(int cmdId, String data, String index) {
        this.cmdId = cmdId;
        this.data = data;
        this.index = index;
    }

    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();

        try {
            o.put("cmdId", cmdId);
            o.put("data", data);
            o.put("index", index);
        } catch (Exception e) {
            o = null;
        }
        return o;
    }

    public String toJsonString() {
        JSONObject o = new JSONObject();

        String s = null;
        try {
            o.put("cmdId", cmdId);
            o.put("data", data);
            o.put("index", index);
			s = o.toString();
        } catch (Exception e) {
        }

        return s;
    }

    /**
     * True only when the stored text parses and has all five keys command, echo, result, code and
     * error; any parse error gives false.
     */
    public boolean isFromAppEngine() {
        boolean ret = false;
        if (json == null) return ret;
        try {
            JSONObject j = new JSONObject(json);
            ret =
                    j.has("command") &&
                            j.has("echo") &&
                            j.has("result") &&
                            j.has("code") &&
                            j.has("error") ? true : false;
        } catch (JSONException e) {}
        return ret;
    }
}
