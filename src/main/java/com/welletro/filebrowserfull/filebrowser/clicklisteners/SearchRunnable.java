/*
 * Runs one search over a list of device ids. It clears the previous pending state, drops devices
 * that the presence map reports as unsupported, and records each remaining id as pending. It then
 * sends the query to the remote machines and starts a local file search when "local" is in the
 * list. The constructor and setters must set the list, folder and origin before run() is called.
 * startedFrom stays 0 unless setMacAddressList has been called.
 */
package com.welletro.filebrowserfull.filebrowser.clicklisteners;

import com.welletro.filebrowserfull.actionbar.ActionBarCallback;
import com.welletro.filebrowserfull.asynctask.LocalFileSearch;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.utils.StringUtils;
import com.welletro.filebrowserfull.xmpp.XmppMessages;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class SearchRunnable implements Runnable {

	private final BrowserInterface mBrowserInterface;
	private List<String> uidList;
	private String searchFolder;
	private String query;
	private final ActionBarCallback actionBarCallback;
	private int startedFrom;

	public SearchRunnable(BrowserInterface browserInterface, ActionBarCallback actionBarCallback, String query, List<String> macs) {
		this.mBrowserInterface = browserInterface;
		this.actionBarCallback = actionBarCallback;
		this.query = query;
		this.uidList = macs;
		this.searchFolder = "";
	}

	public void setMacAddressList(List<String> macs, int from) {
		this.uidList = macs;
		this.startedFrom = from;
	}

	public void updateSearchFolder(String searchFolder) {
		this.searchFolder = searchFolder;
	}

	@Override
	public void run() {
		// The reset and setupSearch happen before the query check, so even an empty query clears
		// the previous search's pending map.
		mBrowserInterface.getPendingSearch().clear();
		mBrowserInterface.setupSearch();

		if (StringUtils.isEmptyOrNull(query)) {
			LogWrapper.e("Query was null, ignoring search.");
			return;
		}

		actionBarCallback.setProgressIndicatorEnabled(true);

		mBrowserInterface.setLastSearch(query);
		List<String> unsupportedDevices = AutoDiscovery.getPresenceMap().getUnsupportedDevices();
		if (unsupportedDevices.size() > 0) {
			boolean show = false;

			// An explicit iterator lets entries be removed during the loop. If the list does not
			// support removal, the exception is caught and that id stays in the search.
			Iterator<String> itr = uidList.iterator();
			while (itr.hasNext()) {
				String uid = itr.next();
				//remove unsupported devices
				if (unsupportedDevices.contains(uid)) {
					show = true;
					try {
						String name = AutoDiscovery.getPresenceMap().getConnectionName(uid);
						LogWrapper.w("Removing unsupported device '" + name + "'");
						itr.remove();
					} catch (UnsupportedOperationException | IllegalStateException e) {
						LogWrapper.e("Failed to remove unsupported device " + uid);
					}
				}
			}

			// The dialog is shown at most once per search, even when several devices were
			// unsupported or a removal failed.
			if (show) {
				mBrowserInterface.showUpdateCompanionDialog();
			}
		}

		for (String each : uidList) {
			LogWrapper.v("Searching uri: " + each);
			// Each id still in the list is stored as false, so devices removed above get no
			// pending entry.
			mBrowserInterface.getPendingSearch().put(each, false);
		}

		XmppMessages.searchComputers(uidList, searchFolder, query, 2);
		if (uidList.contains("local")) {
			String localSearch = searchFolder;
			// An empty search folder means the local search starts at IOUtils.getRoot().
			if (searchFolder.equals("")) {
				localSearch = IOUtils.getRoot().getAbsolutePath();
			}

			// Call this after searchComputers, because it tags the local search with the id of the
			// message just sent. Local and remote results then share that id.
			LocalFileSearch.Create(mBrowserInterface, query, 0, new File(localSearch), XmppMessages.getLastSentMessageID()).start();
		}

		mBrowserInterface.showSearchResults(query);
		// With exactly one id the plain result list is shown. With zero or several ids the
		// per-computer view is shown.
		if (uidList.size() == 1) {
			mBrowserInterface.showSearchListView();
		} else {
			mBrowserInterface.showSearchComputers();
		}

		mBrowserInterface.setLastSearchMadeFrom(startedFrom);
	}
}
