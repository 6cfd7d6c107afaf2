/*
 * Pairs an integer code with a label; toString returns the label, so any string conversion shows
 * the text.
 */
package com.welletro.filebrowserfull.keyboard;

public class KeyboardLayout {

	private int code;
	private String ascii;
	
	public KeyboardLayout(int code, String ascii) {
		this.code = code;
		this.ascii = ascii;
	}
	
	public int getCode() {
		return code;
	}
	
	@Override
	public String toString() {
		return ascii;
	}
}
