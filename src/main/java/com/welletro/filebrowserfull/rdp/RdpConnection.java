package com.welletro.filebrowserfull.rdp;

import android.graphics.Rect;

/**
 * An RDP connection. getSortId returns a boxed Integer, so it may be null. getPort returns a
 * String, not a number. The flags console, nla and fileRedirection are 1 on, 0 off. The gateway
 * (rdgw) values are kept as given; usingRdpCredentials only records that the gateway takes the RDP
 * user, password and domain.
 */
public interface RdpConnection {
	long getId();
	void setId(long id);
	long getCreationDate();
	void setCreationDate(long creationDate);
	String getName();
	void setName(String name);
	String getAddress();
	void setAddress(String address);
	String getPort();
	void setPort(String port);
	String getUser();
	void setUser(String user);
	String getPassword();
	void setPassword(String password);
	String getDomain();
	void setDomain(String domain);
	Rect getResolution();
	void setResolution(Rect resolution);
	int getConsole();
	void setConsole(int console);
	int getKbLayout();
	void setKbLayout(int kbLayout);
	int getNla();
	void setNla(int nla);
	int getFileRedirection();
	void setFileRedirection(int fileRedirection);
	void setRdgwId(String rdgwId);
	String getRdgwHost();
	void setRdgwHost(String rdgwHost);
	String getRdgwUsername();
	void setRdgwUsername(String rdgwUsername);
	String getRdgwPassword();
	void setRdgwPassword(String rdgwPassword);
	String getRdgwDomain();
	void setRdgwDomain(String rdgwDomain);
	boolean isUsingRdpCredentials();
	void enableRdpCredentials(boolean enable);
	String getMACAddress();
	void setMACAddress(String macAddress);
	String getStatus();
	void setStatus(String status);
	String getVersion();
	void setVersion(String version);
	void setSortId(int sortId);
	Integer getSortId();
	boolean isAutomatic();
	String toString();
}
