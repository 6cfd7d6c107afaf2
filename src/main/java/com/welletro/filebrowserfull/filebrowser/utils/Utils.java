package com.welletro.filebrowserfull.filebrowser.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.asynctask.LocalFileSearch;
import com.welletro.filebrowserfull.browser.BrowserInterface;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.keyboard.OperatingSystems;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.xmpp.XmppMessages;

import java.io.File;
import java.text.DecimalFormat;

public class Utils {

	/**
	 * True when the companion is older than the minimum for its OS; OS 3 never needs one, while an
	 * unhandled OS or an "unknown" version always does.
	 */
	public static boolean companionNeedsUpgrade(int operatingSystem,
			String currentCompanionVersion) {
		// the version of the companion with which we're ready to work
		String minCompanionVersion;

		switch (operatingSystem) {
		case 0:
			minCompanionVersion = "2.2.22";
			break;
		case 1:
			minCompanionVersion = "2.0.14";
			break;
		case 3:
			return false;
		default:
			LogWrapper
					.e("Unhandled operating system for mac companion checker.");
			return true;
		}

		if (!currentCompanionVersion.equals("unknown")) {
			boolean equals = true;
			LogWrapper.v("Minimum companion version required: "
					+ minCompanionVersion);
			LogWrapper.v("Current companion version: "
					+ currentCompanionVersion);
			// Versions have the form major.minor.service, for example 1.1.1
			// so we divide the version into its fields and compare them
			// one by one
			String[] minC = minCompanionVersion.split("\\.");
			String[] cur = currentCompanionVersion.split("\\.");
			// Only the fields of the minimum are compared; a field missing from the current
			// version counts as 0, and extra fields are ignored.
			for (int i = 0; i < minC.length; i++) {
				// we do this so that at least we won't break when companion sends
				// weird version numbers
				minC[i] = minC[i].replaceAll("[^\\d]", "");
				// A field with no digits becomes "" and makes Integer.valueOf throw
				// NumberFormatException.
				String curField = i < cur.length ? cur[i].replaceAll("[^\\d]", "") : "0";
				int minCompanionVersionInt = Integer.valueOf(minC[i]);
				int currentCompanionVersionInt = Integer.valueOf(curField);

				// With minimum 2.2.22: 2.3.0 returns false at the minor field, 2.2.21 sets equals
				// to true at the last field, and 2.2.22 ends with equals false.
				if (currentCompanionVersionInt > minCompanionVersionInt) {
					return false;
				} else if (currentCompanionVersionInt == minCompanionVersionInt) {
					equals = false;
				} else {
					equals = true;
					break;
				}
			}

			// Also logged when all fields match, although false is returned then.
			LogWrapper.w(OperatingSystems.getName(operatingSystem)
					+ " companion needs update.");
			return equals;
		}
		return true;
	}

	/**
	 * Parses leading digits only: "12ab" gives 12. A string starting with a non-digit, or an empty
	 * one, throws NumberFormatException.
	 */
	static int convertToNumber(String str) {
		String c = "";
		LogWrapper.e("New Number text: " + str);
		for (int i = 0; i < str.length(); i++) {
			if (Character.isDigit(str.charAt(i))) {
				c += str.charAt(i);
			} else {
				LogWrapper.e("New Number:->" + c + "<-");
				return Integer.parseInt(c);

			}
		}
		return Integer.parseInt(c);
	}

	/**
	 * False for anything parseInt rejects, including values outside int range.
	 */
	static boolean isNumber(String i) {
		try {
			Integer.parseInt(i);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 
	 * @param searchText
	 *            - text to match
	 * @param searchType
	 *            - type of the search
	 * @param searchFrom
	 *            - path of root folder (this is a folder absolute path on the
	 *            computer (ie /Users/name/MyPicturesFolder)
	 * @param browserInterface
	 *            - the interface that sends commands to and fetches data from
	 *            the (has binded to) service (the service manages XMPP
	 *            connection)
	 * @param mac
	 *            - mac address of the computer on which the search will be
	 *            performed
	 */
	public static void searchOneComputer(String searchText, int searchType,
			String searchFrom, BrowserInterface browserInterface, String mac) {
		LogWrapper.v("Searching : URI: "+mac+" Text: "+searchText+" Folder: "+searchFrom);
		
		// "local" runs the search on the device; searchType is not passed, and 0 is used there.
		if (mac.equals("local")) {
			// means that we're doing a local search
			browserInterface.getPendingSearch().put("local", false);
			LocalFileSearch.Create(browserInterface, searchText, 0,
					new File(searchFrom), XmppMessages.getLastSentMessageID()).start();
		} else {
			// do a remote search as always
			browserInterface.getPendingSearch().put(mac, false);
			String uri = AutoDiscovery.getPresenceMap().getURI(mac);
			XmppMessages.searchComputer(uri, searchFrom, searchText,
					searchType);
		}
	}

	/**
	 * The thresholds are powers of 1000 but the divisor is 1024, so 1000 bytes prints "1 KB" and
	 * 999,999 bytes prints "976.6 KB".
	 */
	private final static double BYTES_1000 = Math.pow(1000, 1);
	private final static double KBYTES_1000 = Math.pow(1000, 2);
	private final static double MBYTES_1000 = Math.pow(1000, 3);
	private final static double GBYTES_1000 = Math.pow(1000, 4);
	private final static double RATIO = 1024.0; // divisor used for each unit step

	/**
	 * 
	 * @param val
	 *            Input value in bytes
	 * @return formatted value using B, KB, MB, GB, TB
	 */
	public static String getConversion(double val) {
		// At most one decimal with no trailing zero, so 1536 bytes prints "1.5 KB".
		DecimalFormat df1 = new DecimalFormat("#.#");

		// B
		if (val < BYTES_1000) {
			return df1.format(val) + " B";
		}

		// KB
		if (val >= BYTES_1000 && val < KBYTES_1000) {
			return df1.format(val / Math.pow(RATIO, 1)) + " KB";
		}

		// MB
		if (val >= KBYTES_1000 && val < MBYTES_1000) {
			return df1.format(val / Math.pow(RATIO, 2)) + " MB";
		}

		// GB
		if (val >= MBYTES_1000 && val < GBYTES_1000) {
			return df1.format(val / Math.pow(RATIO, 3)) + " GB";

		}

		// TB
		if (val >= GBYTES_1000) {
			return df1.format(val / Math.pow(RATIO, 4)) + " TB";
		}

		// only reached when val is not a number
		return df1.format(val) + " B";
	}

	// Scales icons to a size matching the screen density
	public static Bitmap iconSizeFix(Context con, Bitmap working) {
		// The density is an exact bucket value, so any density between the listed buckets is
		// returned unscaled.
		float dpi = con.getResources().getDisplayMetrics().densityDpi;
		int height = 0;
		int width = 0;

		if (dpi == DisplayMetrics.DENSITY_LOW) {
			height = 16;
			width = 16;
		} else if (dpi == DisplayMetrics.DENSITY_HIGH) {
			height = 64;
			width = 64;
		} else if (dpi == DisplayMetrics.DENSITY_MEDIUM) {
			return working;
		} else if (Conf.SDK_LEVEL > 8
				&& dpi == DisplayMetrics.DENSITY_XHIGH) {
			height = 128;
			width = 128;
		}
		

		if (height != 0 && width != 0) {
			// Returns a new bitmap without filtering; the passed bitmap is left as it was.
			working = Bitmap.createScaledBitmap(working, width, height, false);
		}
		return working;
	}
}
