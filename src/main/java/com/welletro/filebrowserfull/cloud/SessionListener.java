package com.welletro.filebrowserfull.cloud;

/**
 * Notify listeners of session events
 */
public interface SessionListener {
	
	/**
	 * File state codes. They reuse the same small numbers as the SharedDialog type codes, so the
	 * two sets must not be mixed.
	 */
	public static final int FILE_READY = 0;
	public static final int FILE_UPLOADING = 1;
	public static final int FILE_UPLOAD = 2;

	/**
	 * A send/receive transaction has completed
	 */
	public void onTransactionComplete();

	/**
	 * @param success
	 *            was the link generated on the server
	 * @param type
	 *            link type
	 * @param link
	 *            The URL to the generated link
	 * @param file
	 *            file path
	 */
	public void onReceiveLink(boolean success, int type, String link, String file);

	/**
	 * An HTTP error has occured
	 * 
	 * @param code
	 *            HTTP status
	 */
	public void onHTTPError(int code);
	
	/**
	 * An exception or IO error occured
	 */
	public void onException();

	/**
	 * Reports that a session finished authenticating.
	 */
	public void onAuthenticated();
}
