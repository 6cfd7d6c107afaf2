/*
 * Builds the JSON request that names a printer and a file to print, under the keys PrinterName and
 * FileName.
 */
package com.welletro.filebrowserfull.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONPrintFileRequest {
	JSONObject o;
	String printerName;
	String fileName;
	
	public JSONPrintFileRequest(String printerName, String fileName) {
		this.printerName = printerName;
		this.fileName  = fileName;
		
		// A null printer or file name leaves its key out, because org.json removes keys put with
		// null.
		try {
			o = new JSONObject();
			o.put("PrinterName", printerName);
			o.put("FileName", fileName);
		} catch (JSONException e) {}
	}
	

	public String toJsonString() {
		return o != null ? o.toString() : null;
	}
}
