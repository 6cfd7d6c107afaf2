package com.welletro.filebrowserfull.json;

import org.json.JSONObject;

/**
 * Reply to an icon request: keys iconIndex (the II numbering of listing entries) and icon (the
 * image file, Base64). A missing key leaves -1 or null; a null icon means no icon.
 */
public class JsonIconResponse {
    int iconIndex = -1;
    String icon;

    public JsonIconResponse(String json) {
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (Exception e) {
            return;
        }
        try {
            iconIndex = o.getInt("iconIndex");
        } catch (Exception e) {}
        try {
            icon = o.getString("icon");
        } catch (Exception e) {}
    }

    public int getIconIndex() {
        return iconIndex;
    }

    public String getIcon() {
        return icon;
    }
}
