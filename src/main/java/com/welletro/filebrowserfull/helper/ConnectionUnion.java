/*
 * Flattens an RDP, VNC or view connection into one object holding the union of their fields, and
 * exports it as a JSONObject. Each static factory copies what its source type offers, turns null
 * strings into empty ones and sets the type code. toJsonObject then writes the fields under fixed
 * keys. Fields a source doesn't supply stay null, and ownerId stays null unless setOwnerId is
 * called.
 */
package com.welletro.filebrowserfull.helper;

import android.graphics.Rect;

import com.welletro.filebrowserfull.rdp.RdpConnection;
import com.welletro.filebrowserfull.view.ViewConnection;
import com.welletro.filebrowserfull.vnc.VncConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionUnion
{
	// Holds the three types of connections in one.
	private static final int VIEW_CONNECTION = 0;
	private static final int RDP_CONNECTION = 1;
	private static final int VNC_CONNECTION = 2;

	/**
	 * No factory sets this, so it stays null, and is left out of the JSON, until setOwnerId is
	 * called.
	 */
	private Long ownerId;

	/**
	 * The factories store 0 (view), 1 (RDP) or 2 (VNC) here; a bare instance leaves it null.
	 */
	private Integer type;
	private String host;
	private Integer port;
	private String name;
	private String username;
	private String password;
	private String vmwaredomain;
	private String vmwaredesktop;
	private Integer sslOn;
	private String domain; // Rdp only
	private Integer nla; // Rdp only
	private String rdgwHost; // Rdp only
	private Integer console;
	private Integer keyboardlayout;
	private Rect resolution;
	private Integer operatingsystem; // Vnc only
	private String macaddress;
	/**
	 * No factory sets these display and feature flags, so they stay null unless a caller sets
	 * them.
	 */
	private Integer sound;
	private Integer wallpaper;
	private Integer windowsdrag;
	private Integer menuanimation;
	private Integer themes;
	private Integer highqualityfonts;
	private Integer acceptcertificates;

	public Long getOwnerId()
	{
		return ownerId;
	}

	public void setOwnerId(Long ownerId)
	{
		this.ownerId = ownerId;
	}

	public Integer getType()
	{
		return type;
	}

	public void setType(Integer type)
	{
		this.type = type;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getVmwaredomain()
	{
		return vmwaredomain;
	}

	public void setVmwaredomain(String vmwaredomain)
	{
		this.vmwaredomain = vmwaredomain;
	}

	public String getVmwaredesktop()
	{
		return vmwaredesktop;
	}

	public void setVmwaredesktop(String vmwaredesktop)
	{
		this.vmwaredesktop = vmwaredesktop;
	}

	public Integer getSslOn()
	{
		return sslOn;
	}

	public void setSslOn(Integer sslOn)
	{
		this.sslOn = sslOn;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public Integer getNla()
	{
		return nla;
	}

	public void setNla(Integer nla)
	{
		this.nla = nla;
	}

	public String getRDGatewayHost()
	{
		return rdgwHost;
	}

	public void setRDGatewayHost(String rdgw)
	{
		this.rdgwHost = rdgw;
	}

	public Integer getConsole()
	{
		return console;
	}

	public void setConsole(Integer console)
	{
		this.console = console;
	}

	public Integer getKeyboardlayout()
	{
		return keyboardlayout;
	}

	public void setKeyboardlayout(Integer keyboardlayout)
	{
		this.keyboardlayout = keyboardlayout;
	}

	public Rect getResolution()
	{
		return resolution;
	}

	public void setResolution(Rect resolution)
	{
		this.resolution = resolution;
	}

	public Integer getOperatingsystem()
	{
		return operatingsystem;
	}

	public void setOperatingsystem(Integer operatingsystem)
	{
		this.operatingsystem = operatingsystem;
	}

	public String getMacaddress()
	{
		return macaddress;
	}

	public void setMacaddress(String macaddress)
	{
		this.macaddress = macaddress;
	}

	public Integer getSound()
	{
		return sound;
	}

	public void setSound(Integer sound)
	{
		this.sound = sound;
	}

	public Integer getWallpaper()
	{
		return wallpaper;
	}

	public void setWallpaper(Integer wallpaper)
	{
		this.wallpaper = wallpaper;
	}

	public Integer getWindowsdrag()
	{
		return windowsdrag;
	}

	public void setWindowsdrag(Integer windowsdrag)
	{
		this.windowsdrag = windowsdrag;
	}

	public Integer getMenuanimation()
	{
		return menuanimation;
	}

	public void setMenuanimation(Integer menuanimation)
	{
		this.menuanimation = menuanimation;
	}

	public Integer getThemes()
	{
		return themes;
	}

	public void setThemes(Integer themes)
	{
		this.themes = themes;
	}

	public Integer getHighqualityfonts()
	{
		return highqualityfonts;
	}

	public void setHighqualityfonts(Integer highqualityfonts)
	{
		this.highqualityfonts = highqualityfonts;
	}

	public Integer getAcceptcertificates()
	{
		return acceptcertificates;
	}

	public void setAcceptcertificates(Integer acceptcertificates)
	{
		this.acceptcertificates = acceptcertificates;
	}

	public Integer getPort()
	{
		return port;
	}

	public void setPort(Integer port)
	{
		this.port = port;
	}

	/**
	 * String getters that return null become "", while console, keyboard layout, NLA and
	 * resolution pass through as they are and may be null.
	 */
	public static ConnectionUnion ConnectionUnionFromRdpConnection(RdpConnection connection)
	{
		ConnectionUnion con = new ConnectionUnion();
		con.setType(RDP_CONNECTION);
		con.setName(connection.getName() != null? connection.getName() : "");
		con.setHost(connection.getAddress() != null? connection.getAddress() : "");
		con.setConsole(connection.getConsole());
		con.setDomain(connection.getDomain() != null? connection.getDomain() : "");
		con.setKeyboardlayout(connection.getKbLayout());
		con.setMacaddress(connection.getMACAddress() != null? connection.getMACAddress() : "");
		con.setNla(connection.getNla());
		con.setPassword(connection.getPassword() != null? connection.getPassword() : "");
		// getPort yields a string that is parsed as decimal, with null mapped to "0". For example,
		// "3389" gives 3389, while "" or "abc" throws NumberFormatException out of the factory.
		con.setPort(new Integer(connection.getPort() != null? connection.getPort() : "0"));
		con.setResolution(connection.getResolution());
		con.setRDGatewayHost( connection.getRdgwHost() != null? connection.getRdgwHost() : "");
		con.setUsername(connection.getUser() != null? connection.getUser() : "");
		return con;
	}

	/**
	 * Console, domain, NLA and keyboard layout stay null, and resolution becomes a fresh Rect, so
	 * the export reports width 0 and height 0.
	 */
	public static ConnectionUnion ConnectionUnionFromVncConnection(VncConnection connection)
	{
		ConnectionUnion con = new ConnectionUnion();
		con.setType(VNC_CONNECTION);
		con.setName(connection.getName() != null? connection.getName() : "");
		con.setHost(connection.getHost() != null? connection.getHost() : "");
		con.setMacaddress(connection.getMACAddress() != null? connection.getMACAddress() : "");
		con.setPassword(connection.getPassword() != null? connection.getPassword() : "");
		con.setPort(new Integer(connection.getPort() != null? connection.getPort() : "0"));
		con.setResolution(new Rect());
		con.setUsername(connection.getUsername() != null? connection.getUsername() : "");
		con.setOperatingsystem(connection.getOs());
		return con;
	}

	/**
	 * The view-specific getters (viewpassword, viewuser, viewport) fill the shared password,
	 * username and port fields, so only the type code tells these apart from RDP values in the
	 * export.
	 */
	public static ConnectionUnion ConnectionUnionFromViewConnection(ViewConnection connection)
	{
		ConnectionUnion con = new ConnectionUnion();
		con.setType(VIEW_CONNECTION);
		con.setName(connection.getName() != null? connection.getName() : "");
		con.setHost(connection.getAddress() != null? connection.getAddress() : "");
		con.setConsole(connection.getConsole());
		con.setVmwaredomain(connection.getViewdomain() != null? connection.getViewdomain() : "");
		con.setVmwaredesktop(connection.getViewdesktop() != null? connection.getViewdesktop() : "");
		con.setKeyboardlayout(connection.getKbLayout());
		con.setPassword(connection.getViewpassword() != null? connection.getViewpassword() : "");
		// Follows the same parse rule as the RDP port: null becomes 0 and non-numeric text throws.
		con.setPort(new Integer(connection.getViewport() != null? connection.getViewport() : "0"));
		con.setResolution(connection.getResolution());
		con.setUsername(connection.getViewuser() != null? connection.getViewuser() : "");
		return con;
	}

	/**
	 * Builds the export one key at a time. In org.json, put with a null value removes that key, so
	 * unset fields are absent rather than JSON null. The gateway host goes out under "tsgw".
	 */
	public JSONObject toJsonObject() throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("host", this.host);
		o.put("name", this.name);
		o.put("ownerid", this.ownerId);
		o.put("type", this.type);
		o.put("username", this.username);
		o.put("password", this.password);
		o.put("vmwaredomain", this.vmwaredomain);
		o.put("vmwaredesktop", this.vmwaredesktop);
		o.put("sslOn", this.sslOn);
		o.put("domain", this.domain);
		o.put("nla", this.nla);
		o.put("tsgw", this.rdgwHost);
		o.put("console", this.console);
		o.put("resolution", 0); // Don't have this
		o.put("keyboardlayout", this.keyboardlayout);
		o.put("operatingsystem", this.operatingsystem);
		o.put("macaddress", this.macaddress);
		o.put("sound", this.sound);
		o.put("wallpaper", this.wallpaper);
		o.put("windowsdrag", this.windowsdrag);
		o.put("menuanimation", this.menuanimation);
		o.put("themes", this.themes);
		o.put("highqualityfonts", this.highqualityfonts);
		o.put("acceptcertificates", this.acceptcertificates);
		// width() is right minus left and height() is bottom minus top, so resolution must be
		// non-null before this method is called.
		o.put("width", this.resolution.width());
		o.put("height", this.resolution.height());
		return o;
	}
}
