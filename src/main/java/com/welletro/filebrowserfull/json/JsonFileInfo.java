/*
 * Holds transfer details for a file (a transfer id, a size and a chunk count) both as int fields
 * and in a SerializableJsonObject that toJsonString writes out. The class is Serializable, and the
 * fixed serialVersionUID must stay unchanged for previously serialised instances to load.
 */
package com.welletro.filebrowserfull.json;

import com.welletro.filebrowserfull.helper.LogWrapper;

import java.io.Serializable;

import org.json.JSONException;

public class JsonFileInfo implements Serializable{

    private static final long serialVersionUID = -6895847053961324134L;

    int TransId = 0;

    int Size = 0;

    /**
     * Sent and read under the key Chunks, not NumberOfChunks.
     */
    int NumberOfChunks = 0;

    SerializableJsonObject o;

    public JsonFileInfo(int TransId, int Size, int NumberOfChunks) {
        this.TransId = TransId;
        this.Size = Size;
        this.NumberOfChunks = NumberOfChunks;
        // o is filled here and the setters keep it current, so toJsonString reflects the
        // latest values.
        o = new SerializableJsonObject();
        try {
            o.put("TransId", TransId);
            o.put("Size", Size);
            o.put("Chunks", NumberOfChunks);
        } catch (Exception e) {}
    }

    /**
     * Reads TransId, Size and Chunks in that order; on the first failure the error is logged and
     * the remaining fields stay 0. If the text itself was not JSON, an empty object is created so
     * that toJsonString still works.
     */
    public JsonFileInfo(String json) {
        try {
            o = new SerializableJsonObject(json);
            TransId = o.getInt("TransId");
            Size = o.getInt("Size");
            NumberOfChunks = o.getInt("Chunks");
        } catch (JSONException e) {
            LogWrapper.exception(e);
            if (o == null) o = new SerializableJsonObject();
        }
    }

    public int getTransId() {
        return TransId;
    }

    public void setTransId(int transId) {
        TransId = transId;
        try { o.put("TransId", transId); } catch (Exception e) {}
    }

    public int getSize() {
        return Size;
    }

    public void setSize(int size) {
        Size = size;
        try { o.put("Size", size); } catch (Exception e) {}
    }

    public int getNumberOfChunks() {
        return NumberOfChunks;
    }

    public void setNumberOfChunks(int numberOfChunks) {
        NumberOfChunks = numberOfChunks;
        try { o.put("Chunks", numberOfChunks); } catch (Exception e) {}
    }

    public String toJsonString() {
        return o.toString();
    }
}
