package com.welletro.filebrowserfull.connectionlist;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row views of a connection list row, kept in the row's tag by ConnectionListAdapter.
 */
public class ConnectionItemView {
	public ImageView connectionIcon;
	public TextView connectionLabel;
	public TextView dividerLabel;
}
