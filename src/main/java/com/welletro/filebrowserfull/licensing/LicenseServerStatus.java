/*
 * Status codes 0 to 2: licensed, over the maximum number of licenses, and expired.
 */
package com.welletro.filebrowserfull.licensing;

public class LicenseServerStatus {
	public static final int LICENSED = 0;
	public static final int PASSED_MAX_NUMBERO_OF_LICENSE = 1;
	public static final int LICENSE_EXPIRED = 2;
}
