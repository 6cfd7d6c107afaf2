package com.welletro.filebrowserfull.keyboard;

import com.welletro.filebrowserfull.helper.LogWrapper;

public class OperatingSystems {

	/**
	 * LIST below holds only Windows and Mac, at indexes that match these ids.
	 */
	public static final int WINDOWS = 0;
	public static final int MAC = 1;
	public static final int LINUX = 2;
	public static final int ANDROID = 3;
	//TODO: We need to fill out the keymaps for Linux and Android.

	public static final String[] LIST = new String[] {
			"Windows", "Mac"};

	/**
	 * Logs and returns null for LINUX and any unknown value.
	 */
	public static String getName(int value) {

		String name;
		switch (value) {
		case WINDOWS:
			name = "Windows";
			break;
		case MAC:
			name = "Mac";
			break;
		case ANDROID:
			name = "Android";
			break;
		default:
			// TODO:We should have robust IME's for all of these platforms.
			LogWrapper.e("Unhandled operating system with id " + value);
			name = null;
		}
		return name;
	}
}
