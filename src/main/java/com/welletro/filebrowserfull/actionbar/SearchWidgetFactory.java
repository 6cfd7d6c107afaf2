/*
 * Picks the search widget by platform level: the view-based SupportSearchView below Honeycomb,
 * where the platform SearchView does not exist, and SearchViewWidget from Honeycomb on.
 */
package com.welletro.filebrowserfull.actionbar;

import android.app.Activity;
import android.os.Build;
import android.support.v4.view.Menu;

public class SearchWidgetFactory {
	
    public static SupportSearchWidget getWidget(Activity context, ActionBarCallback actionBar, Menu menu) {
    	
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	return new SupportSearchView(context, actionBar, menu);
        } else {
        	return new SearchViewWidget(context, actionBar, menu);
        }

    }
}
