/*
 * A keyboard view that listens to its own key actions and forwards each released key to the
 * session activity as a scancode press and release. The constructor registers it as its own
 * listener and requests focus. Only onRelease acts; the other listener callbacks are empty.
 */
package com.welletro.filebrowserfull.session;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.welletro.filebrowserfull.keyboard.Scancodes;

public class WinKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener, Scancodes {
	
	private AbstractSessionActivity activity;
	
	public WinKeyboardView(AbstractSessionActivity activity, Context context, AttributeSet attrs) {
        super(context, attrs);
        this.activity = activity;
        setOnKeyboardActionListener(this);
        setFocusableInTouchMode(true);
        this.requestFocus();
    }
	
	@Override
	public void setKeyboard(Keyboard k) {
		super.setKeyboard(k);
	}

	public void onKey(int keyCode, int[] keyCodes) {
		
	}

	public void onPress(int keyCode) {

	}

	/** 
	 * Key code -1 toggles the left shift state and sends the matching shift down or up.
	 * Any other key is sent as a down/up pair, after which the modifier keys are reset.
	 */
	public void onRelease(int keyCode) {
		
		if(keyCode == -1){

			// The state flips first, so the new state chooses the event: becoming set sends the
			// down code, becoming clear sends the up code, and pressing twice releases shift.
			activity.set_L_ShiftKey(!activity.is_L_ShiftKey());					//Switch LS bool state
			
			if(activity.is_L_ShiftKey())
				activity.handleScancode(0, 42);
			else
				activity.handleScancode(1, 42);
		}		
		else{
			// Press (0) and release (1) are sent back to back for the same code, then the
			// activity's modifier keys are reset.
			activity.handleScancode(0, keyCode);
			activity.handleScancode(1, keyCode);
			activity.resetModKeys();
		}
	}
	
	public void onText(CharSequence text) {
		
	}

	
	/**
	 * Passes every argument straight to the Keyboard.Key constructor and adds no behaviour.
	 */
	protected class AppleKey extends Keyboard.Key {
		
		public AppleKey(Resources res, Keyboard.Row parent, int x, int y,
				XmlResourceParser parser) {
			super(res, parent, x, y, parser);
		}
	}
	
	protected class WindowsKey extends Keyboard.Key {
		
		public WindowsKey(Resources res, Keyboard.Row parent, int x, int y,
				XmlResourceParser parser) {
			super(res, parent, x, y, parser);
		}}

	public void swipeDown() {

	}

	public void swipeLeft() {

	}

	public void swipeRight() {

	}

	public void swipeUp() {
	}

}
