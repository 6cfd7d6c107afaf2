package com.welletro.filebrowserfull.rdp;

import com.welletro.filebrowserfull.Connection;

/**
 * Adapts an RdpConnection to the Connection list type. Identity comes from UID, not from the
 * wrapped object.
 */
public class RdpConnectionListAdapter implements Connection {

	public static final String TYPE = "rdp";

	private RdpConnection connection;
	private final String UID;

	public RdpConnectionListAdapter(final RdpConnection connection) {
		this.connection = connection;
		// Built once here, e.g. "5rdptrue"; a later setId on the wrapped connection does not change it.
		this.UID = this.getId() + getType() + isAutomatic();
	}

	@Override
	public long getId() {
		return connection.getId();
	}

	@Override
	public Long getCreationDate() {
		return connection.getCreationDate();
	}

	@Override
	public String getName() {
		return connection.getName();
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getAddress() {
		return connection.getAddress();
	}

	@Override
	public String listName() {
		// Falls back to the address when no name is set.
		return connection.getName() != null ? connection.getName() : connection.getAddress();
	}

	@Override
	public boolean isAutomatic() {
		return connection.isAutomatic();
	}

	public RdpConnection getConnection() {
		return connection;
	}

	@Override
	public String getMACAddress() {
		return connection.getMACAddress();
	}

	@Override
	public String getStatus() {
		return connection.getStatus();
	}

	@Override
	public String getVersion() {
		return connection.getVersion();
	}

	/**
	 * RDP hosts are Windows computers (OS code 0).
	 */
	@Override
	public int getOS() {
		return 0;
	}

	public String toString() {
		return "id: " + getId() + ",name: " + getName() + ",type: " + getType() + ",list name: " + listName()
				+ ",automatic: " + isAutomatic() + ",mac address: " + getMACAddress() + ",status: " + getStatus()
				+ ",sortId: " + getSortId();
	}

	@Override
	public Integer getSortId() {
		return connection.getSortId();
	}

	@Override
	public String getUID() {
		return UID;
	}

	@Override
	public int hashCode() {
		return UID.hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof Connection && UID.equals(((Connection) o).getUID());
	}
}
