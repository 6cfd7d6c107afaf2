/*
 * Translates Android input into VNC key values. keyCodeToVncKey maps a few Android key codes to
 * keyboard scan codes and hands them to scanCodeToVncKey, which turns scan codes into VNC key
 * values. unicodeToVncKey handles typed characters on its own.
 */
package com.welletro.filebrowserfull.vnc;

import android.view.KeyEvent;

public class VncUtilities {
	public static int unicodeToVncKey(int unicodeCode) {
        switch(unicodeCode)
        {
            // Only newline is remapped, and every other character code, such as 97 for 'a', is
            // returned as is.
            case 10: // Return
                unicodeCode = 0xff0d;
                break;
            default:
                // Do nothing
                break;
        }
        return unicodeCode;
    }

    /**
     * Backspace and the four D-pad arrows reuse the scan code table; for example, DPAD_UP becomes
     * scan code 72 (0x48) and then 0xff52. Any other key code returns 0, so 0 means unmapped.
     */
    public static int keyCodeToVncKey(int keyCode) {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_DEL:
                // Backspace key
                return scanCodeToVncKey(14);
            case KeyEvent.KEYCODE_DPAD_UP:
                return scanCodeToVncKey(72);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return scanCodeToVncKey(80);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return scanCodeToVncKey(75);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return scanCodeToVncKey(77);
            default:
                break;
        }
        return 0;
    }
	
	/**
	 * Scan codes not listed fall through the default branch and come back unchanged, so the result
	 * is a VNC value only for listed codes.
	 */
	public static int scanCodeToVncKey(int scanCode) {
	    switch(scanCode)
	    {
	        case 1:
	            // Escape
	            scanCode = 0xff1b;
	            break;
	        case 0x2a:
	            // Left shift
	            scanCode = 0xffe1;
	            break;
	        case 0x38:
	            // Alt
	            scanCode = 0xffe9;
	            break;
	        case 0x1d:
	            // Ctrl
	            scanCode = 0xffe3;
	            break;
	        case 0x0e:
	            // Backspace
	            scanCode = 0xff08;
	            break;
	        case 15:
	            // Tab
	            scanCode = 0xff09;
	            break;
	        case 0x47:
	            // Home
	            scanCode = 0xff50;
	            break;
	        case 0x49:
	            // Page up
	            scanCode = 0xff55;
	            break;
	        case 0x4f:
	            // End
	            scanCode = 0xff57;
	            break;
	        case 0x51:
	            // Page down
	            scanCode = 0xff56;
	            break;
	        case 0x4b:
	            // Left arrow
	            scanCode = 0xff51;
	            break;
	        case 0x48:
	            // Up arrow
	            scanCode = 0xff52;
	            break;
	        case 0x4d:
	            // Right arrow
	            scanCode = 0xff53;
	            break;
	        case 0x50:
	            // Down arrow
	            scanCode = 0xff54;
	            break;
	        	        
	        case 0x1c:
	            // Enter
	            scanCode = 0xff0d;
	            break;
	        case 0x53:
	            // Del
	            scanCode = 0xffff;
	            break;
	        case 0x52:
	            // Insert
	            scanCode = 0xff63;
	            break;
	        // Scan code 0x0b comes right after the 2 to 10 run used for 1 to 9, so it is mapped on
	        // its own to character 0x30.
	        case 0xb:
	            // 0
	        	scanCode = 0x30;
	            break;
	        case 2:
	        case 3:
	        case 4:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	        case 9:
	        case 10:
	            // 1 to 9
	            scanCode += 0x2f;
	            break;
	        case 0x3b:
	        case 0x3c:
	        case 0x3d:
	        case 0x3e:
	        case 0x3f:
	        case 0x40:
	        case 0x41:
	        case 0x42:
	        case 0x43:
	        case 0x44:
	            // F1 to F10
	            scanCode += 0xff83;
	            break;
	        case 0x57:
	            // F11
	    	    scanCode = 0xffc8;
	            break;
	        case 0x58:
	            // F12
	        	scanCode = 0xffc9;
	            break;
	        default:
	        	// Do nothing
	    	    break;
	        
	    }
	    return scanCode;
	}

}
