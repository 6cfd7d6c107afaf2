/*
 * Holds one computer's search results: its connection, its mac, an adapter filled with the found
 * files, the listener that fetches more results, and the time the results came back. Results sort
 * by that return time. Equality is tested against a Connection by address.
 */
package com.welletro.filebrowserfull.filebrowser.utils;

import com.welletro.filebrowserfull.Connection;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.adapters.FileArrayAdapter;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.json.JSONFile;

import java.util.Date;
import java.util.List;

public class SearchResult implements Comparable<SearchResult> {

	private Connection connection;

	private FileArrayAdapter fileAdapter;

	private String mac;

	private RequestMoreListener listener;

	private Date returnTime;

	public SearchResult(String mac, Connection connection, List<JSONFile> files, RequestMoreListener listener, Date returnTime, BrowserInterface binterface) {
		this.connection = connection;
		this.mac = mac;
		this.listener = listener;
		this.returnTime = returnTime;
		// Filling up the fileAdapter with initial values.
		this.fileAdapter = new FileArrayAdapter(binterface.getBrowserApplicationContext(), R.layout.row_search, binterface);
		for (JSONFile file: files) {
			fileAdapter.add(file);
		}
	}

	@Override
	public boolean equals(Object o) {
		boolean val = false;
		// A SearchResult is matched against a Connection, not another SearchResult, so it returns
		// true only when both addresses are non-null and equal.
		if (o instanceof Connection) {
			if (this.connection != null && o != null) {
				if (this.connection.getAddress() != null && ((Connection) o).getAddress() != null) {
					val = this.connection.getAddress().equals(((Connection)o).getAddress());
				}
			}
		}
		return val;
	}

	@Override
	public int hashCode() {
		// Throws if the connection or its address is null.
		return this.connection.getAddress().hashCode();
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public int getFileCount() {
		// Counts whatever the adapter currently holds, including files added through getAdapter.
		return this.fileAdapter.getCount();
	}

	public FileArrayAdapter getAdapter() {
		return fileAdapter;
	}

	public void setFiles(List<JSONFile> files) {
		// Clears the adapter first, so the new list replaces the old rows rather than appending to
		// them.
		this.fileAdapter.clear();
		for (JSONFile file: files) {
			fileAdapter.add(file);
		}
	}

	public RequestMoreListener getListener() {
		return listener;
	}

	public void setListener(RequestMoreListener listener) {
		this.listener = listener;
	}

	@Override
	public int compareTo(SearchResult another) {
		if (another != null) {
			// Earlier times sort first: a 10:00 result against a 10:05 one gives a negative value.
			if (another.getReturnTime() != null && this.returnTime != null) {
				return this.returnTime.compareTo(another.getReturnTime());
			}
		}
		// A null argument or a missing time on either side gives -1, so this result sorts first.
		return -1;
	}

	public Date getReturnTime() {
		return returnTime;
	}

	public void setReturnTime(Date returnTime) {
		this.returnTime = returnTime;
	}

	public FileArrayAdapter getFileAdapter() {
		return fileAdapter;
	}

	/**
	 * getFileCount and setFiles then work on the new adapter.
	 */
	public void setFileAdapter(FileArrayAdapter fileAdapter) {
		this.fileAdapter = fileAdapter;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

}
