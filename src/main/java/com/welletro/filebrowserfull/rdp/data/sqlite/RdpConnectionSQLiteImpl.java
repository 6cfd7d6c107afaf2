/*
 * Holds one manual RDP connection as a plain mutable bean with no validation in any setter.
 * RdpDaoSQLiteImpl.createFromRow fills it from a table row, and save reads it back through the
 * RdpConnection getters. The id value tells save whether to insert or update, and the sort id
 * comes from a separate sorted_connections row.
 */
package com.welletro.filebrowserfull.rdp.data.sqlite;

import android.graphics.Rect;

import com.welletro.filebrowserfull.keyboard.KeyboardLocale;
import com.welletro.filebrowserfull.rdp.RdpConnection;

/**
 * A manual RDP connection, as RdpDaoSQLiteImpl stores it in rdp_connections. MAC, status and
 * version are kept only in memory. A new object has a 0 x 0 resolution (automatic) and the US
 * keyboard.
 */
public class RdpConnectionSQLiteImpl implements RdpConnection {
	/**
	 * Holds the rdp_connections row id, or -1 from newImpl until save inserts the row and stores
	 * the value returned by insert.
	 */
	private long id;
	/**
	 * Milliseconds since the epoch. save sets this from System.currentTimeMillis on insert and
	 * writes the held value back unchanged on every update.
	 */
	private long creationDate;
	private String name;
	private String address;
	private String port;
	private String user;
	private String password;
	private String domain;
	/**
	 * Only the size survives storage: save writes width() and height(), and createFromRow rebuilds
	 * the Rect at origin 0,0. For example, Rect(10, 20, 1034, 788) comes back as Rect(0, 0, 1024,
	 * 768).
	 */
	private Rect resolution = new Rect();
	/**
	 * Stored as an integer column exactly as set, so any int value persists.
	 */
	private int console;
	private int kbLayout = KeyboardLocale.US.id;
	private int nla;
	private int fileRedirection;
	private String rdgwId;
	private String rdgwHost;
	private String rdgwUsername;
	private String rdgwPassword;
	private String rdgwDomain;
	/**
	 * Stored as 1 or 0. On reading, only 1 counts as true.
	 */
	private boolean usingRdpCredentials;
	private String macAddress;
	/**
	 * Starts as an empty string, so toString prints nothing rather than "null" for a connection
	 * whose status was never set.
	 */
	private String status = "";
	private String version;
	/**
	 * Boxed so that it can stay null until save inserts the row or createFromRow finds a matching
	 * sorted_connections row.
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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public Rect getResolution() {
		return resolution;
	}

	public void setResolution(Rect resolution) {
		this.resolution = resolution;
	}

	public int getConsole() {
		return console;
	}

	public void setConsole(int console) {
		this.console = console;
	}

	public int getKbLayout() {
		return kbLayout;
	}

	public void setKbLayout(int kbLayout) {
		this.kbLayout = kbLayout;
	}

	public int getNla() {
		return nla;
	}

	public void setNla(int nla) {
		this.nla = nla;
	}

	public int getFileRedirection() {
		return fileRedirection;
	}

	public void setFileRedirection(int fileRedirection) {
		this.fileRedirection = fileRedirection;
	}

	public void setRdgwId(String rdgwId) {
		this.rdgwId = rdgwId;
	}

	public String getRdgwHost() {
		return rdgwHost;
	}

	public void setRdgwHost(String rdgwHost) {
		this.rdgwHost = rdgwHost;
	}

	public String getRdgwUsername() {
		return rdgwUsername;
	}

	public void setRdgwUsername(String rdgwUsername) {
		this.rdgwUsername = rdgwUsername;
	}

	public String getRdgwPassword() {
		return rdgwPassword;
	}

	public void setRdgwPassword(String rdgwPassword) {
		this.rdgwPassword = rdgwPassword;
	}

	public String getRdgwDomain() {
		return rdgwDomain;
	}

	public void setRdgwDomain(String rdgwDomain) {
		this.rdgwDomain = rdgwDomain;
	}

	public boolean isUsingRdpCredentials() {
		return usingRdpCredentials;
	}

	/**
	 * This is the setter for usingRdpCredentials, under a different name.
	 */
	public void enableRdpCredentials(boolean enable) {
		this.usingRdpCredentials = enable;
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

	/**
	 * Takes a primitive int, which is boxed into the Integer field, so this setter can never clear
	 * the value back to null.
	 */
	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	public Integer getSortId() {
		return sortId;
	}

	/**
	 * Manual connections only; RdpConnectionMemoryImpl answers true.
	 */
	public boolean isAutomatic() {
		return false;
	}

	@Override
	public String toString() {
		// Passwords are left out.
		return "id: " + id + ", name: " + name + ", address: " + address + ", port: " + port
				+ ", user: " + user + ", domain: " + domain + ", mac: " + macAddress
				+ ", status: " + status + ", automatic: " + isAutomatic();
	}
}
