/*
 * Shows the stored message as a long toast on the browser interface's activity; setMessage can
 * change the text before run.
 */
package com.welletro.filebrowserfull.runnables;

import android.widget.Toast;

import com.welletro.filebrowserfull.browser.BrowserInterface;

/**
 * Posts a toast message.
 *
 */
public class ToastRunnable extends SerializableRunnable {

    private static final long serialVersionUID = -6455760905495066588L;
    /** The message to display. */
    String message;
    
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    
    public ToastRunnable(BrowserInterface browserInterface, String message) {
        super(browserInterface);
        this.message = message;
    }
    
    @Override
    public void run() {
        // Skips the toast when there is no activity or no message; getInterface() itself is not
        // checked for null.
        if(getInterface().getActivity() != null && message != null)  {
            Toast.makeText(getInterface().getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

}
