/*
 * Holds the details of one shared file parsed from a JSON object. The constructor copies each
 * recognised key into a map, typed by the Fields table, and the getters read back from that map. A
 * key missing from the JSON stays absent, so the boxed getters return null for it and callers must
 * check before unboxing. toString walks the same table to print every field, and a deletion flag
 * is kept apart from the map.
 */
package com.welletro.filebrowserfull.cloud;

import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents details about a shared file.
 */
public class SharedFile {

    /**
     * Keyed by the Fields key strings; each value is a Boolean, Integer or String matching its
     * field's declared type, which is what the getters' casts rely on.
     */
    private HashMap<String, Object> file = new HashMap<String, Object>();
    private boolean stopSharing = false;

    public SharedFile(String json) {

        try {

            // A malformed string, or a value of the wrong kind such as "fileSize": "big", throws
            // JSONException; fields earlier in declaration order stay stored and the rest are
            // skipped.
            JSONObject obj = new JSONObject(json);

            for (Fields field : Fields.values()) {

                String key = field.key;

                if (obj.has(key)) {

                    switch (field.type) {
                        case BOOLEAN:
                            file.put(key, obj.getBoolean(key));
                            break;
                        case INTEGER:
                            file.put(key, obj.getInt(key));
                            break;
                        case STRING: {
                            if (obj.has(key)) {
                                file.put(key, obj.getString(key));
                            }
                            break;
                        }
                        default:
                            LogWrapper.e("Not type defined for key " + key);
                    }

                }

            }

        } catch (JSONException e) {
            LogWrapper.e("Malformed file structure: " + json, e);
        }

    }

    private enum Type {
        BOOLEAN, INTEGER, STRING
    }

    /**
     * Declaration order sets both the parse order and the print order in toString, and each key
     * must match the JSON name exactly.
     */
    private enum Fields {

        // TODO convert to key, value, type so it is only in one place
        companionKey(Type.STRING, "companionKey"),
        path(Type.STRING, "path"),
        fileDate(Type.STRING, "fileDate"),
        fileSize(Type.INTEGER, "fileSize"),
        fileType(Type.INTEGER, "fileType"),
        iconIndex(Type.INTEGER, "iconIndex"),
        publicFile(Type.BOOLEAN, "publicFile"),
        cloud(Type.BOOLEAN, "cloud"),
        contentType(Type.STRING, "contentType"),
        url(Type.STRING, "url");

        Type type;
        String key;

        Fields(Type type, String key) {
            this.type = type;
            this.key = key;
        }

        @Override
        public String toString() {
            return "{ \"key\":" + key + ", \"type\":" + SharedFile.getType(type) + "}";
        }

    }

    /**
     * Every current Type has a case, so the fallback text is never returned for them.
     */
    private static String getType(Type type) {
        String val = "Unknown type";
        switch (type) {
            case BOOLEAN:
                val = "BOOLEAN";
                break;
            case INTEGER:
                val = "INTEGER";
                break;
            case STRING:
                val = "STRING";
                break;
        }
        return val;
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append("{ "); // open json bracket
        for (Fields field : Fields.values()) {

            builder.append(field.key);
            builder.append(": ");

            switch (field.type) {
                case BOOLEAN:
                    builder.append(file.get(field.key));
                    break;
                case INTEGER:
                    builder.append(file.get(field.key));
                    break;
                case STRING:
                    builder.append(file.get(field.key));
                    break;
            }

            builder.append(", ");
        }

        // remove the final comma on the list
        String out = builder.toString();
        // The last comma is always the one appended after url, so cutting there drops the trailing
        // ", ": "... url: null, " becomes "... url: null }". Absent values print as null.
        out = out.substring(0, out.lastIndexOf(",")) + " }";

        return out;
    }

    public String getFileName() {
        String path = (String) file.get(Fields.path.key);
        // A null path is treated as empty and gives an empty name; otherwise "/docs/report.pdf"
        // gives "report.pdf".
        String fname = new File(path == null ? "" : path).getName();
        if (fname.contains(":")) {
            fname = IOUtils.filename(fname);
        }
        return fname;
    }

    public Integer getFileSize() {
        return (Integer) file.get(Fields.fileSize.key);
    }

    public void setFileSize(Integer size) {
        file.put(Fields.fileSize.key, size);
    }

    public String getFileDate() {
        String date = (String) file.get(Fields.fileDate.key);
        if (StringUtils.isEmptyOrNull(date)) {
            // When StringUtils.isEmptyOrNull accepts the stored date, the current time formatted
            // for the default locale is used instead.
            date = new Date().toLocaleString();
        }
        return date;
    }

    public void setFileDate(String date) {
        file.put(Fields.fileDate.key, date);
    }

    public String getPath() {
        return (String) file.get(Fields.path.key);
    }

    public String getUriEncodedPath() {
        String encodedPath = getPath();
        try {
            // URLEncoder form-encodes the whole path, separators included: "/my docs/a.txt"
            // becomes "%2Fmy+docs%2Fa.txt".
            encodedPath = URLEncoder.encode(encodedPath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // log the error and return the unencoded path
            LogWrapper.e("Unable to encode UTF-8 url.", e);
        }
        return encodedPath;
    }

    public String getUrl() {
        return (String) file.get(Fields.url.key);
    }

    public Boolean isPublicFile() {
        // Returns null when the key was absent, which is why the adapter compares isCloud() with
        // Boolean.TRUE.
        return (Boolean) file.get(Fields.publicFile.key);
    }

    public Boolean isCloud() {
        return (Boolean) file.get(Fields.cloud.key);
    }

    public Integer getIconIndex() {
        return (Integer) file.get(Fields.iconIndex.key);
    }

    public String getCompanionKey() {
        return (String) file.get(Fields.companionKey.key);
    }

    public void flagForDeletion() {
        // Sets only this in-memory flag; nothing here contacts a server or removes the entry from
        // any list.
        this.stopSharing = true;
    }

    public boolean isFlaggedForDeletion() {
        return stopSharing;
    }
}
