/*
 * Fragment that lists the known connections, both remote computers and the phone itself, and
 * reacts to taps, long presses and drag-to-reorder. onAttach requires the host activity to
 * implement both ActionBarCallback and BrowserInterface, and onCreate requires it to be a
 * FileBrowserListActivity. A tap on a remote machine sends a root file request through
 * XmppMessages. A tap on the phone shows its download folder directly in the FilesList fragment.
 * fillComputers reloads connections on a background thread and posts them to the adapter, but it
 * is skipped while a drag sort is in progress. onPause saves the current order on its own thread.
 */
package com.welletro.filebrowserfull.filebrowser.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.SupportActivity;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.Connection;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.actionbar.ActionBarCallback;
import com.welletro.filebrowserfull.adapters.ConnectionListAdapter;
import com.welletro.filebrowserfull.autodiscovery.AutoDiscoveryActivity;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.connectionlist.ConnectionListView;
import com.welletro.filebrowserfull.connectionlist.DragAndDropListener;
import com.welletro.filebrowserfull.dialogs.DialogConstants;
import com.welletro.filebrowserfull.filebrowser.phone.FileBrowserListActivity;
import com.welletro.filebrowserfull.filebrowser.utils.Constants;
import com.welletro.filebrowserfull.filebrowser.utils.PhoneConnectionListAdapter;
import com.welletro.filebrowserfull.filebrowser.utils.Utils;
import com.welletro.filebrowserfull.helper.ConnectionManager;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.helper.ViewUtilities;
import com.welletro.filebrowserfull.rdp.RdpConnectionListAdapter;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.vnc.VncConnectionListAdapter;
import com.welletro.filebrowserfull.xmpp.XmppMessages;

import java.util.List;

public class ComputerList extends ParentListFragment implements DragAndDropListener, DialogConstants {
	private ConnectionListAdapter mListAdapter;
	private BrowserInterface mBrowserInterface;
	private ActionBarCallback callback;
	private TextView statusText;
	/**
	 * True from onPrepareToDrag until onFinishedDragging. While it is set, fillComputers returns
	 * early so a refresh cannot overwrite rows being reordered.
	 */
	private boolean isSorting = false;
	/**
	 * Last y seen by onDrag, used to tell the drag direction. It is reset to null at each drag
	 * start, so the first onDrag compares y with itself and never scrolls.
	 */
	private Integer lastPosition = null;

	@Override
	public void onAttach(SupportActivity activity) {
		super.onAttach(activity);
		// Both casts throw ClassCastException if the activity lacks either interface.
		callback = (ActionBarCallback) activity;
		mBrowserInterface = (BrowserInterface) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListAdapter = new ConnectionListAdapter(getSafeActivity().getApplicationContext(), ((FileBrowserListActivity) getSafeActivity()).getHandler(),
				R.layout.row);
		setListAdapter(mListAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.phone_filebrowser_connection_list, null);
		statusText = (TextView) view.findViewById(R.id.file_browser_connection_status_id);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reordering stays off until setDragAndDropEnabled(true) is called.
		setDragAndDropEnabled(false);
		getListView().setOnCreateContextMenuListener(this);
		getListView().setOnItemClickListener(listener);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on a separate thread keeps the work off the thread that runs onPause.
		new Thread("SortedListSaver") {
			@Override
			public void run() {
				ConnectionManager.saveSortedList(getListAdapter());
			};
		}.start();
	}

	/**
	 * The string is resolved at once, but the TextView is changed through the activity's handler.
	 * The call does nothing when the fragment is detached, and it needs onCreateView to have set
	 * statusText.
	 */
	public void setStatus(int res) {
		if (isAttached) {
			final String status = getSafeActivity().getResources().getString(res);
			Handler h = ((FileBrowserListActivity) getSafeActivity()).getHandler();
			h.post(new Runnable() {
				@Override
				public void run() {
					statusText.setText(status);
					statusText.invalidate();
				}
			});
		}
	}

	/**
	 * Checks run in order: a limited position first, then a connection that is not "online", then
	 * a companion that needs an upgrade. Only a connection that passes all three is opened.
	 */
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> l, View view, int position, long id) {
			Connection connection = getListAdapter().getItem(position);
			if (AppUtils.isLimited(position)) {
				getSafeActivity().showDialog(1038);
			} else if (!connection.getStatus().equals("online")) {
				getSafeActivity().showDialog(2011);
			} else if (Utils.companionNeedsUpgrade(connection.getOS(), connection.getVersion())) {
				mBrowserInterface.showUpdateCompanionDialog();
			} else {

				// Assumes the fragment_file_list container holds a FilesList. Its drop button is
				// disabled and its view cleared before each branch sets it up.
				FilesList fl = (FilesList) getSupportFragmentManager().findFragmentById(R.id.fragment_file_list);
				fl.setDropButtonEnabled(false);
				fl.clearView();

				// The VNC and RDP branches both set the current MAC and reset history to the
				// connection's root with an empty path. They then request the root listing from
				// the URI that the presence map holds for that MAC, and continue to the generic
				// tail below.
				if (connection instanceof VncConnectionListAdapter) {
					AppUtils.incrementAppRate(mBrowserInterface.getBrowserApplicationContext());
					String mac = ((VncConnectionListAdapter) connection).getConnection().getMACAddress();
					fl.setCurrentMac(mac);
					callback.setProgressIndicatorEnabled(true);
					fl.setGlobalSearchResult(false);
					String uri = AutoDiscovery.getPresenceMap().getURI(mac);
					fl.addToHistory("", connection.getName(), fl.getHistoryArray(), "", false, 0);
					mBrowserInterface.setCurrentLookedAtFolder("");
					XmppMessages.sendFileRequest(3, "", uri, null);
					AppUtils.incrementAppRate(mBrowserInterface.getBrowserApplicationContext());
				} else if (connection instanceof RdpConnectionListAdapter) {
					AppUtils.incrementAppRate(mBrowserInterface.getBrowserApplicationContext());
					String mac = ((RdpConnectionListAdapter) connection).getConnection().getMACAddress();
					String uri = AutoDiscovery.getPresenceMap().getURI(mac);
					fl.setCurrentMac(mac);
					fl.setGlobalSearchResult(false);
					callback.setProgressIndicatorEnabled(true);
					fl.addToHistory("", connection.getName(), fl.getHistoryArray(), "", false, 0);
					mBrowserInterface.setCurrentLookedAtFolder("");
					XmppMessages.sendFileRequest(3, "", uri, null);
				} else if (connection instanceof PhoneConnectionListAdapter) {
					try {
						AppUtils.incrementAppRate(mBrowserInterface.getBrowserApplicationContext());
						fl.clearFiles();
						fl.setCurrentMac("local");
						fl.setUpDropButtonLocation(IOUtils.getDownloadHome().getAbsolutePath(), "local");
						mBrowserInterface.setCurrentLookedAtFolder(IOUtils.getDownloadHome().getAbsolutePath());
						callback.setProgressIndicatorEnabled(false);
						fl.addToHistory(Conf.APP_ROOT_FOLDER.getAbsolutePath(), connection.getName(), fl.getHistoryArray(),
								Conf.APP_ROOT_FOLDER.getAbsolutePath(), false, 0);
						fl.addToHistory(Conf.APP_ROOT_FOLDER.getAbsolutePath(), IOUtils.filename(IOUtils.getDownloadHome().getAbsolutePath()),
								fl.getHistoryArray(), IOUtils.getDownloadHome().getAbsolutePath(), false, 0);

						LogWrapper.i("Setting last clicked json file (fake)");
						// FilesList receives a JSON description of the download folder at depth 0,
						// in place of a listing received from a machine.
						fl.setLastClickedJsonFile(IOUtils.convertFileToJson(IOUtils.getDownloadHome(), 0));

						// In copy-to or move-to flows only folders are listed and the drop button
						// is enabled, so the user picks a destination.
						if (isTransferToOperation()) {
							fl.showLocalFileSystem(IOUtils.getDownloadHome(), Constants.SHOW_FOLDERS_ONLY);
							fl.setDropButtonEnabled(true);
						} else {
							fl.showLocalFileSystem(IOUtils.getDownloadHome(), Constants.SHOW_ALL);
						}
						fl.notifyDataChanged();
						fl.setGlobalSearchResult(false);
						mBrowserInterface.showFiles();
						return;
					} catch (Exception e) {
						LogWrapper.exception(e);
						return;
					}
				}
				// Reached by the VNC and RDP branches and by any other connection type. It empties
				// the file view and switches to it while the remote listing is pending.
				fl.clearFiles();
				fl.notifyDataChanged();
				mBrowserInterface.showFiles();
			}

		}

	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = null;

		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Connection cConn = getListAdapter().getItem(info.position);
			if (!cConn.getAddress().equals("local")) {
				view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				mBrowserInterface.showConnectionMenu(cConn, info.position);
			}
		} catch (ClassCastException e) {
			LogWrapper.exception(e);
		} catch (IndexOutOfBoundsException e) {
			LogWrapper.e("Invalid position " + info.position + ", adpater size: " + getListAdapter().getCount(), e);
		} catch (Exception e) {
			LogWrapper.e("Unhandled exception in connection list.", e);
		}

	}

	public void printConnections(List<Connection> cons) {
		for (Connection each : cons) {
			LogWrapper.d(each.getName());
		}
	}

	/**
	 * Creates a new thread for ConnectionStripper
	 * 
	 */
	class ConnectionStripper extends Thread {

		/**
		 * URI of the machine to show, as given by BrowserInterface. It may be null when the
		 * fragment has no interface yet.
		 */
		private String URI;

		public ConnectionStripper(String URI) {
			super("ConnectionStripper");
			this.URI = URI;
		}

		@Override
		public void run() {
			// Deduplication runs on this thread. The adapter update is posted to the browser
			// handler, so the adapter changes only on that handler's thread.
			final List<Connection> cons = ConnectionManager.stripSameConnection(getSafeActivity(), URI);
			mBrowserInterface.getBrowserHandler().post(new Runnable() {

				@Override
				public void run() {
					mListAdapter.addOrUpdateAll(cons);
				}
			});
		}

	}

	/**
	 * Synchronized so concurrent callers check isSorting and start their stripper threads one at a
	 * time. Each call that passes the check starts a new thread.
	 */
	public synchronized void fillComputers() {
		if (isSorting) {
			LogWrapper.w("Blocking list update due to sorting of connections.");
			return;
		}

		LogWrapper.v("Filling computers...");

		String URI = null;
		if (mBrowserInterface != null) {
			URI = mBrowserInterface.getURIofmachineToShow();
		}

		new ConnectionStripper(URI).start();
	}

	@Override
	public ConnectionListAdapter getListAdapter() {
		return mListAdapter;
	}

	@Override
	public void show() {
		super.show();

		/* Post the task to be run in the future meaning it's not blocking UI */
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				fillComputers();
			}
		});
	}

	/**********************************************************************
	 * Drag and Drop implementation
	 */
	@Override
	public void onPrepareToDrag() {
		ViewUtilities.lockScreenOrientation(getSafeActivity());
		isSorting = true;
		lastPosition = null;
	}

	@Override
	public void onStartDrag(int mItemPosition, int y) {
		getListAdapter().onBeginSorting(mItemPosition);
	}

	/**
	 * Finds the row under y and scrolls one row up or down, clamped to the list bounds. For
	 * example, row 0 scrolling up stays at 0, and the last row scrolling down stays put. When y is
	 * over no row (-1), nothing happens.
	 */
	private void animateScroll(int y, boolean scrollUp) {
		int pos = getListView().pointToPosition(0, y);

		if (pos != -1) {
			int newPos;

			if (scrollUp) {
				newPos = Math.max(0, pos - 1);
			} else {
				newPos = Math.min(getListAdapter().getCount() - 1, pos + 1);
			}

			if (Conf.SDK_LEVEL >= ViewUtilities.SDK_VERSIONS.FROYO.ordinal()) {
				getListView().smoothScrollToPosition(newPos);
			} else {
				getListView().setSelection(newPos);
			}
		}
	}

	@Override
	public void onDrag(int i, int y) {
		// Scrolling triggers only in the top and bottom 15% bands. For a list 800 px high, ceiling
		// is 120 and floor is 680. Up-scroll needs y under 120, above 0 and moving up; down-scroll
		// needs y over 680 and moving down.
		int ceiling = (int) (getListView().getHeight() * 0.15);
		int floor = (int) (getListView().getHeight() * 0.85);

		if (lastPosition == null) {
			lastPosition = y;
		}

		if (y < ceiling && y < lastPosition && y > 0) {
			animateScroll(y, true);
		} else if (y > floor && y > lastPosition) {
			animateScroll(y, false);
		}

		lastPosition = y;
	}

	@Override
	public void onStopDrag(int mItemPosition) {
		// Ends the adapter's sorting mode. The actual reordering happens in onDrop.
		getListAdapter().onFinishedSorting();
	}

	@Override
	public void onDrop(int mStartPosition, int mEndPosition) {
		getListAdapter().move(mStartPosition, mEndPosition);
	}

	@Override
	public void onFinishedDragging() {
		// The flag is cleared before fillComputers, otherwise the refresh would be blocked.
		isSorting = false;
		ViewUtilities.unlockScreenOrientation(getSafeActivity());
		fillComputers();
	}

	private boolean isCopyToOperation() {
		return mBrowserInterface.getActivityType() == Constants.FOR_COPY_TO;
	}

	private boolean isMoveToOperation() {
		return mBrowserInterface.getActivityType() == Constants.FOR_MOVE_TO;
	}

	private boolean isTransferToOperation() {
		return isCopyToOperation() || isMoveToOperation();
	}

	/**
	 * The list view must be a ConnectionListView. A null listener stops drag callbacks from
	 * reaching this fragment, and sorting is also disabled in the adapter.
	 */
	public void setDragAndDropEnabled(boolean val) {
		if (val) {
			((ConnectionListView) getListView()).setDragAndDropListener(this);
			getListAdapter().setSortingEnabled(true);
		} else {
			((ConnectionListView) getListView()).setDragAndDropListener(null);
			getListAdapter().setSortingEnabled(false);
		}

	}

	/**
	 * Sets the visibility of the "drop here" bar and wires its cancel button to hide the bar and
	 * finish the activity.
	 */
	public void setDropHereVisibility(int v) {
		getView().findViewById(R.id.drop_here_layout).setVisibility(v);

		View.OnClickListener l = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ComputerList.this.getView().findViewById(R.id.drop_here_layout).setVisibility(View.GONE);
				getSafeActivity().finish();
			}
		};

		getView().findViewById(R.id.drop_here_cancel).setOnClickListener(l);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// On becoming visible the list is refilled, the host is asked to check its state (so it
		// must be an AutoDiscoveryActivity), and the menu items are prepared again.
		if (!hidden) {
			fillComputers();
			((AutoDiscoveryActivity) getSafeActivity()).checkState();

			callback.prepareMenuItems();
		}
	}

}
