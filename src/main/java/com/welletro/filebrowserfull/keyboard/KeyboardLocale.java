/*
 * Three keyboard locales, each pairing a numeric locale id with a display name in public final
 * fields.
 */
package com.welletro.filebrowserfull.keyboard;

public enum KeyboardLocale {


	JP(1041, "Japanese"), KO(1042, "Korean"), US(1033, "English (US)");

	public final int id;
	public final String name;

	private KeyboardLocale(int locale_id, String name) {
		this.id = locale_id;
		this.name = name;
	}
}
