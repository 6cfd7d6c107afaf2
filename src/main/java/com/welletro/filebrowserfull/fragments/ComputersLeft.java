/*
 * Shows the saved connections in the left pane of a tablet screen as a drag-sortable list where
 * one row can be chosen, and drives the detail pane beside it. The list adapter is refilled from
 * ConnectionManager on every resume, and its order is written back on pause. Clicks and the
 * long-press menu first move the selection. They then refresh the ComputersRight fragment, start a
 * connect or edit activity, or delete the entry. As the drag-and-drop listener, it sets a sorting
 * flag that stops populateConnectionList from reloading until the drag ends, locks orientation,
 * and scrolls the list when the finger nears the top or bottom of the screen.
 */
package com.welletro.filebrowserfull.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItem;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.welletro.filebrowserfull.Connection;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.TabletConnectionActivity;
import com.welletro.filebrowserfull.adapters.ConnectionListAdapter;
import com.welletro.filebrowserfull.connectionlist.ConnectionListView;
import com.welletro.filebrowserfull.connectionlist.DragAndDropListener;
import com.welletro.filebrowserfull.helper.ConnectionManager;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.helper.ViewUtilities;
import com.welletro.filebrowserfull.secure.SecureActivity;
import com.welletro.filebrowserfull.utils.AppUtils;

import java.util.List;

/**
 * Relies on the host activity being both a SecureActivity and a TabletConnectionActivity, and on
 * the layout holding a ConnectionListView and a fragment with id computersright.
 */
public class ComputersLeft extends ListFragment
    implements DragAndDropListener {

  /**
   * Item ids for the three context-menu entries; onContextItemSelected handles only these and
   * passes any other id to the superclass.
   */
  private final static int MENU_ITEM_CONNECT = Menu.FIRST;
  private final static int MENU_ITEM_EDIT = Menu.FIRST + 1;
  private final static int MENU_ITEM_DELETE = Menu.FIRST + 2;

  protected LayoutInflater applicationSettingsLeftinflater;
  protected ConnectionListAdapter mListAdapter;
  /**
   * Set for the span of a drag, from onPrepareToDrag to onFinishedDragging; while it is set,
   * populateConnectionList leaves the adapter untouched.
   */
  protected boolean isSorting = false;
  /**
   * Finger y from the previous onDrag call, used to tell the drag direction; null means no sample
   * has been taken yet in the current drag.
   */
  private Integer lastPosition = null;
  /**
   * Detail pane, looked up once in onActivityCreated and updated on each item click.
   */
  private ComputersRight computersright;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // ListFragment needs this layout to hold a ListView with id android.R.id.list;
    // onActivityCreated also casts that list to ConnectionListView, so the layout must use that
    // class.
    View view = inflater.inflate(R.layout.tablet_connectionlistview, null);

    return view;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter takes the host activity's handler, so this fragment only works inside a
    // SecureActivity; any other host makes the cast throw.
    this.mListAdapter =
        new ConnectionListAdapter(this.getActivity(), ((SecureActivity)
            this.getActivity()).getHandler(), R.layout.tablet_row);
    this.setListAdapter(this.mListAdapter);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    final ListView lv = this.getListView();
    lv.setSelector(R.drawable.tablet_list_selector);
    // Single-choice mode lets setItemChecked highlight one row; row 0 is checked up front so a row
    // is highlighted before the first click.
    lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    lv.setCacheColorHint(Color.WHITE);
    lv.setItemChecked(0, true);
    this.computersright =
        (ComputersRight) this.getFragmentManager().findFragmentById(
            R.id.computersright);
    // Registering this fragment makes long-presses call onCreateContextMenu below, and the drag
    // listener sends sorting gestures to the DragAndDropListener methods.
    this.getListView().setOnCreateContextMenuListener(this);
    ((ConnectionListView) this.getListView())
        .setDragAndDropListener(this);
  }


  // context menu for Connections page
  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View view,
      final ContextMenu.ContextMenuInfo menuInfo) {

    final AdapterView.AdapterContextMenuInfo itemInfo =
        (AdapterView.AdapterContextMenuInfo) menuInfo;
    // Selecting the pressed row first stores it as the adapter's selected position, which the
    // delete branch reads back later.
    this.setSelection(itemInfo.position);
    menu.add(Menu.NONE, ComputersLeft.MENU_ITEM_CONNECT, Menu.NONE,
        R.string.menu_connect);
    menu.add(Menu.NONE, ComputersLeft.MENU_ITEM_EDIT, Menu.NONE,
        R.string.menu_edit);
    menu.add(Menu.NONE, ComputersLeft.MENU_ITEM_DELETE, Menu.NONE,
        R.string.menu_delete);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads connections each time the fragment returns, so entries added or edited in other
    // activities show up.
    this.populateConnectionList();
  }

  @Override
  public void onPause() {
    super.onPause();

    /* Make sure to preserve the list's new sorted order. */
    ConnectionManager.saveSortedList(this.getListAdapter());
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    boolean result = false;

    if ((item.getItemId() != MENU_ITEM_CONNECT)
        && (item.getItemId() != MENU_ITEM_EDIT)
        && (item.getItemId() != MENU_ITEM_DELETE)) {
      result = super.onContextItemSelected(item);
    } else {
      try {
        // The menu info is cast to find the long-pressed row; a wrong type lands in the
        // ClassCastException handler below.
        final AdapterView.AdapterContextMenuInfo itemInfo =
            (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final Connection conn = this.getListAdapter().getItem(
            itemInfo.position);

        switch (item.getItemId()) {
          case MENU_ITEM_CONNECT:
            // check for free version limit
            if (this.isLimited(itemInfo.position, conn
                .isAutomatic())) {
              // show the limit dialog only FREE when needed.
              this.getActivity().showDialog(14);

              result = true;

            } else {// start connection when all absolutely fine to do so :)
              this.setSelection(itemInfo.position);
              // ConnectionManager names the activity to start from the connection type and
              // automatic flag; the id is passed as a string, along with the flag and the type.
              final Intent intent =
                  new Intent(ConnectionManager.getConnectActivityName(
                      conn.getType(), conn.isAutomatic()));
              intent.putExtra("com.welletro.filebrowserfull.cloud.id",
                  String.valueOf(conn.getId()));
              intent.putExtra("com.welletro.filebrowserfull.cloud.automatic", conn
                  .isAutomatic());
              intent.putExtra("com.welletro.filebrowserfull.cloud.type", conn.getType());
              this.startActivity(intent);

              result = true;
            }
            break;

          case MENU_ITEM_EDIT:
            if (this.isLimited(itemInfo.position, conn
                .isAutomatic())) {
              // show the limit dialog only FREE when needed.
              this.getActivity().showDialog(14);

              result = true;

            } else {
              this.setSelection(itemInfo.position);

              // Edit intents carry the id and an empty edit extra, but not the type or the
              // automatic flag.
              final Intent intent =
                  new Intent(ConnectionManager.getEditActivityName(
                      conn.getType(), conn.isAutomatic()));
              intent.putExtra("com.welletro.filebrowserfull.cloud.id",
                  String.valueOf(conn.getId()));
              intent.putExtra("com.welletro.filebrowserfull.cloud.edit", "");
              this.startActivity(intent);
              result = true;
            }
            break;

          case MENU_ITEM_DELETE:
            // True only when the row is the last of at least two. For example, with 3 rows,
            // long-pressing row 2 sets the selection to 2, and it becomes 1 before row 2 is
            // removed.
            final boolean deletedLastItem =
                ((this.getListAdapter().getCount() > 1) && (itemInfo.position == (this
                    .getListAdapter().getCount() - 1)));

            // When the last item is deleted, move the selection up one
            // before deleting so it stays inside the list.
            if (deletedLastItem) {
              this.setSelection(this.getListAdapter()
                  .getSelectedPosition() - 1);
            }
            ConnectionManager.deleteConnection(this.getActivity(),
                conn);

            // Refreshes the list through the fragment registered as computersleft, then redraws
            // the detail pane for the selected position the adapter now holds.
            final ComputersLeft appleftFrag =
                (ComputersLeft) this.getFragmentManager()
                    .findFragmentById(R.id.computersleft);
            if (appleftFrag != null) {
              appleftFrag.populateConnectionList();
            }
            // Refresh the detail pane
            final ComputersRight compRight =
                (ComputersRight) this.getFragmentManager()
                    .findFragmentById(R.id.computersright);
            if (compRight != null) {
              compRight.updateConnectionDetail(this.getListAdapter()
                  .getSelectedPosition());
            }

            result = true;
          default:
        }

      } catch (final ClassCastException e) {
        LogWrapper.e("ClassCastException in connections list.", e);
      } catch (final Exception e) {
        // Any other failure is reported to the user as a failed delete, whichever menu item was
        // chosen.
        Toast.makeText(this.getActivity(), R.string.cannot_delete,
            Toast.LENGTH_LONG).show();
        LogWrapper
            .e("Unhandled exception in connections list. Database error?", e);
      }
    }

    return result;
  }


  /**
   * True only in the free version, for automatic connections, on any row except the first. For
   * example, an automatic entry at row 2 in the free build gives true, and the limit dialog is
   * shown instead.
   */
  private boolean isLimited(final int position, final boolean auto) {
    return (AppUtils.isFree() && auto && (position > 0));
  }


  @Override
  public void setSelection(final int position) {
    int pos = position;

    // Positions past the end are clamped to the last row, so 5 in a 3-row list becomes 2; negative
    // positions are logged and ignored, and the current selection stays.
    if (pos >= this.getListAdapter().getCount()) {
      LogWrapper
          .v("Invalid list position " + pos +
              ", setting selection to end of list.");
      pos = this.getListAdapter().getCount() - 1;

    } else if (pos < 0) {
      LogWrapper.e("Invalid position " + pos);
      return;
    }

    // The adapter, the checked-row highlight and the scroll position are all set to the same row
    // so they stay in agreement.
    this.getListAdapter().setSelectedPosition(pos);
    this.getListView().setItemChecked(pos, true);
    this.getListView().setSelection(pos);

    super.setSelection(pos);
  }


  @Override
  public void onListItemClick(final ListView l, final View v,
      final int position, final long id) {
    this.setSelection(position);
    // Relies on computersright having been found in onActivityCreated; the next line also requires
    // the host to be a TabletConnectionActivity.
    this.computersright.updateConnectionDetail(position);
    // Switch to the first tab
    ((TabletConnectionActivity) this.getActivity()).tabSelected(0);
  }


  /**
   * Synchronized on this fragment, so two reloads run one after the other rather than interleaving
   * their adapter updates.
   */
  public synchronized void populateConnectionList() {
    /* Don't allow newly added connections to disrupt sorting. */
    if (this.isSorting) {
      LogWrapper.w("BLocking updates while sorting.");
      return;
    }

    // Reads the full list each time and merges it with addOrUpdateAll; the fragment does not clear
    // the adapter first.
    final List<Connection> connections =
        ConnectionManager.getConnections(this.getActivity());

    /* Add these connections to the connection list's data model. */
    this.getListAdapter().addOrUpdateAll(connections);
  }


  /**
   * Asks the adapter for its own record of the last selected connection, not the list view's
   * checked row.
   */
  public Connection getSelectedConnection() {
    return this.getListAdapter().getLastSelectedConnection();
  }


  /**
   * Covariant override, so callers get ConnectionListAdapter methods such as setSelectedPosition
   * without a cast.
   */
  @Override
  public ConnectionListAdapter getListAdapter() {
    return this.mListAdapter;
  }


  /**
   * Animate scrolling the connections list if the drag and drop selector
   * escapes the current view.
   *
   * @param y
   *          Current position of the floating drag view
   * @param scrollUp
   *          scroll direction (true is UP, FALSE is DOWN)
   */
  private void animateScroll(final int y, final boolean scrollUp) {
    // pointToPosition at x 0 maps the drag's y to the row under it; outside any row it returns
    // INVALID_POSITION and nothing scrolls.
    final int pos = this.getListView().pointToPosition(0, y);
    if (pos != ListView.INVALID_POSITION) {
      int newPos;

      if (scrollUp) {
        // Targets one row past the row under the finger, clamped to 0 and to the last index, so
        // smoothScrollToPosition never gets an out-of-range row.
        newPos = Math.max(0, pos - 1);
      } else {
        newPos = Math.min(this.getListAdapter().getCount() - 1, pos + 1);
      }

      this.getListView().smoothScrollToPosition(newPos);
    }
  }


  // *** DRAG AND DROP LISTENER ***

  @Override
  public void onPrepareToDrag() {
    /* Lock orientation changes while the list is being sorted. */
    LogWrapper.i("Preparing to sort list.");
    ViewUtilities.lockScreenOrientation(this.getActivity());
    this.isSorting = true;
    // Clearing lastPosition restarts direction tracking for this drag.
    this.lastPosition = null;
  }


  @Override
  public void onStartDrag(final int mItemPosition, final int y) {
    LogWrapper.v("Drag animation started.");
    LogWrapper.v("Sorting position: " + mItemPosition);
    // Tells the adapter which row is being lifted; onStopDrag later calls onFinishedSorting to end
    // that state.
    this.getListAdapter().onBeginSorting(mItemPosition);
  }


  @Override
  public void onDrag(final int position, final int y) {
    // Thresholds are in screen pixels: on a 1000-pixel-high screen, ceiling is 200 and floor is
    // 800.
    final int ceiling =
        (int) (ViewUtilities.getScreenHeight(this.getActivity()) * ComputersLeft.DRAG_SCROLL_BOTTOM_EDGE);
    final int floor =
        (int) (ViewUtilities.getScreenHeight(this.getActivity()) * ComputersLeft.DRAG_SCROLL_TOP_EDGE);

    // On the first sample, y equals lastPosition, so neither scroll branch below runs.
    if (this.lastPosition == null) {
      this.lastPosition = y;
    }

    /* Scroll UP */
    if ((y < ceiling) && (y < this.lastPosition) && (y > 0)) {
      // Scrolls up only in the top fifth, while moving up and above 0; for example, y 150 after
      // 180 scrolls, but y 150 after 120 does not.
      this.animateScroll(y, true);

      /* Scroll DOWN */
    } else if ((y > floor)
        && (y > this.lastPosition)) {
      // Scrolls down only in the bottom fifth while moving down, for example y 850 after 820.
      this.animateScroll(y, false);
    }

    this.lastPosition = y; // record historical position
  }


  @Override
  public void onStopDrag(final int mItemPosition) {
    LogWrapper
        .v("Drag animation stopped, revealing item at position: "
            + mItemPosition);

    this.getListAdapter().onFinishedSorting();
  }


  @Override
  public void onDrop(final int mStartPosition, final int mEndPosition) {
    // Moves the item in the adapter only; the new order is saved when onPause calls
    // saveSortedList.
    this.getListAdapter().move(mStartPosition, mEndPosition);
  }


  @Override
  public void onFinishedDragging() {
    // Must be cleared before the reload below, or populateConnectionList would return early.
    this.isSorting = false;
    ViewUtilities.unlockScreenOrientation(this.getActivity());
    LogWrapper.i("Finished sorting list.");

    // Re-sync the data model with the database
    this.populateConnectionList();
  }

  // fraction of the screen height above which dragging scrolls up
  private static final double DRAG_SCROLL_BOTTOM_EDGE = 0.2;
  // fraction of the screen height below which dragging scrolls down
  private static final double DRAG_SCROLL_TOP_EDGE = 0.8;

}
