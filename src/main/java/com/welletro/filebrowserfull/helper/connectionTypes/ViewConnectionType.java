/*
 * Supplies view connections to the generic connection list by wrapping ViewConnection records from
 * ViewDaoFactory in ViewConnectionListAdapter objects, and names the activities and the icon to
 * use. Unlike the RDP and VNC types, it reports no automatic connections, and the automatic flag
 * never changes any result.
 */
package com.welletro.filebrowserfull.helper.connectionTypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welletro.filebrowserfull.Connection;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.ViewConnectActivity;
import com.welletro.filebrowserfull.ViewEditActivity;
import com.welletro.filebrowserfull.helper.ConnectionType;
import com.welletro.filebrowserfull.view.ViewConnection;
import com.welletro.filebrowserfull.view.ViewConnectionListAdapter;
import com.welletro.filebrowserfull.view.data.ViewDaoFactory;

import java.util.ArrayList;
import java.util.List;

public class ViewConnectionType extends ConnectionType {

    @Override
    public String getConnectActivityName(boolean automatic) {
        return ViewConnectActivity.class.getName();
    }

    @Override
    public String getCreateActivityName() {
        return ViewEditActivity.class.getName();
    }

    @Override
    public String getEditActivityName(boolean automatic) {
        // Editing and creating use the same activity, automatic or not.
        return ViewEditActivity.class.getName();
    }

    @Override
    public Bitmap getIcon(Context context, Connection connection) {
        // One icon for every connection; its status is not consulted.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.view_icon);
    }

    @Override
    public void deleteAllConnections(Context context) throws Exception {
        ViewDaoFactory.getDefaultDao(context).deleteAll();
    }

    @Override
    public List<Connection> getAllAutomaticConnections(Context context) throws Exception {
        // Always a fresh empty list; no DAO is queried.
        List<Connection> result = new ArrayList<Connection>();
        return result;
    }

    @Override
    public List<Connection> getAllConnections(Context context) throws Exception {
        List<Connection> result = new ArrayList<Connection>();
        List<ViewConnection> connections = ViewDaoFactory.getDefaultDao(context).getAll();
        for (ViewConnection connection : connections)
        {
            result.add(new ViewConnectionListAdapter(connection));
        }
        return result;
    }

    @Override
    public List<Connection> getAllManualConnections(Context context) throws Exception {
        List<Connection> result = new ArrayList<Connection>();
        // Manual connections come from the SQLite DAO, while getAllConnections reads the default
        // DAO.
        List<ViewConnection> connections = ViewDaoFactory.getSQLiteDao(context).getAll();
        for (ViewConnection connection : connections)
        {
            result.add(new ViewConnectionListAdapter(connection));
        }
        return result;
    }

    @Override
    public void deleteConnection(Context context, Connection connection) throws Exception {
        // The record is reloaded from the default DAO by the connection's id turned into a string.
        // Any Connection whose id matches therefore works here, without a cast to the adapter.
        ViewConnection dbView = ViewDaoFactory.getDefaultDao(context).getById(String.valueOf(connection.getId()));
        ViewDaoFactory.getDefaultDao(context).delete(dbView);
    }

}
