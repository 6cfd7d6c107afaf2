/*
 * Turns taps on an on-screen extra keys keyboard into scancode events for the owning session
 * activity. onKey stores multi-code keys as a pending combo, and onRelease either replays that
 * combo or handles the single code. Modifier toggles live on the activity, so they persist across
 * taps until resetModKeys is called.
 */
package com.welletro.filebrowserfull.session;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.welletro.filebrowserfull.RdpSessionActivity;
import com.welletro.filebrowserfull.VncSessionActivity;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.keyboard.Scancodes;

public class ExtraKeysKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener, Scancodes{
	
	/**
	 * Pending combination from onKey, or null when there is none; it is cleared once replayed, so
	 * onKey must run before onRelease for the same key.
	 */
	private int[] keyCombo = null;
	private AbstractSessionActivity activity;
	
	public ExtraKeysKeyboardView(AbstractSessionActivity sessionActivity, Context context, AttributeSet attrs){
		super(context, attrs);
		
		activity = sessionActivity;
        setOnKeyboardActionListener(this);
        setFocusableInTouchMode(true);
        requestFocus();
        
	}

	public void onPress(int primaryCode) {
		LogWrapper.i("OnPress " + primaryCode);


	}

	// Scancode states: 0 = key down, 1 = key up
	public void onRelease(int primaryCode) {
		if (keyCombo != null) {
			handleKeyCombo();
			return;
		}
		// Code 29 flips the left Ctrl state and sends only the matching down or up event, so Ctrl
		// stays held across later taps.
		if (primaryCode == 29) {
			activity.set_L_CtrlKey(!activity.is_L_CtrlKey());
			if (activity.is_L_CtrlKey()) {
				activity.handleScancode(0, 29);
			} else {
				activity.handleScancode(1, 29);
			}
		} else if (primaryCode == 56) {
			activity.set_L_AltKey(!activity.is_L_AltKey());
			if (activity.is_L_AltKey()) {
				// When Ctrl is already on, a Ctrl press is sent again before the Alt press.
				if (activity.is_L_CtrlKey()) {
					activity.handleScancode(0, 29);
				}
				activity.handleScancode(0, 56);
				
			} else {
				activity.handleScancode(1, 56);
			}
		} else if ((activity instanceof VncSessionActivity)
				&& (primaryCode == 1)) {
			activity.handleMetaKey(0);
			activity.handleMetaKey(1);
		} else if (activity instanceof RdpSessionActivity && primaryCode == 1) {
			activity.handleMetaKey(0);
			activity.handleMetaKey(1);
		} else if (primaryCode == -99) {
			activity.setFunctionsKey(!activity.isFunctionsKey());
			if (activity.isFunctionsKey()) {
				activity.keyboardManager.funkeyEvent();
			} else {
				activity.keyboardManager.keyboardEvent();
			}
		} else {
			// Any other code is a full tap, down then up, followed by a modifier reset.
			activity.handleScancode(0, primaryCode);
			activity.handleScancode(1, primaryCode);
			activity.resetModKeys();
		}

	}

	/**
	 * Presses codes in order up to the first negative one, then releases every non-negative code
	 * in reverse; for {29, 56, 83} that is down 29, 56, 83, then up 83, 56, 29.
	 */
	private void handleKeyCombo() {
		LogWrapper.e("Using key combo");
		int i = 0;
		while (i < keyCombo.length
				&& (keyCombo[i] >= 0)) {
			LogWrapper.i("handling scan code down for: " + keyCombo[i]);
			activity.handleScancode(0,
					keyCombo[i]);
			i++;
		}
		for (i = keyCombo.length - 1; i >= 0; i--) {
			if (keyCombo[i] >= 0) {
				LogWrapper.i("handling scan code up for: " + keyCombo[i]);
				activity.handleScancode(1,
						keyCombo[i]);
			}
		}
		keyCombo = null;
		
		activity.resetModKeys();
	}

	public void onKey(int primaryCode, int[] keyCodes) {
		// process only the first one and save the others
		if (keyCodes.length > 1) {
			if (keyCodes[1] >= 0) {
				keyCombo = keyCodes;
			}
		}
	}

	public void onText(CharSequence text) {

	}

	public void swipeLeft() {

	}

	public void swipeRight() {

	}

	public void swipeDown() {

	}

	public void swipeUp() {

	}

}
