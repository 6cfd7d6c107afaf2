/*
 * Turns key events from a hardware keyboard into remote-session input, tracking Alt, Shift and Sym
 * as one-shot or locked modifiers. handleKeyEvent is the entry point. Meta keys cycle their state
 * through shakeDown. Delete and Enter go straight to the activity as scancodes. Any other key is
 * turned into a character by getUnicode, using the current meta flags, and then passed to
 * processUnicode. After a character is sent, nonMetaKeyDown drops every modifier that is not
 * locked, so a single Shift press affects only the next character.
 */
package com.welletro.filebrowserfull.keyboard;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.welletro.filebrowserfull.RdpSessionActivity;
import com.welletro.filebrowserfull.VncSessionActivity;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.session.AbstractSessionActivity;

public class BuiltInKeyboard {

	private static final boolean debug =false;
	/* Meta key info */
	static final int isAltLock = 3;
	static final int isAlt = 0;
	
	static final int isSym = 1;
	static final int isSymLock = 4;
	
	static final int isShiftLock = 5;
	static final int isShift = 2;
	
	
	/**
	 * Six flags, indexed by the is* constants above. A base flag means the modifier applies to the
	 * next key; a lock flag means it stays on until the key is pressed again.
	 */
	boolean[] metaState = new boolean[]{false, false, false, false, false, false};
	
	private AbstractSessionActivity activity;

	
	private KeyCharacterMap keyCharMap;
	
	/*
	 * As the event stream that comes from our keyboards integrated with KeyCharacterMaps,
	 * this method will return true if the event originates from our keyboard. Otherwise we know
	 * that the event is from our IME and we should ignore the event.
	 */
	public static boolean isEventFrom(KeyEvent event) {
		
		LogWrapper.i("isEventFrom: " + event.getDeviceId());
		
		// Only events whose device id is 0 or 65538 count as coming from this keyboard; any other
		// id returns false.
		return event.getDeviceId() == 0 || event.getDeviceId() == 65538;	
	}
	
	public BuiltInKeyboard(AbstractSessionActivity activity) {
		this(0, activity);
	}

	public BuiltInKeyboard(int deviceId, AbstractSessionActivity activity) {
		this.activity = activity;
		try {
			// If loading fails, keyCharMap stays null; only debug reads it, and debug checks for
			// null first.
			keyCharMap = KeyCharacterMap.load(deviceId);
		
		}catch (Exception e) {
			LogWrapper.e("Unavailable KeyCharacterMap.");
			LogWrapper.exception(e);
		}
	}
	
	public boolean altDown() {
		return shakeDown(isAlt, isAltLock);
	}
	
	public boolean symDown() {
		return shakeDown(isSym, isSymLock);
	}
		
	public boolean shiftDown() {
		return shakeDown(isShift, isShiftLock);
	}
	
	/**
	 * Runs after a character is sent: it clears the one-shot modifiers but leaves any locked
	 * modifier, and its base flag, set.
	 */
	public void nonMetaKeyDown() {
		if(!metaState[isAltLock]) {
			metaState[isAlt] = false;
		}
		if(!metaState[isShiftLock]) {
			metaState[isShift] = false;
		}
		if(!metaState[isSymLock]) {
			metaState[isSym] = false;
		}
	}
	
	/**
	 * Each modifier cycles through three states: off to active (returns true), active to locked
	 * (returns true), locked to off (returns false). For example, pressing Shift three times
	 * returns true, true, false and leaves both Shift flags cleared.
	 */
	public boolean shakeDown(int key, int keyLock) {
		
		boolean active = false;
		if(metaState[key]) {
			LogWrapper.i("key was true");
			if(metaState[keyLock]) {
				LogWrapper.i("keyLock was true");
				metaState[keyLock] = false;
				metaState[key] = false;
			}else{
				LogWrapper.i("keyLock was false");
				metaState[keyLock] = true;
				active = true;
			}
		}else{
			LogWrapper.i("key was false");
			metaState[key] = true;
			active = true;
		}
		return active;
	}
	
	public int getUnicode(KeyEvent event) {
		return	event.getUnicodeChar(getMetaState());	
	}
	
	/**
	 * Each flag is a distinct bit, so adding them is the same as OR-ing them; for example, Shift
	 * plus Sym gives META_SHIFT_ON | META_SYM_ON.
	 */
	private int getMetaState() {
		int metaState = 0; 
		if(this.metaState[isAlt]) {
			metaState += KeyEvent.META_ALT_ON;
		}
		if(this.metaState[isAltLock]) {
			metaState += KeyEvent.META_ALT_LOCKED;
		}
		if(this.metaState[isShift]) {
			metaState += KeyEvent.META_SHIFT_ON;
		}
		if(this.metaState[isShiftLock]) {
			metaState += 0x100; // KeyEvent.META_SHIFT_LOCKED, no longer in the SDK
		}
		if(this.metaState[isSym]) {
			metaState += KeyEvent.META_SYM_ON;
		}
		if(this.metaState[isSymLock]) {
			metaState += KeyEvent.META_SYM_LOCKED;
		}
		return metaState;
	}
	

	/*
	 * Returns true if we could handle the event.
	 */
	public boolean handleKeyEvent(KeyEvent event) {
		
		debug(event);		
		boolean result = true;
		// Meta keys change state only on ACTION_DOWN, but their up events also return true, so
		// those events are consumed too.
		switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_ALT_LEFT:
			case KeyEvent.KEYCODE_ALT_RIGHT:
			case KeyEvent.KEYCODE_FUNCTION:
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					altDown();
				}
				break;
				
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					shiftDown();
				}
				break;
				
			case KeyEvent.KEYCODE_SYM:
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					symDown();
				}
				break;
				
			// Delete and Enter are forwarded as scancodes with the event's own action, so both the
			// press and the release reach the session.
			case KeyEvent.KEYCODE_DEL:
				activity.handleScancode(event.getAction(), Scancodes.SCANCODE_BACKSPACE);
				break;
				
			case KeyEvent.KEYCODE_ENTER:
				activity.handleScancode(event.getAction(), Scancodes.SCANCODE_ENTER);
				break;
				
			default:
				// Operator precedence makes this (RDP and key down) or VNC: RDP sessions get
				// characters only on press, while VNC sessions get them on press and release, and
				// the release also clears one-shot modifiers.
				if(activity instanceof RdpSessionActivity 
						&& event.getAction() == KeyEvent.ACTION_DOWN
						|| activity instanceof VncSessionActivity) {
					
					int unicode = getUnicode(event);
					// A zero result means the key produces no character under the current meta
					// state, so the event is reported as unhandled.
					if(unicode != 0) {
						activity.processUnicode(event.getAction(), getUnicode(event));
						nonMetaKeyDown();
					}else if(unicode == 0) {

						result = false;
					}
				}else {
					result = false;
				}
		}
		
		return result;
		
	}
	
	/**
	 * Logs key-mapping details only when the debug constant is true and the KeyCharacterMap was
	 * loaded.
	 */
	public void debug(KeyEvent event) {
		if(debug) { 
			if(keyCharMap != null) {
				int unicode = event.getUnicodeChar();
				int unicodeShym = keyCharMap.get(event.getKeyCode(), KeyEvent.META_SHIFT_ON);
				int unicodeAym = keyCharMap.get(event.getKeyCode(), KeyEvent.META_ALT_ON);
				int unicodeSym = keyCharMap.get(event.getKeyCode(), KeyEvent.META_SYM_ON);
				int unicodeMapped = getUnicode(event);
				
				LogWrapper.i("\n" + event.toString());
				LogWrapper.i("keylabel " + event.getDisplayLabel() 
						+ " unicodeMapped " + unicodeMapped
						+ " keycode " + event.getKeyCode()
						+ " deviceId " + event.getDeviceId()
						+ " meta " + getMetaState());
	
						LogWrapper.i("KeyCharacterMap: " + new String(new byte[]{
												(byte)unicode, 
												(byte)unicodeAym,
												(byte)unicodeShym,
												(byte)unicodeSym}) 
							+ " unicode: " + unicode 
							+ " alt unicode: " + unicodeAym
							+ " shift unicode: " + unicodeShym
							+ " sym unicode: " + unicodeSym);
				
					
				LogWrapper.i("has tab? "+ KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_TAB));
			}else {
				LogWrapper.e("Stll haven't loaded KeyCharacterMap");
			}
		}
	}
}
