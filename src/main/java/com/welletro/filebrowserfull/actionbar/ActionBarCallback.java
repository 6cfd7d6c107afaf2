/*
 * Callbacks the search widgets use to run searches and adjust action bar state.
 */
package com.welletro.filebrowserfull.actionbar;

public interface ActionBarCallback {
	void performSearch(String query);
	void setDisplayHomeAsUp(boolean value);
	void setProgressIndicatorEnabled(boolean value);
	void setQuery(String query);
	void prepareMenuItems();
}
