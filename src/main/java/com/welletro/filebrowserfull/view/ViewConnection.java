package com.welletro.filebrowserfull.view;

import android.graphics.Rect;

/**
 * A VMware View connection. The view* fields describe the broker (server, port, user, password,
 * domain, desktop) and are stored; address, port, user and password are the desktop the broker
 * hands out for a session and are kept only in memory. ssl is 1 on, 0 off. getSortId returns a
 * boxed Integer, so it may be null.
 */
public interface ViewConnection {
	long getId();
	void setId(long id);
	long getCreationDate();
	void setCreationDate(long creationDate);
	String getName();
	void setName(String name);
	int getSsl();
	void setSsl(int ssl);
	String getViewserver();
	void setViewserver(String viewserver);
	String getViewport();
	void setViewport(String viewport);
	String getViewuser();
	void setViewuser(String viewuser);
	String getViewpassword();
	void setViewpassword(String viewpassword);
	String getViewdomain();
	void setViewdomain(String viewdomain);
	String getViewdesktop();
	void setViewdesktop(String viewdesktop);
	Rect getResolution();
	void setResolution(Rect resolution);
	int getKbLayout();
	void setKbLayout(int kbLayout);
	int getConsole();
	String getAddress();
	void setAddress(String address);
	String getPort();
	void setPort(String port);
	String getUser();
	void setUser(String user);
	String getPassword();
	void setPassword(String password);
	void setSortId(int sortId);
	Integer getSortId();
	String toString();
}
