package com.welletro.filebrowserfull.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.asynctask.IconLoaderTaskFactory;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.filebrowser.utils.Utils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.json.JSONFile;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The icon cache is keyed by file.getII(). LOADING marks a load in progress, so the icon is not
 * requested twice; an empty reference (no icon stored yet, or cleared by the garbage collector) is
 * requested again when its row is next drawn.
 */
public class FileArrayAdapter extends ArrayAdapter<JSONFile> implements IconCache {
	private LayoutInflater inflater;
	private int rowResId;
	/**
	 * These maps are static and shared by every instance. Each constructor and clear() empties
	 * them for all adapters.
	 */
	private static HashMap<Integer, SoftReference<Bitmap>> cache;
	private static ArrayList<Integer> cacheErr;
	private static final SoftReference<Bitmap> LOADING = new SoftReference<Bitmap>(null);
	boolean lowMemory = false;
	private BrowserInterface callback;
	
	public FileArrayAdapter(Context context, int rowResourceId, BrowserInterface callback) {
		super(context, rowResourceId);

		this.inflater = LayoutInflater.from(context);
		this.rowResId = rowResourceId;
		FileArrayAdapter.cache = new HashMap<Integer, SoftReference<Bitmap>>();
		FileArrayAdapter.cacheErr = new ArrayList<Integer>();
		this.callback = callback;
	}

	@Override
	public void clear() {
		super.clear();
		FileArrayAdapter.cacheErr.clear();
		FileArrayAdapter.cache.clear();
	}

	//Compute whether the row should show the 'New Folder' text view or the editable name and the buttons for the new folder.
	private View setUpView(View rowView, ViewHolder holder, JSONFile file) {
		if (file.isNewFolderItem()) {
			holder.isNewFolder = true;
			rowView = inflater.inflate(R.layout.row_new_folder, null);
		} else {
			holder.isNewFolder = false;
			rowView = inflater.inflate(rowResId, null);

			rowView.findViewById(R.id.connection_content).getBackground().setAlpha(220);

			holder.icon = (ImageView) rowView.findViewById(R.id.file_icon);
			holder.icon.setTag(Integer.valueOf(file.getII()));
			holder.text = (TextView) rowView.findViewById(R.id.file_name);
			holder.size = (TextView) rowView.findViewById(R.id.file_size);
			holder.date = (TextView) rowView.findViewById(R.id.file_date);
			holder.arrow = (ImageView) rowView.findViewById(R.id.file_arrow);
		}
		rowView.setTag(holder);

		return rowView;
	}


	@Override
	public View getView(final int position, View rowView, final ViewGroup parent) {

		// Out-of-range positions hand back the view unchanged, which may be null.
		if (position > (getCount() - 1)) {
			return rowView;
		}
		final JSONFile file = getItem(position);

		ViewHolder holder = null;

		//row is empty and being viewed for the first time
		if (rowView == null) {
			holder = new ViewHolder();
			
			// setup the elements of the row
			rowView = setUpView(rowView, holder, file);			
			
			rowView.setTag(holder);
		} else {

			//Row is not empty, has been created before
			//If the type of row conflicts with what it should display, recreate holder and inflate new view
			boolean redrawIconsInList = false;
			holder = (ViewHolder) rowView.getTag();
			// A recycled row of the other layout cannot be reused. It is re-inflated whenever the
			// new-folder flag and the item disagree.
			if ((holder.isNewFolder && !file.isNewFolderItem()) || (!holder.isNewFolder && file.isNewFolderItem())) {
				redrawIconsInList = true;
			}

			if (redrawIconsInList) {
				holder = new ViewHolder();
				
				// setup the elements of the row
				rowView = setUpView(rowView, holder, file);					
				
				rowView.invalidate();	//We changed the view, so invalidate it to request to replace cached display lists
			}
		}

		// Set the data to be displayed
		//can file be null? yes it can so check and return if positive


		if(file == null || file.getUri() == null ) {
			return rowView;
		}
          
		if(file.isNewFolderItem()) {
			// the new folder row has no file data to bind

		} else {

			// file type 1: placeholder row for requesting more files
			if (file.getFT()==1) {
				holder.text.setText(R.string.request_more);
				holder.size.setVisibility(View.INVISIBLE);
				holder.date.setVisibility(View.INVISIBLE);

				holder.icon.setVisibility(View.INVISIBLE);
				holder.arrow.setVisibility(View.INVISIBLE);

			}else{
				holder.text.setText(file.getFN());
				// file type 3: folder
				if (file.getFT() == 3) {
					holder.size.setVisibility(View.GONE);
				} else {
					holder.size.setVisibility(View.VISIBLE);
					holder.size.setText(""+Utils.getConversion(file.getFS()));
				}
				holder.date.setVisibility(View.VISIBLE);
				if (file.getDate() != null) {
					holder.date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(file.getDate()));
				} else {
					holder.date.setText("");
				}
				
				//hide the date for file share public folder
				if ( (null == file.getDate()) && (file.getFS() == 0)) {
					rowView.findViewById(R.id.file_date).setVisibility(View.GONE);
				}

				if (file.getFT() != 3) {
					holder.arrow.setVisibility(View.INVISIBLE);
				} else {
					holder.arrow.setVisibility(View.VISIBLE);
				}

				// Once lowMemory is set it is never reset here, so icons stay hidden for the rest
				// of this adapter's life.
				if (lowMemory  || Conf.LOW_MEMORY) {
					Log.w("PocketCloud", "The system is low on memory. Entering low-memory mode.");
					// the system is low on memory, hide all icons!
					holder.icon.setVisibility(View.INVISIBLE);
				} else {
					// check if has an icon
					if (!(file.hasIcon()) || file.getUri().equals("local")) {
						setDefaultIcon(holder, file);
					} else {

						synchronized (FileArrayAdapter.cache) {
							//icon already in cache
							if (FileArrayAdapter.cache.containsKey(file.getII())){

								// While only the placeholder is stored, the row shows the
								// default icon.
								if((isBitmapReady(file.getII()))) {
									holder.icon.setVisibility(View.VISIBLE);
									holder.icon.setImageBitmap(FileArrayAdapter.cache.get(file.getII()).get());
								} else {
									setDefaultIcon(holder, file);
									// A cleared soft reference, or a load that found no icon, is requested again.
									if (FileArrayAdapter.cache.get(file.getII()) != LOADING) {
										FileArrayAdapter.cache.put(file.getII(), LOADING);
										IconLoaderTaskFactory.executeFileIconLoader(this,file.getII());
									}
								}

							} else {
								//Stash a placeholder in the cache so another one won't be retrieved later.
								setDefaultIcon(holder, file);
								FileArrayAdapter.cache.put(file.getII(), LOADING);
								//Start the task to load the icon; the display is updated once it arrives.
								IconLoaderTaskFactory.executeFileIconLoader(this,file.getII());

							}//else
						}//sync
					}//else
				}//else          
			}

		}//else for new folder item
		return rowView;
	}//getView
	
	private boolean isBitmapReady(Integer index) {
		if(cache.get(index) != null) {
			if(cache.get(index).get() != null) {
				return true;
			}
		}
		return false;
	}
	private void setDefaultIcon(ViewHolder holder, JSONFile file) {
		holder.icon.setVisibility(View.VISIBLE);	  	    	  
		if (file.getFT() == 3) {
			holder.icon.setImageResource(R.drawable.fb_mobile_folder_icon);
		}else{
			holder.icon.setImageResource(R.drawable.fb_mobile_file_icon);
		}
	}


	/**
	 * files must not be null. Each add notifies listeners when notifyOnChange is on.
	 */
	public void addAll(List<JSONFile> files) {
		for (JSONFile f:files) {
			super.add(f);
		}
	}
	@Override
	public void put(Integer index, SoftReference<Bitmap> icon) {
		// keep this sync'd even in here, just to be on the safe side. it's very possible a call can move back and forth from different threads
		synchronized (FileArrayAdapter.cache) {
			// A placeholder or a soft reference the garbage collector has cleared counts as empty
			// and is overwritten. A live bitmap is never replaced.
			if (!hasBitmap(index)) {
				FileArrayAdapter.cache.put(index, icon);
			}else{
				LogWrapper.w("Collision detected for icon cache!");
			}

			if(FileArrayAdapter.cacheErr.contains(index)) {
				LogWrapper.w("Removed previously cached error.");
				// index is an Integer, so this is remove(Object): it removes the value itself, not
				// the element at that position.
				FileArrayAdapter.cacheErr.remove(index);
			}

			// An empty reference changes nothing shown; a redraw would only request it again.
			if (icon.get() != null) {
				callback.notifyChanges();
			}
		}
	}

	@Override
	public void putError(Integer index) {
		// keep this sync'd even in here, just to be on the safe side. it's very possible a call can move back and forth from different threads
		synchronized (FileArrayAdapter.cacheErr) {
			FileArrayAdapter.cacheErr.add(index);
		}
	}

	@Override
	public void onLowMemory() {
		synchronized (FileArrayAdapter.cache) {		
			LogWrapper.w("Cache was causing system to run low on memory, clearing cache.");
			lowMemory = true;
			FileArrayAdapter.cacheErr.clear();
			FileArrayAdapter.cache.clear();		
		}
	}

	@Override
	public boolean containsKey(Integer index) {
		synchronized (FileArrayAdapter.cache) {
			return FileArrayAdapter.cache.containsKey(index);
		}
	}

	@Override
	public boolean hasBitmap(Integer index) {
		synchronized (FileArrayAdapter.cache) {
			return (FileArrayAdapter.cache.get(index) != null && FileArrayAdapter.cache.get(index).get() != null);  
		}
	}
	
	class ViewHolder implements IconHolder {
		boolean isNewFolder = false;
		TextView text;
		ImageView arrow;
		TextView size;
		TextView date;
		ImageView icon;
		public ImageView getIcon() {
			return this.icon;
		}
	}
}
