/*
 * Turns keyboard input from the input method into RDP session input on the activity inherited from
 * SessionInputConnection. A key first tries a direct scancode from KeyboardUtils, then a character
 * remap through activity.charRemap, and a KeyboardPressed result is handed back to the activity to
 * send. Characters with no mapping go out as Unicode through processUnicode. writeChar and
 * deleteChar cover typed text and backspace by calling handleScancode twice, first with 0 and then
 * with 1.
 */
package com.welletro.filebrowserfull.rdp.session;

import android.view.KeyEvent;
import android.view.View;

import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.keyboard.KeyboardPressed;
import com.welletro.filebrowserfull.keyboard.KeyboardUtils;
import com.welletro.filebrowserfull.keyboard.Scancodes;
import com.welletro.filebrowserfull.session.AbstractSessionActivity;
import com.welletro.filebrowserfull.session.SessionInputConnection;

public class RdpSessionInputConnection extends SessionInputConnection implements Scancodes {

    public RdpSessionInputConnection(AbstractSessionActivity activity, View targetView, boolean fullEditor) {
        super(activity, targetView, fullEditor);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.inputmethod.BaseInputConnection#sendKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        LogWrapper.i("SessionInputConnection sendKeyEvent " + event.toString());
        if( event.getAction() == KeyEvent.ACTION_DOWN ) {
            // keyCodeToAscii returns 0 when it has no mapping, so the event's own Unicode
            // character is used instead.
            int uniCode = KeyboardUtils.keyCodeToAscii(event.getKeyCode());
            if(uniCode == 0){
                uniCode = event.getUnicodeChar();
            }
            KeyboardPressed pressed = activity.charRemap(uniCode);
            if (pressed != null && pressed.getCode()!=0) {
                pressed.handleKeyPressed(activity);
                return true;
            }
        }
        return super.sendKeyEvent(event);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.welletro.filebrowserfull.session.SessionInputConnection#keyDown(android.view.KeyEvent)
     */
    @Override
    public boolean keyDown(KeyEvent event) {
        LogWrapper.i("SessionInputConnection keyDown " + event.toString());
        int keyCode = event.getKeyCode();
        int tempScanCode = KeyboardUtils.keyCodeToScanCode(keyCode);

        if (tempScanCode != 0) {
            KeyboardPressed pressed = new KeyboardPressed(tempScanCode);
            pressed.handleKeyPressed(activity);
        } else {
            int uniCode = KeyboardUtils.keyCodeToAscii(keyCode);
            if(uniCode == 0){
                uniCode = event.getUnicodeChar();
            }
            // Reached only when the key code has no scancode; resetModKeys runs after a remapped
            // press so held modifiers don't stay applied to the next key.
            KeyboardPressed pressed = activity.charRemap(uniCode);
            if (pressed != null && pressed.getCode() != 0) {
                pressed.handleKeyPressed(activity);
                activity.resetModKeys();
            } else {
                // This sends event.getUnicodeChar() directly, not the keyCodeToAscii value worked
                // out just above.
                activity.processUnicode(0, event.getUnicodeChar());
            }
        }
        return true;
    }

    @Override
    public void writeChar(char c) {
        LogWrapper.i("SessionInputConnection writeChar " + c);
        // While an extra key is held, the character must remap to a non-zero code; if it doesn't,
        // it is dropped, with no Unicode fallback in that case.
        if( activity.isExtraKeyDown() ) {
            KeyboardPressed scancode = activity.charRemap(c);
            if (scancode != null && scancode.getCode() != 0) {
                activity.handleScancode(0, scancode.getCode());
                activity.handleScancode(1, scancode.getCode());
                activity.resetModKeys();
            }
        } else {
            activity.processUnicode(0, c);
        }
    }

    @Override
    public void deleteChar() {
        // try to handle a backspace
        activity.handleScancode(0, 14);
        // Second call of the pair, matching the 0-then-1 pattern used in writeChar.
        activity.handleScancode(1, 14);
    }

}
