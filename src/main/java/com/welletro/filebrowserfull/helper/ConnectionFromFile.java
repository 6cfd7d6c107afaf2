/*
 * Holds one connection's settings as plain mutable fields and converts between connection kinds.
 * It is filled either from an RdpConnection or ViewConnection through a constructor, or field by
 * field through setters, then exported by toRdpConnection, toRdpTypeConnection, toVncConnection or
 * toViewConnection. Each export builds a new SQLite-backed object with id -1 and a display name
 * from listName or listViewName. The gateway credential getters depend on the
 * isUsingRdpCredentials flag, so set that flag before reading them or exporting.
 */
package com.welletro.filebrowserfull.helper;

import android.graphics.Rect;

import com.welletro.filebrowserfull.keyboard.KeyboardLocale;
import com.welletro.filebrowserfull.rdp.RdpConnection;
import com.welletro.filebrowserfull.rdp.data.sqlite.RdpConnectionSQLiteImpl;
import com.welletro.filebrowserfull.view.ViewConnection;
import com.welletro.filebrowserfull.view.data.sqlite.ViewConnectionSQLiteImpl;
import com.welletro.filebrowserfull.vnc.VncConnection;
import com.welletro.filebrowserfull.vnc.data.sqlite.VncConnectionSQLiteImpl;

public class ConnectionFromFile {

	/**
	 * Copied in by both constructors but never passed on: each export sets id -1 instead.
	 */
	private long id;

	private String address;

	/**
	 * The ViewConnection constructor sets this to null; only the RDP export reads it.
	 */
	private String MACAddress;
	/**
	 * Kept as text and handed unchanged to the RDP and VNC exports.
	 */
	private String port;
	private String user;
	private String password;
	private String name;
	private String domain;
	/**
	 * Width and height are the only resolution state; getResolution rebuilds a Rect from them.
	 */
	private int width;
	private int height;
	private int console;
	private long creationDate;
	private boolean automatic;

	/**
	 * Only stored and read back through getSave and setSave; no export uses it.
	 */
	private int save;

	private String rdgwHost;

	private String rdgwUser;

	private String rdgwPass;

	private String rdgwDomain;
	/**
	 * When true, getRdgwUsername, getRdgwPassword and getRdgwDomain return the main user, password
	 * and domain instead of the gateway fields.
	 */
	private boolean isUsingRdpCredentials;

	private String workingDir;
	private String alternateShell;

	/**
	 * These fields feed only toViewConnection and listViewName; the ViewConnection constructor
	 * leaves them unset and copies into the main fields instead.
	 */
	private String viewusername;
	private String viewpassword;
	private String viewdesktop;
	private String viewdomain;
	private String viewport;
	private String viewaddress;

	/**
	 * Set to KeyboardLocale.US.id only by the no-argument constructor; the other constructors
	 * overwrite it from their source connection.
	 */
	private int kblayout;

	/**
	 * Backs both setFileRedirection/getFileRedirection and setFrd/getFrd, so either pair reads and
	 * writes the same value.
	 */
	private int frd;
	private int nla;

	/**
	 * -1 marks these options as unset; none of them reach any export, and only wallpaper appears
	 * in toString.
	 */
	private int sound = -1;
	private int wallpaper = -1;
	private int winDragging = -1;
	private int menuAnimations = -1;
	private int theming = -1;
	private int fontsmoothing = -1;

	private int tapsound;
	private int autokeyboard;

	/**
	 * Only stored; no method here reads it to pick an export.
	 */
	private String connectionType;

	/**
	 * Inverted on export despite the getViewssl/setViewssl names: 1 gives ssl 0, and any other
	 * value, including the default 0, gives ssl 1.
	 */
	private int viewdisablessl;

	/**
	 * Explicit nulls and false match the field defaults, so kblayout is the only setting this
	 * constructor changes.
	 */
	public ConnectionFromFile() {
		address = null;
		MACAddress = null;
		port = null;
		user = null;
		password = null;
		name = null;
		domain = null;
		rdgwHost = null;
		rdgwUser = null;
		rdgwPass = null;
		rdgwDomain = null;
		automatic = false;
		viewusername = null;
		viewpassword = null;
		viewdesktop = null;
		viewdomain = null;
		viewport = null;
		viewaddress = null;

		kblayout = KeyboardLocale.US.id;
	}


	/**
	 * The gateway values stored are whatever the source's getters return, and the credentials flag
	 * is copied last alongside them.
	 */
	public ConnectionFromFile(RdpConnection conn) {

		setId(conn.getId());
		setAddress(conn.getAddress());
		setPort(conn.getPort());
		setUser(conn.getUser());
		setPassword(conn.getPassword());
		setDomain(conn.getDomain());
		setResolution( conn.getResolution());
		setName(conn.getName());
		setConsole(conn.getConsole());
		setCreationDate(conn.getCreationDate());
		setAutomatic(conn.isAutomatic());
		setMACAddress(conn.getMACAddress());
		setKblayout(conn.getKbLayout());
		setNla(conn.getNla());
		setFileRedirection(conn.getFileRedirection());
		setRdgwDomain(conn.getRdgwDomain());
		setRdgwUsername(conn.getRdgwUsername());
		setRdgwPassword(conn.getRdgwPassword());
		setRdgwHost(conn.getRdgwHost());
		setUsingRdpCredentials(conn.isUsingRdpCredentials());
	}

	/**
	 * Domain comes from getViewdomain, automatic is forced false and the MAC address cleared;
	 * gateway and view* fields stay unset, so toViewConnection on this object does not carry the
	 * source's view details.
	 */
	public ConnectionFromFile(ViewConnection conn) {

		setId(conn.getId());
		setAddress(conn.getAddress());
		setPort(conn.getPort());
		setUser(conn.getUser());
		setPassword(conn.getPassword());
		setResolution(conn.getResolution());
		setName(conn.getName());
		setConsole(conn.getConsole());
		setCreationDate(conn.getCreationDate());
		setAutomatic(false);
		setMACAddress(null);
		setDomain(conn.getViewdomain());
		setKblayout(conn.getKbLayout());
	}
	
	public void setFileRedirection(int fileReDirection) {
		frd = fileReDirection;
	}

	public int getFileRedirection() {
		return frd;
	}

	public int getNla() {
		return nla;
	}
	
	public void setNla(int nla) {
		this.nla = nla;
	}
	
	public int getSound() {
		return sound;
	}
	
	public void setSound(int sound) {
		this.sound = sound;
	}
	
	public int getWallpaper() {
		return wallpaper;
	}
	
	public void setWallpaper(int wallpaper) {
		this.wallpaper = wallpaper;
	}
	
	public int getWinDragging() {
		return winDragging;
	}
	
	public void setWinDragging(int winDragging) {
		this.winDragging = winDragging;
	}
	
	public int getMenuAnimations() {
		return menuAnimations;
	}
	
	public void setMenuAnimations(int menuAnimations) {
		this.menuAnimations = menuAnimations;
	}
	
	public int getTheming() {
		return theming;
	}
	
	public void setTheming(int theming) {
		this.theming = theming;
	}
	
	public int getFontsmoothing() {
		return fontsmoothing;
	}
	
	public void setFontsmoothing(int fontsmoothing) {
		this.fontsmoothing = fontsmoothing;
	}

	public int getTapsound() {
		return tapsound;
	}
	
	public void setTapsound(int tapsound) {
		this.tapsound = tapsound;
	}
	
	public int getAutokeyboard() {
		return autokeyboard;
	}
	
	public void setAutokeyboard(int autokeyboard) {
		this.autokeyboard = autokeyboard;
	}

	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public String getWorkingDir() {
		return workingDir;
	}
	
	public String getAlternateShell() {
		return alternateShell;
	}

	/**
	 * Carries only host, port, user, password, display name and creation date; domain, resolution
	 * and keyboard layout are dropped.
	 */
	public VncConnection toVncConnection() {
		VncConnectionSQLiteImpl conn = new VncConnectionSQLiteImpl();

		conn.setHost(getAddress());
		conn.setPort(getPort());
		conn.setUsername(getUser());
		conn.setPassword(getPassword());
		conn.setName(listName());
		conn.setCreationDate(getCreationDate());
		LogWrapper.e("Vnc connection NAME: " + listName());
		conn.setId(-1);

		return conn;
	}

	/**
	 * Wraps the result of toRdpConnection, so it gets the same id -1 and naming.
	 */
	public RdpTypeConnection toRdpTypeConnection() {
		RdpTypeConnection conn = new RdpTypeConnection(toRdpConnection());
		return conn;
	}

	/**
	 * Gateway values go through the get methods, so with isUsingRdpCredentials true the exported
	 * gateway user, password and domain equal the main ones.
	 */
	public RdpConnection toRdpConnection() {

		RdpConnectionSQLiteImpl conn = new RdpConnectionSQLiteImpl();
		
		conn.setAddress(getAddress());
		conn.setPort(getPort());
		conn.setUser(getUser());
		conn.setPassword(getPassword());
		conn.setResolution(getResolution());
		conn.setName(listName());
		conn.setConsole(getConsole());
		conn.setCreationDate(getCreationDate());
		conn.setMACAddress(getMACAddress());
		conn.setId(-1);
		conn.setDomain(getDomain());
		conn.setKbLayout(getKblayout());
		conn.setNla(getNla());
		conn.setFileRedirection(getFileRedirection());
		
		conn.setRdgwHost(getRdgwHost());
		conn.setRdgwDomain(getRdgwDomain());
		conn.setRdgwUsername(getRdgwUsername());
		conn.setRdgwPassword(getRdgwPassword());
		conn.enableRdpCredentials(isUsingRdpCredentials());

		return conn;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public int getKblayout() {
		return kblayout;
	}

	public void setKblayout(int kblayout) {
		this.kblayout = kblayout;
	}

	/**
	 * A new Rect at the origin each call, e.g. width 1280 and height 800 give Rect(0, 0, 1280,
	 * 800).
	 */
	public Rect getResolution() {
		return new Rect(0, 0, getWidth(), getHeight());
	}

	/**
	 * Only width and height are kept: Rect(10, 10, 110, 60) stores 100 by 50 and the offset is
	 * lost.
	 */
	public void setResolution(Rect resolution) {
		setWidth(resolution.width());
		setHeight(resolution.height());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getConsole() {
		return console;
	}

	public void setConsole(int console) {
		this.console = console;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public boolean isAutomatic() {
		return automatic;
	}

	public void setAutomatic(boolean automatic) {
		this.automatic = automatic;
	}

	public String getMACAddress() {
		return MACAddress;
	}

	public void setMACAddress(String mACAddress) {
		MACAddress = mACAddress;
	}

	@Override
	public String toString() {
		return "address: " + address + "port: " + port + " user: " + user
				+ " password: " + password + " domain: " + domain + " width: " + width + " height: " + height + " name: " + name + " macaddress; "
				+ MACAddress + " wallpaper " + wallpaper + " kblayout " + kblayout;
	}

	public int getSave() {
		return save;
	}

	public void setSave(int save) {
		this.save = save;
	}

	public String getRdgwHost() {
		return rdgwHost;
	}

	public void setRdgwHost(String val) {
		rdgwHost = val;
	}

	/**
	 * With the flag true and user "u1", this returns "u1" whatever rdgwUser holds; getRdgwUser
	 * reads the raw field instead.
	 */
	public String getRdgwUsername() {
		return isUsingRdpCredentials ? user : rdgwUser;
	}

	public void setRdgwUsername(String val) {
		rdgwUser = val;
	}

	public String getRdgwPassword() {
		return isUsingRdpCredentials ? password : rdgwPass;
	}

	public void setRdgwPassword(String val) {
		rdgwPass = val;
	}

	public String getRdgwDomain() {
		return isUsingRdpCredentials ? domain : rdgwDomain;
	}

	public void setRdgwDomain(String val) {
		rdgwDomain = val;
	}

	public void setUsingRdpCredentials(boolean val) {
		isUsingRdpCredentials = val;
	}

	public boolean isUsingRdpCredentials() {
		return isUsingRdpCredentials;
	}
	
	public int getFrd() {
		return frd;
	}
	
	public void setFrd(int frd) {
		this.frd = frd;
	}
	
	/**
	 * Returns the stored gateway user regardless of isUsingRdpCredentials, unlike getRdgwUsername.
	 */
	public String getRdgwUser() {
		return rdgwUser;
	}
	
	public void setRdgwUser(String rdgwUser) {
		this.rdgwUser = rdgwUser;
	}

	public String getRdgwPass() {
		return rdgwPass;
	}

	public void setRdgwPass(String rdgwPass) {
		this.rdgwPass = rdgwPass;
	}

	public String getViewusername() {
		return viewusername;
	}

	public void setViewusername(String viewusername) {
		this.viewusername = viewusername;
	}

	public String getViewpassword() {
		return viewpassword;
	}

	public void setViewpassword(String viewpassword) {
		this.viewpassword = viewpassword;
	}

	public String getViewdesktop() {
		return viewdesktop;
	}

	public void setViewdesktop(String viewdesktop) {
		this.viewdesktop = viewdesktop;
	}

	public String getViewdomain() {
		return viewdomain;
	}

	public void setViewdomain(String viewdomain) {
		this.viewdomain = viewdomain;
	}

	public String getViewport() {
		return viewport;
	}

	public void setViewport(String viewport) {
		this.viewport = viewport;
	}

	/**
	 * Reads only the view* fields and the ssl flag; the main address, user and password are not
	 * used here.
	 */
	public ViewConnection toViewConnection() {
		ViewConnectionSQLiteImpl conn = new ViewConnectionSQLiteImpl();

		conn.setViewdesktop(viewdesktop);
		conn.setViewdomain(viewdomain);
		conn.setViewport(viewport);
		conn.setViewserver(viewaddress);
		conn.setViewuser(viewusername);
		conn.setViewpassword(viewpassword);
		conn.setSsl(viewdisablessl != 1 ? 1 : 0);
		conn.setId(-1);
		conn.setName(listViewName());

		return conn;
	}

	public String getViewaddress() {
		return viewaddress;
	}

	public void setViewaddress(String viewaddress) {
		this.viewaddress = viewaddress;
	}


	public int getViewssl() {
		return viewdisablessl;
	}


	public void setViewssl(int viewssl) {
		this.viewdisablessl = viewssl;
	}

	public String listName(){
		String name;

		if (getName() == null || getName().trim().equals("")) {
			StringBuilder builder = new StringBuilder();

			if (getUser() != null) {
				builder.append(getUser());
				builder.append("@");
			}

			builder.append(getAddress());

			name = builder.toString();
		} else {
			LogWrapper.e("found name: " + getName());
			name = getName();
		}
		return name;
	}

	public String listViewName(){
		String name;

		if (getName() == null || getName().trim().equals("")) {
			StringBuilder builder = new StringBuilder();

			if (getViewusername() != null) {
				builder.append(getViewusername());
				builder.append("@");
			}

			builder.append(getViewaddress());

			name = builder.toString();
		} else {
			LogWrapper.e("found name: " + getName());
			name = getName();
		}
		return name;
	}


	public String getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}
	

}
