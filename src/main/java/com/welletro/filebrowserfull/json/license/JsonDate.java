package com.welletro.filebrowserfull.json.license;

import org.json.JSONObject;

/**
 * Date of the licence server's time servlet: keys day, month and year, in the form the licence
 * key check takes them.
 */
public class JsonDate {
    private final int day;
    private final int month;
    private final int year;

    private JsonDate(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    /**
     * Returns null when json is null, unparsable or lacks one of the keys.
     */
    public static JsonDate fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            return new JsonDate(o.getInt("day"), o.getInt("month"), o.getInt("year"));
        } catch (Exception e) {
            return null;
        }
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
