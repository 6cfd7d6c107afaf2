/*
 * Orders JSONFile entries by getFS, ascending, comparing the values directly rather than
 * subtracting them, so the result cannot overflow.
 */
package com.welletro.filebrowserfull.json.sort;

import com.welletro.filebrowserfull.json.JSONFile;

import java.util.Comparator;

public class SortBySize implements Comparator<JSONFile> {

    @Override
    public int compare(JSONFile f1, JSONFile f2) {

        return f1.getFS() < f2.getFS() ? -1 : (f1.getFS() > f2.getFS() ? 1 : 0);
    }
}
