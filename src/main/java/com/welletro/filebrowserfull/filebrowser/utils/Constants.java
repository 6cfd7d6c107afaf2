/*
 * Shared static values for the file browser: launch modes, request codes for picking media, intent
 * extra keys and list display modes. Two mutable static fields pass the selected files and the
 * browser interface between activities; they are null until some caller assigns them.
 */
package com.welletro.filebrowserfull.filebrowser.utils;

import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.json.JSONFile;

import java.util.List;

public class Constants {
	
	/*
	 * The following are constants for the File Browser classes
	 */
	public static String LAUNCH_TYPE = "LAUNCH_TYPE";
	/**
	 * Launch modes are not final, so any class can reassign them at runtime.
	 */
	public static int FOR_REGULAR = 0;
	public static int FOR_UPLOAD = 1;
	public static int FOR_COPY_TO = 2;
	public static int FOR_MOVE_TO = 3;
	
	public static final int ACTIVITY_SELECT_IMAGE = 12;
	public static final int ACTIVITY_SELECT_AUDIO = 13;
	public static final int ACTIVITY_ANY_FILE = 14;
	public static final int ACTIVITY_SELECT_VIDEO = 15;
	
	public static final int ACTIVITY_GO_TO_WIZARD = 16;
	
	public static int RESULT_CODE_SOURCE_OFFLINE = 1000;
	
	public static final String FILE_URI = "file_uri";
	
	public static final String MAC_ADDRESS = "diedComputer";
	public static final String SOURCE_MAC = "currently_looked_mac";
	
	/**
	 * Whatever the last caller stored stays here until it is replaced.
	 */
	public static List<JSONFile> selectedFilesBetweenActivities;
	
	/**
	 * SHOW_ALL shows files and folders.
	 * 
	 * SHOW_FOLDERS_ONLY shows only folders and no files.
	 */
	public static int SHOW_ALL = 0;
	public static int SHOW_FOLDERS_ONLY = 1;
	
	/**
	 * Static reference to the browser interface, null until set.
	 */
	public static BrowserInterface ParentFileBrowserActivity;
}
