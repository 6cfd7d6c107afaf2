package com.welletro.filebrowserfull.adapters;

import android.widget.ImageView;

/**
 * A row view holder that shows an icon.
 */
public interface IconHolder {

	ImageView getIcon();
}
