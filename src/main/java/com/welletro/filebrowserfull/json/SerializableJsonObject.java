/*
 * Makes a JSONObject survive Java serialisation by writing all its members as one JSON string,
 * then parsing that string back into the new instance when it is read.
 */
package com.welletro.filebrowserfull.json;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject that survives Java serialisation: its members are written as JSON text and parsed
 * back on reading.
 */
public class SerializableJsonObject extends JSONObject implements Serializable {

    private static final long serialVersionUID = 2215309187328473245L;

    public SerializableJsonObject() {
        super();
    }

    public SerializableJsonObject(String json) throws JSONException {
        super(json);
    }

    /**
     * Returns this class's type so that chained put calls keep a SerializableJsonObject.
     */
    @Override
    public SerializableJsonObject put(String name, int value) throws JSONException {
        super.put(name, value);
        return this;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // writeUTF throws UTFDataFormatException if the encoded text is longer than 65535 bytes.
        out.writeUTF(toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            JSONObject read = new JSONObject(in.readUTF());
            Iterator<String> keys = read.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // JSONObject is not Serializable, so reading runs its no-arg constructor and
                // leaves an empty map, which this loop refills.
                super.put(key, read.get(key));
            }
        } catch (JSONException e) {
            // The JSON error becomes an IOException to fit readObject's declared exceptions, and
            // only its message is kept.
            throw new IOException(e.getMessage());
        }
    }
}
