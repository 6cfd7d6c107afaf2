package com.welletro.filebrowserfull.vnc;

public class VncConstants {
	public static final String LIBRARY_NAME = "vnc";    
    
	/*
	 * Keyboard individual VNC key codes
	 */
    public static final int SCANCODE_DELETE = 0x66;    
}
