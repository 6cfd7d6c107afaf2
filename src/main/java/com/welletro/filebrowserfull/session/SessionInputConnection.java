/*
 * Feeds soft-keyboard input into a remote session activity. Committed and composing text both pass
 * through _commitText, which sends each character as a remapped scancode on RDP sessions or as a
 * Unicode event otherwise. Deletions call deleteChar once per character. Composing text is typed
 * at once and tracked with is_composing, and a touch on the target view during composition
 * restarts the input method so the composition is dropped. Subclasses supply deleteChar, keyDown
 * and writeChar; most other overrides only log and defer to BaseInputConnection.
 */
package com.welletro.filebrowserfull.session;

import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.welletro.filebrowserfull.RdpSessionActivity;
import com.welletro.filebrowserfull.VncSessionActivity;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.keyboard.KeyboardPressed;
import com.welletro.filebrowserfull.keyboard.Scancodes;
import com.welletro.filebrowserfull.utils.StringUtils;

public abstract class SessionInputConnection extends BaseInputConnection
		implements InputConnection, Scancodes {

	public AbstractSessionActivity activity;
	public int scanCode[] = new int[1];
	public short numScanCodes = 0;

	public SessionInputConnection(AbstractSessionActivity activity,
			View targetView, boolean fullEditor) {
		super(targetView, fullEditor);
		this.activity = activity;
		// Touching the view during composition restarts input on the activity's RDP view so the
		// IME discards its composing state; returning false leaves the touch to other handlers.
		targetView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (is_composing) {
					final InputMethodManager inputMethodManager = activity
							.getImm();
					inputMethodManager.restartInput(activity.getRdpView());
					is_composing = false;
				}
				return false;
			}
		});

	}

	/**
	 * Called once for each character that deleteSurroundingText removes.
	 */
	public abstract void deleteChar();

	public abstract boolean keyDown(KeyEvent event);

	@Override
	public boolean sendKeyEvent(KeyEvent event) {
		LogWrapper.i("sendKeyEvent " + event.toString());
		return super.sendKeyEvent(event);
	}

	/**
	 * Set by setComposingText and cleared by commitText and the touch listener; volatile so a
	 * write made in an IME callback is visible to the touch listener.
	 */
	private volatile boolean is_composing = false;

	public boolean setComposingText(CharSequence text, int newCursorPosition) {
		LogWrapper.i("setComposingText : " + text.toString()
				+ ", newCursorPosition: " + newCursorPosition);
		boolean textSent = false;
		// Composing text is sent at once rather than on commit, then selected with one Shift+Left
		// per character, so the next update or the commit types over it. Empty text sends nothing
		// and returns false.
		if (text != null && !StringUtils.isEmptyOrNull(text.toString())) {		
			is_composing = true;
			_commitText(text);
			textSent = true;
			KeyboardPressed kp = new KeyboardPressed(75, "", 1);
			for (int x = 0; x < text.length(); x++) {
				kp.handleKeyPressed(activity);
			}
		}
		return textSent;
	}

	public boolean commitText(CharSequence text, int newCursorPosition) {
		LogWrapper.w("commitText : " + text.toString()
				+ ", newCursorPosition: " + newCursorPosition);
		_commitText(text);
		// Commit ends the composition, so a later touch no longer restarts the input method.
		is_composing = false;
		return true;
	}

	/**
	 * Synchronized so characters from overlapping composing and commit calls are not interleaved.
	 */
	private synchronized void _commitText(CharSequence text) {
		for (int x = 0; x < text.length(); x++) {
			KeyboardPressed kp;
			// Remap the character to an equivalent scancode where one exists.
			LogWrapper.i("Char : " + text.charAt(x));
			kp = activity.charRemap(text.charAt(x));

			// On RDP a remapped key with a non-zero code is sent as a scancode. Otherwise the
			// character is sent as Unicode, uppercased while left Shift is on. VNC also gets an
			// explicit release event (state 1), while other sessions receive only the press.
			if ((activity instanceof RdpSessionActivity) && (kp != null) && (kp.getCode() != 0)) {
				kp.handleKeyPressed(activity);
			} else if (activity.is_L_ShiftKey()) {
				activity.processUnicode(0, Character.toUpperCase(text.charAt(x)));
				if (activity instanceof VncSessionActivity) {
					activity.processUnicode(1, Character.toUpperCase(text.charAt(x)));
				}
			} else {
				activity.processUnicode(0, text.charAt(x));
				if (activity instanceof VncSessionActivity) {
					activity.processUnicode(1, text.charAt(x));
				}
			}
		}
		// A held extra modifier applies to the whole text and is cleared once, after the last
		// character.
		if (activity.isExtraKeyDown()) {
			activity.resetModKeys();
		}
	}

	public boolean beginBatchEdit() {
		LogWrapper.v("Batch edit started.");
		return super.beginBatchEdit();
	}

	public boolean deleteSurroundingText(int leftLength, int rightLength) {
		LogWrapper.w("Deleting " + leftLength + " characters.");
		// Each of the leftLength characters costs one deleteChar call; the method returns true for
		// any counts, including zero.
		for (int i = 0; i < leftLength; i++) {
			deleteChar();
		}
		return true;
	}

	public boolean endBatchEdit() {
		LogWrapper.v("Batch mode ended.");
		return super.endBatchEdit();
	}

	@Override
	public boolean clearMetaKeyStates(int states) {
		LogWrapper.v("clearMetaKeyStates(" + states + ")");
		return super.clearMetaKeyStates(states);
	}

	@Override
	public boolean commitCompletion(CompletionInfo text) {
		LogWrapper.v("commitCompletion(" + text.toString() + ")");
		return super.commitCompletion(text);
	}

	@Override
	public boolean finishComposingText() {
		LogWrapper.v("finishComposingText()");
		return super.finishComposingText();
	}

	@Override
	public Editable getEditable() {
		LogWrapper.v("getEditable() - ignore this");
		return super.getEditable();
	}

	@Override
	public ExtractedText getExtractedText(ExtractedTextRequest request,
			int flags) {
		LogWrapper.v("getExtractedText(), flags: " + flags);
		return super.getExtractedText(request, flags);
	}

	@Override
	public CharSequence getTextAfterCursor(int length, int flags) {
		LogWrapper.v("getTextAfterCursor(" + length + "," + flags + ")");
		return super.getTextAfterCursor(length, flags);
	}

	@Override
	public CharSequence getTextBeforeCursor(int length, int flags) {
		LogWrapper.v("getTextBeforeCursor(" + length + "," + flags + ")");
		return super.getTextBeforeCursor(length, flags);
	}

	@Override
	public boolean performEditorAction(int actionCode) {
		LogWrapper.v("performEditorAction(" + actionCode + ")");
		return super.performEditorAction(actionCode);
	}

	@Override
	public boolean performPrivateCommand(String action, Bundle data) {
		return super.performPrivateCommand(action, data);
	}

	@Override
	public boolean setSelection(int start, int end) {
		LogWrapper.v("setSelection(" + start + "," + end + ")");
		return super.setSelection(start, end);
	}

	public abstract void writeChar(char cCmd);

	 
	public native KeyboardPressed getScanCode(int i);
}
