/*
 * Orders JSONFile entries by URI, ascending, using compareTo; entries whose URI is null sort
 * before the others, and two null URIs compare equal.
 */
package com.welletro.filebrowserfull.json.sort;

import com.welletro.filebrowserfull.json.JSONFile;

import java.util.Comparator;

public class SortByFrom implements Comparator<JSONFile> {

    @Override
    public int compare(JSONFile f1, JSONFile f2) {

        if (f1.getUri() == null)
            return f2.getUri() == null ? 0 : -1;
        if (f2.getUri() == null)
            return 1;

        return f1.getUri().compareTo(f2.getUri());
    }
}
