/*
 * Counts re-authentication attempts in one process-wide static counter. Each reauth call adds one
 * and restarts the session, canTryAgain stays true until there have been five calls since the last
 * clearAttempts, and clearAttempts sets the count back to zero.
 */
package com.welletro.filebrowserfull.cloud;

import com.welletro.filebrowserfull.helper.LogWrapper;

public class AuthTracker {

	private static final int MAX = 5;
	private static int authAttempts = 0;
	
	public static boolean canTryAgain() {
		return (authAttempts < MAX) ? true : false;
	}

	public static int getAttempts() {
		return authAttempts;
	}


	public static void reauth() {
		AuthTracker.authAttempts++;
		LogWrapper.w("Bad XAuth session, trying again. (attempts = " + authAttempts + ")");
		PocketCloudSession.getInstance().startSession();
	}

	public static void clearAttempts() {
		authAttempts = 0;
	}

}
