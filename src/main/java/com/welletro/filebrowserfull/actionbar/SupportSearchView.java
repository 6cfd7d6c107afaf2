/*
 * Drives a custom action view layout with collapsed and expanded children, switching their
 * visibility and a separate hint view while isCollapsed tracks the state. An editor action with
 * non-empty text stores it in query and calls performSearch, and empty text collapses the widget.
 * The close icon acts like the home key: a first press clears text, a later press collapses. The
 * text watcher shows the hint only while the field is empty.
 */
package com.welletro.filebrowserfull.actionbar;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.Menu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.keyboard.KeyboardUtils;
import com.welletro.filebrowserfull.utils.StringUtils;

public class SupportSearchView  extends View implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher, SupportSearchWidget {
	
	private final Context mContext;
	
	private final ActionBarCallback mCallback;
	
	private View widget;
	
	/**
	 * The constructor ends by collapsing, so this is true once construction finishes.
	 */
	private boolean isCollapsed = false;
			
	private String query = null;
	
	public SupportSearchView(Activity context, ActionBarCallback actionBar, Menu menu) {
	    super(context);
		mCallback = actionBar;
		mContext = context;

	    // The layout must contain search_icon_close, search_view_collapsed, search_view_expanded,
	    // search_field and search_hint.
	    widget = menu.findItem(R.id.action_search).getActionView();
	    
	    widget.findViewById(R.id.search_icon_close).setOnClickListener(this);
        widget.findViewById(R.id.search_view_collapsed).setOnClickListener(this);
        
        EditText searchField = (EditText) widget.findViewById(R.id.search_field);
        searchField.setOnClickListener(this);
        searchField.setOnEditorActionListener(this);
        searchField.addTextChangedListener(this);
        menu.findItem(R.id.action_search).setActionView(widget);
        collapse();
	}
	
	@Override
	public void setIconified(boolean value) {
		if (value) {
			collapse();
		} else {
			expand();
		}
	}

	@Override
	public boolean isIconified() {
		return isCollapsed;
	}

	@Override
	public String getQuery() {
		LogWrapper.i("The suport search view query is : " + query);
		return query;
	}

	@Override
    public void setHint(String hint) {
	   //Nothing to do here.
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_view_collapsed:
			LogWrapper.w("Expanding view.");
			expand();
			break;
		case R.id.search_icon_close:
		    LogWrapper.w("Collapsing view.");
			onHomeKeyPressed();
			break;
		case R.id.search_field:
		    // The keyboard is toggled only while expanded.
		    if (!isIconified()) {
		    	LogWrapper.w("Search field re-selected, try to toggle that pesky keyboard to appear.");
		    	KeyboardUtils.toggleSoftKeyboard(mContext, widget.findViewById(R.id.search_field));
		    }
			break;
		default:
			LogWrapper.w("Unhandled onClick() item id.");
			break;
		}
	}

	private void collapse() {
		isCollapsed = true;
		mCallback.setDisplayHomeAsUp(false);
		widget.findViewById(R.id.search_view_collapsed).setVisibility(View.VISIBLE);
		widget.findViewById(R.id.search_view_expanded).setVisibility(View.GONE);
		KeyboardUtils.closeSoftKeyboard(mContext, widget);
	}

	private void expand() {
		// Shows the hint view only when the field is empty.
		showHint();
		isCollapsed = false;
		mCallback.setDisplayHomeAsUp(true);
		widget.findViewById(R.id.search_view_collapsed).setVisibility(View.GONE);
		widget.findViewById(R.id.search_view_expanded).setVisibility(View.VISIBLE);
		EditText searchField = (EditText) widget.findViewById(R.id.search_field);
        // Focus is requested before asking for the keyboard so it attaches to the search field.
        searchField.requestFocus();
		KeyboardUtils.requestSoftKeyboard(mContext, searchField);		
	}
	
	private void clearText() {		
		//Clears any text in the search box.
		((EditText) widget.findViewById(R.id.search_field)).setText("");
	}

	@Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		String q = v.getText().toString();
		if (!StringUtils.isEmptyOrNull(q)) {
			hideKeyboard(v);
			this.query = q;
			mCallback.performSearch(q);
		} else {
			collapse();
		}
		// Returning false leaves the editor's default action handling in place.
		return false;
	}
	
	private void hideKeyboard(View v) {
		EditText searchField = (EditText) widget.findViewById(R.id.search_field);
		KeyboardUtils.closeSoftKeyboard(mContext, searchField);
	}


	@Override
	public boolean onHomeKeyPressed() {
		
	    // False when collapsed so the caller handles the key; true when the key cleared text or
	    // collapsed.
	    if (isCollapsed) {
			return false;
		} else {
			if (hasText()) {
				clearText();
			} else {
				collapse();
			}
			return true;
		}

	}

	private boolean hasText() {
		EditText searchField = (EditText) widget.findViewById(R.id.search_field);
		String query = searchField.getText().toString();
		return !StringUtils.isEmptyOrNull(query);
	}
	
	private void hideHint() {		
		if (hasText())
			widget.findViewById(R.id.search_hint).setVisibility(View.GONE);
	}
	
	private void showHint() {
		if (!hasText())
			widget.findViewById(R.id.search_hint).setVisibility(View.VISIBLE);		
	} 
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (hasText())
			hideHint();
		else
			showHint();
	}
	
}
