package com.welletro.filebrowserfull.stats;

import com.welletro.filebrowserfull.DatabaseManager;
import com.welletro.filebrowserfull.helper.LogWrapper;

/**
 * Usage counters kept in the counters table of DatabaseManager, e.g. "rdp.connections.create".
 * A failure is only logged, since callers count on the way to their real work.
 */
public final class Counters {

	private Counters() {
	}

	/**
	 * Adds 1 to the named counter; an unknown name starts at 1.
	 */
	public static void increment(String name) {
		try {
			DatabaseManager.getInstance().incrementCounter(name, 1);
		} catch (Exception e) {
			LogWrapper.e("Failed to increment counter " + name, e);
		}
	}
}
