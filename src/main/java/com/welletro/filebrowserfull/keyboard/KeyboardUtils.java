package com.welletro.filebrowserfull.keyboard;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.welletro.filebrowserfull.helper.LogWrapper;

public class KeyboardUtils implements Scancodes{

	//Utility method for bridging physical Android keyevent keycodes to scancodes. 
	//Yes, char codes would be nice too!
	public final static short EventToScan(int keyCode) {
		 
		int scanCode;
		switch (keyCode) {
	
		case KeyEvent.KEYCODE_ENTER:
			scanCode = SCANCODE_ENTER;
			break;
		case KeyEvent.KEYCODE_DEL:
			scanCode = SCANCODE_BACKSPACE;
			break;
		case KeyEvent.KEYCODE_SPACE:
			scanCode = SCANCODE_SPACE;
			break;
			default:
				scanCode = 0;
		}
		return (short)scanCode;
	}
	
	/**
	 * Maps D-pad keys to extended arrow scancodes; any other key gives 0.
	 */
	public final static int keyCodeToScanCode(int keyCode) {
		
		int keyScan;
			
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			keyScan = POCKETCLOUDUP_ARROW;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			keyScan = POCKETCLOUDDOWN_ARROW;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			keyScan = POCKETCLOUD_LEFT_ARROW;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			keyScan = POCKETCLOUD_RIGHT_ARROW;
			break;
			
		default:
			keyScan = 0;	
	}
		
	return keyScan; 
	}
	/*
	 * Returns an unicode value for keyCode which we couldn't get using event.getUnicodeChar
	 */
	public final static int keyCodeToAscii(int keyCode) {
		int unicodeValue;
			
		switch(keyCode) {
			case KeyEvent.KEYCODE_TAB:
				unicodeValue = XK_Tab;
				break;
			case KeyEvent.KEYCODE_DEL:
				unicodeValue = XK_BackSpace;
				break;
			case KeyEvent.KEYCODE_ENTER:
				unicodeValue = XK_Return;
				break;
			case KeyEvent.KEYCODE_CLEAR:
				unicodeValue = XK_Clear;
				break;
			default:
				unicodeValue = 0;	
		}
		
		return unicodeValue;
	}
	
	public static void closeSoftKeyboard(Context context, View widget) {

		// Hide soft keyboard
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Remove focus from editText
		widget.clearFocus();

		// Force the soft keyboard to do what we want:
		boolean result = imm.hideSoftInputFromWindow(widget.getWindowToken(),
												InputMethodManager.HIDE_IMPLICIT_ONLY);

		// Sometimes keyboards don't immediately drop when you want, often
		// faltering on Android.
		if (!result) {
			LogWrapper
					.w("Keyboard is still showing, will attempt to force it down.");
			// The second attempt goes through the window token with no flags, so an explicitly shown keyboard is hidden too.
			imm.hideSoftInputFromWindow(widget.getWindowToken(), 0);
		}
	}

	public static void requestSoftKeyboard(Context mContext, View searchField) {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The view must be focused before showSoftInput can target it.
		searchField.setFocusable(true);
		searchField.requestFocus();
		
		boolean result = imm.showSoftInput(searchField,
				InputMethodManager.SHOW_IMPLICIT);
				
		//Fail safe because keyboard has issues faltering to appear.
		if (!result) {
			LogWrapper.w("Limp keyboard detected.");
			// Retries with flags 0, an explicit request instead of SHOW_IMPLICIT.
			result = imm.showSoftInput(searchField, 0);
		}
			
		if(!result) {
			LogWrapper.e("Limp keyboard persists, final attempt to get it up!");
			// This is the last attempt, and its outcome is not checked.
			imm.toggleSoftInputFromWindow(searchField.getApplicationWindowToken(),
					InputMethodManager.SHOW_FORCED, 0);
		}
	}
	
	
	public static void toggleSoftKeyboard(Context mContext, View searchField) {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		searchField.setFocusable(true);
		searchField.requestFocus();
		// Shows the keyboard implicitly if it is hidden, and hides it only if it was shown
		// implicitly.
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
				
	}
	
	/*
	 * Close soft keyboard from within a Dialog
	 */
	public static void closeSoftKeyboardFromDialog(Dialog dialog) {
		// Works through the dialog window's soft input mode, so no view or window token is needed.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/*
	 * Force to appear soft keyboard from within a Dialog
	 */
	public static void requestSoftKeyboardFromDialog(Dialog dialog) {
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
}
