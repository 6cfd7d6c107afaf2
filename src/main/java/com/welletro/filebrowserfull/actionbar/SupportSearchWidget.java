/*
 * Shared contract for both search widgets: open or close, read the submitted query, set the hint
 * and handle the home key.
 */
package com.welletro.filebrowserfull.actionbar;

import com.welletro.filebrowserfull.R;

public interface SupportSearchWidget {
    public static final int HINT_RESOURCE = R.string.search_all_devices;

    void setIconified(boolean val);
    String getQuery();
    boolean isIconified();
    void setHint(String hint);
    boolean onHomeKeyPressed();
}
