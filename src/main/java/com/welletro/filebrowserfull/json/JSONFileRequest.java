/*
 * Wraps a JSON request that carries a file type, a file name length and a file name under the keys
 * nFileType, nFileNameLen and FileName. The name can be replaced and read back from the same
 * object before toJsonString produces the text to send.
 */
package com.welletro.filebrowserfull.json;

import com.welletro.filebrowserfull.helper.LogWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONFileRequest {
	private JSONObject o;

	/**
	 * nFileNameLen is stored as passed and is not derived from FileName.
	 */
	public JSONFileRequest(int nFileType, int nFileNameLen, String FileName) {
		try {
			o = new JSONObject();
			o.put("nFileType", nFileType);
			o.put("nFileNameLen", nFileNameLen);
			o.put("FileName", FileName);
		} catch (JSONException e) {
            LogWrapper.e("Malformed json request!", e);
		}
	}
	
	public void setFileName(String filename) {
		try {
			o.put("FileName", filename);
		} catch (JSONException e) {
            LogWrapper.e("Failed to set filename, malformed json request?", e);
		}
	}
	
	/**
	 * Returns null when the FileName key is absent, for example after a null name was put, since
	 * org.json drops keys set to null.
	 */
	public String getFileName() {
		try {
			return o.getString("FileName");
		} catch (JSONException e) {
            LogWrapper.e("Failed to get filename, malformed json object?", e);
			return null;
		}
	}

	public String toJsonString() {
		return o.toString();
	}
}
