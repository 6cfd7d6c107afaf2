/*
 * Lazily created singleton over two native methods, one to decode a license key and one to check a
 * key against a date.
 */
package com.welletro.filebrowserfull.licensing;

public class LicenseWrapper {

	private static LicenseWrapper INSTANCE = null;
	
	
	public static LicenseWrapper getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new LicenseWrapper();
		}
		return INSTANCE;
	}
	
	public native License getLicense(String licenseKey);
	
	/**
	 * Today's date is passed as separate day, month and year. WyseLicenseChecker passes -1 as
	 * expectedProduct.
	 */
	public native int isKeyValid(String licenseKey, int expectedKeyType, int expectedProduct, int todayExpirationDay, int todayExpirationMonth, int todayExpirationYear);

}
