/*
 * Result codes from 0, KEY_VALID, to 6, KEY_INVALID. WyseLicenseChecker also passes
 * KEY_INVALID_TYPE as the expected key type to isKeyValid.
 */
package com.welletro.filebrowserfull.licensing;

public class KeyValidityType {
	public static final int KEY_VALID = 0;
	public static final int KEY_GRACE_PERIOD = 1;
	public static final int KEY_EXPIRED = 2;
	public static final int KEY_FEATURE_NOT_SUPPORTED = 3;
	public static final int KEY_INVALID_TYPE = 4;
	public static final int KEY_INVALID_PRODUCT = 5;
	public static final int KEY_INVALID = 6;
}
