/*
 * Plain mutable holder for the int fields of a decoded license key, and the return type of the
 * native LicenseWrapper.getLicense. Each getter and setter reads or writes one field with no range
 * or consistency checks. Nothing is derived or validated here, so the values are only as good as
 * whatever fills them. The fields have package-private access, so any class in the licensing
 * package can also set them directly without going through the setters.
 */
package com.welletro.filebrowserfull.licensing;

public class License {
	int quantitySig;
	int features;
	int signature1;
	int signature2;
	int customerId;
	int keyType;
	int rand;
	/**
	 * The expiration date is split into separate day, month and year ints. This matches how
	 * isKeyValid takes today's date as three separate arguments.
	 */
	int expirationDay;
	int expirationMonth;
	int expirationYear;
	int gracePeriod;
	int version;
	int quantityExp;
	int product;
	int reserved;

	public int getQuantitySig() {
		return quantitySig;
	}

	public void setQuantitySig(int quantitySig) {
		this.quantitySig = quantitySig;
	}

	public int getFeatures() {
		return features;
	}

	public void setFeatures(int features) {
		this.features = features;
	}

	public int getSignature1() {
		return signature1;
	}

	public void setSignature1(int signature1) {
		this.signature1 = signature1;
	}

	public int getSignature2() {
		return signature2;
	}

	public void setSignature2(int signature2) {
		this.signature2 = signature2;
	}

	public int getCustomerId() {
		return customerId;
	}

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	public int getKeyType() {
		return keyType;
	}

	public void setKeyType(int keyType) {
		this.keyType = keyType;
	}

	public int getRand() {
		return rand;
	}

	public void setRand(int rand) {
		this.rand = rand;
	}

	public int getExpirationDay() {
		return expirationDay;
	}

	public void setExpirationDay(int expirationDay) {
		this.expirationDay = expirationDay;
	}

	public int getExpirationMonth() {
		return expirationMonth;
	}

	public void setExpirationMonth(int expirationMonth) {
		this.expirationMonth = expirationMonth;
	}

	public int getExpirationYear() {
		return expirationYear;
	}

	public void setExpirationYear(int expirationYear) {
		this.expirationYear = expirationYear;
	}

	public int getGracePeriod() {
		return gracePeriod;
	}

	public void setGracePeriod(int gracePeriod) {
		this.gracePeriod = gracePeriod;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getQuantityExp() {
		return quantityExp;
	}

	public void setQuantityExp(int quantityExp) {
		this.quantityExp = quantityExp;
	}

	public int getProduct() {
		return product;
	}

	public void setProduct(int product) {
		this.product = product;
	}

	public int getReserved() {
		return reserved;
	}

	public void setReserved(int reserved) {
		this.reserved = reserved;
	}

}
