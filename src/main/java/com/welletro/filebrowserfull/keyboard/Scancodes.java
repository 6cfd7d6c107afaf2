/*
 * Shared keyboard constants: PC scancodes for modifier, editing and arrow keys, Android keycode
 * values, X11 keysyms, and enums that map named keys to scancodes. Classes implement this
 * interface so they can use the constants without qualifying them. CTRL_ALT_SCANCODES and
 * FUNKEY_SCANCODES both implement ScanCode, so sequences such as ctrlAltDel can mix entries from
 * both. Each enum's lookup scans values() in declaration order and returns its NOP entry when
 * nothing matches.
 */
package com.welletro.filebrowserfull.keyboard;

import android.view.KeyEvent;

public interface Scancodes
{


	final static public int SCANCODE_L_SHIFT					= 0x2a;

	final static public int SCANCODE_L_ALT						= 0x38;
	
	final static public int SCANCODE_L_ALT_FORRDP				= 0x1;


	final static public int SCANCODE_L_CTRL						= 0x1d;
	
	final static public int SCANCODE_R_SHIFT					= 0x36;
	
	/**
	 * Extended keys put the 0xe0 prefix above the base code; for example, 0xe038 is 0xe0 combined
	 * with left Alt's 0x38.
	 */
	final static public int SCANCODE_R_ALT						= 0xe038;
	
	final static public int SCANCODE_R_CTRL						= 0xe01d;
	
	final static public int SCANCODE_L_WIN						= 0xe05b;
	
	final static public int SCANCODE_R_WIN						= 0xe05c;
	
	final static public int SCANCODE_SPACE						= 0x39;
	
	final static public int SCANCODE_BACKSPACE					= 0x0e;
	
	final static public int SCANCODE_ENTER						= 0x1c;
	
	final static public int SCANCODE_TAB						= 0xf;
	
	final static public int SCANCODE_L_ARROW					= 0x4b;
	
	/**
	 * These four values match Android's KEYCODE_DPAD_UP, DOWN, LEFT and RIGHT (19 to 22), not PC
	 * scancodes.
	 */
	final static public int UP_ARROW							= 0x13;
	
	final static public int DOWN_ARROW							= 0x14;
	
	final static public int LEFT_ARROW							= 0x15;
	
	final static public int RIGHT_ARROW							= 0x16;
	
	final static public int POCKETCLOUDUP_ARROW					= 0xE048;
	
	final static public int POCKETCLOUDDOWN_ARROW				= 0xE050;
	
	final static public int POCKETCLOUD_LEFT_ARROW				= 0xE04B;
	
	final static public int POCKETCLOUD_RIGHT_ARROW				= 0xE04D;
	
	/**
	 * ATRIX_TAB has the same value as DOWN_ARROW (0x14), and ATRIX_STAB has the same value as
	 * UP_ARROW (0x13).
	 */
	final static public int ATRIX_TAB							= 0x14;
	
	final static public int ATRIX_STAB							= 0x13;
	
	final static public int SCANCODE_TILDE						= 0x29;
	
	final static public int KEY_FUNCTION_KEYS					= -99;
	
	/*
	 * Key sequence for Ctrl+Alt+Del
	 */
	public static final ScanCode[] ctrlAltDel = {
		CTRL_ALT_SCANCODES.CTRLL,
		CTRL_ALT_SCANCODES.ALTL,
		FUNKEY_SCANCODES.FAKE_DEL};
	
	final static public int CYANOGEN_MENU_KEYCODE = KeyEvent.KEYCODE_MENU;
		
	public enum CTRL_ALT_SCANCODES implements ScanCode {
		
		CTRLL(0x1d, "Left Control"),
		CTRLR(0x61, "Right Control"),
		ALTL(0x38, "Left Alt"),
		ALTR(0x64, "Right Alt"),
		NOP(0x0, "NOP");
		
		private int scanCode;
		private String name;
		
		CTRL_ALT_SCANCODES(int scanCode, String name) {	
			this.scanCode = scanCode;
			this.name = name;
		}
		
		public int getScanCode() {
			return scanCode;
		}
		
		public String getName() {
			return this.name;
		}
		
		/**
		 * Linear search that returns NOP for an unknown code; for example, forCode(0x1d) gives
		 * CTRLL and forCode(0x99) gives NOP.
		 */
		public static CTRL_ALT_SCANCODES forCode(int scanCode) {
			for(CTRL_ALT_SCANCODES scancode: CTRL_ALT_SCANCODES.values()) {
				if(scancode.getScanCode() == scanCode) {
					return scancode;
				}
			}
			return NOP;
		}
	}
	
	public enum SCROLL_WHEEL_KEYCODES {
		
		UP(UP_ARROW),
		DOWN(DOWN_ARROW),
		NOP(0);
		
		private int direction;
		
		SCROLL_WHEEL_KEYCODES(int direction){
			this.direction = direction;
		}
		
		/**
		 * Matches a keycode against UP (0x13) or DOWN (0x14); any other value, including 0, gives
		 * NOP.
		 */
		public static SCROLL_WHEEL_KEYCODES getDirectionFor(int keyCode) {
			for(SCROLL_WHEEL_KEYCODES key: SCROLL_WHEEL_KEYCODES.values()) {
				if(key.getDirection() == keyCode) {
					return key;
				}
			}
			return NOP;
		}
		private int getDirection() {
			return direction;
		}
	}
	/**
	 * Common view of a key across the two scancode enums, which lets one array, such as
	 * ctrlAltDel, hold entries from both.
	 */
	public interface ScanCode {
		public int getScanCode();
		public String getName();
	}
	
	public enum FUNKEY_SCANCODES implements ScanCode {
	
		F1(0x3b, "F1"),
		F2(0x3c, "F2"),
		F3(0x3d, "F3"),
		F4(0x3e, "F4"),
		F5(0x3f, "F5"),
		F6(0x40, "F6"),
		F7(0x41, "F7"),
		F8(0x42, "F8"),
		F9(0x43, "F9"),
		F10(0x44, "F10"),
		F11(0x57, "F11"),
		F12(0x58, "F12"),
		
		ESC(0x01, "Escape"),
		CAPSL(0x3a, "Caps Lock"),
		SHL(0x2a, "Left Shift"),
		SHR(0x36,"Right Shift"),
		
		WINL(0x7d, "Left Win"),
		WINR(0x7e, "Right Win"),
		
		UNK(0x7f,"Unknown"),
		
		PRSC(0x63, "Print Screen"),
		SCLK(0x46, "Scroll Lock"),
		PSE(0x77, "Pause"),
		INS(0x6e, "Insert"),
		DEL(0x6f, "Delete"),
		FAKE_DEL(0x53, "Fake Delete"),
		PGU(0x68, "Page Up"),
		PGD(0x6d, "Page Down"),
		HOME(0x66, "Home"),
		END(0x6b,"End"),
		
		NL(0x45, "Num Lock"),
		
		MOUSEW(0x08, "Mouse Wheel Scroll"),
		
		VOLU(0x73, "Volume Up"),
		VOLD(0x72, "Volume Down"),
		
		AMENU(0x8b, "Android Menu"),
		ASEARCH(0xd9, "Android Search"),
		ABACK(0x9e, "Android Back"),
		
		/**
		 * PGU, CAMENU and ATRSTAB all use 0x68, so forCode(0x68) returns PGU, the first of them
		 * declared.
		 */
		CAMENU(0x68, "Cius Menu"),
		
		ATRTAB(0x6c, "Atrix Dock Tab"),
		ATRSTAB(0x68, "Atrix Dock Shift-Tab"),
		
		CAMERA(0xd3, "Moto Camera, FWD Del"),
		NOP(0x00, "NOP");
		
		private int scanCode;
		private String primaryName;
		
		FUNKEY_SCANCODES(int scanCode, String primaryName) {	
			this.scanCode = scanCode;
			this.primaryName = primaryName;
		}
		
		public int getScanCode() {
			return scanCode;
		}
		
		public String getName() {
			return primaryName;
		}
		
		/**
		 * Shows the name and the code in decimal and hex; for example, F1 prints Key: [F1]
		 * ScanCode: [59][3b].
		 */
		public String toString() {
			
			return "Key: ["+ getName() + 
					"] ScanCode: ["+getScanCode()+"]["+Integer.toHexString(getScanCode())+"]";
		}
		
		/**
		 * True when any entry has this code. Because NOP holds 0x00, isA(0) is true, while
		 * forCode(0) returns NOP.
		 */
		public static boolean isA(int scanCode) {
			for(FUNKEY_SCANCODES fn :values()) {
				if(fn.getScanCode() == scanCode) {
					return true;
				}
			}
			return false;
		}
		
		public static FUNKEY_SCANCODES forCode(int scanCode) {
			for(FUNKEY_SCANCODES scancode: FUNKEY_SCANCODES.values()) {
				if( scancode.getScanCode() == scanCode) {
					return scancode;
				}
			}
			return NOP;
		}
	}
	
		/* X11 keysym values */
		public static final int XK_Tab = 0xff09;
		public static final int XK_BackSpace = 0xff08;
		public static final int XK_Delete = 0xffff;
		public static final int XK_Return = 0xff0d;
		public static final int XK_Linefeed = 0xff0a;
		public static final int XK_Pause = 0xff13;
		public static final int XK_Scroll_Lock = 0xff14;
		public static final int XK_Sys_Req = 0xff15;
		public static final int XK_Clear = 0xff0b; 
		public static final int XK_Escape = 0xff1b;	

}
