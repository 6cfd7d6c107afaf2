package com.welletro.filebrowserfull.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the option dialogs. Each item is a string resource id, and its row (a TextView layout)
 * shows that string.
 */
public class FormattedListAdapter extends ArrayAdapter<Object> {

	public FormattedListAdapter(Context context, int textViewResourceId, Object[] objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText((Integer) getItem(position));
		return row;
	}
}
