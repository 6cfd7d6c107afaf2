package com.welletro.filebrowserfull.adapters;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

/**
 * Cache of file-type icons keyed by icon index (JSONFile II). The icon loaders fill it.
 */
public interface IconCache {

	void put(Integer index, SoftReference<Bitmap> icon);

	/** Marks an index whose icon could not be stored, so it is not asked for again. */
	void putError(Integer index);

	void onLowMemory();

	boolean containsKey(Integer index);

	boolean hasBitmap(Integer index);
}
