/*
 * An EditText that always reports itself as a text editor and hands the input method an
 * EnterpriseInputConnection bound to itself in place of the default connection.
 */
package com.welletro.filebrowserfull.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class LicenseEditText extends EditText {

	Context context;

	public LicenseEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LicenseEditText(Context context) {
		super(context);
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// outAttrs is left as passed in, so no editor attributes are filled in here.
		return new EnterpriseInputConnection(this, false);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

}
