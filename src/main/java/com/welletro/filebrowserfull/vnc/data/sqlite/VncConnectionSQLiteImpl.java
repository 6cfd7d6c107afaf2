/*
 * Holds one VNC connection's fields for the VNC data stores; every member is plain get/set state.
 * status starts as an empty string, the other strings start null and sortId stays null until
 * setSortId is called. isAutomatic returns false here, VncConnectionMemoryImpl overrides it to
 * return true, and toString reports that flag.
 */
package com.welletro.filebrowserfull.vnc.data.sqlite;

import com.welletro.filebrowserfull.vnc.VncConnection;

/**
 * A manual VNC connection, as VncDaoSQLiteImpl stores it in vnc_connections. MAC, status and
 * version are kept only in memory.
 */
public class VncConnectionSQLiteImpl implements VncConnection {
	private long id;
	private long creationDate;
	private String name;
	/**
	 * Operating system as the editor's spinner position; the editor test selects position 1 and
	 * finds 1 saved.
	 */
	private int os;
	private String host;
	private String port;
	private String username;
	private String password;
	private String macAddress;
	/**
	 * Starts empty rather than null, so toString shows an empty status for a new object.
	 */
	private String status = "";
	private String version;
	/**
	 * Boxed so null means no sort position has been set; setSortId takes an int, so after it is
	 * called this is never null.
	 */
	private Integer sortId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOs() {
		return os;
	}

	public void setOs(int os) {
		this.os = os;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMACAddress() {
		return macAddress;
	}

	public void setMACAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	public Integer getSortId() {
		return sortId;
	}

	/**
	 * Manual connections only; VncConnectionMemoryImpl answers true.
	 */
	public boolean isAutomatic() {
		return false;
	}

	@Override
	public String toString() {
		// The password is left out.
		return "id: " + id + ", name: " + name + ", host: " + host + ", port: " + port
				+ ", username: " + username + ", mac: " + macAddress + ", status: " + status
				+ ", automatic: " + isAutomatic();
	}
}
