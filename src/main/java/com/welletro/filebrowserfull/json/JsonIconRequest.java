/*
 * Builds the request for a single icon by index, sent under the key II, the same key JSONFile
 * reads its icon index from.
 */
package com.welletro.filebrowserfull.json;

import org.json.JSONObject;

public class JsonIconRequest {

	int iconId;

	public JsonIconRequest(int iconId) {
		this.iconId = iconId;
	}

	/**
	 * Returns null if the put fails.
	 */
	public JSONObject toJsonObject() {
		JSONObject o = new JSONObject();

		try {
			o.put("II", iconId);
		} catch (Exception e) {
			o = null;
		}
		return o;
	}

	public String toJsonString() {
		JSONObject o = new JSONObject();

		String s = null;
		try {
			o.put("II", iconId);
			s = o.toString();
		} catch (Exception e) {
		}

		return s;
	}
}
