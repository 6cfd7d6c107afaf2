/*
 * Orders JSONFile entries by date, ascending, using the date's compareTo; null entries sort first,
 * and two null entries compare equal.
 */
package com.welletro.filebrowserfull.json.sort;

import com.welletro.filebrowserfull.json.JSONFile;

import java.util.Comparator;

public class SortByDate implements Comparator<JSONFile> {

    @Override
    public int compare(JSONFile f1, JSONFile f2) {

        if (f1 == null) {
            return f2 == null ? 0 : -1;
        }
        if (f2 == null) {
            return 1;
        }

        return f1.getDate().compareTo(f2.getDate());
    }
}
