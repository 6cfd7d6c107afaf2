/*
 * Contract for one VNC connection record: identity, creation time, host, port, credentials, MAC
 * address, status, version, OS and sort order. Every property except isAutomatic has a setter.
 * Port is held as text, while OS is an int.
 */
package com.welletro.filebrowserfull.vnc;

public interface VncConnection {
	long getId();
	long getCreationDate();
	void setCreationDate(long creationDate);
	String getName();
	void setName(String name);
	int getOs();
	void setOs(int os);
	String getHost();
	void setHost(String host);
	String getPort();
	void setPort(String port);
	String getUsername();
	void setUsername(String username);
	String getPassword();
	void setPassword(String password);	
	String getMACAddress();	
	void setMACAddress(String macAddress);
	String getStatus();
	void setStatus(String status);
	String getVersion();
	void setVersion(String version);
	void setSortId(int sortId);	
	Integer getSortId();
	boolean isAutomatic();	
	void setId(long id);	
	String toString();
}
