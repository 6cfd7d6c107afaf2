/*
 * Shows the user's saved and auto-discovered connections in a drag-sortable list and starts the
 * connect, edit, add, help, settings and about screens from taps, buttons and menus. Each refresh
 * goes through fillData, which reloads connections from ConnectionManager into the adapter and
 * then lets onContentChanged toggle the empty-list panel. During a drag, the isSorting flag blocks
 * refreshes so the user's order is not overwritten. Dropped moves are applied to the adapter, and
 * onPause saves that order. In the free build, automatic connections after the first and any
 * manual connection beyond one are refused with dialog 14.
 */
package com.welletro.filebrowserfull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welletro.filebrowserfull.adapters.ConnectionListAdapter;
import com.welletro.filebrowserfull.autodiscovery.AutoDiscoveryActivity;
import com.welletro.filebrowserfull.connectionlist.ConnectionListView;
import com.welletro.filebrowserfull.connectionlist.DragAndDropListener;
import com.welletro.filebrowserfull.dialogs.ManualConnectionsPrompt;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.ConnectionManager;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.helper.ViewUtilities;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannelWrapper;

import java.util.List;

/**
 * Contains the Creation of Connection List Activity
 * 
 */
public class ConnectionListActivity extends AutoDiscoveryActivity 
                                    implements DragAndDropListener, 
                                               AdapterView.OnItemClickListener, 
                                               View.OnClickListener {
	/**
	 * Connection under the long-pressed row, set in onCreateContextMenu and read by
	 * onContextItemSelected; the context items are added only when this is non-null, so the
	 * handler can rely on it.
	 */
	private Connection cConn;
	private ConnectionListAdapter mListAdapter;
	private ImageView setting;
	
	/**
	 * Options-menu ids; the context-menu ids below reuse the same numbers, which is harmless
	 * because the two menus are handled by separate callbacks.
	 */
	private final int MENU_ITEM_ADD = 1;
	private final int MENU_ITEM_HELP = 2;
	private final int MENU_ITEM_SETTINGS = 3;
	private final int MENU_ITEM_ABOUT = 4;
	private final int MENU_ITEM_SEARCH = 5;
	
	private final int MENU_ITEM_CONNECT = 1;
	private final int MENU_ITEM_EDIT = 2;
	private final int MENU_ITEM_DELETE = 3;
	private final int MENU_ITEM_FILEBROWSER = 4;
	
	/**
	 * Dialog id for the manual-connection prompt; the literal ids 10, 11, 12 and 14 used elsewhere
	 * are passed to the parent activity's onCreateDialog.
	 */
	private final int MANUAL_CONNECTION_PROMPT = 1;
	
	protected ConnectionListView getListView() {
      return (ConnectionListView) findViewById(android.R.id.list);
	}
	
	/**
	 * True between onPrepareToDrag and onFinishedDragging; while set, fillData skips reloading so
	 * the row order being dragged is not replaced.
	 */
	private boolean isSorting = false;
	
	/**
	 * Refreshes the list unless the activity is already finishing, so no reload is done on a
	 * closing screen.
	 */
	private final Runnable listUpdater = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				fillData();
			}
		}
	};
	
	protected void setListAdapter(ConnectionListAdapter adapter) { 
		mListAdapter = adapter; 
	}
	/**
	 * Creates the adapter on first use, bound to the activity's handler; onCreate calls this
	 * before anything else reads the adapter, so later calls return the same instance.
	 */
	protected ConnectionListAdapter getListAdapter() {
		if (mListAdapter == null) {
			mListAdapter = new ConnectionListAdapter(this, getHandler(), R.layout.row);
			setListAdapter(mListAdapter);
		}
		return mListAdapter;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.connection_list);
        getListView().setAdapter(getListAdapter());
        // With notify-on-change on, each adapter change redraws the list immediately.
        getListAdapter().setNotifyOnChange(true);        

        getListView().setOnCreateContextMenuListener(this);
        getListView().setDragAndDropListener(this);
        getListView().setOnItemClickListener(this);
        
        findViewById(R.id.settings_btn).setOnClickListener(this);
        findViewById(R.id.about_btn).setOnClickListener(this);
        findViewById(R.id.add_connection_btn).setOnClickListener(this);
        findViewById(R.id.help_btn).setOnClickListener(this);
        findViewById(R.id.upgrade_btn).setOnClickListener(this);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// In the free build, the branch taken enables the ad view and makes the upsell button
    	// visible; other builds only disable the ad view.
    	if(AppUtils.isFree()) {
	    	switch(0) {
	        case 2:
	        	LogWrapper.i("Using test advertising library.");
	    		findViewById(R.id.ad).setEnabled(true);	    		
	        	break;
	        case 5:
	        	LogWrapper.w("No mobiroo advertising library loaded!");
	        	break;
	        case 0:
	        	LogWrapper.i("Loading default advertising library.");
	        	findViewById(R.id.ad).setEnabled(true);
	        	findViewById(R.id.upsell_button).setVisibility(View.VISIBLE);	        	
	        	break;
	        case 1:
	        	LogWrapper.w("No VCAST advertising library loaded!");
	        	findViewById(R.id.ad).setEnabled(false);
	        	break;
	        case 3:
	        	LogWrapper.w("No generic advertising library loaded!");
	        	findViewById(R.id.ad).setEnabled(false);	    		
	        	break;
	        case 4:
	        	LogWrapper.w("No CISCO advertising library loaded!");
	        	findViewById(R.id.ad).setEnabled(false);	    		
	        	break;
			default:
	            LogWrapper.e("Unhandled advertisment type occured with 0");
			}
    	} else { // if we are not in free version make sure we don't show ads!
    		findViewById(R.id.ad).setEnabled(false);
    	}
    	Boolean statsEnabled = CommonDb.getKeyValueBool(getApplicationContext(), "Stats Enabled");
    	// A null value means the stats preference was never set, so dialog 12 is shown once to
    	// ask; partner builds never ask.
    	if(statsEnabled == null && !AppUtils.isPartner()) showDialog(12);
    	// Reload on every resume so edits and additions made in other screens appear.
    	fillData();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back sets a cancelled result and finishes, but the event is still passed to the parent
    	// handler below.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		setResult(Activity.RESULT_CANCELED);
    		finish();
    	}
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Saves the adapter's current order, including any drag-and-drop moves, each time the
    	// screen leaves the foreground.
    	ConnectionManager.saveSortedList(getListAdapter());
    }
    
    @Override 
    public void onDestroy() {
    	super.onDestroy();    
    	VirtualChannelWrapper.getInstance().clearInitilizedVirtualURI();
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case MANUAL_CONNECTION_PROMPT:
			// Only the manual-connection prompt is built here; every other id goes to the parent
			// class.
			dialog = new ManualConnectionsPrompt(this).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = null;
    	// Cleared first, so any failure below leaves it null and no menu items are added.
    	cConn = null;
        try {       	
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;            
            cConn = getListAdapter().getItem(info.position);
        } catch (ClassCastException e) {        	
            LogWrapper.exception(e);
        } catch (IndexOutOfBoundsException e) {                    
        	// If the cast failed, info is still null here; an out-of-range position comes from the
        	// adapter lookup after a successful cast.
        	LogWrapper.e("Invalid position " + info.position + ", adpater size: " + getListAdapter().getCount(), e);
        } catch (Exception e) {        
            LogWrapper.e("Unhandled exception in connection list.", e);
        }
        if (cConn != null) {
	        menu.setHeaderTitle(R.string.menu_title);
	        menu.add(0, MENU_ITEM_CONNECT, 0, R.string.menu_connect);
	        menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_edit);        
	        menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
        }
    }

		
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case MANUAL_CONNECTION_PROMPT:
			((AlertDialog) dialog).getListView().clearChoices();
			break;
		default:
			super.onPrepareDialog(id, dialog);	
			break;
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {    	
    	super.onCreateOptionsMenu(menu);
    	menu.add(0, MENU_ITEM_ADD, 0, R.string.menu_add).setIcon(android.R.drawable.ic_menu_add);
    	menu.add(0, MENU_ITEM_HELP, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
    	menu.add(0, MENU_ITEM_SETTINGS, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
    	menu.add(0, MENU_ITEM_ABOUT, 0, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
    	return true;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {       
    	AdapterView.AdapterContextMenuInfo itemInfo;
    	boolean handled = true;
		try {
			itemInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {			
			// Without adapter position info the connect/edit limit check cannot be made, so the
			// item is left unhandled.
			return false; // cant handle this request!
		}
        switch (item.getItemId()) {
		case MENU_ITEM_CONNECT:
			// Example: in the free build, an automatic connection at position 0 connects, while
			// one at position 1 shows dialog 14 instead.
			if(isLimited(itemInfo.position, cConn.isAutomatic()))
				showDialog(14);
			else {
				Intent intent = new Intent(ConnectionManager.getConnectActivityName(cConn.getType(), cConn.isAutomatic()));
				intent.putExtra("com.welletro.filebrowserfull.cloud.id", String.valueOf(cConn.getId()));
				intent.putExtra("com.welletro.filebrowserfull.cloud.automatic", cConn.isAutomatic());
				intent.putExtra("com.welletro.filebrowserfull.cloud.type", cConn.getType());
				startActivity(intent);
			}
			break;
		case MENU_ITEM_EDIT:
			if(isLimited(itemInfo.position, cConn.isAutomatic()))
				showDialog(14);
			else {
				Intent editIntent = new Intent(ConnectionManager.getEditActivityName(cConn.getType(), cConn.isAutomatic()));
				editIntent.putExtra("com.welletro.filebrowserfull.cloud.id", String.valueOf(cConn.getId()));            		
				// The empty "edit" extra marks the target screen as opened for editing.
				editIntent.putExtra("com.welletro.filebrowserfull.cloud.edit", "");
				editIntent.putExtra("com.welletro.filebrowserfull.cloud.automatic", cConn.isAutomatic());           
				startActivity(editIntent);
			}
			break;
		case MENU_ITEM_DELETE:
			try {
            	// On failure the user gets a toast, but the list is still reloaded below so it
            	// matches what storage now holds.
            	ConnectionManager.deleteConnection(getApplicationContext(), cConn);            		
			} catch (Exception e) {
				Toast.makeText(this, R.string.cannot_delete, Toast.LENGTH_LONG).show();
            	LogWrapper.e("Unable to delete connection: " + cConn.toString(), e);
			}            	
            // refresh list
            fillData();
			break;
		default:
			handled = false;			
			break;
            }     
        return handled;
    }
    
    /**
     * Synchronized because it is reached from UI callbacks and from runnables posted through the
     * handler; it replaces or updates adapter rows from the stored connection list.
     */
    private synchronized void fillData() {
    	if(!isSorting) {
	    	List<Connection> connections = ConnectionManager.getConnections(getApplicationContext());
	    	getListAdapter().addOrUpdateAll(connections);    	
	        // apply changes made to the adapter
	        onContentChanged();
    	} else LogWrapper.w("Blocking update because user is sorting connection list.");
    }
    
    @Override
    public void onContentChanged() {
    	super.onContentChanged();
    	LogWrapper.w("onContentChanged() was called.");
    	View emptyView = findViewById(R.id.empty_list);
    	// The empty-list panel replaces the list when there are no rows; its setup button routes
    	// through onClick to the login screen.
    	if (getListAdapter().isEmpty()) {
    		LogWrapper.i("The list is empty.");
    		if(AppUtils.isFree()) {
    			TextView instructions =	(TextView) emptyView.findViewById(R.id.instructions);
    			instructions.setText(R.string.create_own_connection_free);
    		}
			emptyView.findViewById(R.id.setup).setOnClickListener(this);
			emptyView.setVisibility(View.VISIBLE);
    	} else {
    		emptyView.setVisibility(View.GONE);
    	}    	
    }    
    
    /**
     * Free builds allow only the first row to be used when it is automatic; position 0 or any
     * manual connection is never limited.
     */
    private boolean isLimited(int pos, boolean isAuto){
		return (AppUtils.isFree() && isAuto && pos > 0);
	}
    
    public native int freeJingleRefs();    
    
	@Override
    public boolean onOptionsItemSelected(android.support.v4.view.MenuItem item) {
        // Unhandled choices, including Add when the free limit blocks it, fall through to the
        // parent menu handling.
        return applyMenuChoice(item) ||
            super.onOptionsItemSelected(item);
    }
    
    /**
     * Options Menu handler
     * @param item Menu Item
     * @return boolean true if menu item was handled
     */
    private boolean applyMenuChoice(android.support.v4.view.MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case MENU_ITEM_HELP:
        	startActivity(new Intent(HelpActivity.class.getName()));
        	break;
        case MENU_ITEM_SETTINGS:
        	startActivity(new Intent(SettingsActivity.class.getName()));
			break;
		case MENU_ITEM_ABOUT:
			showDialog(10);	
			break;
		case MENU_ITEM_ADD:
            if (!AppUtils.isFree()
                    || !freeConnectionsLimit()) {
                showDialog(MANUAL_CONNECTION_PROMPT);
            } else {
                handled = false;
            }
			break;
		case MENU_ITEM_SEARCH:
			onSearchRequested();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
    
    /**
     * If a manual connection has already been created, do not 
     * create a new one.
     * @return true if free connections are limited (already > 0)
     */
    private boolean freeConnectionsLimit() {
        boolean limited = false;
        // Example: with one manual connection saved, the count is 1, so dialog 14 is shown and
        // adding is refused.
        if(ConnectionManager.getCountManual(getApplicationContext()) >= 1){
            showDialog(14);
            limited = true;
        }
        return limited;
    }
    
    private void dismissDialogSafely(int id) {
		try {
			dismissDialog(id);
			removeDialog(id);			
		} catch (Exception e) {
			LogWrapper.w(this.getClass().getName() + " failed to dismiss dialog (" + id + ").");
		}
	}
    
    private void showToast(int id, int length) {
    	Toast.makeText(this, id, length).show();
    }
    
	@Override
	public void onPrepareToDrag() {
		LogWrapper.v("Preparing to sort list.");
		// The orientation is locked for the whole drag so the layout and row positions stay fixed
		// until onFinishedDragging unlocks them.
		ViewUtilities.lockScreenOrientation(this);
		isSorting = true;
		// Cleared so the first onDrag call compares against its own y instead of a position from
		// an earlier drag.
		lastPosition = null;
	}

	@Override
	public void onStartDrag(int mItemPosition, int y) {
		LogWrapper.v("Drag animation started.");
		LogWrapper.v("Sorting position: " + mItemPosition);
		getListAdapter().onBeginSorting(mItemPosition);
	}
	
	private void animateScroll(int y, boolean scrollUp) {
		// Takes the row under the finger at the left edge and moves one row up or down, clamped to
		// 0 and count-1; smooth scrolling is used only on Froyo and newer, older levels jump with
		// setSelection.
		int pos = getListView().pointToPosition(0, y);
		if(pos != ListView.INVALID_POSITION) {
			int newPos;
			if(scrollUp) newPos = Math.max(0, pos - 1);
			else newPos = Math.min(getListAdapter().getCount()-1, pos+1);
			if (Conf.SDK_LEVEL >= ViewUtilities.SDK_VERSIONS.FROYO.ordinal()) 
				getListView().smoothScrollToPosition(newPos);  
			else 
				getListView().setSelection(newPos);
		}
	}
	
	private Integer lastPosition = null;
	
	@Override
	public void onDrag(int itemPosition, int y) {
		int screenHeight = ViewUtilities.getScreenHeight(this);
		// The offset trims the scroll zones by half the space outside the list. Example: screen
		// 800, list 600 gives offset 100, wall 220 and floor 380.
		int offset = (screenHeight - getListView().getHeight()) / 2;
		int wall = (int)(getListView().getHeight() * .2) + offset;		
		int floor = (int)(getListView().getHeight() * .8) - offset;
		
		if(lastPosition == null) lastPosition = y;
		
		// Scrolls only when the finger is inside a zone and still moving toward that edge; in the
		// example, y 200 after 230 scrolls up one row, while y 200 after 180 does not.
		if(y < wall && y < lastPosition && y > 0) {
			animateScroll(y, true);
		} else if (y > floor && y > lastPosition) {
			animateScroll(y, false);
		}
		
		lastPosition = y;
	}

	@Override
	public void onStopDrag(int mItemPosition) {
		LogWrapper.v("Drag animation stopped, revealing item at position: " + mItemPosition);
		// reset item position in adapter
		getListAdapter().onFinishedSorting();
	}

	@Override
	public void onDrop(int mStartPosition, int mEndPosition) {
		getListAdapter().move(mStartPosition, mEndPosition);
	}
	
	@Override
	public void onFinishedDragging() {
		// Cleared before the reload so fillData is no longer blocked and can pick up changes that
		// arrived during the drag.
		isSorting = false;
		ViewUtilities.unlockScreenOrientation(this);
		LogWrapper.i("Finished sorting list.");		
		fillData();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		
		// Marks the tapped row as highlighted before the tap is acted on.
		getListAdapter().setSelectedPosition(position); // for highlighted item
		Connection conn = getListAdapter().getItem(position);
		// This is the same free-build rule as isLimited: only the first automatic row may be
		// opened.
		if(AppUtils.isFree() && conn.isAutomatic() && position > 0){
			showDialog(14);
		} else if(conn.isAutomatic() && conn.getStatus().equalsIgnoreCase("offline")) {
            this.runCustomDialog(R.string.jingle_offline_connection_t, R.string.jingle_offline_connection);
		} else {
			Intent intent = new Intent(ConnectionManager.getConnectActivityName(conn.getType(), conn.isAutomatic()));
			intent.putExtra("com.welletro.filebrowserfull.cloud.id", String.valueOf(conn.getId()));
			intent.putExtra("com.welletro.filebrowserfull.cloud.automatic", conn.isAutomatic());
			intent.putExtra("com.welletro.filebrowserfull.cloud.type", conn.getType());
			startActivity(intent);
		}
	}

	@Override
	public void notifyDiscoveredConnection(Intent intent) {
		// The refresh is posted to the activity's handler rather than run on the calling thread.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				fillData();
			}
		});
		
	}
	
	@Override
	public void onClick(View v) {		
		switch(v.getId()) {
		case R.id.setup: 
            startActivity(new Intent(JingleLoginActivity.class.getName()));            
			break;
		case R.id.add_connection_btn:
            // Same add rule as the options menu: paid builds always prompt, and free builds prompt
            // only below one manual connection.
            if (!AppUtils.isFree()
                    || !freeConnectionsLimit()) {
                showDialog(MANUAL_CONNECTION_PROMPT);
            }
			break;
		case R.id.help_btn:
        	startActivity(new Intent(HelpActivity.class.getName()));
			break;
		case R.id.about_btn:
			showDialog(10);
			break;
		case R.id.settings_btn:
        	startActivity(new Intent(SettingsActivity.class.getName()));
			break;
		case R.id.upgrade_btn:
			showDialog(11);
			break;
		}	
	}
	
	@Override
	public void onJingleLoginSuccess(Intent intent) {
		// A successful login triggers the parent activity's state-change notification.
		notifyStateChange();
	}
}
