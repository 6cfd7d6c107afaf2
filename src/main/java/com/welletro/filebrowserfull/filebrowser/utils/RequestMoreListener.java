package com.welletro.filebrowserfull.filebrowser.utils;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.welletro.filebrowserfull.actionbar.ActionBarCallback;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.services.AutoDiscovery;

/**
 * Requests the next batch of files or search results when the list is scrolled near its end.
 */
public class RequestMoreListener implements OnScrollListener {

	private ActionBarCallback abCallback;

	private BrowserInterface binterface;

	private String bf,tg,in_foldername,mac;

	private int search_or_file;

	private int visibleThreshold = 1;
	private int currentPage = 0;
	private int previousTotal = 0;
	/**
	 * Starts as loading, so the first scroll with any items only records the count and does not
	 * send a request.
	 */
	private boolean loading = true;

	private boolean active;

	public RequestMoreListener (ActionBarCallback abCallback, BrowserInterface binterface, String bf, String tg, String in_foldername, String mac, int search_or_file, boolean active) {
		this.abCallback = abCallback;
		this.binterface = binterface;
		this.bf = bf;
		this.tg = tg;
		this.in_foldername = in_foldername;
		this.search_or_file = search_or_file;
		this.mac = mac;
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// if this listener is active
		if (active) {
			// If it’s still loading, we check to see if the dataset count has
			// changed, if so we conclude it has finished loading and update
			// the current page number and total item count.
			if (loading) {
				// A rising item count is the only sign that a batch arrived; if a request adds
				// nothing, loading stays true and no further request is sent.
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
					currentPage++;
				}
			}

			// If it isn’t currently loading, we check to see if we have
			// breached the visibleThreshold and need to load more data. If
			// so, we request the next batch of files or search results.
			if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				// add getMoreFile command
				String uri = AutoDiscovery.getPresenceMap().getURI(mac);
				// Fires when totalItemCount - visibleItemCount <= firstVisibleItem +
				// visibleThreshold; with 40 items and 10 visible it fires once firstVisibleItem
				// reaches 29.
				abCallback.setProgressIndicatorEnabled(true);
				// 0 means a folder listing; any other value means a search.
				if (search_or_file == 0) {
					LogWrapper.i("Requesting more files in "+bf+", uri: "+uri);
					binterface.requestMoreFile(bf, tg, uri);
					// An inactive listener replaces this one, so further scrolling sends nothing
					// until an active listener is set again.
					binterface.setFilesMoreListener(new RequestMoreListener(null, null, null, null, null, null, 0, false));
				} else {
					LogWrapper.i("Requesting more files for search.");
					binterface.requestMoreSearch(tg, in_foldername, mac);
					binterface.setSearchMoreListener(new RequestMoreListener(null, null, null, null, null, null, 0, false));
				}
				loading = true;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
