/*
 * Sets out what each connection kind implements so ConnectionManager can delete, list, draw and
 * route connections without knowing the kind. Listing is split into all, automatic and manual
 * sets, and activity names are given for connect, create and edit screens.
 */
package com.welletro.filebrowserfull.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.welletro.filebrowserfull.Connection;

import java.util.List;

public abstract class ConnectionType {	

	public abstract void deleteAllConnections(final Context context)
			throws Exception;

	public abstract void deleteConnection(final Context context,
			final Connection connection) throws Exception;

	public abstract List<Connection> getAllAutomaticConnections(
			final Context context) throws Exception;

	public abstract List<Connection> getAllConnections(final Context context)
			throws Exception;

	public abstract List<Connection> getAllManualConnections(
			final Context context) throws Exception;

	public abstract Bitmap getIcon(Context context, Connection connection);
	
	public abstract String getConnectActivityName(boolean isAutomatic);
	
	public abstract String getCreateActivityName();
	
	public abstract String getEditActivityName(boolean isAutomatic);
	
}
