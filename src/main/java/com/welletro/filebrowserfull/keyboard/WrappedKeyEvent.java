/*
 * Wraps a KeyEvent to report whether Ctrl or Alt is held. Each call to wrap checks by reflection
 * whether KeyEvent has isCtrlPressed and isAltPressed. If it does, wrap returns the inner
 * SupportedKeyEventWrapper, which asks the event itself. If not, wrap follows the left and right
 * Ctrl and Alt scancodes in static flags shared by all instances. Every key event must then pass
 * through wrap in the order it arrives, or the flags drift.
 */
package com.welletro.filebrowserfull.keyboard;

import android.util.Log;
import android.view.KeyEvent;

public class WrappedKeyEvent {
	/**
	 * The combined flags are recomputed from the four side flags after each wrap on the
	 * unsupported path, and the base getters read them.
	 */
	private static boolean isCtrlPressed = false;
	private static boolean isAltPressed = false;
	private static boolean lCtrlPressed = false;
	private static boolean rCtrlPressed = false;
	private static boolean lAltPressed = false;
	private static boolean rAltPressed = false;
	private KeyEvent keyEvent;
	
	protected WrappedKeyEvent(final KeyEvent keyEvent) {
		this.keyEvent = keyEvent;
	}
	
	/**
	 * Returns true only when both methods are found. A missing method is the normal reason for
	 * false, and a SecurityException is logged and also gives false.
	 */
	private static boolean isSupported() {
		Class<KeyEvent> keyEventClz = KeyEvent.class;
		try {
			keyEventClz.getMethod("isCtrlPressed");
			keyEventClz.getMethod("isAltPressed");
			return true;
		} catch (NoSuchMethodException exe) {
			// False is the expected result in that code path.
		} catch (SecurityException e) {
			Log.e("PocketCloud", "Please enable method reflection in the manifest if required");
		}
		return false;
	}
	
	public static WrappedKeyEvent wrap(final KeyEvent keyEvent) {
		WrappedKeyEvent wrapped = new WrappedKeyEvent(keyEvent);
		// The reflection lookup runs again on every wrap call, and its result is not cached.
		if (isSupported())
		{
			wrapped = wrapped.new SupportedKeyEventWrapper(keyEvent);
		}
		else
		{
			// Any action other than ACTION_UP sets the matching side flag, and UP clears it. For
			// example, left Ctrl down and then right Ctrl up leaves lCtrlPressed true, so
			// isCtrlPressed stays true.
			boolean upKey = keyEvent.getAction() == KeyEvent.ACTION_UP;
			switch (Scancodes.CTRL_ALT_SCANCODES.forCode(keyEvent.getScanCode()))
			{
			case CTRLL:
				lCtrlPressed = !upKey && true;
				break;
			case CTRLR:
				rCtrlPressed = !upKey && true;
				break;
			case ALTL:
				lAltPressed = !upKey && true;
				break;
			case ALTR:
				rAltPressed = !upKey && true;
				break;
			}

			// Either side being held counts. Keys other than the four above leave the side flags
			// as they were.
			isCtrlPressed = lCtrlPressed | rCtrlPressed;
			isAltPressed = lAltPressed | rAltPressed;
		}
		return wrapped;
	}
	
	public boolean isCtrlPressed() {
		return isCtrlPressed;
	}
	
	public boolean isAltPressed() {
		return isAltPressed;
	}
	
	/**
	 * Created on the existing wrapped instance, so WrappedKeyEvent.this.keyEvent is the same event
	 * that was passed to wrap.
	 */
	public class SupportedKeyEventWrapper extends WrappedKeyEvent {
		protected SupportedKeyEventWrapper(KeyEvent keyEvent) {
			super(keyEvent);
		}
		
		public boolean isCtrlPressed() {
			return WrappedKeyEvent.this.keyEvent.isCtrlPressed();
		}
		
		public boolean isAltPressed() {
			return WrappedKeyEvent.this.keyEvent.isAltPressed();
		}
	}
}
