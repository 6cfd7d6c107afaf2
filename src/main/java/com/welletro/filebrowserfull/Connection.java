/*
 * Common contract for a saved connection: identity, name, address, status and sort data, plus type
 * tags for local, RDP, VNC and view connections.
 */
package com.welletro.filebrowserfull;

public interface Connection {

	public final static String TYPE_LOCAL = "local";

	public final static String TYPE_RDP = "rdp";

	public final static String TYPE_VNC = "vnc";

	public final static String TYPE_VIEW = "view";

	boolean isAutomatic();

	String getName();

	String getType();

	long getId();

	boolean equals(Object o);

	String listName();

	Long getCreationDate();

	String getAddress();

	String getUID();

	int getOS();

	public String getVersion();

	String getStatus();

	String getMACAddress();

	Integer getSortId();

	int hashCode();
}
