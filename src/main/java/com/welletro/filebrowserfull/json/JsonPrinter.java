package com.welletro.filebrowserfull.json;

import org.json.JSONObject;

/**
 * One printer of a computer's printer list: key printerName.
 */
public class JsonPrinter {
    String printerName;

    public JsonPrinter(JSONObject o) {
        try {
            printerName = o.getString("printerName");
        } catch (Exception e) {}
    }

    public String getPrinterName() {
        return printerName;
    }
}
