/*
 * Carries the settings of one RDP connection as plain fields and moves them between an
 * RdpConnection or ViewConnection and a new RdpConnectionSQLiteImpl. The two constructors copy
 * values in and toRdpConnection copies them back out, each through the same getters and setters.
 * The gateway credentials depend on isUsingRdpCredentials: while it is set, the gateway getters
 * answer with the main user, password and domain. setResolution keeps width and height in step
 * with the resolution rectangle it stores.
 */
package com.welletro.filebrowserfull.helper;

import android.graphics.Rect;

import com.welletro.filebrowserfull.keyboard.KeyboardLocale;
import com.welletro.filebrowserfull.rdp.RdpConnection;
import com.welletro.filebrowserfull.rdp.data.sqlite.RdpConnectionSQLiteImpl;
import com.welletro.filebrowserfull.view.ViewConnection;

public class RdpTypeConnection {

    private long id;
    private String address;
    private String port;
    private String user;
    private String domain;
    private String password;
    private Rect resolution;
    /**
     * Height and width are filled from the rectangle by setResolution, but setHeight and setWidth
     * can change them alone, so they may no longer match resolution.
     */
    private int height;
    private int width;
    private String name;
    private int console;
    private long creationDate;
    /**
     * Stays false after the no-argument constructor and the ViewConnection constructor; only the
     * RdpConnection constructor or setAutomatic changes it.
     */
    private boolean automatic;
    private String MACAddress;
    private int kblayout;
    private int nla;
    private String workingDir;
    private String alternateShell;
    private int frd;
    private int save;
    private String rdgwHost;
    private String rdgwUser;
    private String rdgwPass;
    private String rdgwDomain;
    /**
     * When true, getRdgwUsername, getRdgwPassword and getRdgwDomain return user, password and
     * domain, while rdgwUser, rdgwPass and rdgwDomain keep their own values for when it is
     * cleared.
     */
    private boolean isUsingRdpCredentials;
    
    
    
    public void setFileRedirection(int fileReDirection) {
		this.frd = fileReDirection;
	}

	public int getFileRedirection() {
		return this.frd;
	}
	
	public int getNla() {
		return nla;
	}

	public void setNla(int nla) {
		this.nla = nla;
	}

	/**
	 * These display and input options are set only through their own setters; neither constructor
	 * nor toRdpConnection copies them, so they stay 0 unless set directly.
	 */
	private int sound;
	private int wallpaper;
	private int winDragging;
	private int menuAnimations;
	private int theming;
	private int fontsmoothing;
	private int tapsound;
	private int autokeyboard;
	
	
	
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

	

    /**
     * Starts with the US keyboard layout and no resolution, so getResolution returns null until
     * setResolution is called.
     */
    public RdpTypeConnection() {
    	this.automatic = false;
    	this.kblayout = KeyboardLocale.US.id;
    }
    
    /**
     * conn.getResolution() must not be null, because setResolution reads its height and width.
     * sound, save, workingDir, alternateShell and the other display options are not copied.
     */
    public RdpTypeConnection(RdpConnection conn) {
        this.setId(conn.getId());
        this.setAddress(conn.getAddress());
        this.setPort(conn.getPort());
        this.setUser(conn.getUser());
        this.setPassword(conn.getPassword());
        this.setDomain(conn.getDomain());
        this.setResolution(conn.getResolution());
        this.setName(conn.getName());
        this.setConsole(conn.getConsole());
        this.setCreationDate(conn.getCreationDate());
        this.setAutomatic(conn.isAutomatic());
        this.setMACAddress(conn.getMACAddress());
        this.setKblayout(conn.getKbLayout());
        this.setNla(conn.getNla());
        this.setFileRedirection(conn.getFileRedirection());
        this.setRdgwDomain(conn.getRdgwDomain());
        this.setRdgwUsername(conn.getRdgwUsername());
        this.setRdgwPassword(conn.getRdgwPassword());
        this.setRdgwHost(conn.getRdgwHost());
        this.setUsingRdpCredentials(conn.isUsingRdpCredentials());
    }

    /**
     * The gateway values are read through this object's getters, so they are already resolved. For
     * example, with isUsingRdpCredentials true and user "u1", the copy's gateway user name is "u1"
     * whatever rdgwUser holds. The automatic flag is not copied.
     */
    public RdpConnection toRdpConnection() {
        RdpConnectionSQLiteImpl conn = new RdpConnectionSQLiteImpl();
        conn.setId(this.getId());
        conn.setAddress(this.getAddress());
        conn.setPort(this.getPort());
        conn.setUser(this.getUser());
        conn.setPassword(this.getPassword());
        conn.setResolution(this.getResolution());
        conn.setName(this.getName());
        conn.setConsole(this.getConsole());
        conn.setCreationDate(this.getCreationDate());
        conn.setMACAddress(this.getMACAddress());
        // This overwrites the id set a few lines above, so the returned connection always carries
        // id -1.
        conn.setId(-1L);
        conn.setDomain(this.getDomain());
        conn.setKbLayout(this.getKblayout());
        conn.setNla(this.getNla());
        conn.setFileRedirection(this.getFileRedirection());
        conn.setRdgwHost(this.getRdgwHost());
        conn.setRdgwDomain(this.getRdgwDomain());
        conn.setRdgwUsername(this.getRdgwUsername());
        conn.setRdgwPassword(this.getRdgwPassword());
        // Passes the flag on as well, so the copy also knows the gateway values came from the main
        // credentials.
        conn.enableRdpCredentials(this.isUsingRdpCredentials());
        return conn;
    }
    
    /**
     * A view connection carries no MAC address and is never automatic. nla, file redirection and
     * the gateway fields are not copied, so they keep their defaults of 0, null and false.
     * conn.getResolution() must not be null.
     */
    public RdpTypeConnection(ViewConnection conn) {
        this.setId(conn.getId());
        this.setAddress(conn.getAddress());
        this.setPort(conn.getPort());
        this.setUser(conn.getUser());
        this.setPassword(conn.getPassword());
        this.setResolution(conn.getResolution());
        this.setName(conn.getName());
        this.setConsole(conn.getConsole());
        this.setCreationDate(conn.getCreationDate());
        this.setAutomatic(false);
        this.setMACAddress(null);
        this.setDomain(conn.getViewdomain());
        this.setKblayout(conn.getKbLayout());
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

    public Rect getResolution() {
        return resolution;
    }

    /**
     * Stores the same Rect object rather than a copy, and takes width and height from it once. For
     * example, Rect(0, 0, 1024, 768) gives width 1024 and height 768. If the caller changes the
     * Rect later, resolution changes with it but width and height do not. A null rect throws
     * before any field is assigned.
     */
    public void setResolution(Rect rect) {
        this.height = rect.height();
        this.width = rect.width();
        this.resolution = rect;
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

    public void setMACAddress(String macAddress) {
        this.MACAddress = macAddress;
    }

    /**
     * Includes the address, port, user, password, domain, size, name, MAC address, working
     * directory and shell. It leaves out the gateway fields and the option flags.
     */
    @Override
    public String toString() {
		return "address: " + address +
			   "port: " + port +
			   " user: " + user +
			   " password: " + password +
			   " domain: " + domain +
			   " width: " + width +
			   " height: "+ height +
			   " name: " + name +
			   " macaddress: " + MACAddress +
			   " workingDir: " + workingDir +
			   " alternateShell: " + alternateShell;
    }

	/**
	 * Neither constructor nor toRdpConnection reads or writes this value.
	 */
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
		this.rdgwHost = val;
	}

	/**
	 * The result depends on the flag at the time of the call. With the flag cleared, it returns
	 * whatever setRdgwUsername stored last.
	 */
	public String getRdgwUsername() {
		return isUsingRdpCredentials ? getUser() : rdgwUser;
	}

	/**
	 * The value is stored even while isUsingRdpCredentials is true. It is only returned again once
	 * the flag is cleared.
	 */
	public void setRdgwUsername(String val) {
		this.rdgwUser = val;
	}

	/**
	 * Follows the same rule as getRdgwUsername, using password and rdgwPass.
	 */
	public String getRdgwPassword() {
		return isUsingRdpCredentials ? getPassword() : rdgwPass;
	}

	public void setRdgwPassword(String val) {
		this.rdgwPass = val;
	}

	/**
	 * Follows the same rule as getRdgwUsername, using domain and rdgwDomain.
	 */
	public String getRdgwDomain() {
		return isUsingRdpCredentials ? getDomain() : rdgwDomain;
	}

	public void setRdgwDomain(String val) {
		this.rdgwDomain = val;
	}

	/**
	 * Changing the flag affects all three gateway getters at once, and no stored value is lost.
	 */
	public void setUsingRdpCredentials(boolean val) {
		this.isUsingRdpCredentials = val;
	}

	public boolean isUsingRdpCredentials() {
		return isUsingRdpCredentials;
	}

	/**
	 * The working directory and alternate shell appear only in toString. No conversion copies
	 * them.
	 */
	public void setWorkingDir( String workingDir ) {
		this.workingDir = workingDir;
	}

	public String getWorkingDir() {
		return workingDir;
	}

	public void setAlternateShell( String alternateShell ) {
		this.alternateShell = alternateShell;
	}

	public String getAlternateShell() {
		return alternateShell;
	}
}
