/*
 * Shows file transfers from the QueueManager UI queue. show() forces an update and builds a new
 * adapter over that queue. requestUpdate posts postUpdate to the browser handler at most once per
 * 500 ms unless it is forced. postUpdate refreshes the queue and redraws the list under uiLock.
 * Tapping a completed file opens it, and a long press opens the status dialog for the chosen file.
 */
package com.welletro.filebrowserfull.filebrowser.fragments;

import android.os.Bundle;
import android.support.v4.app.SupportActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.actionbar.ActionBarCallback;
import com.welletro.filebrowserfull.adapters.FileStatusArrayAdapter;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.fileoperations.ActiveFile;
import com.welletro.filebrowserfull.fileoperations.queues.QueueManager;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.runnables.FileOpenerRunnable;

import java.util.List;

public class DownloadStatusFragment extends ParentFragment {
	private ArrayAdapter<ActiveFile> activeAdapter;
	private ListView activelistView;
	/**
	 * Held by postUpdate so the adapter null check, the queue refresh and the redraw run as one
	 * step.
	 */
	private Object uiLock = new Object();
	/**
	 * Time of the last posted update. It starts at 0, so the first requestUpdate always passes the
	 * 500 ms check.
	 */
	private long lastRun = 0L;
	private BrowserInterface mBrowserInterface;
	private ActionBarCallback callback;

	@Override
	public void onAttach(SupportActivity activity) {
		super.onAttach(activity);
		callback = (ActionBarCallback) activity;
		mBrowserInterface = (BrowserInterface) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.phone_filebrowser_status_list, null);
		activelistView = (ListView) view.findViewById(R.id.file_browser_activelist_id);
		activelistView.setOnCreateContextMenuListener(activelistViewlistener);
		activelistView.setOnItemClickListener(listener);
		return view;
	}

	@Override
	public void show() {
		super.show();
		requestUpdate(true);
		setAdapters();
	}

	private View.OnCreateContextMenuListener activelistViewlistener = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Rows are matched by position to the queue as it is at the moment of the long press.
			List<ActiveFile> activeItems = QueueManager.getInstance().getUIQueue().getQueue();
			createMenuSelection(menu, v, menuInfo, activeItems);
		};
	};

	private Runnable postUpdate = new Runnable() {
		@Override
		public void run() {
			synchronized (uiLock) {
				// Before setAdapters has run the adapter is null, and the posted update does
				// nothing.
				if (activeAdapter != null) {
					QueueManager.getInstance().updateUIQueue();
					activeAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> l, View view, int position, long id) {
			List<ActiveFile> activeItems = QueueManager.getInstance().getUIQueue().getQueue();
			try {
				// A position outside the queue throws, and the exception is logged. Only COMPLETED
				// files are opened, and the opener runs synchronously on the calling thread.
				ActiveFile file = activeItems.get(position);
				if (file != null && file.getStatus() == ActiveFile.Status.COMPLETED) {
					FileOpenerRunnable run = new FileOpenerRunnable(mBrowserInterface, file.getFixedNameForIO());
					run.run();
				}
			} catch (Exception e) {
				LogWrapper.e("Failed to open the file ");
			}
		};
	};

	public void setAdapters() {
		List<ActiveFile> activeItems = QueueManager.getInstance().getUIQueue().getQueue();
		// A new adapter is built over the list returned by getQueue each time show() runs.
		activeAdapter = new FileStatusArrayAdapter(getSafeActivity().getApplicationContext(), R.layout.phone_filebrowser_status_row, activeItems);
		activelistView.setAdapter(activeAdapter);
		activeAdapter.notifyDataSetChanged();
	}

	public void requestUpdate(boolean runNow) {
		// Example: with lastRun at 1000 and the time now 1400, only 400 ms have passed, so the
		// update is skipped unless runNow is true. At 1600 it is posted and lastRun becomes 1600.
		// Nothing is posted while mBrowserInterface is null.
		if (mBrowserInterface != null && ((System.currentTimeMillis() - lastRun) > 500L || runNow)) {
			mBrowserInterface.getBrowserHandler().post(postUpdate);
			lastRun = System.currentTimeMillis();
		}
	}

	/**
	 * Sets both references without attaching, as onAttach otherwise would.
	 */
	public void setInterface(BrowserInterface browserInterface, ActionBarCallback callback) {
		this.mBrowserInterface = browserInterface;
		this.callback = callback;

	}

	public void createMenuSelection(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo, List<ActiveFile> items) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The queue may have shrunk since the row was drawn, so an out-of-range position is logged
		// and ignored.
		if (info.position >= items.size()) {
			LogWrapper.e("Invalid position, accidental click?");
			return;
		}
		ActiveFile file = items.get(info.position);
		LogWrapper.e("createMenuSelection :" + file.getFixedNameForIO() + "clicked index" + info.position);
		mBrowserInterface.setCurrentClickedActiveFile(file);
		mBrowserInterface.showFileStatusDialog();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Menu items are prepared on both hide and show. The redraw happens only when the fragment
		// is shown and attached.
		callback.prepareMenuItems();
		if (!hidden && isAttached) {
			requestUpdate(true); // Always force a redraw
		}
	}

}
