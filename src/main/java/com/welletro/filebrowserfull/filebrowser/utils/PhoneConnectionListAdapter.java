/*
 * A fixed Connection for the local device: id -1, type and address "local", status "online", OS 3,
 * always automatic. Only the name and sortId can change. Equality and hashing go through a UID
 * that is built once from the constant getters.
 */
package com.welletro.filebrowserfull.filebrowser.utils;

import com.welletro.filebrowserfull.Connection;

public class PhoneConnectionListAdapter implements Connection {

	public static final String TYPE = "local";
    private String name = "My Device";
    private Integer sortId = 0;
    /**
     * Field initializers run in order, and these getters return constants, so UID is "-1" +
     * "local" + "true" = "-1localtrue" for every instance. Every instance is therefore equal to
     * every other one and has the same hash.
     */
    private final String UID = getId() + getType() + isAutomatic();

    public PhoneConnectionListAdapter() {}

	@Override
	public long getId() {
		return -1;
	}
	
	@Override 
	public Long getCreationDate() {
		return 0L;
	}
	
	public void setName(String val) {
		this.name = val;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String listName() {
		return name;
	}
	
	@Override
	public boolean isAutomatic() {
		return true;
	}

	@Override
	public String getMACAddress() {
		return "local";
	}
	
    @Override
	public boolean equals(Object o) {
		// Matches any Connection whose UID is "-1localtrue", whatever its name or sortId.
		return o instanceof Connection && UID.equals(((Connection) o).getUID());
    }

    @Override
    public int hashCode() {
    	return UID.hashCode();
    }
    
	@Override
	public String getStatus() {
		return "online";
	}
	
	@Override
	public int getOS() {
		return 3;
	}
	

	@Override
	public String getAddress() {
		return "local";
	}

	@Override
	public Integer getSortId() {
		return sortId;
	}

	/**
	 * Takes an int that is boxed into the Integer field, so getSortId never returns null.
	 */
	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public String getUID() {
		return UID;
	}
	
	@Override
	public String toString() {
		String str = "id: " + getId();
		str += ", " + "name: " + listName();
		str += ", " + "address:" + getAddress();
		str += ", " + "status: " + getStatus();
		str += ", " + "sortId: " + getSortId();
		str += ", " + "os:" + getOS();
		str += ", " + "type: " + getType();
		return str;
	}
}
