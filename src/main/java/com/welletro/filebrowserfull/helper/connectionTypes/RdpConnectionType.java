/*
 * Serves RDP connections to the generic connection list. Each read method fetches RdpConnection
 * records from one of three RdpDaoFactory DAOs and wraps every record in an
 * RdpConnectionListAdapter, so callers handle plain Connection objects. Deletes go through the
 * default DAO and need an adapter that one of the list methods produced. The other methods pick
 * the activity class name to launch and the icon to draw, both steered by whether a connection is
 * automatic.
 */
package com.welletro.filebrowserfull.helper.connectionTypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welletro.filebrowserfull.AutoRdpEditActivity;
import com.welletro.filebrowserfull.Connection;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.RdpEditActivity;
import com.welletro.filebrowserfull.RdpSessionActivity;
import com.welletro.filebrowserfull.helper.ConnectionType;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.rdp.RdpConnection;
import com.welletro.filebrowserfull.rdp.RdpConnectionListAdapter;
import com.welletro.filebrowserfull.rdp.data.RdpDaoFactory;
import com.welletro.filebrowserfull.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class RdpConnectionType extends ConnectionType {
	
	@Override
	public void deleteAllConnections(Context context) throws Exception {
		// Acts on the default DAO, the same one getAllConnections reads.
		RdpDaoFactory.getDefaultDao(context).deleteAll();
	}

	@Override
	public List<Connection> getAllAutomaticConnections(Context context) throws Exception {
		List<Connection> result = new ArrayList<Connection>();
		
		// Automatic connections come from the memory DAO, manual ones from the SQLite DAO and the
		// full list from the default DAO. Each call builds a new list, so an empty DAO gives an
		// empty list.
		List<RdpConnection> connections = RdpDaoFactory.getMemoryDao(context).getAll();
		for (RdpConnection connection : connections)
		{
			result.add(new RdpConnectionListAdapter(connection));
		}
		
		return result;
	}

	@Override
	public List<Connection> getAllConnections(Context context) throws Exception {
		List<Connection> result = new ArrayList<Connection>();
		
		List<RdpConnection> connections = RdpDaoFactory.getDefaultDao(context).getAll();
		for (RdpConnection connection : connections)
		{
			result.add(new RdpConnectionListAdapter(connection));
		}
		
		return result;
	}

    @Override
    public List<Connection> getAllManualConnections(Context context) throws Exception {
        List<Connection> result = new ArrayList<Connection>();

        List<RdpConnection> connections = RdpDaoFactory.getSQLiteDao(context).getAll();
        for (RdpConnection connection : connections)
        {
            result.add(new RdpConnectionListAdapter(connection));
        }

        return result;
    }

	@Override
	public void deleteConnection(Context context, Connection connection) throws Exception {
		
		LogWrapper.i("Deleting Connection " + connection.toString());

		// The cast needs a Connection built by this class's list methods; any other Connection
		// implementation throws ClassCastException before anything is deleted.
		RdpConnection dbVNC = (((RdpConnectionListAdapter)connection).getConnection());
		RdpDaoFactory.getDefaultDao(context).delete(dbVNC);
	}

    @Override
    public String getConnectActivityName(boolean automatic) {
        // The automatic flag is ignored, so both kinds of connection open the same session
        // activity.
        return RdpSessionActivity.class.getName();
    }

    @Override
    public String getCreateActivityName() {
        return RdpEditActivity.class.getName();
    }

    @Override
    public String getEditActivityName(boolean automatic) {
        // Automatic connections get their own edit screen, while manual ones share the screen used
        // for creating.
        if (automatic)
        {
            return AutoRdpEditActivity.class.getName();
        }
        else
        {
            return RdpEditActivity.class.getName();
        }
    }

    @Override
    public Bitmap getIcon(Context context, Connection connection) {
        if (connection.isAutomatic())
        {
            // An automatic connection counts as up when its status text contains "online" or
            // "connected"; for example a status of "online" picks an on icon and any status with
            // neither word picks an off icon. The file browser product draws fb_windows icons and
            // other builds the rdp_auto icons, while manual connections always get rdp_icon
            // whatever their status.
            if (!connection.getStatus().contains("online") && !connection.getStatus().contains("connected"))
            {
                if(AppUtils.isFileBrowserProduct()){
                    return BitmapFactory.decodeResource(context.getResources(), R.drawable.fb_windows_off);
                }else
                    return BitmapFactory.decodeResource(context.getResources(), R.drawable.rdp_autoff_icon);

            }
            else
            {
            	if(AppUtils.isFileBrowserProduct()){
                    return BitmapFactory.decodeResource(context.getResources(), R.drawable.fb_windows_on);
                } else
            		return BitmapFactory.decodeResource(context.getResources(), R.drawable.rdp_auton_icon);
            }
        }
        else
        {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.rdp_icon);
        }
    }

}
