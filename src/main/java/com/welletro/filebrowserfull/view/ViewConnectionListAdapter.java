package com.welletro.filebrowserfull.view;

import com.welletro.filebrowserfull.Connection;

/**
 * Adapts a ViewConnection (a VMware View broker entry, always entered by hand) to the Connection
 * list type. Identity comes from UID, not from the wrapped object.
 */
public class ViewConnectionListAdapter implements Connection {

	public static final String TYPE = "view";

	private ViewConnection connection;
	private final String UID;

	public ViewConnectionListAdapter(final ViewConnection connection) {
		this.connection = connection;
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

	/**
	 * The broker the connection logs in to.
	 */
	@Override
	public String getAddress() {
		return connection.getViewserver();
	}

	@Override
	public String listName() {
		// Falls back to the broker when no name is set.
		return connection.getName() != null ? connection.getName() : connection.getViewserver();
	}

	/**
	 * View connections are never discovered.
	 */
	@Override
	public boolean isAutomatic() {
		return false;
	}

	public ViewConnection getConnection() {
		return connection;
	}

	/**
	 * Only discovered computers have a MAC address, a presence status and a companion version;
	 * the lists read a status of every row, so a broker entry has an empty one.
	 */
	@Override
	public String getMACAddress() {
		return null;
	}

	@Override
	public String getStatus() {
		return "";
	}

	@Override
	public String getVersion() {
		return null;
	}

	/**
	 * View desktops are Windows desktops (OS code 0).
	 */
	@Override
	public int getOS() {
		return 0;
	}

	public String toString() {
		return "id: " + getId() + ",name: " + getName() + ",type: " + getType() + ",list name: " + listName()
				+ ",automatic: " + isAutomatic() + ",sortId: " + getSortId();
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
