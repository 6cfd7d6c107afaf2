/*
 * Orders JSONFile entries by getFN, ascending, using compareTo; entries where getFN is null sort
 * first, and two null values compare equal.
 */
package com.welletro.filebrowserfull.json.sort;

import com.welletro.filebrowserfull.json.JSONFile;

import java.util.Comparator;

public class SortByName implements Comparator<JSONFile> {

    @Override
    public int compare(JSONFile f1, JSONFile f2) {

        if (f1.getFN() == null) {
            return f2.getFN() == null ? 0 : -1;
        }
        if (f2.getFN() == null) {
            return 1;
        }

        return f1.getFN().compareTo(f2.getFN());
    }
}
