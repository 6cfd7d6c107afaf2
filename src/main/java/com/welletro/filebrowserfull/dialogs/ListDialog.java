/*
 * Base for alert dialogs that show a list of string resource ids and hand the clicked id to
 * onResourceClicked. The constructor copies the full options array into itemList, builds a
 * ListView whose adapter holds a snapshot array of that list, and sets the ListView as the dialog
 * view. Subclasses trim or extend itemList in prepareDialog through remove and add. prepare() runs
 * prepareDialog and then builds a fresh adapter, because the existing adapter only holds the array
 * made when it was built. Any row click dismisses the dialog, even if handling throws.
 */
package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.adapters.FormattedListAdapter;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.AppUtils;

import java.util.ArrayList;

public abstract class ListDialog extends AlertDialog {

    /**
     * Full, ordered option set, which add uses to put a removed id back in its original place.
     */
    private final Integer[] items;

    public static final int ACTIVITY_SELECT_IMAGE = 6;
    public static final int ACTIVITY_SELECT_AUDIO = 7;

    private FormattedListAdapter adapter;
    protected ListView listView;
    /**
     * Live list of shown ids. A row position maps to an index here only while the adapter matches
     * the list's current contents.
     */
    protected ArrayList<Integer> itemList;
    protected final BrowserInterface mBrowserIface;
    private final Context mContext;

    public ListDialog(BrowserInterface biface, Integer[] options, int resTitle) {
        super(biface.getBrowserActivityContext());
        mBrowserIface = biface;
        mContext = biface.getBrowserActivityContext();
        items = options;

        populateItemList();

        setTitle(resTitle);
        setIcon(AppUtils.getIcon());

        listView = new ListView(mContext);
        // toArray copies the list, so later changes to itemList do not reach this adapter until
        // prepare replaces it.
        adapter = new FormattedListAdapter(mBrowserIface.getActivity(), R.layout.row_dialog,
                itemList.toArray());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(getOnItemClickListener());
        this.setView(listView);
    }

    public void prepare() {
        prepareDialog();
        adapter = new FormattedListAdapter(mBrowserIface.getActivity(), R.layout.row_dialog,
                itemList.toArray());
        listView.setAdapter(adapter);
    }

    /**
     * Boxes the id so the private Integer overload is chosen. With an int argument,
     * ArrayList.remove(int) would treat the id as an index.
     */
    protected synchronized void remove(int item) {
        Integer i = new Integer(item);

        remove(i);
    }

    protected synchronized void add(int item) {
        Integer i = new Integer(item);

        add(i);
    }

    /**
     * Removes only the first matching entry. An id that is not in the list leaves it unchanged.
     */
    private void remove(Integer item) {
        for (int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i).equals(item)) {
                itemList.remove(i);
                break;
            }
        }
    }

    /**
     * Ids already present are ignored. An id found in items goes after the listed ids that
     * precede it there, so the original order is kept; any other id goes to the end.
     */
    private void add(Integer item) {
        boolean added = false;
        if (!itemList.contains(item)) {
            for (int i = 0; i < items.length; i++) {
                if (item.equals(items[i])) {
                    // Example: items [A,B,C,D], itemList [A,D], adding C. A and B precede C in
                    // items, but only A is listed, so pos is 1 and C goes between A and D.
                    int pos = 0;
                    for (int j = 0; j < i; j++) {
                        if (itemList.contains(items[j])) {
                            pos++;
                        }
                    }
                    itemList.add(Math.min(pos, itemList.size()), item);
                    added = true;
                    break;
                }
            }

            if (!added) {
                itemList.add(item);
            }
        }
    }

    protected AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View row, int position, long id) {
                // An exception from a bad position or from onResourceClicked is logged, and the
                // dialog is still dismissed below.
                try {
                    int resource = itemList.get(position);

                    onResourceClicked(resource);
                } catch (Exception e) {
                    LogWrapper.e("Malformed item? Resoure id at position " + position
                            + " was " + row.getId(), e);
                }

                dismiss();
            }
        };
    }

    /**
     * Creates the list on first use and refills it in the order of items. Clearing first keeps
     * repeated calls from duplicating entries.
     */
    protected void populateItemList() {
        if (itemList == null) {
            itemList = new ArrayList<Integer>();
        }

        itemList.clear();

        for (Integer i : items) {
            itemList.add(i);
        }
    }

    protected abstract void onResourceClicked(int resource);

    protected abstract void prepareDialog();
}
