/*
 * Wraps the platform SearchView from the menu's action_search item and listens for submit, open,
 * close and focus changes. A non-empty submit is stored in query and passed to performSearch, and
 * an empty one closes the view. Most events refresh the hint from the hosting activity, which must
 * be a FileBrowserListActivity because it is cast to one. The home key first clears any text and
 * only closes the view once it is empty.
 */
package com.welletro.filebrowserfull.actionbar;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.filebrowser.phone.FileBrowserListActivity;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.keyboard.KeyboardUtils;
import com.welletro.filebrowserfull.utils.StringUtils;

public class SearchViewWidget  implements View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, SupportSearchWidget, View.OnFocusChangeListener {
	
	private final Activity mContext;
	
	private final ActionBarCallback mCallback;
	
	private SearchView searchView;
	
	/**
	 * Last submitted search; null until a submit, and reset when the view is closed with an empty
	 * box.
	 */
	private String query = null;
	
	public SearchViewWidget(Activity context, ActionBarCallback actionBar, Menu menu) {
		mContext = context;
		mCallback = actionBar;
		
        // The menu must hold an action_search item whose action view is a SearchView.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        
        String hint = mContext.getResources().getString(R.string.search_all_devices);
        
        searchView.setQueryHint(hint);
        searchView.setIconified(true);
        
        searchView.setOnQueryTextListener(this);
        searchView.setOnSearchClickListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnQueryTextFocusChangeListener(this);
        
        restyleSearchView(searchView,0);
        
	}

	@Override
	public boolean onQueryTextSubmit(String query) {	
		if (!StringUtils.isEmptyOrNull(query)) {
			this.query = query;
			KeyboardUtils.closeSoftKeyboard(mContext, searchView);
			mCallback.performSearch(query);
		} else {
			closeSearchView();
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {		
		// Returning false leaves keystrokes to the SearchView; searches run only on submit.
		return false;
	}

	@Override
	public void onClick(View v) {
		mCallback.setDisplayHomeAsUp(true);
		if (!StringUtils.isEmptyOrNull(query)) {
			// Refills the box with the last search when the icon is tapped, without submitting it
			// again.
			searchView.setQuery(query, false);
		}
		String hint = ((FileBrowserListActivity)mContext).getHint();
	    setHint(hint);
	}

	@Override
    public boolean onClose() {
	    String hint = ((FileBrowserListActivity)mContext).getHint();
	    setHint(hint);
	    mCallback.setDisplayHomeAsUp(false);
	    
    	// if someone hit close without putting in any text... reset query          
        if (StringUtils.isEmptyOrNull(searchView.getQuery().toString()))
        	query = null;
      
	    // Returning false lets the SearchView go on and collapse itself.
	    return false;
    }

    public boolean onHomeKeyPressed() {
    	String hint = ((FileBrowserListActivity)mContext).getHint();
	    setHint(hint);
    	
    	if (searchView.isIconified()) {
    		LogWrapper.v("Home key was iconified, nothing to process.");
    		// False tells the caller the key was not consumed, so it can handle it itself.
    		return false;
    	}
    	
    	// clear the text first, close the view once it is empty
		String mquery = searchView.getQuery().toString();
		
		if (StringUtils.isEmptyOrNull(mquery))
			closeSearchView();
		else
			searchView.setQuery("", false);
 
		return true;
    }
	
	private void closeSearchView() {
		KeyboardUtils.closeSoftKeyboard(mContext, searchView);
        searchView.setIconified(true);	        		
		mCallback.setDisplayHomeAsUp(false);
	}
	
	/**
	 * Walks SearchView and LinearLayout children recursively and recolours the text views it
	 * reaches.
	 */
	private void restyleSearchView(View view, int depth) {
		if (view instanceof SearchView) {
			SearchView sv = (SearchView) view;
			for (int i = 0; i < sv.getChildCount(); i++) {
				restyleSearchView(sv.getChildAt(i), i);
			}
		} else if ((view instanceof LinearLayout)) {
			LinearLayout ll = (LinearLayout) view;
			for (int i = 0; i < ll.getChildCount(); i++) {
				restyleSearchView(ll.getChildAt(i), i);
			}
		} else {
			// EditText is tested before TextView because EditText is a TextView subclass and would
			// otherwise take the plain branch.
			if (view instanceof EditText) {
				
		        ((EditText) view).setTextColor(Color.WHITE);
		        ((EditText) view).setHintTextColor(mContext.getResources().getColor(R.color.blue_trans));
		        
			} else if (view instanceof TextView) {
				
				((TextView) view).setTextColor(Color.WHITE);

			}
		}
	}
	
	@Override
	public void setIconified(boolean val) {
	    String hint = ((FileBrowserListActivity)mContext).getHint();
	    setHint(hint);	    
	    // Clears the visible text before the state change; the stored query is kept.
	    searchView.setQuery("", false);
	    searchView.setIconified(val);
	}

	@Override
	public String getQuery() {
	    String hint = ((FileBrowserListActivity)mContext).getHint();
	    setHint(hint);	    
		LogWrapper.i("The search view query is : " + query);
		return query;
	}

	@Override
	public boolean isIconified() {
		return searchView.isIconified();
	}
	
	//Sets the hint and invalidates the search view so it is redrawn with it.
	@Override
	public void setHint(String hint) {
        searchView.setQueryHint(hint);
        searchView.invalidate();	    
	}

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        LogWrapper.w("On focus changed!");
        String hint = ((FileBrowserListActivity)mContext).getHint();
        setHint(hint);
    }
}
