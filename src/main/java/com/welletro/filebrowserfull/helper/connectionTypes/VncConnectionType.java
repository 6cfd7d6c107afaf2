/*
 * Serves VNC connections to the generic connection list. Each read method fetches VncConnection
 * records from one of three VncDaoFactory DAOs and wraps every record in a
 * VncConnectionListAdapter, so callers handle plain Connection objects. Deletes go through the
 * default DAO and need an adapter that one of the list methods produced. The remaining methods
 * choose the activity class name to launch and the icon to draw, depending on whether a connection
 * is automatic and, in the file browser product, on its OS value.
 */
package com.welletro.filebrowserfull.helper.connectionTypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welletro.filebrowserfull.AutoVncEditActivity;
import com.welletro.filebrowserfull.Connection;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.VncEditActivity;
import com.welletro.filebrowserfull.VncSessionActivity;
import com.welletro.filebrowserfull.helper.ConnectionType;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.vnc.VncConnection;
import com.welletro.filebrowserfull.vnc.VncConnectionListAdapter;
import com.welletro.filebrowserfull.vnc.data.VncDaoFactory;

import java.util.ArrayList;
import java.util.List;

public class VncConnectionType extends ConnectionType {
	
	@Override
	public void deleteAllConnections(Context context) throws Exception {
		// Acts on the default DAO, the same one getAllConnections reads.
		VncDaoFactory.getDefaultDao(context).deleteAll();
	}

	@Override
	public List<Connection> getAllAutomaticConnections(Context context) throws Exception {
		List<Connection> result = new ArrayList<Connection>();
		
		// Automatic connections come from the memory DAO, manual ones from the SQLite DAO and the
		// full list from the default DAO. A new list is built on each call, so an empty DAO yields
		// an empty list.
		List<VncConnection> connections = VncDaoFactory.getMemoryDao(context).getAll();
		for (VncConnection connection : connections)
		{
			result.add(new VncConnectionListAdapter(connection));
		}
		
		return result;
	}
    @Override
    public List<Connection> getAllManualConnections(Context context) throws Exception {
        List<Connection> result = new ArrayList<Connection>();

        List<VncConnection> connections = VncDaoFactory.getSQLiteDao(context).getAll();
        for (VncConnection connection : connections)
        {
            result.add(new VncConnectionListAdapter(connection));
        }

        return result;
    }

	@Override
	public List<Connection> getAllConnections(Context context) throws Exception {
		List<Connection> result = new ArrayList<Connection>();
		
		List<VncConnection> connections = VncDaoFactory.getDefaultDao(context).getAll();
		for (VncConnection connection : connections)
		{
			result.add(new VncConnectionListAdapter(connection));
		}
		
		return result;
	}

	@Override
	public void deleteConnection(Context context, Connection connection) throws Exception {
		
		// The cast needs a Connection built by this class's list methods; any other Connection
		// implementation throws ClassCastException before the delete.
		VncConnection dbVNC = (((VncConnectionListAdapter)connection).getConnection());
		VncDaoFactory.getDefaultDao(context).delete(dbVNC);
	}

    @Override
    public String getConnectActivityName(boolean automatic) {
        // The automatic flag is ignored, so both kinds open the same session activity.
        return VncSessionActivity.class.getName();
    }

    @Override
    public String getCreateActivityName() {
        return VncEditActivity.class.getName();
    }

    @Override
    public String getEditActivityName(boolean automatic) {
        // Automatic connections get their own edit screen, while manual ones share the screen used
        // for creating.
        if (automatic)
        {
            return AutoVncEditActivity.class.getName();
        }
        else
        {
            return VncEditActivity.class.getName();
        }
    }

    @Override
    public Bitmap getIcon(Context context, Connection connection) {
        if (connection.isAutomatic())
        {
            // An automatic connection counts as up when its status contains "online" or
            // "connected", and counts as down otherwise. In the file browser product, an OS value
            // of 1 selects the fb_apple icons and any other value the fb_windows ones; for example
            // an up connection with OS 2 gets fb_windows_on. Other builds use the vnc_auto icons,
            // and manual connections always get vnc_icon.
            if (!connection.getStatus().contains("online") && !connection.getStatus().contains("connected"))
            {
                if(AppUtils.isFileBrowserProduct()){
                    if(connection.getOS()==1)
                        return BitmapFactory.decodeResource(context.getResources(), R.drawable.fb_apple_off);
                    else
                        return BitmapFactory.decodeResource(context.getResources(), R.drawable.fb_windows_off);
                }else
                    return BitmapFactory.decodeResource(context.getResources(), R.drawable.vnc_autoff_icon);

            }
            else
            {
            	if(AppUtils.isFileBrowserProduct()){
            	    if(connection.getOS()==1)
                        return BitmapFactory.decodeResource(context.getResources(), R.drawable.fb_apple_on);
                    else
                        return BitmapFactory.decodeResource(context.getResources(), R.drawable.fb_windows_on);
                } else
            		return BitmapFactory.decodeResource(context.getResources(), R.drawable.vnc_auton_icon);
            }
        }
        else
        {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.vnc_icon);
        }
    }

}
