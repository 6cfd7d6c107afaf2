/*
 * Integer ids for the licensed features EMAIL and SPEACIALKEY.
 */
package com.welletro.filebrowserfull.licensing;

public class Features {
	public static final int EMAIL = 1;
	public static final int SPEACIALKEY = 2;
}
