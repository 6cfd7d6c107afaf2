/*
 * Describes a request for an icon by index at a given width and height, serialised under
 * iconIndex, width and height either as a JSONObject or as text.
 */
package com.welletro.filebrowserfull.json;

import org.json.JSONObject;

public class JsonAdvancedIconRequest {

	int iconId, width, height;

	public JsonAdvancedIconRequest(int iconId, int width, int height) {
		this.iconId = iconId;
		this.width = width;
		this.height = height;
	}

	/**
	 * Returns null if any put fails; toJsonString builds its own object instead of reusing this
	 * one.
	 */
	public JSONObject toJsonObject() {
		JSONObject o = new JSONObject();

		try {
			o.put("iconIndex", iconId);
			o.put("width", width);
			o.put("height", height);
		} catch (Exception e) {
			o = null;
		}
		return o;
	}

	public String toJsonString() {
		JSONObject o = new JSONObject();

		String s = null;
		try {
			o.put("iconIndex", iconId);
			o.put("width", width);
			o.put("height", height);
			s = o.toString();
		} catch (Exception e) {
		}

		return s;
	}
}
