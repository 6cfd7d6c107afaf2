/*
 * Displays a file listing for either local storage or a remote machine. It adds a tappable
 * breadcrumb bar, a back-navigation history stack and a drop bar used when picking a copy or move
 * destination. Local folders are listed synchronously from java.io.File into the shared
 * FileArrayAdapter, while remote folders are requested through XmppMessages.sendFileRequest after
 * a loading spinner is shown. Entering a folder normally pushes a History holding the directory to
 * return to plus a copy of the breadcrumb pairs; the top entry drives fillPathLayout and
 * handleBackButtonPressed pops it. The host activity's type (regular, copy-to, move-to or upload)
 * decides filtering, drop-bar behaviour and what back does at the bottom of the stack.
 */
package com.welletro.filebrowserfull.filebrowser.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.SupportActivity;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.Connection;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.actionbar.ActionBarCallback;
import com.welletro.filebrowserfull.adapters.FileArrayAdapter;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.cloud.AuthTracker;
import com.welletro.filebrowserfull.cloud.PocketCloudSession;
import com.welletro.filebrowserfull.cloud.SessionListener;
import com.welletro.filebrowserfull.dialogs.DialogConstants;
import com.welletro.filebrowserfull.filebrowser.clicklisteners.CopyMoveListener;
import com.welletro.filebrowserfull.filebrowser.phone.FileBrowserListActivity;
import com.welletro.filebrowserfull.filebrowser.utils.Constants;
import com.welletro.filebrowserfull.filebrowser.utils.History;
import com.welletro.filebrowserfull.filebrowser.utils.RequestMoreListener;
import com.welletro.filebrowserfull.fileoperations.Pair;
import com.welletro.filebrowserfull.helper.ConnectionManager;
import com.welletro.filebrowserfull.helper.EmailHelper;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.json.JSONFile;
import com.welletro.filebrowserfull.rdp.RdpConnectionListAdapter;
import com.welletro.filebrowserfull.runnables.FileOpenerRunnable;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.StringUtils;
import com.welletro.filebrowserfull.vnc.VncConnectionListAdapter;
import com.welletro.filebrowserfull.xmpp.XmppMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Fragment host side: the activity must implement both BrowserInterface and ActionBarCallback.
 * While visible, the fragment is also registered as a session callback that turns link and
 * HTTP-error events into share intents and dialogs.
 */
public class FilesList extends ParentFragment implements SessionListener {

	private LinearLayout pathlayout;
	private HorizontalScrollView sideScroll;
	private FileArrayAdapter adapter;
	private ListView listView;
	private BrowserInterface mBrowserInterface;
	/**
	 * Navigation stack; the last element is the current state, whose breadcrumb pairs are drawn by
	 * fillPathLayout and whose path is where back returns to.
	 */
	private List<History> historyArray = new ArrayList<History>();
	private JSONFile copiedFile = null;
	private String justVisitedPath = null;
	private String lastClicked = null;
	/**
	 * Path of the History entry most recently popped by back; starts as an empty string rather
	 * than null.
	 */
	private String lastDeleted = "";
	private String lastClickedName = null;
	/**
	 * Used as the previous directory when a remote folder or breadcrumb is clicked; requests null
	 * it and updateBrowserPath sets it again, and addToHistory pushes nothing while it is null.
	 */
	private String pathToSaveToHistory = null;
	private View dropHereView;
	private Button dropHereButton;
	private Button cancel;
	private CopyMoveListener copyToListener;
	/**
	 * Decides local versus remote handling in refreshLastView and handleBackButtonPressed; a null
	 * value makes refreshLastView request the root of getCurrentUri instead.
	 */
	private JSONFile lastClickedJsonFile;
	private ActionBarCallback callback;
	private View emptyListView;
	/**
	 * First visible row saved by storeCurrentIndex so the scroll position can be read back later
	 * through getCurrentlyLookedListIndex.
	 */
	private int currentIndex;
	private String subject;
	private String bodyCloud;
	private String bodyDirect;

	
	/**
	 * Either a machine MAC address or the literal "local"; getCurrentUri resolves it to an
	 * address.
	 */
	private String currentlyClookedAtMachineMac = null;
	/**
	 * When true, back at the bottom of the history stack returns to search results instead of the
	 * connection list.
	 */
	private boolean goBackToSearch = false;
	private boolean isGlobalSearchResult = false;

	/**
	 * Only read in the error-callback log messages.
	 */
	private boolean isHidden = false;

	@Override
	public void onAttach(SupportActivity activity) {
		super.onAttach(activity);
		// Both casts throw ClassCastException if the host does not implement the interface, so
		// attaching to another activity fails here rather than later.
		mBrowserInterface = (BrowserInterface) activity;
		callback = (ActionBarCallback) activity;
		// The share strings are cached now because onReceiveLink may run when resources are less
		// convenient to reach and only needs these three texts.
		subject = activity.asActivity().getResources().getString(R.string.share_email_subject);
		bodyCloud = activity.asActivity().getResources().getString(R.string.share_cloud_link_body);
		bodyDirect = activity.asActivity().getResources().getString(R.string.share_direct_link_body);
	}

	/**
	 * Relies on onAttach having already set mBrowserInterface, since the drop listener and the
	 * adapter are both built with it.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.phone_filebrowser_files_list, null);

		pathlayout = (LinearLayout) view.findViewById(R.id.path_layout_id);
		emptyListView = view.findViewById(R.id.empty_list);

		listView = (ListView) view.findViewById(R.id.file_browser_fileslist_id);
		// Routes long presses on rows to onCreateContextMenu below.
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemClickListener(listener);

		dropHereView = view.findViewById(R.id.drop_here_layout);
		dropHereButton = (Button) view.findViewById(R.id.drop_here_button);
		// A single CopyMoveListener is kept and retargeted later by updateCopyToListener, so the
		// drop button never needs a new listener object per folder.
		copyToListener = new CopyMoveListener(mBrowserInterface, Constants.ParentFileBrowserActivity);
		dropHereButton.setOnClickListener(copyToListener);

		cancel = (Button) view.findViewById(R.id.drop_here_cancel);
		cancel.setOnClickListener(cancelListener);

		sideScroll = (HorizontalScrollView) view.findViewById(R.id.path_scroller);

		adapter = new FileArrayAdapter(mBrowserInterface.getBrowserApplicationContext(), R.layout.row_search, mBrowserInterface);
		listView.setAdapter(adapter);
		
		return view;
	}

	public FileArrayAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Maps the current MAC to something a request can address: "local" stays "local", other MACs
	 * are looked up among the automatic connections and the first match's address is returned,
	 * otherwise null.
	 */
	public String getCurrentUri() {
		String uri = null;
		if(currentlyClookedAtMachineMac != null) {
			if (currentlyClookedAtMachineMac.equals("local")) {
				uri = "local";
			} else {
				List<Connection> cons = ConnectionManager.getAutomaticConnections(mBrowserInterface.getActivity());
				for (Connection con : cons) {
					// For example a current MAC that matches the second connection returns that
					// connection's address and stops the scan there.
					if (con.getMACAddress().equals(
							currentlyClookedAtMachineMac)) {
						uri = con.getAddress();
						break;
					}
				}
			}
		}
		return uri;
	}

	public void setCurrentMac(String mac) {
		currentlyClookedAtMachineMac = mac;
	}

	public String getCurrentMac() {
		return currentlyClookedAtMachineMac;
	}

	// path bar at the top controls
	public void fillPathLayout(LinearLayout layout, Context con,
			List<History> historyArray, String mac) {

		List<Pair<String, String>> items = null;
		// Only the newest History entry's breadcrumbs are drawn; older entries keep their own
		// copies for when back pops the newest one.
		if (!historyArray.isEmpty()) {
			items = historyArray.get(historyArray.size() - 1).getTopPathBar();
		}

		// No history or an empty breadcrumb list hides the bar entirely.
		if (items == null || items.size() == 0) {
			layout.setVisibility(View.GONE);
		} else {

			layout.setVisibility(View.VISIBLE);
			String sep = IOUtils.detectFileSeperatorType(items.get(items.size() - 1).getFirst());
			if (sep.equals("\\")) {
			}

			// Old crumbs are removed first so repeated calls rebuild the bar instead of appending
			// duplicates.
			layout.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) mBrowserInterface.getActivity().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < items.size(); i++) {

				// Null pairs or pairs with a null label are skipped, but the loop index still
				// advances, so listeners keep the item's position in the list.
				if (items.get(i) != null && items.get(i).getSecond() != null) {

					// Layout is chosen by position: a lone crumb uses path_start_single, and three
					// crumbs become path_start, path_middle and path_end in that order.
					if (items.size() == 1) {
						View view = inflater.inflate(
								R.layout.path_start_single, null);
						// Each crumb's listener carries the full path (first), its index for
						// truncating history and its label (second).
						view.findViewById(R.id.path_click_id)
								.setOnClickListener(
										new PathHandlerListener(items.get(i)
												.getFirst(), getAdapter(), i,
												items.get(i).getSecond()));
						((TextView) view.findViewById(R.id.foldername))
								.setText(items.get(i).getSecond());
						layout.addView(view);
					} else if (i == 0) {
						View view = inflater.inflate(R.layout.path_start, null);
						view.findViewById(R.id.path_click_id)
								.setOnClickListener(
										new PathHandlerListener(items.get(i)
												.getFirst(), getAdapter(), i,
												items.get(i).getSecond()));
						((TextView) view.findViewById(R.id.foldername))
								.setText(items.get(i).getSecond());
						layout.addView(view);
					} else if (i == items.size() - 1) {
						View view = inflater.inflate(R.layout.path_end, null);
						view.findViewById(R.id.path_click_id)
								.setOnClickListener(
										new PathHandlerListener(items.get(i)
												.getFirst(), getAdapter(), i,
												items.get(i).getSecond()));
						((TextView) view.findViewById(R.id.foldername))
								.setText(items.get(i).getSecond());
						layout.addView(view);
					} else {
						View view = inflater
								.inflate(R.layout.path_middle, null);
						view.findViewById(R.id.path_click_id)
								.setOnClickListener(
										new PathHandlerListener(items.get(i)
												.getFirst(), getAdapter(), i,
												items.get(i).getSecond()));
						((TextView) view.findViewById(R.id.foldername))
								.setText(items.get(i).getSecond());
						layout.addView(view);
					}
				}

			}
		}

	}

	/**
	 * Outside copy-to or move-to mode this does nothing; inside it points the drop button at the
	 * path on the given machine together with the currently clicked files.
	 */
	public void setUpDropButtonLocation(String path, String mac) {
		if (isTransferToOperation() && copyToListener != null) {
			copyToListener.updateCopyToListener(path, mac, mBrowserInterface.getCurrentClickedFiles());
		}
	}

	 /**
	  * In any non-regular mode, the drop button is disabled when no path is known, such as at a
	  * machine's root listing, and enabled otherwise.
	  */
	 public void updateMenuVisibility(String path, String mac) {
	 if(!isNormalOperation()) {
	 if (StringUtils.isEmptyOrNull(path)) {
	 setDropButtonEnabled(false);
	 } else {
	 setDropButtonEnabled(true);
	 }
	 }
	 }

	
	public void clearLastClicked() {
		lastClickedName = null;
	}
	
	public void setJustVisitedPath(String path) {
		justVisitedPath = path;
	}

	public void setPathToSaveToHistory(String path) {
		pathToSaveToHistory = path;
	}
	
	/**
	 * Pushes a History whose path is prevDirectory plus its separator and whose breadcrumbs copy
	 * the top entry's list with a new (currentpath plus separator, newTabToAdd) pair appended. A
	 * null prevDirectory pushes nothing.
	 */
	public void addToHistory(String prevDirectory, String newTabToAdd, List<History> historys, String currentpath, boolean isPathClickEvent, int index) {
		LogWrapper.v("Adding '" + newTabToAdd + "' to the file path.");
		
		// First we grab the current path to be used by the top path bar.
		if(!StringUtils.isEmptyOrNull(currentpath)) {
			
			LogWrapper.i("The current path (pre path seperator work): " + currentpath);
			
			// The separator comes from IOUtils so Windows-style and slash-style paths each get
			// their own trailing separator.
			String sep = IOUtils.detectFileSeperatorType(currentpath);
			currentpath = currentpath + sep;
			
		} else {
			LogWrapper.w("Is this a valid case for current path?");
		}
		
		if(!StringUtils.isEmptyOrNull(prevDirectory)) {
			LogWrapper.i("The previously accessed directory: " + prevDirectory);
			
			String sep = IOUtils.detectFileSeperatorType(prevDirectory);
			prevDirectory = prevDirectory + sep;
		} else {
			LogWrapper.w("Is this a valid case?");
		}
		
		LogWrapper.v("Adding to history currentpath: " + currentpath);
		LogWrapper.v("Adding to history previous directory: " + prevDirectory);
		
		if (prevDirectory != null) {
			List<Pair<String, String>> tempUiList;
			if (historys.size() > 0) {
				// Copying the top list keeps earlier History entries unchanged, which back
				// navigation needs to restore their breadcrumbs.
				tempUiList = new ArrayList<Pair<String, String>>(historys.get(historys.size() - 1).getTopPathBar());
				// On a breadcrumb click, crumbs from the clicked index onward are dropped before
				// the new one is added, so clicking index 1 of [A, B, C] leaves [A] and then
				// appends the target.
				if(isPathClickEvent) {
					// Removing from the end downward keeps the positions of the not-yet-removed
					// items stable.
					for(int i = tempUiList.size() - 1; i >= index; i--) {
						tempUiList.remove(i);
					}
				}
			} else {
				tempUiList = new ArrayList<Pair<String, String>>();
			}
			if (newTabToAdd != null) {
				tempUiList.add(new Pair<String, String>(currentpath, newTabToAdd));
			}
			historys.add(new History(prevDirectory, tempUiList));
		}
	}
	
	/**
	 * Records that a folder is now shown: it normalizes the path, stores it as the current and
	 * history path, redraws the breadcrumbs and retargets the drop button.
	 */
	public void updateBrowserPath(String path, String mac, int issearch) {
		
		// Strip the last character off if it is a directory separator
		String sep = IOUtils.detectFileSeperatorType(path);
		if(sep != null && !sep.equals("")) {
			// For example "/sdcard/Music/" becomes "/sdcard/Music" when "/" is the detected
			// separator.
			if(path.endsWith(sep)) {
				path = path.substring(0, path.length() - 1);
			}
		}
		
		setCurrentMac(mac);
		justVisitedPath = path;
		// Setting this re-enables history recording that request methods switched off by nulling
		// it.
		pathToSaveToHistory = path;
		List<String> macsforsearch = new ArrayList<String>();
		macsforsearch.add(mac);

		fillPathLayout(pathlayout, mBrowserInterface.getActivity(),
				historyArray, mac);
		if (isTransferToOperation() && copyToListener != null) {
			copyToListener.updateCopyToListener(path, mac, mBrowserInterface.getCurrentClickedFiles());
		}

		// Scrolling is posted so it runs after the rebuilt crumbs are laid out, bringing the
		// deepest crumb into view; it is skipped if the activity is already finishing.
		sideScroll.post(new Runnable() {
			public void run() {
				if (!getSafeActivity().isFinishing()) {
					sideScroll.fullScroll(View.FOCUS_RIGHT);
				}
			}
		});
	}

	public void setLastClicked(String clicked) {
		lastClickedName = clicked;
	}

	
    public void hidePath() {
    	pathlayout.setVisibility(LinearLayout.GONE);
    }
    
	/**
	 * The listener is only reattached when enabling; disabling just greys the button out.
	 */
	public void setDropButtonEnabled(boolean val) {
		dropHereButton.setEnabled(val);
		if(val) {
            dropHereButton.setOnClickListener(copyToListener);
		}
	}
	
	
	public void setDropHereVisibility(int v) {
		dropHereView.setVisibility(v);
	}
	
	/**
	 * Lists a local directory synchronously; non-directories are ignored and leave the list, path
	 * and progress indicator as they were.
	 */
	public void showLocalFileSystem(File f, int attributes) {
		mBrowserInterface.setCurrentFileDisplayType(0);
		if (f.isDirectory()) {
			mBrowserInterface.setCurrentLookedAtFolder(f.getAbsolutePath());
			// updateBrowserPath also stores "local" as the MAC and redraws the path bar before the
			// listing is filled.
			updateBrowserPath(f.getAbsolutePath(), "local", 0);
			
			setCurrentMac("local");
			
			fillPathLayout(pathlayout, mBrowserInterface.getActivity(), historyArray, "local");
			// If listFiles returns null, for example for an unreadable folder, the adapter is not
			// cleared here, which is why callers usually clear it first.
			convertFilesToJsonFile(f.listFiles(), attributes,
					0, mBrowserInterface, getAdapter());
			notifyDataChanged();
			// The indicator is turned off directly because a local listing completes within this
			// call, unlike remote requests.
			callback.setProgressIndicatorEnabled(false);
		}
	}
	
    /**
     * The spinner lives inside the empty-list view and stays visible until notifyChange hides it.
     */
    private void setLoading() {
        emptyListView.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
    }

	public void notifyDataChanged() {
		// Posting to the browser handler runs the adapter refresh on that handler's thread, so
		// this method can be called from other threads.
		mBrowserInterface.getBrowserHandler().post(new Runnable() {
			public void run() {
				notifyChange();
			}
		});
	}

	public void notifyChange() {
		adapter.notifyDataSetChanged();
        emptyListView.findViewById(R.id.loading_spinner).setVisibility(View.GONE);
	}
	
	
	public void setScrollListener(RequestMoreListener listener) {
		listView.setOnScrollListener(listener);
	}

	// helper method, converts our File objects, and adds them to the adapter.
	private FileArrayAdapter convertFilesToJsonFile(File[] files, int att, int type, BrowserInterface binterface, FileArrayAdapter adapterList) {
		// The att filter: SHOW_ALL adds every converted file, SHOW_FOLDERS_ONLY adds only folders,
		// and any other value adds nothing. Files whose conversion returns null are skipped.
		if (files != null) {
			adapterList.clear();
			for (int i = 0; i < files.length; i++) {

				JSONFile jsonFile = IOUtils.convertFileToJson(files[i], type);
				if (jsonFile != null) {
					if (Constants.SHOW_ALL == att) {
						adapterList.add(jsonFile);
					} else if (Constants.SHOW_FOLDERS_ONLY == att) {
						if (jsonFile.isFolder()) {
							adapterList.add(jsonFile);
						}
					}
				}
			}
		}
		return adapterList;
	}

	/**
	 * Requests the next page of a remote folder, with the path built as bf + tg + separator; for
	 * example bf "/home/" and tg "docs" gives "/home/docs/" when "/" is detected. The path bar
	 * stays hidden until a later updateBrowserPath shows it.
	 */
	public void requestMoreFile(String bf, String tg, String uri) {
		// History recording is paused until updateBrowserPath sets the path again.
		setPathToSaveToHistory(null);
        setLoading();
		callback.setProgressIndicatorEnabled(true);
		String seperator = IOUtils.detectFileSeperatorType(bf + tg);
		
		XmppMessages.sendFileRequest(1, bf + tg + seperator, uri, (tg + seperator));
		pathlayout.setVisibility(View.GONE);
	}

	/**
	 * Same loading steps as requestMoreFile, but asks for a whole path with request type 3.
	 */
	public void requestFileExplorer(String path, String uri) {
		setPathToSaveToHistory(null);
        setLoading();
		callback.setProgressIndicatorEnabled(true);
		XmppMessages.sendFileRequest(3, path, uri);
		pathlayout.setVisibility(View.GONE);
	}

	public void clearMoreScroller() {
		// A listener built with null arguments replaces any paging listener, which the code's own
		// comments call disabling the refresher.
		listView.setOnScrollListener(new RequestMoreListener(null, null, null, null, null, null,
				0, false));
	}

	
	/**
	 * Reloads whatever lastClickedJsonFile belongs to. A null uri goes back to the connection
	 * list, and "local" relists the clicked folder or the folder holding a clicked file. A remote
	 * uri re-requests either the current folder or, with refreshFullPath, the clicked item's full
	 * path.
	 */
	public void refreshLastView(boolean refreshFullPath) {
        setPathToSaveToHistory(null);
		
		if (lastClickedJsonFile != null) {
			if(lastClickedJsonFile.getUri() == null) {
				mBrowserInterface.showConnections();
			}
			else if (lastClickedJsonFile.getUri().equals("local")) {
				clearFiles();
				String path = "";
				if(lastClickedJsonFile.isFolder()) {
					path = lastClickedJsonFile.getFullPath();
				} else if(lastClickedJsonFile.isRawFile()) {
					path = IOUtils.getFilePath(lastClickedJsonFile.getFullPath());
				}
				showLocalFileSystem(new File(path), 0);
				callback.prepareMenuItems();
			} else {
				clearFiles();
                setLoading();
				
				callback.setProgressIndicatorEnabled(true);
				if(!refreshFullPath) {
					
					LogWrapper.v("Refreshing currently viewed directory " + mBrowserInterface.getCurrentLookedAtFolder());
					XmppMessages.sendFileRequest(3, mBrowserInterface.getCurrentLookedAtFolder(), lastClickedJsonFile.getUri());
				} else {
					LogWrapper.v("Full refresh of " + lastClickedJsonFile.getFullPath());
					XmppMessages.sendFileRequest(3, lastClickedJsonFile.getFullPath(), lastClickedJsonFile.getUri());
				}
			}
		} else {
			// Nothing clicked yet, so the root of the machine from getCurrentUri is requested.
			XmppMessages.sendFileRequest(3, "", getCurrentUri(), null);
		}
	}

	/**
	 * Only VNC and RDP list adapters start a request, asking for the root ("") of their host
	 * address; for any other Connection type the list is only cleared.
	 */
	public void showFileBrowser(Connection connection) {
		clearFiles();
		if (connection instanceof VncConnectionListAdapter) {

			String uri = ((VncConnectionListAdapter) connection).getConnection().getHost();
            setLoading();
			callback.setProgressIndicatorEnabled(true);
            XmppMessages.sendFileRequest(3, "", uri);
		} else if (connection instanceof RdpConnectionListAdapter) {

			String uri = ((RdpConnectionListAdapter) connection).getConnection().getAddress();
            setLoading();
			callback.setProgressIndicatorEnabled(true);
            XmppMessages.sendFileRequest(3, "", uri);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// After a rotation the path bar is re-laid out, so it is scrolled to the right again to
		// keep the deepest crumb visible.
		sideScroll.post(new Runnable() {
			public void run() {
				if (!getSafeActivity().isFinishing()) {
					sideScroll.fullScroll(View.FOCUS_RIGHT);
				}
			}
		});
	}

	/**
	 * Cancelling the drop bar simply finishes the hosting activity, so no destination is chosen.
	 */
	private OnClickListener cancelListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			mBrowserInterface.getActivity().finish();
		}

	};

	/**
	 * Long-press menu, shown only in regular mode and not when picking a file to return. The
	 * new-folder placeholder row opens its dialog; raw files and non-root folders are marked
	 * checked and passed alone to showFileMenu.
	 */
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		if (!mBrowserInterface.isPickAndReturn() && isNormalOperation()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			JSONFile clicked = getAdapter().getItem(info.position);

            if (clicked.isNewFolderItem()) {
                getSafeActivity().showDialog(DialogConstants.ADD_NEW_FOLDER_TO_COMPANION);
            } else {
                lastClickedJsonFile = clicked;
                if (clicked.isRawFile() || (clicked.isFolder() && !clicked.isRootFolder())) {
                    // This local list shadows the copiedFile field, which the long press leaves
                    // untouched.
                    List<JSONFile> copiedFile = new LinkedList<JSONFile>();
                    clicked.setChecked(true);
                    copiedFile.add(clicked);

                    // Haptic feedback is only given when a menu is actually shown, not for root
                    // folders.
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    mBrowserInterface.showFileMenu(copiedFile);
                }
            }
		}
	}

	public FileArrayAdapter getFiles() {
		return getAdapter();
	}

	public void clearFiles() {
		adapter.clear();
	}

	public int getPathCount() {
		// A null history, possible through setHistoryArray, counts as zero entries.
		return (historyArray != null) ? historyArray.size() : 0;
	}

	/**
	 * With more than one entry, the top History is popped and its path, the directory the user
	 * came from, is shown again. With one or none, back leaves the browser: upload mode finishes
	 * the activity, search-origin returns to results, otherwise the connection list is shown.
	 */
	public void handleBackButtonPressed() {
		
		pathToSaveToHistory = null;
		lastClickedName = null;
		
		if (historyArray.size() > 1) {
			String last = historyArray.get(historyArray.size() - 1).getPath();
			historyArray.remove(historyArray.size() - 1);
			lastDeleted = last;
			// If no item was ever clicked, the entry is still popped but nothing is reloaded.
			if (lastClickedJsonFile != null) {
				pathlayout.setVisibility(LinearLayout.GONE);
				
				if(lastClickedJsonFile.getUri() == null) {
					
					// A null uri means the source is gone, so the whole stack is cleared before
					// returning to the connection list and the next browse starts fresh.
					historyArray.clear();
					mBrowserInterface.showConnections();
					
				} else {
					// A local path is shown only if it is non-empty and still exists; copy-to mode
					// lists folders only, since only a folder can be the destination.
					if (lastClickedJsonFile.getUri().equals("local") && StringUtils.isNotEmptyOrNull(last) && new File(last).exists()) {
						setUpDropButtonLocation(last, "local");
						
						mBrowserInterface.setCurrentLookedAtFolder(last);
						
						if (isCopyToOperation()) {
							showLocalFileSystem(new File(last), Constants.SHOW_FOLDERS_ONLY);
						} else {
							showLocalFileSystem(new File(last), Constants.SHOW_ALL);
						}
						if (isNormalOperation()) {
							callback.prepareMenuItems();
						}
					} else if (lastClickedJsonFile.getUri().equals("local")) {
						// Disable the refresher.
						mBrowserInterface.setFilesMoreListener(new RequestMoreListener(null, null, null, null, null, null,
								0, false));
						setUpDropButtonLocation(Conf.APP_ROOT_FOLDER.getAbsolutePath(), "local");
						if (isCopyToOperation()) {
							showLocalFileSystem(Conf.APP_ROOT_FOLDER, Constants.SHOW_FOLDERS_ONLY);
						} else {
							showLocalFileSystem(Conf.APP_ROOT_FOLDER, Constants.SHOW_ALL);
						}
						if (isNormalOperation()) {
							callback.prepareMenuItems();
						}
					} else if (!lastClickedJsonFile.getUri().equals("local")) {
						// Disable the refresher.
						mBrowserInterface.setFilesMoreListener(new RequestMoreListener(null, null, null, null, null, null,
								0, false));
						clearFiles();
						
						mBrowserInterface.setCurrentLookedAtFolder(last);
						
                        setLoading();
						callback.setProgressIndicatorEnabled(true);
						XmppMessages.sendFileRequest(3, last,
								lastClickedJsonFile.getUri());
					}
					adapter.notifyDataSetChanged();
					lastClicked = null;
				}
			}
		} else {
			// At the bottom of the stack, goBackToSearch decides between search results and
			// leaving.
			if(!goBackToSearch) {
				if(isUploadOperation()) {
					mBrowserInterface.getActivity().finish();
				} else {
					mBrowserInterface.showConnections();
				}
			} else {
				mBrowserInterface.setCameBackFromBrowser(true);
				mBrowserInterface.showSearchResults(null);
			}
		}
	}

	
	public String getLastVisited() {
		return justVisitedPath;
	}

	/**
	 * Resets navigation to a blank state: the stack is emptied, the path bar is hidden and any
	 * paging listener is replaced.
	 */
	public void clearView() {
		
		setGoBackToSearch(false);
		
		justVisitedPath = null;
		lastClickedName = null;
		setPathToSaveToHistory(null);
		historyArray.clear();
		fillPathLayout(pathlayout, mBrowserInterface.getActivity(), historyArray, null);
		pathlayout.setVisibility(View.GONE);
		mBrowserInterface.setFilesMoreListener(new RequestMoreListener(null, null, null, null, null, null,
				0, false));
	}

	
	public JSONFile getCopiedFile() {
		return copiedFile;
	}

	public void showPath() {
		pathlayout.setVisibility(View.VISIBLE);
	}

	public void setCopiedFile(JSONFile cpf) {
		copiedFile = cpf;
	}

	public boolean isGlobalSearchResult() {
		return isGlobalSearchResult;
	}

	public void setGlobalSearchResult(boolean isGlobalSearchResult) {
		this.isGlobalSearchResult = isGlobalSearchResult;
	}

	private boolean isCopyToOperation() {
		return (mBrowserInterface.getActivityType() == Constants.FOR_COPY_TO);
	}
	
	private boolean isMoveToOperation() {
		return (mBrowserInterface.getActivityType() == Constants.FOR_MOVE_TO);
	}
	
	private boolean isTransferToOperation() {
		return (isCopyToOperation() || isMoveToOperation());
	}
	
	private boolean isUploadOperation() {
		return (mBrowserInterface.getActivityType() == Constants.FOR_UPLOAD);
	}
	
	private boolean isNormalOperation() {
		return (mBrowserInterface.getActivityType() == Constants.FOR_REGULAR);
	}

	/**
	 * Lazily recreates the list if setHistoryArray stored null.
	 */
	public List<History> getHistoryArray() {
		if(historyArray == null) {
			historyArray = new ArrayList<History>();
		}
		return historyArray;
	}

	public void setHistoryArray(List<History> historyArray) {
		this.historyArray = historyArray;
	}

	public void setLastClickedJsonFile(JSONFile f) {
		lastClickedJsonFile = f;
	}

	/**
	 * Row taps. This branch handles folders, every tap while picking and upload mode. Upload mode
	 * returns a small enough raw file as an ACTION_PICK result with its file Uri and finishes; an
	 * oversized one only shows the too-big dialog to unsubscribed users.
	 */
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// get index to retrieve actual object.
			if (getAdapter().getItem(position).isNewFolderItem()) {
                getSafeActivity().showDialog(DialogConstants.ADD_NEW_FOLDER_TO_COMPANION);
            } else {
                lastClickedJsonFile = getAdapter().getItem(position);
                if (mBrowserInterface.isPickAndReturn()
                        || !lastClickedJsonFile.isRawFile() || isUploadOperation()) {

                    if (!mBrowserInterface.isPickAndReturn() && isUploadOperation() && lastClickedJsonFile.isRawFile()) {
                        if (!mBrowserInterface.isFileSizeLimited(lastClickedJsonFile.getFS())) {
                            String tmp = getResources().getString(R.string.uploading);
                            String uploadingFile = String.format(tmp, lastClickedJsonFile.getFN());
                            Toast.makeText(getSafeActivity(), uploadingFile, Toast.LENGTH_LONG).show();
                            getSafeActivity().setResult(Activity.RESULT_OK,
                                    new Intent(Intent.ACTION_PICK, Uri.fromFile(new File(lastClickedJsonFile.getFullPath()))));
                            getSafeActivity().finish();
                            // Returning here prevents the folder handling below from running after
                            // the activity has been finished.
                            return;
                        } else {
                            if (!AppUtils.isSubscribed()) {
                                mBrowserInterface.showTooBigFileDialog();
                            }
                        }
                    }


                    // A raw file that got here in upload mode is not a folder, so nothing further
                    // happens for it.
                    if (lastClickedJsonFile.isFolder()) {
                        clearFiles();
                        String tempParent = lastClickedJsonFile.getHeader()
                                .getBf();
                        if (historyArray.size() > 0
                                && historyArray.get(0).equals("")
                                && tempParent.equals("")
                                && lastClicked == null) {
                            lastClicked = lastDeleted;
                        }
                        lastClicked = lastClickedJsonFile.getTG();
                        lastClickedName = lastClickedJsonFile.getFN();

                        // A null uri on a listed item means its source went away, so the user is
                        // sent back to the connections.
                        if(lastClickedJsonFile.getUri() == null) {
                            LogWrapper.e("Something went offline and wasn't updated properly.");
                            mBrowserInterface.showConnections();
                        } else if (lastClickedJsonFile.getUri().equals("local")) {
                            // Disable the refresher.
                            clearMoreScroller();

                            // Local paths are joined with "/"; for example tempParent "/sdcard"
                            // and TG "Music" give "/sdcard/Music".
                            setUpDropButtonLocation(tempParent + "/"
                                            + lastClickedJsonFile.getTG(),
                                    "local");

                            File f = new File(tempParent + "/"
                                    + lastClickedJsonFile.getTG());
                            mBrowserInterface.setCurrentLookedAtFolder(f.getAbsolutePath());

                            // History records tempParent as where back returns to, and the new
                            // folder as the breadcrumb target.
                            addToHistory(tempParent, lastClickedName,
                                    historyArray,
                                    tempParent + "/"
                                            + lastClickedJsonFile.getTG(), false, 0);
                            pathlayout.setVisibility(View.GONE);

                            // Copy-to mode lists folders only so a file cannot be picked as the
                            // destination.
                            if (isCopyToOperation()) {
                                showLocalFileSystem(f, Constants.SHOW_FOLDERS_ONLY);
                                if (isNormalOperation()) {
                                    callback.prepareMenuItems();
                                }
                            } else {
                                showLocalFileSystem(f, Constants.SHOW_ALL);
                                callback.prepareMenuItems();
                            }
                        } else {
                            clearMoreScroller();

                            // Remote history uses pathToSaveToHistory, so a tap before the current
                            // listing has finished loading adds no entry.
                            addToHistory(pathToSaveToHistory, lastClickedName,
                                    historyArray,
                                    tempParent + lastClickedJsonFile.getTG(), false, 0);
                            pathlayout.setVisibility(View.GONE);
                            setLoading();
							callback.setProgressIndicatorEnabled(true);

                            String reqterm = tempParent
                                    + lastClickedJsonFile.getTG();

                            // A separator is appended only for items whose getFT is 3; for example
                            // "C:\Users\" plus "Bob" gives "C:\Users\Bob" plus the detected
                            // separator. Other types send the bare path.
                            String seperator = "";
                            if (lastClickedJsonFile.getFT() == 3) {
                                seperator = IOUtils.detectFileSeperatorType(reqterm);
                            }
							
							mBrowserInterface.setCurrentLookedAtFolder(tempParent + lastClickedJsonFile.getTG() + seperator);
							
                            // The item's own getFT is used as the request type, so the reply type
                            // matches the kind of item opened.
                            XmppMessages.sendFileRequest(lastClickedJsonFile.getFT(),
                                            tempParent
                                                    + lastClickedJsonFile.getTG()
                                                    + seperator,
                                    lastClickedJsonFile.getUri());
                        }
                    }
                } else if (lastClickedJsonFile.isRawFile()
                        && !mBrowserInterface.isPickAndReturn()) {
                    // Handles file opening
                    if (lastClickedJsonFile.getUri() == null) {
                        // If the uri is null, something is wrong; go back
                        // to the connections.
                        mBrowserInterface.showConnections();
                    } else if (lastClickedJsonFile.getUri().equals("local")) {
                        // If it is a local file, just open it up.
                        FileOpenerRunnable launcher = new FileOpenerRunnable(mBrowserInterface, lastClickedJsonFile.getFullPath());
                        // run is called directly, so opening happens on the click thread rather
                        // than a new one.
                        launcher.run();
                    } else {
                        // Remote files within the size limit are downloaded into the download home
                        // and opened; oversized ones show the too-big dialog only to unsubscribed
                        // users.
                        if (!mBrowserInterface.isFileSizeLimited(lastClickedJsonFile.getFS())) {
                            // If the file size is not limited, download
                            // and open the file.
                            IOUtils.downloadAndOpen(IOUtils.getDownloadHome(), lastClickedJsonFile, mBrowserInterface, R.string.action_viewing);
                        } else {
                            // Otherwise tell unsubscribed users the file is too big.
                            if(!AppUtils.isSubscribed()) {
                                mBrowserInterface.showTooBigFileDialog();
                            }
                        }
                    }

                }
            }
		}
	};

	public int getCurrentlyLookedListIndex() {
		return currentIndex;
	}
	
	/**
	 * Saves the first visible row before the list changes, so the caller can restore the position
	 * later.
	 */
	public void storeCurrentIndex() {
		currentIndex = listView.getFirstVisiblePosition();
	}
	
	public void setGoBackToSearch(boolean val) {
		goBackToSearch = val;
	}
	
	public void setCurrentlyLookedListIndex(int index) {
		currentIndex = index;
	}
	
	@Override
	public void onTransactionComplete() {
	}
	
	/**
	 * Breadcrumb click handler: remembers its label, pushes a truncated history entry when the
	 * target differs from the current folder, and asks the host activity to reload that path.
	 */
	private class PathHandlerListener implements OnClickListener {

		private String mPathToGoTo;
		private int index = 0;
		private String lastclicked;

		public PathHandlerListener(String pathToGoTo, FileArrayAdapter files,
				int index, String lastclicked) {
			mPathToGoTo = pathToGoTo;
			this.index = index;
			this.lastclicked = lastclicked;
		}

		@Override
		public void onClick(View v) {
			setLastClicked(lastclicked);
			String computerName = AutoDiscovery.getPresenceMap().getConnectionName(getCurrentMac());
			
			LogWrapper.i("Sending refresh info for computer " + computerName + ", path=" + mPathToGoTo);
			
			// No entry is pushed when the current folder is unknown or already equals the target
			// path.
			if (mBrowserInterface.getCurrentLookedAtFolder() != null) {
				if(!mBrowserInterface.getCurrentLookedAtFolder().equals(mPathToGoTo)) {
					addToHistory(pathToSaveToHistory, lastClickedName,
							historyArray, mPathToGoTo, true, index);
				}
			}
			

			
            // The stored current folder always ends with the separator for non-empty paths; for
            // example "/sdcard/Music" becomes "/sdcard/Music/" when "/" is detected, while an
            // empty or null path is stored as is.
            String seperator = IOUtils.detectFileSeperatorType(mPathToGoTo);
			
			if(!StringUtils.isEmptyOrNull(mPathToGoTo)) {
				
				if(mPathToGoTo.endsWith(seperator)) {
					mBrowserInterface.setCurrentLookedAtFolder(mPathToGoTo);
				} else {
					mBrowserInterface.setCurrentLookedAtFolder((mPathToGoTo + seperator));
				}
				
			} else {
				mBrowserInterface.setCurrentLookedAtFolder(mPathToGoTo);
			}

			((FileBrowserListActivity) getSafeActivity()).refresh(
					getCurrentMac(), mPathToGoTo);
		}
	}

    /**
     * Delegates to the host, which must be a FileBrowserListActivity or the cast throws.
     */
    private void showDialogFragment(int id) {
        ((FileBrowserListActivity)getSafeActivity()).showDialogFragment(id);
    }

	/**
	 * Session callbacks are registered under the key "filelist" only while the fragment is
	 * visible, so a hidden list does not react to link or error events; menu items are re-prepared
	 * on every change.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		isHidden = hidden;
		
		callback.prepareMenuItems();
		
		if (hidden) {
			LogWrapper.i("Unregistering filelist session callback.");
			PocketCloudSession.getInstance().unregisterCallback("filelist");
		} else {
			LogWrapper.i("Registering session filelist callback.");
			PocketCloudSession.getInstance().registerCallback("filelist", this);
		}
	}

    /**
     * Only acts while attached: it dismisses any open dialog fragment and shows the generic error
     * dialog 3. A null activity is logged instead of crashing.
     */
    @Override
    public void onException() {
        if(isAttached) {
            // Just show the generic error dialog, and not attempting to do
            // much other than that.
            try {
                ((FileBrowserListActivity) getSafeActivity()).dismissDialogFragment();
                LogWrapper.e("Got an exception callback! What was the operation?");
                ((FileBrowserListActivity) getSafeActivity()).showDialogFragment(3);
            } catch (NullPointerException e) {
                LogWrapper.e("getSafeActivity() null? isAttached ? "
                        + isAttached + ", isHidden ? " + isHidden, e);
            }
        }
    }

    /**
     * A successful login resets the re-auth attempt counter so later 403 responses get a fresh set
     * of retries.
     */
    @Override
    public void onAuthenticated() {
        AuthTracker.clearAttempts();
    }

    /**
     * Shares the first file in Constants.selectedFilesBetweenActivities. If an upload URL came
     * back, the file is uploaded from its full path first. A chooser is then launched with the
     * cloud or direct body text depending on the flag.
     */
    @Override
	public void onReceiveLink(boolean cloud, int fileState, String url, String uploadUrl) {
		
		if(isAttached) {
			LogWrapper.i("FilesList.onReceiveLink url "+url+ " uploadUrl " +uploadUrl);
            try {
                ((FileBrowserListActivity)getSafeActivity()).dismissDialogFragment();
                // Only the first selected file is shared.
                JSONFile file = Constants.selectedFilesBetweenActivities.get(0);
                if (!StringUtils.isEmptyOrNull(uploadUrl)) {
                    String path = file.getFullPath();
                    PocketCloudSession.getInstance().uploadFile(file.getFN(), path, uploadUrl);
                }

                String body = bodyDirect;
                if (cloud) {
                    body = bodyCloud;
                }
                EmailHelper.launchChooser(getSafeActivity(), subject, body, file.getFN(), url);
            } catch (NullPointerException e) {
                LogWrapper.e("Activity null? debug[isAttached=" + isAttached
                        + ", isHidden=" + isHidden, e);
            }
		}
	}

    /**
     * Maps session HTTP codes to dialogs after dismissing the current one; every case returns, so
     * there is no fall-through. 400 and 405 only log, and -1 shows the same dialog as onException.
     * 401 restarts the session, 403 retries re-auth while AuthTracker allows, and any unlisted
     * code shows dialog 10.
     */
    @Override
    public void onHTTPError(int code) {
        if(isAttached) {
            try {

                ((FileBrowserListActivity)getSafeActivity()).dismissDialogFragment();

                switch(code) {

                    case -1: {
                        showDialogFragment(3);
                        return;
                    }
                    // Also known as bad request
                    case 400: {
                        LogWrapper.e("Bad input parameter!");
                        return;
                    }
                    case 507: {
                        showDialogFragment(8);
                        return;
                    }
                    // Couldn't find file or folder.
                    case 404: {
                        LogWrapper.e("File or folder not found.");
                        showDialogFragment(5);
                        return;
                    }
                    case 405: {
                        LogWrapper.e("The request method is not support.");
                        return;
                    }
                    case 570: {
                        LogWrapper.e("Unknown companion.");
                        showDialogFragment(9);
                        return;
                    }
                    case 503: {
                        LogWrapper.e("File size limit exceeded.");
                        showDialogFragment(7);
                        return;
                    }
                    case 401: {
                        LogWrapper.w("Bad token, attempting to re-authorize.");
                        PocketCloudSession.getInstance().startSession();
                        showDialogFragment(4);
                        return;
                    }
                    case 403: {
                        // Attempt some re-auths and if fail show the not valid PC dialog
                        if(AuthTracker.canTryAgain()) {
                            AuthTracker.reauth();
                        } else {
                            LogWrapper.w("Giving up on authentication, show the user is not registered?");
                            showDialogFragment(4);
                        }
                        return;
                    }
                    // No response from server.
                    case 500: {
                        LogWrapper.e("No google server response.");
                        showDialogFragment(6);
                        return;
                    }
                    default: {
                        LogWrapper.e("Unhandled HTTP error code: " + code);
                        showDialogFragment(10);
                        return;
                    }
                }

            } catch (NullPointerException e) {
                LogWrapper.e("getSafeActivity() null? isAttached ? "
                        + isAttached + ", isHidden ? " + isHidden, e);
            }
        }
    }
}
