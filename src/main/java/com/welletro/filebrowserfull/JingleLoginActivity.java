/*
 * Runs the login screen for the Jingle service, and the same button also logs out. onResume reads
 * the login state from the JingleWrapper singleton. When logged in, it fills the fields from the
 * encrypted "Google Username" stored in CommonDb and locks them. A click either logs out and
 * clears the form, or validates and normalizes the input, locks the fields, shows dialog 2000 and
 * calls login. Later, notifyStateChange unlocks the form if the wrapper reports no login.
 * Dismissing dialog 2001 closes the screen only once the login has succeeded.
 */
package com.welletro.filebrowserfull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welletro.filebrowserfull.autodiscovery.AutoDiscoveryActivity;
import com.welletro.filebrowserfull.dialogs.StaticMessageDialog;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.secure.Crypto;
import com.welletro.filebrowserfull.utils.StringUtils;

import java.util.Locale;

public class JingleLoginActivity extends AutoDiscoveryActivity implements View.OnClickListener, View.OnFocusChangeListener{


	private EditText upassField;
	private EditText unameField;
	
	/**
	 * Hold the last submitted credentials; username keeps the lower-cased, trimmed form that was
	 * passed to login.
	 */
	private  String username;
	private String password;
	private Button loginBtn;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Window features must be requested before setContentView, or Android throws at runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Keeps the soft keyboard closed when the screen opens, until the user taps a field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.google_login_prompt);
		
		upassField			= (EditText)this.findViewById(R.id.google_password_box);
		unameField			= (EditText)this.findViewById(R.id.google_username_box);
		// Only the username field gets the focus listener, so onFocusChange always receives that
		// field.
		unameField.setOnFocusChangeListener(this);
		
		loginBtn				= (Button)this.findViewById(R.id.jingle_dologin_btn);
		loginBtn.setOnClickListener(this);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
		
		case 2001:
			dlg = new StaticMessageDialog(JingleLoginActivity.this, R.string.jingle_login_success_t, R.string.jingle_login_success);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// If the dialog is dismissed while still logged out, the screen stays open so
					// the user can try again.
					if ( JingleWrapper.getInstance().isLoggedIn()) {
						finish();						
					}
				}
			});
		break;
		
		default:
			dlg = super.onCreateDialog(id);
		break;
		}
		return dlg;
	}
	@Override
	public void onResume(){
		super.onResume();
		if (JingleWrapper.getInstance().isLoggedIn()) {
			// The username is stored encrypted; an empty or null value skips filling and just
			// locks the form.
			String uname = CommonDb.getKeyValueString(this, "Google Username");
			if(StringUtils.isNotEmptyOrNull(uname)){
				try{
					String finalUsername = Crypto.decrypt(uname);
					unameField.setText(finalUsername);
					upassField.setText(finalUsername);
				}catch(Exception e){
					// If decryption fails, the fields keep their current text but are still
					// disabled below.
					LogWrapper.e("failed to decrypt username.");}
			}
			unameField.setEnabled(false);
			upassField.setEnabled(false);
			loginBtn.setText(R.string.jingle_logout);
		} else {
			unameField.setEnabled(true);
			upassField.setEnabled(true);
			loginBtn.setText(R.string.jingle_login);
		}
	}

	@Override
	public void notifyDiscoveredConnection(Intent intent) {
		LogWrapper.i("connection discovered");
		
	}
	private void  handleGoogleCredentials(){
		 username = unameField.getText().toString();
		 password = upassField.getText().toString();
		 
		// Username is checked before password, so with both empty only the invalid-email toast
		// appears.
		if(StringUtils.isEmptyOrNull(username)){
			showToast(R.string.invalid_email);
			return;
		}else if(StringUtils.isEmptyOrNull(password)){
			showToast(R.string.password_required);
			return;
		}

		username = username.toLowerCase(Locale.US).trim();

		unameField.setEnabled(false); // inhibit editing while we are trying to
		// authenticate
		upassField.setEnabled(false);

			showDialog(2000);

			// The result arrives later; notifyStateChange unlocks the fields again if the wrapper
			// then reports no login.
			JingleWrapper.getInstance().login(username, password);
		
	
		
	}
	/**
	 * Clears only the password, so a failed attempt keeps the typed username for a retry.
	 */
	private void resetLoginView(){
		unameField.setEnabled(true);
		upassField.setEnabled(true);
		upassField.setText("");
	}
	protected void doCaptcha() {
		LogWrapper.i("sending to web browser for captcha or two factor");
		String uri = "https://mail.google.com";
		// ACTION_VIEW with an https URI hands the page to whatever app handles web links.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));
		startActivity(intent);
	}
	@Override
	public void onClick(View view) {

		// The wrapper's current state decides the action, not the button label set in onResume.
		if (JingleWrapper.getInstance().isLoggedIn()) {
			showDialog(2002);
			JingleWrapper.getInstance().logoutJingle(JingleLoginActivity.this);
			unameField.setEnabled(true);
			unameField.setText("");
			upassField.setEnabled(true);
			upassField.setText("");
			loginBtn.setText(R.string.jingle_login);
		} else {
			handleGoogleCredentials();
		}
	}


	@Override
	public void notifyStateChange() {
		if (!JingleWrapper.getInstance().isLoggedIn()) {
			resetLoginView();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		String input = ((TextView) v).getText().toString().trim();
		if (!hasFocus) {
			if (input.length() > 0 && !input.contains("@")) {
				input = input.replaceAll(" ", "") + "@gmail.com";
			((TextView)v).setText(input);				
			}
		}
	
	}
}
