/*
 * Holds a snapshot of one browsed path together with the entries of its path bar.
 */
package com.welletro.filebrowserfull.filebrowser.utils;

import com.welletro.filebrowserfull.fileoperations.Pair;

import java.util.ArrayList;
import java.util.List;

public class History{
	private String path;
	private List<Pair<String,String>> topPathBar;

	public History (String path, List<Pair<String,String>> incomingtopPathBar) {
		this.path = path;
		// The constructor copies the list, so later changes to the caller's list leave this
		// snapshot alone; a null list throws. setTopPathBar stores its argument without copying.
		topPathBar = new ArrayList<Pair<String,String>>(incomingtopPathBar);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public List<Pair<String,String>> getTopPathBar() {
		return topPathBar;
	}

	public void setTopPathBar(List<Pair<String,String>> topPathBar) {
		this.topPathBar = topPathBar;
	}

}
