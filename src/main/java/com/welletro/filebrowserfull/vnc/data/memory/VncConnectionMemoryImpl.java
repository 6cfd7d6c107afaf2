package com.welletro.filebrowserfull.vnc.data.memory;

import com.welletro.filebrowserfull.vnc.data.sqlite.VncConnectionSQLiteImpl;

/**
 * An automatic (discovered) VNC connection, as VncDaoMemoryImpl stores it in
 * automatic_vnc_connections. Same fields as a manual one; only isAutomatic differs.
 */
public class VncConnectionMemoryImpl extends VncConnectionSQLiteImpl {

	@Override
	public boolean isAutomatic() {
		return true;
	}
}
