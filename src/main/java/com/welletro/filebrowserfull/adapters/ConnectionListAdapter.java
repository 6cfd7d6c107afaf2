/*
 * Backs the connection list with an ArrayAdapter that keeps automatic connections ahead of manual
 * ones and tracks a selected row index across inserts, removals and moves. insert and
 * addToCorrectGroup place items by group, and insert and remove shift the selection so it follows
 * the same connection. addOrUpdateAll merges a fresh list: changed entries are replaced in place,
 * new ones are added to their group, and entries missing from the list are removed. getView draws
 * group headers, status icons and drag state, and each call to notifyDataSetChanged is posted
 * through the supplied Handler.
 */
package com.welletro.filebrowserfull.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welletro.filebrowserfull.Connection;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.connectionlist.ConnectionItemView;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.DeviceUtils;
import com.welletro.filebrowserfull.utils.StringUtils;

import java.util.List;

public class ConnectionListAdapter extends ArrayAdapter<Connection> {
	/**
	 * Set by addOrUpdateAll whenever something changed, so that one notification covers the whole
	 * merge; notifyDataSetChanged clears it.
	 */
	private boolean mNotifyChange=false;
	/**
	 * Index of the selected row, starting at 0; insert and remove shift it so it keeps pointing at
	 * the same connection.
	 */
	private int sPosition; 
	private Context mContext;
	/**
	 * Row layout resource, inflated for each new row in getView.
	 */
	private final int r;
	private LayoutInflater li;
	private Handler mHandler;
	/**
	 * Row being dragged, or -1 when no sort is in progress; getView hides that row's content.
	 */
	private int sortedItemPosition=-1;
	private boolean enableSorting=true;
	public ConnectionListAdapter(Context context, Handler handler, int resource) { 
		super(context, resource); 
		sPosition=0;
		mContext=context;
		this.mHandler=handler;
		li =LayoutInflater.from(context);
		r=resource;
	}
	
	/**
	 * Redraws only when the value actually changes, because it decides the sort icon's alpha in
	 * every row.
	 */
	public void setSortingEnabled(boolean val){
		if (enableSorting!=val) {
			enableSorting=val;
			notifyDataSetChanged();
		}
	}
	/**
	 * Marks pos as the dragged row so the next redraw leaves a blank slot there; onFinishedSorting
	 * resets it to -1 and redraws.
	 */
	public void onBeginSorting(int pos) {
		sortedItemPosition=pos;
		notifyDataSetChanged();
	}

	public void onFinishedSorting() {
		sortedItemPosition=-1;
		notifyDataSetChanged();

	}
    /**
     * Counts the leading automatic connections by returning the index of the first manual one. For
     * example, [auto, auto, manual] gives 2, and an all-automatic list gives getCount(). This
     * relies on automatic items preceding manual ones.
     */
    private int getAutomaticConnectionsSize() {
        int i;
        for(i=0;i<getCount();i++) {
            if(!this.getItem(i).isAutomatic()) {
                return i;
            }
        }
        return getCount();
    }

    
    
	@Override
	public void insert(Connection object, int index) {
        // Clamps index to the group boundary so the automatic-first order holds. With [auto, auto,
        // manual, manual], an automatic item asked for index 4 goes to 2, and a manual item asked
        // for index 1 also goes to 2.
        if(object.isAutomatic() && index > getAutomaticConnectionsSize()) {
            index = getAutomaticConnectionsSize();
        } else if(!object.isAutomatic() && index < getAutomaticConnectionsSize()) {
            index = getAutomaticConnectionsSize();
        }

		// An insert at or before the selection pushes the selected item down one row, so the
		// selection follows it: with row 2 selected, an insert at 1 moves the selection to 3.
		if (index<=getSelectedPosition()) {
			super.insert(object, index);
			setSelectedPosition(getSelectedPosition()+1);
		}else{
			super.insert(object, index);
		}
	}

    /**
     * Positions outside 0..getCount()-1 are ignored.
     */
    public void remove(int position) {
        if (position>=0 && position <getCount()) {
            remove(getItem(position));
        }
    }


	/**
	 * "to" is applied after the item is removed, and insert may then clamp it. A move across the
	 * group boundary therefore lands at the boundary, not at "to". A selected item stays selected
	 * where it lands.
	 */
	public void move(int from, int to) {
		if (from>=0 && to >=0 && from<getCount() && to <getCount()) {
			Connection item=getItem(from);
			// Read before remove, because remove and insert both shift the selection index.
			boolean selected = from == getSelectedPosition();

			remove(item);
			insert(item,to);
			if (selected) {
				// Reads the item's final position, since insert may have clamped to.
				setSelectedPosition(getPosition(item));
			}
		}

	}
	@Override
	public void remove(Connection object) {
		// Only a removal above the selected row moves the selection up one: with row 3 selected,
		// removing index 1 makes it 2. Removing the selected row itself leaves the index
		// unchanged.
		int index=getIndexOfConnection(object);
		if (index<getSelectedPosition()) {
			super.remove(object);
			setSelectedPosition(getSelectedPosition()-1);
		}else{
			super.remove(object);
		}
	}
	public void setSelectedPosition(int pos) {
			sPosition = pos; 
	}
	public int getSelectedPosition() {
		return sPosition; 
	}
	
	/**
	 * Looks up the item at the stored selection, so the selection must lie within 0..getCount()-1
	 * when this is called.
	 */
	public Connection getLastSelectedConnection() {
		return getItem(getSelectedPosition());
	}

    public void addOrUpdateAll(List<Connection> allConnections) {

        Result updateCheckResult;

        // A null or empty list empties the adapter. The stale pass below then has no rows to
        // check, so a null list is never read.
        if (allConnections == null || allConnections.size() == 0) {
            if (getCount() > 0) {
                this.clear();
                mNotifyChange = true;
            }
        } else {
            for (int i = 0; i < allConnections.size(); i++) {
                Connection newItem = allConnections.get(i);
                updateCheckResult = Result.NO_MATCH;

                // Searches the existing rows for an equal connection; isUpdated then tells whether
                // its status or list name changed.
                for (int j = 0; j < getCount(); j++) {
                    Connection existingItem = getItem(j);
                    if (existingItem.equals(newItem)) {
                        updateCheckResult = isUpdated(existingItem, newItem);
                        if (updateCheckResult == Result.UPDATED) {
                            // Replaces the changed entry at the same index. The selected flag is
                            // read first because remove and insert shift the selection.
                            boolean selected = j == getSelectedPosition();
                            //remove
                            this.remove(existingItem);

                            //insert
                            this.insert(newItem, j);
                            if (selected) {
                                setSelectedPosition(getPosition(newItem));
                            }

                            mNotifyChange = true;
                            break;
                        } else if (updateCheckResult == Result.NO_CHANGE) {
                            break;
                        }
                    }
                }

                // No equal entry exists, so this is a new connection and goes into its group.
                if (updateCheckResult == Result.NO_MATCH) {
                    addToCorrectGroup(newItem);
                    mNotifyChange = true;
                }
            }
        }
        // check if connection is stale, was removed
        for (int i = getCount() - 1; i >= 0; i--) {
            // The loop runs backwards so that removing a row does not shift rows still to be
            // checked; any row missing from allConnections is dropped.
            updateCheckResult = isConnectionStale(allConnections, getItem(i));
            if (updateCheckResult == Result.NO_MATCH) {

                this.remove(getItem(i));

                mNotifyChange = true;
            }
        }

        // A single deferred notification covers every change made by the merge.
        if (mNotifyChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns NO_CHANGE when an equal connection is in the list, whether or not its fields
     * changed, and NO_MATCH otherwise, so the caller only tests for NO_MATCH.
     */
    private  Result isConnectionStale(List<Connection> allConnections, Connection con) {
        Result rv=Result.NO_MATCH;
        for (int i=0;i<allConnections.size();i++) {
            if (con.equals(allConnections.get(i))) {
                rv = isUpdated(con,allConnections.get(i));
                if(rv != Result.NO_MATCH) {
                    if(rv == Result.NO_CHANGE) {
                        return rv; //connection is the same - no update for this one and rv is already set to NO_CHANGE
                    } else if(rv == Result.UPDATED) {
                        rv = Result.NO_CHANGE;
                        return rv;
                    } else {
                        LogWrapper.e("Unrecognized result: " + rv);
                        return rv;
                    }
                }
            }//if connections are equal
        } //for all current connections

        return rv;
    }


	/**
	 * Manual items, and any item added to an empty list, are appended. An automatic item is
	 * appended when the list ends with an automatic item, which under automatic-first order means
	 * there are no manual items. Otherwise it is inserted just before the first manual item.
	 */
	private void addToCorrectGroup(Connection connection) {
        if (getCount()==0 || !connection.isAutomatic()) {
            this.add(connection);
        }else{
            if (!this.getItem(getCount()-1).isAutomatic()) {
                for (int i=0;i<getCount();i++) {
                    if (!this.getItem(i).isAutomatic()) {
                        this.insert(connection, i);  
                        return;
                    }
                }
            }else{
                this.add(connection);
            }
        }
    }
	public int getItemBeingSortedIndex() {
		return sortedItemPosition;
	}
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            ConnectionItemView item;
            Connection c=getItem(position);
            // Only a new row is inflated, with its child views cached in a ConnectionItemView tag;
            // recycled rows reuse that tag. The 220 background alpha is set only at inflation.
            if (convertView == null) {
            	convertView= li.inflate(r, null);
        		convertView.findViewById(R.id.connection_content).getBackground().setAlpha(220);
            	item=new ConnectionItemView();
                item.connectionIcon = (ImageView) convertView.findViewById(R.id.connection_icon);
                item.connectionLabel = (TextView) convertView.findViewById(R.id.cloud_name);
                item.dividerLabel= (TextView) convertView.findViewById(R.id.connection_header);
                convertView.setTag(item);
            }else{
                    item = (ConnectionItemView) convertView.getTag();
            }
            String header=null;

            // Headers appear only in the PocketCloud product. The first row gets the header of its
            // own group, and the first manual row after an automatic one gets the manual header.
            if (AppUtils.isPocketCloudProduct()) {
            	if (position == 0 && c.isAutomatic()) {

            		header=mContext.getResources().getString(R.string.discovered_connections);

            	} else if(position == 0 && !c.isAutomatic())  {
            		
            		header=mContext.getResources().getString(R.string.manual_connections);
            	}
            	else if (isAutoManualJunction(position)) {
            		header=mContext.getResources().getString(R.string.manual_connections);
            	}
            }

            // Rows without a header hide the divider, which clears a header left on a recycled
            // row.
            if (StringUtils.isNotEmptyOrNull(header)) {
                item.dividerLabel.setEnabled(true);
                item.dividerLabel.setVisibility(View.VISIBLE);
                item.dividerLabel.setText(header);
            }else{
                item.dividerLabel.setVisibility(View.GONE);
                item.dividerLabel.setEnabled(false);
            }
            item.connectionLabel.setText(c.listName());
            if(AppUtils.isFileBrowserProduct()) {
                // OS codes: 0 = Windows, 1 = Apple, 3 = mobile device
                switch(c.getOS()) {
                    case 1:
                        // Online state is an exact string match on "online"; any other status
                        // shows the offline icon.
                        if(c.getStatus().equals("online")) {
                            ((ImageView)convertView.findViewById(R.id.connection_icon)).setImageResource(R.drawable.fb_apple_on);
                        } else {
                            ((ImageView)convertView.findViewById(R.id.connection_icon)).setImageResource(R.drawable.fb_apple_off);
                        }
                        break;
                    case 0:
                        if(c.getStatus().equals("online")) {
                            ((ImageView)convertView.findViewById(R.id.connection_icon)).setImageResource(R.drawable.fb_windows_on);
                        } else {
                            ((ImageView)convertView.findViewById(R.id.connection_icon)).setImageResource(R.drawable.fb_windows_off);
                        }
                        break;
                    case 3:
                        ((ImageView)convertView.findViewById(R.id.connection_icon)).setImageResource(R.drawable.fb_phone);                      
                        break;
                    // An unknown OS code logs an error and leaves whatever icon the row already
                    // had.
                    default:
                        LogWrapper.e("Unhandled operating system type.");
                }
            }
            
            // The sort handle is drawn at alpha 125 only when AppUtils.isFree() is false and
            // sorting is enabled; otherwise it is fully transparent.
            if (!AppUtils.isFree() && enableSorting) {
            	convertView.findViewById(R.id.sort_icon).getBackground().setAlpha(125);
            	
            } else {
            	convertView.findViewById(R.id.sort_icon).getBackground().setAlpha(0);
            }
            // The dragged row keeps its space in the list, but its content is invisible.
            if (position == sortedItemPosition) {
            	convertView.findViewById(R.id.connection_content).setVisibility(View.INVISIBLE);
            }else{
            	convertView.findViewById(R.id.connection_content).setVisibility(View.VISIBLE);
            }
            // On tablets in the PocketCloud product, the content background is made fully
            // transparent on every bind.
            if (DeviceUtils.isTablet() && AppUtils.isPocketCloudProduct()) {
                convertView.findViewById(R.id.connection_content).getBackground().setAlpha(0);
        	}
            return convertView;
    }

    private boolean isAutoManualJunction(int position) {
    	if (!getItem(position).isAutomatic() && getItem(position-1).isAutomatic()) {
    		return true;
    	}
		return false;
	}
	
	

    private enum Result {
        NO_MATCH,
        NO_CHANGE,
        UPDATED
    }

    /**
     * Unequal connections give NO_MATCH. Equal ones give UPDATED when status or list name differ,
     * and NO_CHANGE otherwise; no other fields are compared.
     */
    private Result isUpdated(Connection cur, Connection next) {
        Result rv=Result.NO_MATCH;
        if (cur.equals(next)) {
            if (cur.getStatus().compareTo(next.getStatus())!=0) {
                rv=Result.UPDATED;
            } else if (cur.listName().compareTo(next.listName())!=0) {
                rv=Result.UPDATED;
            } else{
                rv=Result.NO_CHANGE;
            }
        }
        return rv;
    }
    /**
     * Returns the index of the first equal connection, or 0 for null or when none matches.
     */
    public int getIndexOfConnection(Connection connection) {
        if(connection == null) {
            return 0;
        }
        for(int i=0;i<getCount();i++) {
            Connection c=getItem(i);
            if (c.equals(connection)) {
                Result r=isUpdated(c,connection);
                if (r == Result.NO_CHANGE || r == Result.UPDATED ) {
                    return i;
                }
            }
        }

        return 0;
    }
	@Override
	public void notifyDataSetChanged() {
		// The base notification runs on the Handler's thread when the posted task executes, so
		// callers on other threads can trigger it. The flag is cleared at once, before that redraw
		// happens.
		this.mHandler.post(new Runnable () {
			@Override
			public void run() {
				ConnectionListAdapter.super.notifyDataSetChanged();
			}
		});
		mNotifyChange=false;
	}
}
