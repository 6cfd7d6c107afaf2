/*
 * Holds one View connection in memory for ViewDaoSQLiteImpl: save reads the name, broker fields,
 * resolution and keyboard layout from it, and createFromRow fills a new instance from a
 * view_connections row and its sorted_connections entry. The id chooses between insert and update
 * in save, where -1 (set by newImpl) means insert. sortId stays null until save assigns one at
 * insert or createFromRow finds a matching sort row.
 */
package com.welletro.filebrowserfull.view.data.sqlite;

import android.graphics.Rect;

import com.welletro.filebrowserfull.keyboard.KeyboardLocale;
import com.welletro.filebrowserfull.view.ViewConnection;

/**
 * A View connection as ViewDaoSQLiteImpl stores it in view_connections. A new object has a 0 x 0
 * resolution (automatic), the US keyboard and console 0.
 */
public class ViewConnectionSQLiteImpl implements ViewConnection {
	/**
	 * Row id in view_connections; -1 marks an object from newImpl, which save inserts and then
	 * replaces with the row id SQLite returned.
	 */
	private long id;
	/**
	 * Milliseconds since the epoch; save stamps System.currentTimeMillis on insert and writes this
	 * value back unchanged on update.
	 */
	private long creationDate;
	private String name;
	/**
	 * Written to and read from the integer ssl column as an int, not as a boolean.
	 */
	private int ssl;
	private String viewserver;
	private String viewport;
	private String viewuser;
	/**
	 * Kept in plain text here; ViewDaoSQLiteImpl encrypts it on save and decrypts it on read, and
	 * sets it to null when decryption fails.
	 */
	private String viewpassword;
	private String viewdomain;
	private String viewdesktop;
	/**
	 * Only width and height reach the database; createFromRow rebuilds the Rect at origin 0,0, so
	 * a stored 1280 x 800 comes back as Rect(0, 0, 1280, 800).
	 */
	private Rect resolution = new Rect();
	/**
	 * Keyboard layout id; a new object starts with the id of KeyboardLocale.US.
	 */
	private int kbLayout = KeyboardLocale.US.id;
	private int console;
	private String address;
	private String port;
	private String user;
	private String password;
	/**
	 * Boxed so that null means no sort position has been assigned or read yet.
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

	public int getSsl() {
		return ssl;
	}

	public void setSsl(int ssl) {
		this.ssl = ssl;
	}

	public String getViewserver() {
		return viewserver;
	}

	public void setViewserver(String viewserver) {
		this.viewserver = viewserver;
	}

	public String getViewport() {
		return viewport;
	}

	public void setViewport(String viewport) {
		this.viewport = viewport;
	}

	public String getViewuser() {
		return viewuser;
	}

	public void setViewuser(String viewuser) {
		this.viewuser = viewuser;
	}

	public String getViewpassword() {
		return viewpassword;
	}

	public void setViewpassword(String viewpassword) {
		this.viewpassword = viewpassword;
	}

	public String getViewdomain() {
		return viewdomain;
	}

	public void setViewdomain(String viewdomain) {
		this.viewdomain = viewdomain;
	}

	public String getViewdesktop() {
		return viewdesktop;
	}

	public void setViewdesktop(String viewdesktop) {
		this.viewdesktop = viewdesktop;
	}

	public Rect getResolution() {
		return resolution;
	}

	public void setResolution(Rect resolution) {
		this.resolution = resolution;
	}

	public int getKbLayout() {
		return kbLayout;
	}

	public void setKbLayout(int kbLayout) {
		this.kbLayout = kbLayout;
	}

	public int getConsole() {
		return console;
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

	/**
	 * Takes an int but stores into the boxed field, so once called getSortId never returns null
	 * again.
	 */
	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	public Integer getSortId() {
		return sortId;
	}

	@Override
	public String toString() {
		// Passwords are left out.
		return "id: " + id + ", name: " + name + ", viewserver: " + viewserver + ", viewport: "
				+ viewport + ", viewuser: " + viewuser + ", viewdomain: " + viewdomain
				+ ", viewdesktop: " + viewdesktop + ", ssl: " + ssl + ", address: " + address
				+ ", port: " + port;
	}
}
