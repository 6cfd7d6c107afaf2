package com.welletro.filebrowserfull.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.adapters.FormattedListAdapter;
import com.welletro.filebrowserfull.cloud.SharedFileObserver;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.AppUtils;

import java.util.ArrayList;

/**
 * The dialog used to select options for shared files.
 * 
 * 
 */
public class SharedFileOptionsDialog extends AlertDialog {

  /** The items. */
  private final Integer[] items = { R.string.copy_link, R.string.download, R.string.email_link, R.string.stop_sharing };

  /** The options selectable by the user */
  private ArrayList<Integer> itemList;

  /** The callback used to return the menu choice and the file in consideration */
  private SharedFileObserver callback;

  /** The primary content for the dialog */
  private ListView listView;

  /** The adapter to communicate between the listview and its data set */
  private FormattedListAdapter adapter;

  /**
   * Instantiates a new shared file menu dialog.
   * 
   * @param context
   * @param callback
   *          The callback to inform the observer of the user selection
   */
  public SharedFileOptionsDialog(Context context, SharedFileObserver callback) {
    super(context);

    this.callback = callback;
    populateItemList();
    setTitle(R.string.file_options);
    setIcon(AppUtils.getIcon());

    // List view with the proper choices
    listView = new ListView(context);
    // Clicks resolve a position through itemList, so rows and itemList must stay in the same
    // order. The adapter receives a copied array.
    adapter = new FormattedListAdapter(context, R.layout.row_dialog, itemList.toArray());
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(getOnItemClickListener());
    setView(listView);
  }

  /**
   * Removes the given option
   * 
   * @param item
   *          The item to remove
   */
  protected synchronized void remove(int item) {
    // The item is boxed so that the private remove(Integer) overload is chosen; passing the int
    // would call this method again.
    Integer i = new Integer(item);
    remove(i);
  }

  /**
   * Adds the given option
   * 
   * @param item
   *          The item to add
   */
  protected synchronized void add(int item) {
    // The item is boxed so that the private add(Integer) overload is chosen rather than this
    // method.
    Integer i = new Integer(item);
    add(i);
  }

  /**
   * Removes the given item from the itemList
   * 
   * @param item
   *          The reference of he item to remove
   */
  private void remove(Integer item) {
    // Removes the first match only. An absent item is a no-op.
    for (int i = 0; i < itemList.size(); i++) {
      if (itemList.get(i).equals(item)) {
        itemList.remove(i);
        break;
      }
    }
  }

  /**
   * Adds the given item to the it item list.
   * 
   * @param item
   *          The item to add
   */
  private void add(Integer item) {
    boolean added = false;
    // Items already present are ignored, so the list holds no duplicates.
    if (!itemList.contains(item)) {
      // These are added in order
      for (int i = 0; i < items.length; i++) {
        if (item.equals(items[i])) {
          // Inserts at the item's index in items, which needs at least that many entries. With
          // [copy_link, stop_sharing], download goes to index 1, giving [copy_link, download,
          // stop_sharing].
          itemList.add(i, item);
          added = true;
          break;
        }
      }
      // Backup in case it isn't in our original list
      if (!added) {
        // Ids not among the defaults are appended at the end.
        itemList.add(item);
      }
    }
  }

  /**
   * Defines the action upon clicking an item in the dialog for all options.
   * 
   * @return The listener for clicking an item on the dialog
   */
  private AdapterView.OnItemClickListener getOnItemClickListener() {
    return new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> adapter, View row, int position, long id) {
        try {
          // A bad position or failing callback is logged, and the dialog still closes.
          int resource = itemList.get(position);
          
          callback.onAction(resource);
        } catch (Exception e) {
          LogWrapper.e("Malformed item? Resoure id at position " + position + " was " + row.getId(), e);
        }
        dismiss();
      }
    };
  }

  /** Resets the item list to the default items. */
  private void populateItemList() {
    // Lazily creates the list, then resets it to all four defaults in order.
    if (itemList == null) {
      itemList = new ArrayList<Integer>();
    }
    itemList.clear();
    for (Integer i : items) {
      itemList.add(i);
    }
  }

}
