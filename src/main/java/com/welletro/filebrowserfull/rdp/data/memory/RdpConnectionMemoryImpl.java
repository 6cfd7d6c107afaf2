package com.welletro.filebrowserfull.rdp.data.memory;

import com.welletro.filebrowserfull.rdp.data.sqlite.RdpConnectionSQLiteImpl;

/**
 * An automatic (discovered) RDP connection, as RdpDaoMemoryImpl stores it in
 * automatic_rdp_connections. Same fields as a manual one; only isAutomatic differs.
 */
public class RdpConnectionMemoryImpl extends RdpConnectionSQLiteImpl {

	@Override
	public boolean isAutomatic() {
		return true;
	}
}
