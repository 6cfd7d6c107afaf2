/*
 * Turns soft-keyboard input into VNC key events for the session: sendKeyEvent maps each event's
 * Unicode character or key code through VncUtilities and passes it to the activity's
 * processUnicode, while deleteChar and writeChar send key pairs straight through the VNC wrapper,
 * so the activity must be a VncSessionActivity.
 */
package com.welletro.filebrowserfull.vnc.session;

import android.view.KeyEvent;
import android.view.View;

import com.welletro.filebrowserfull.VncSessionActivity;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.session.AbstractSessionActivity;
import com.welletro.filebrowserfull.session.SessionInputConnection;
import com.welletro.filebrowserfull.vnc.VncUtilities;

public class VncSessionInputConnection extends SessionInputConnection {

	public VncSessionInputConnection(AbstractSessionActivity activity,
			View targetView, boolean fullEditor) {
		super(activity, targetView, fullEditor);
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event) {
		LogWrapper.i("VncSessionInputConnection sendKeyEvent "+ event.toString());

		// Arrow keys are mapped by key code even when they carry a character; other keys with a
		// character are mapped from it, and keys without one fall back to their key code.
		if (event.getUnicodeChar() != 0) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_UP:		// 19
			case KeyEvent.KEYCODE_DPAD_DOWN:	// 20
			case KeyEvent.KEYCODE_DPAD_RIGHT:	// 22
			case KeyEvent.KEYCODE_DPAD_LEFT:	// 21
	
				activity.processUnicode(event.getAction(), VncUtilities
						.keyCodeToVncKey(event.getKeyCode()));				
				
				break;
			default:
				activity.processUnicode(event.getAction(), VncUtilities
						.unicodeToVncKey(event.getUnicodeChar()));
				break;
			}
		} else {
			activity.processUnicode(event.getAction(), VncUtilities
					.keyCodeToVncKey(event.getKeyCode()));
		}
		
		return true;
	}

	@Override
	public void deleteChar() {
		// 65288 is the X11 keysym for BackSpace.
		((VncSessionActivity) activity).getVncWrapper().sendKeyEvent(
				65288, 1);
		((VncSessionActivity) activity).getVncWrapper().sendKeyEvent(
				65288, 0);
	}

	public boolean keyDown(KeyEvent event) {
		// One call sends a down and then an up for the same scan code.
		activity.handleScancode(KeyEvent.ACTION_DOWN, event.getScanCode());
		activity.handleScancode(KeyEvent.ACTION_UP, event.getScanCode());
		return false;
	}

	/**
	 * The character is sent with 1 and then 0 as the second argument, the same pair deleteChar
	 * uses.
	 */
	public void writeChar(char character) {
		((VncSessionActivity) activity).getVncWrapper().sendKeyEvent(
				character, 1);
		((VncSessionActivity) activity).getVncWrapper().sendKeyEvent(
				character, 0);
	}
}
