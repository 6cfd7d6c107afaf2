/*
 * Fills the right pane of the tablet connections screen with a summary of the connection at a
 * given row of the ComputersLeft list. It reads the adapter of the fragment registered as
 * computersleft and clears the activity's tablet_computer_settings_emptylayout container. It then
 * inflates either a placeholder for an empty list or a summary card. The card shows a type icon,
 * the name and the availability. Its connect and settings buttons use the same free-version limit
 * check and intents as the ComputersLeft context menu, with an added offline check before
 * connecting.
 */
package com.welletro.filebrowserfull.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welletro.filebrowserfull.Connection;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.TabletConnectionActivity;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.ConnectionManager;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.AppUtils;

public class ComputersRight extends Fragment {

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    // The container that updateConnectionDetail fills is looked up across the whole activity, not
    // inside this returned view.
    final View view = inflater.inflate(R.layout.tablet_computers_page, null);

    return view;
  }


  /**
   * Does exactly what updateConnectionDetail does, with no extra work.
   */
  public void populateComputerLook(final int position) {
    this.updateConnectionDetail(position);
  }


  /*
   * Update the highlighted connection from the connection manager's list
   */
  public void updateConnectionDetail(final int position) {
    // Negative positions fall back to row 0, so -1 shows the first connection.
    int pos = position;
    if (pos < 0) {
      pos = 0;
    }
    // Obtain the fragment for the left frame
    final ComputersLeft computersLeft =
        (ComputersLeft) this.getFragmentManager().findFragmentById(
            R.id.computersleft);
    // The left fragment must be attached under id computersleft; its adapter is the only data
    // source here, and the code does not check it for null.
    final LayoutInflater linflater = LayoutInflater.from(this.getActivity());
    final LinearLayout ll =
        (LinearLayout) this.getActivity().findViewById(
            R.id.tablet_computer_settings_emptylayout);
    // Emptied first, so each call replaces the previous summary instead of adding another below
    // it.
    ll.removeAllViewsInLayout();
    // If no connections at all
    if (computersLeft.getListAdapter().isEmpty()) {
      final View connectionSummaryTunning =
          linflater
              .inflate(R.layout.tablet_connection_summary_no_computers, null);
      // Tapping the add icon starts adding a new connection

      final View.OnClickListener clickHandler = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
          // The add icon opens one of two dialogs, depending on whether CommonDb holds a non-null
          // Google Username value.
          if (CommonDb.getKeyValueString(ComputersRight.this.getActivity(),
              "Google Username") != null) {
            ComputersRight.this.getActivity().showDialog(59);
          } else {
            ComputersRight.this.getActivity().showDialog(58);
          }
        }

      };
      final ImageView addimage =
          (ImageView) connectionSummaryTunning
              .findViewById(R.id.tablet_icon_blank_id);
      addimage.setOnClickListener(clickHandler);
      ll.addView(connectionSummaryTunning);
    }
    // If list is not empty
    else {
      // Positions at or past the end, such as 4 in a 4-row list, skip the card and reach the log
      // below, leaving the container empty.
      if (computersLeft.getListAdapter().getCount() > pos) {
        final View connectionSummaryTunning =
            linflater
                .inflate(R.layout.tablet_connection_summary, null);

        final Connection conn =
            computersLeft.getListAdapter()
            .getItem(pos);

        final ImageView conImage =
            (ImageView) connectionSummaryTunning
            .findViewById(R.id.connection_type_icon_id);

        // Types other than vnc, rdp and view keep the icon the layout provides; a status
        // containing offline picks the _na drawable.
        if (conn.getType().equals("vnc")) {
          if (conn.getStatus().contains("offline")) {
            conImage.setImageResource(R.drawable.tablet_main_vnc_na);
          } else {
            conImage.setImageResource(R.drawable.tablet_main_vnc);
          }
        } else if (conn.getType().equals("rdp")) {
          if (conn.getStatus().contains("offline")) {
            conImage.setImageResource(R.drawable.tablet_main_rdp_na);
          } else {
            conImage.setImageResource(R.drawable.tablet_main_rdp);
          }
        } else if (conn.getType().equals("view")) {
          if (conn.getStatus().contains("offline")) {
            conImage.setImageResource(R.drawable.tablet_main_vmware_na);
          } else {
            conImage.setImageResource(R.drawable.tablet_main_vmware);
          }
        }

        final TextView summary =
            (TextView) connectionSummaryTunning
            .findViewById(R.id.computer_summary_name_id);

        final TextView available =
            (TextView) connectionSummaryTunning
            .findViewById(R.id.computer_summary_status_id);

        final Button connect =
            (Button) connectionSummaryTunning
            .findViewById(R.id.connect_button_id);

        // Offline connections lose the connect button entirely, so only the settings button stays
        // clickable.
        if (conn.getStatus().contains("offline")) {
          connect.setVisibility(View.GONE);
        }
        final Button setting =
            (Button) connectionSummaryTunning
            .findViewById(R.id.connection_setting_botton_id);

        summary.setText(conn.listName());

        // Any status without offline is shown as available, whether or not it contains online.
        if (conn.getStatus().contains("offline")) {
          available.setText(this.getResources().getString(
              R.string.unavailable));

        } else {
          if (conn.getStatus().contains("online")) {
            available.setText(this.getResources().getString(
                R.string.available));
          } else {
            available.setText(this.getResources().getString(
                R.string.available));
          }
        }

        ll.addView(connectionSummaryTunning);
        // pos is reassigned above, so a final copy is needed for the anonymous listener to capture
        // it.
        final int clickPosition = pos;
        // One listener serves both buttons and branches on the clicked view's id.
        final View.OnClickListener clickHandler = new View.OnClickListener() {

          @Override
          public void onClick(final View v) {

            switch (v.getId()) {
              case R.id.connection_setting_botton_id:
                // Same rule as ComputersLeft.isLimited: free build, automatic connection, any row
                // except row 0.
                if (AppUtils.isFree() && conn.isAutomatic()
                    && (clickPosition > 0)) {
                  ComputersRight.this.getActivity().showDialog(14);
                  break;
                }
                final Intent intent =
                    new Intent(ConnectionManager.getEditActivityName(
                        conn.getType(), conn.isAutomatic()));
                intent.putExtra("com.welletro.filebrowserfull.cloud.id",
                    String.valueOf(conn.getId()));
                intent.putExtra("com.welletro.filebrowserfull.cloud.edit", "");
                ComputersRight.this.startActivity(intent);
                break;
              case R.id.connect_button_id:
              if (AppUtils.isFree() && conn.isAutomatic()
                  && (clickPosition > 0)) {
                ComputersRight.this.getActivity().showDialog(14);
              }
              // Connection Status Check
              else if (conn.isAutomatic()
                  && conn.getStatus()
                  .equalsIgnoreCase("offline")) {
                // This branch needs the status to equal offline ignoring case, not just contain
                // it. The dialog reads its title and text from these static fields, so they are
                // set before showDialog.
                TabletConnectionActivity.messageTitleResource =
                    R.string.jingle_offline_connection_t;
                TabletConnectionActivity.messageResource =
                    R.string.jingle_offline_connection;
                ComputersRight.this.getActivity().showDialog(52);
              } else {
                // Carries the same extras as the connect intent in the ComputersLeft context menu:
                // id as a string, automatic flag and type.
                final Intent connectIntent =
                    new Intent(ConnectionManager.getConnectActivityName(
                        conn.getType(), conn.isAutomatic()));
                connectIntent.putExtra("com.welletro.filebrowserfull.cloud.id",
                    String.valueOf(conn.getId()));
                connectIntent.putExtra("com.welletro.filebrowserfull.cloud.automatic",
                    conn.isAutomatic());
                connectIntent.putExtra("com.welletro.filebrowserfull.cloud.type",
                    conn.getType());
                ComputersRight.this.startActivity(connectIntent);
                break;
              }

            }

          }

        };

        connect.setOnClickListener(clickHandler);
        setting.setOnClickListener(clickHandler);
      } else {
        LogWrapper
            .e("Index out of bounds or some other error. Connection index is "
                + pos + " and list size is "
                + computersLeft.getListAdapter().getCount());
      }
    }
    ll.refreshDrawableState();
  }
}
