/*
 * Presents a VncConnection as a generic Connection for a list. Most getters forward to the wrapped
 * record, the type is fixed as vnc, and identity comes from a UID string fixed at construction.
 * hashCode and equals both use that UID, so two adapters over records with the same id and
 * automatic flag compare equal.
 */
package com.welletro.filebrowserfull.vnc;

import com.welletro.filebrowserfull.Connection;

public class VncConnectionListAdapter implements Connection {

	public static final String TYPE = "vnc";
	
	private VncConnection connection;
	private final String UID;
	
	public VncConnectionListAdapter (final VncConnection connection) {
		this.connection = connection;
		// The UID is built once from id, type and automatic flag; for example, id 12 with
		// automatic true gives 12vnctrue. A later setId on the record does not change it.
		this.UID = this.getId() + getType() + isAutomatic();
	}
	
	@Override
	public long getId() {
		return connection.getId();
	}
	
	@Override	
	public Long getCreationDate() {
		// The primitive long from the record is boxed into a Long here.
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
		return connection.getHost();
	}

	@Override
	public String listName() {
		// Falls back to the host when no nickname is set.
		return connection.getName() != null ? connection.getName() : connection.getHost();
	}
	
	@Override
	public boolean isAutomatic() {
		return connection.isAutomatic();
	}

	public VncConnection getConnection() {
		return connection;
	}
	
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

	@Override
	public int getOS() {
		return connection.getOs();
	}
	
	public String toString() {
	    String ID = "id: " + this.getId();
	    String nm = "name: " + this.getName();
	    String typ = "type: " + this.getType();
	    String lst = "list name: " + this.listName();
	    String auto = "automatic: " + this.isAutomatic();
	    String mac = "mac address: " + this.getMACAddress();
	    String stuts = "status: " + this.getStatus();
	    String id = "sortId: " + this.getSortId();
	    String joinedVal = ID + "," + nm + "," + typ + "," + lst + "," + auto + "," + mac + "," + stuts + "," + id;
		return joinedVal;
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
		// Any Connection with the same UID matches, whatever its class, and the type embedded in
		// the UID keeps kinds with different getType values apart.
		return o instanceof Connection && UID.equals(((Connection) o).getUID());
	}
}
