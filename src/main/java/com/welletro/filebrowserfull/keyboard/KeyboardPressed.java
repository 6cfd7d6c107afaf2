/*
 * Holds one key to send as a scancode, plus a bitmask of modifiers, and replays it on a session as
 * a full keystroke. handleKeyPressed presses each flagged modifier, presses and releases the key,
 * and then releases the modifiers in the same order. Action 0 is a press and 1 is a release.
 */
package com.welletro.filebrowserfull.keyboard;

import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.session.AbstractSessionActivity;

public class KeyboardPressed implements Scancodes {

	int code;
	String ascii;
	public int mod;

	/**
	 * Bit flags for mod that can be combined; for example, mod 5 means left Shift plus left
	 * Control.
	 */
	public static final int flagAllOff = 0;
	public static final int l_shift = 1;
	public static final int l_alt = 2;
	public static final int l_control = 4;
	public static final int r_shift = 8;
	public static final int r_alt = 16;
	public static final int r_control = 32;

	@Override
	public String toString()
	{
	
		return "Code: " + code + " Mod: " + mod;
	}

	
	public KeyboardPressed(int code, String ascii, int mod) {
		this.code = code;
		this.ascii = ascii;		
		this.mod = mod;
	}

	/**
	 * Leaves mod at 0, so no modifiers are sent, and leaves ascii null.
	 */
	public KeyboardPressed(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public boolean L_Shift_pressed() {
		return (mod & l_shift) == l_shift;
	}

	public boolean L_Control_pressed() {
		return (mod & l_control) == l_control;
	}

	public boolean L_Alt_pressed() {
		return (mod & l_alt) == l_alt;
	}

	public boolean R_Shift_pressed() {
		return (mod & r_shift) == r_shift;
	}

	public boolean R_Control_pressed() {
		return (mod & r_control) == r_control;
	}

	public boolean R_Alt_pressed() {
		return (mod & r_alt) == r_alt;
	}

	public void handleKeyPressed(AbstractSessionActivity activity)
	{
		LogWrapper.i(this.toString());
		
		// The literals 42, 56, 29 and 54 equal SCANCODE_L_SHIFT, SCANCODE_L_ALT, SCANCODE_L_CTRL
		// and SCANCODE_R_SHIFT.
		if(L_Shift_pressed())
			activity.handleScancode(0, 42);
		if(L_Alt_pressed())
			activity.handleScancode(0, 56);
		if(L_Control_pressed())
			activity.handleScancode(0, 29);
		if(R_Shift_pressed())
			activity.handleScancode(0, 54);
		if(R_Alt_pressed())
			activity.handleScancode(0, SCANCODE_R_ALT);
		if(R_Control_pressed())
			activity.handleScancode(0, SCANCODE_R_CTRL);
		
	
		// send press
		activity.handleScancode(0, getCode());

		// send release
		activity.handleScancode(1, getCode());

		if(L_Shift_pressed())
			activity.handleScancode(1, 42);
		if(L_Alt_pressed())
			activity.handleScancode(1, 56);
		if(L_Control_pressed())
			activity.handleScancode(1, 29);
		if(R_Shift_pressed())
			activity.handleScancode(1, 54);
		if(R_Alt_pressed())
			activity.handleScancode(1, SCANCODE_R_ALT);
		if(R_Control_pressed())
			activity.handleScancode(1, SCANCODE_R_CTRL);
		
	}
}
