/*
 * Edits and saves one remote-desktop connection record, and lets the user load its domain and
 * desktop lists from the server before saving. A touch on the domain or desktop spinner first
 * copies the form into the shared connection object and checks it. It then shows a progress dialog
 * and starts a worker thread that calls the native methods. Each worker stores its result code in
 * returnValue and posts a runnable through getHandler(); that runnable dismisses the progress and
 * either reopens the spinner or shows an error, certificate or RSA dialog. Desktops can only be
 * fetched after a successful domain login sets viewDesktopReady, and the flags
 * suppressViewResponse, viewTunnelThread and acceptAllCerts are shared between the UI thread and
 * the workers. A second page in the ViewFlipper holds the resolution settings, which the save
 * handler turns into a Rect on the connection.
 */
package com.welletro.filebrowserfull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.welletro.filebrowserfull.dialogs.SSLCertificateDialog;
import com.welletro.filebrowserfull.helper.AnimationHelper;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.helper.ViewUtilities;
import com.welletro.filebrowserfull.keyboard.KeyboardLayout;
import com.welletro.filebrowserfull.keyboard.KeyboardLocale;
import com.welletro.filebrowserfull.secure.SecureActivity;
import com.welletro.filebrowserfull.stats.Counters;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.StringUtils;
import com.welletro.filebrowserfull.view.ViewConnection;
import com.welletro.filebrowserfull.view.ViewConstants;
import com.welletro.filebrowserfull.view.data.ViewDaoFactory;

import java.io.File;

/**
 * The public methods at the end of the class take semicolon-separated domain and desktop lists and
 * RSA prompt requests, and hand the UI work to the handler.
 */
public class ViewEditActivity extends SecureActivity implements ViewConstants {
	/**
	 * Latest lists split by fill_desktops and fill_domains; read only by the adapter update
	 * runnables.
	 */
	private String[] desktops;
	private String[] domains;
	private Spinner resolutionDropDown;
	private EditText resolutionField;
	private EditText resolutionWidth;
	private EditText resolutionHeight;
	private Button saveBtn;
	private EditText addressBox;
	private EditText portBox;
	private EditText userBox;
	private EditText passBox;
	private EditText nameBox;
	
	private ArrayAdapter<CharSequence> domainAdapter;
	private ArrayAdapter<CharSequence> desktopAdapter;

	private Spinner vmdomain;
	private Spinner vmdesktop;
	private ToggleButton ssl;
	private Spinner keyboard;

	private ViewConnection connection;
	private EditText rsaPasscodeBox;

	/**
	 * Result code of the latest worker thread, written before the matching return runnable is
	 * posted. Domain and RSA calls use 1 for a successful login; getDesktops uses 0 for success.
	 */
	private int returnValue;
	/**
	 * Code that onPrepareDialog maps to message text: usually copied from returnValue, or -7 when
	 * getDesktops finds no network.
	 */
	private int dialogMessage;
	/**
	 * 1 when the SSL toggle was on at the moment the domain load started; it selects the URL
	 * scheme in doDomainConnect and is passed to getDomains.
	 */
	private int sslFlag;
	private View resolutionSettings;
	private ViewFlipper flipper;
	private TextView resolutionLabel;
	private TextView enableCustomResolutionLabel;
	private String rsaPasscode;
	private TextView customResolutionWidthLabel;
	private TextView customResolutionHeightLabel;
	private ToggleButton enableCustomResolution;
    private String cloudId;
	private String otherError;
	private String otherDNSError;
	private String noDesktopsFoundErr;
	/**
	 * Set only after a successful domain or RSA login, and used up by the next desktop request;
	 * onResume clears it.
	 */
	private boolean viewDesktopReady;
	
	/**
	 * Check levels for inputMissing: GET_DOMAINS also requires a user, GET_DESKTOPS requires a
	 * password and a domain, and SAVE_CONNECTION requires only server and port.
	 */
	private final int GET_DOMAINS = 10;
	private final int GET_DESKTOPS = 20;
	private final int SAVE_CONNECTION = 30;
	/**
	 * Dialog id of the disconnecting progress shown by stopConnectionGracefully.
	 */
	private final int DISCONNECTING = -1;

	/**
	 * Dialog ids for onCreateDialog. They share one id space with the literal ids 4, 8, 17, 24 and
	 * 70 to 73, so a new id must not reuse any of these values.
	 */
	private final int DOMAIN_PROGRESS_DIALOG = 0;
	private final int DESKTOP_PROGRESS_DIALOG = 1;
	private final int DOMAIN_ERROR_DIALOG = 2;
	private final int DESKTOP_ERROR_DIALOG = 3;

	/**
	 * One-shot message text; onPrepareDialog shows it in place of the code-based text and then
	 * clears it.
	 */
	private String ErrorMessage = null;
	/**
	 * While true, the next touch on either spinner goes to the spinner's own handling instead of
	 * starting a server call; the touch listener resets it after one event.
	 */
	private boolean spinnerDefault = false;
	/**
	 * True only while a worker is inside native getDesktops; onPause and the desktop cancel and
	 * error dialogs call viewLogout when it is set.
	 */
	private boolean viewTunnelThread = false;
	/**
	 * Copy of the user's touch, kept so the return runnables can replay it on the spinner after
	 * the worker finishes.
	 */
	private MotionEvent spinnerMotionEvent;
	/**
	 * Set when the password came from prompt dialog 17 instead of being saved; onSave then stores
	 * a null password.
	 */
	private boolean pass_ententered_for_one_time_use = false;
	private boolean domain_selectionfinished = false;
	private boolean acceptAllCerts = false;
	/**
	 * Set when the user cancels a progress dialog. The next worker to finish sees it, clears it
	 * and posts no result.
	 */
	private boolean suppressViewResponse = false;
	
	// Used to safely dismiss the disconnecting dialog
	// Eliminates code duplication
	private Runnable doneDisconnecting = new Runnable() {
		@Override
		public void run() {
			dismissDialogSafely(DISCONNECTING);
		}
	};

	// This actually shows the disconnecting dialog
	private Runnable showDisconnectingDialog = new Runnable() {
		@Override
		public void run() {
			showDialog(DISCONNECTING);
		}
	};

	// Handles resolution selection - fills in width/height fields for you to
	// see.
	private AdapterView.OnItemSelectedListener resolutionDropDownSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View selected,
				int index, long rowId) {
			// getResolution maps a spinner index to {width, height}, and a width of 0 is shown as
			// the automatic resolution.
			int[] res = ViewUtilities.getResolution(index);
			if (res[0] == 0 && resolutionDropDown.isEnabled()) {
				resolutionField.setText(R.string.auto_res);
				resolutionHeight.setText("0");
				resolutionWidth.setText("0");
			} else if (resolutionDropDown.isEnabled()) {
				resolutionField.setText(res[0] + " x " + res[1]);
				resolutionWidth.setText(res[0] + "");
				resolutionHeight.setText(res[1] + "");
			} else {
				int w = connection.getResolution().width();
				int h = connection.getResolution().height();
				resolutionField.setText(w + " x " + h);
				resolutionWidth.setText(w + "");
				resolutionHeight.setText(h + "");
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// With no selection, index 0 is used.
			int[] res = ViewUtilities.getResolution(0);
			if (res[0] == 0) {
				resolutionField.setText(R.string.auto_res);
				resolutionHeight.setText("0");
				resolutionWidth.setText("0");
			} else {
				resolutionField.setText(res[0] + " x " + res[1]);
				resolutionWidth.setText(res[0] + "");
				resolutionHeight.setText(res[1] + "");
			}
		}
	};

	// Handles toggling the whole custom resolution customizing area
	private View.OnClickListener toggleCustomResolution = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// isChecked already reflects the new state, because the click has toggled the button
			// before this runs.
			if (enableCustomResolution.isChecked()) {
				showCustomResolution();
				resolutionDropDown.setEnabled(false);
				AnimationHelper.Fade(resolutionDropDown,false);
				AnimationHelper.Fade(resolutionLabel,false);
			} else {
				hideCustomResolution();
				resolutionDropDown.setEnabled(true);
				AnimationHelper.Fade(resolutionDropDown,true);
				AnimationHelper.Fade(resolutionLabel,true);
				int index = resolutionDropDown.getSelectedItemPosition();
				// getSelectedItemPosition returns -1 when nothing is selected, so the values fall
				// back to index 0.
				if(index <= -1){
					index = 0;
				}
				//make it so if they cancel it matches what the spinner says.
				int[] res = ViewUtilities.getResolution(index);
				resolutionWidth.setText(res[0]+"");
				resolutionHeight.setText(res[1]+"");
			
			}
		}
	};

	// User clicks Domain - get those GET Domains
	private View.OnTouchListener onDomainSpinnerTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every real touch is consumed so the spinner cannot open by itself; it opens only
			// when domainReturn replays the touch with spinnerDefault set. ACTION_DOWN is consumed
			// without action, and only ACTION_UP starts the load.
			boolean consumed = true;
			if (spinnerDefault) {
				spinnerDefault = false;
				consumed = false;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (!inputMissing(GET_DOMAINS)) {
					showDialog(DOMAIN_PROGRESS_DIALOG);
					// The flag is read here on the UI thread, before the worker uses it to build
					// the URL.
					sslFlag = (ssl.isChecked() ? 1 : 0);
					spinnerMotionEvent = MotionEvent.obtain(event);
					// A fresh load from the spinner drops any earlier certificate acceptance. Only
					// the certificate dialog's accept button sets it again.
					acceptAllCerts = false;
					doDomainConnect(true);
				}
			}
			return consumed;
		}
	};

	// Listener for when check box is toggled in SSL settings area
	private CompoundButton.OnCheckedChangeListener onSslCheckChange = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Toggling SSL replaces whatever port was typed with 443 or 80.
			if (isChecked) {
				portBox.setText("443");
			}
			else {
				portBox.setText("80");
			}
		}
	};

	// Handles showing the settings area from the resolution field, since the
	// width/height fields aren't shown by default
	private View.OnTouchListener onResolutionFieldTouched = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Flips to the resolution page only from the main page and only when the flipper is
			// not auto-flipping. The touch is always consumed, so the field never takes focus or
			// raises the keyboard.
			if (flipper.getDisplayedChild() == 0 && !flipper.isFlipping()) {
				flipper.setInAnimation(AnimationHelper.InFromRight());
				flipper.setOutAnimation(AnimationHelper.OutToLeft());
				flipper.showNext();
			}
			return true;
		}
	};

	// Shows the restart login dialog.
	private final Runnable showRestartLogin = new Runnable() {
		@Override
		public void run() {
			// Dialog 24's OK button retries getDesktops, and its Cancel button logs out and closes
			// the activity.
			if (!isFinishing()) {
				dismissDialogSafely(DOMAIN_PROGRESS_DIALOG);
				showDialog(24);
			}
		}
	};

	// User clicks desktop - do login, and then get the desktops for user
	private View.OnTouchListener onDesktopSpinnerTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			if (spinnerDefault) {
				spinnerDefault = false;
				return false;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (!inputMissing(GET_DESKTOPS)) {
					// The ready flag is used up here, so each desktop fetch needs a new successful
					// domain login. If inputMissing showed the password prompt instead, the flag
					// stays set for the getDesktops call made from that prompt.
					if (viewDesktopReady) {
						viewDesktopReady = false;
					}
					else {
						showToast(R.string.view_load_domains_first);
						return true;
					}
					
					showDialog(DESKTOP_PROGRESS_DIALOG);
					spinnerMotionEvent = MotionEvent.obtain(event);
					LogWrapper.e("Getting desktops!");
					Thread t = new Thread("ViewDesktoSpinnerHandler") {
						@Override
						public void run() {
							// The stored "SSL Cert Accept" setting is passed to cacheMocana with 0
							// as the second argument; doDomainConnect passes 1.
							int sslFlag = CommonDb.getKeyValueInt(getApplicationContext(), "SSL Cert Accept");
							// A nonzero result ends the thread with a generic desktop error.
							if (ViewEditActivity.this.cacheMocana(sslFlag, 0) != 0) {
								LogWrapper.e("Failed to get SSL_CERT_ACCEPT flag.");
								if (suppressViewResponse) {
									suppressViewResponse = false;
								}
								else {
									// onPrepareDialog has no text for -1, so the generic desktop
									// error message is shown.
									returnValue = -1;
									getHandler().post(desktopReturn);
								}
								return;
							}
							ViewEditActivity.this.cacheView();
							// The flag brackets the native call so onPause and the cancel handler
							// know that a logout is needed.
							viewTunnelThread = true;
							LogWrapper.e("Getting desktops with: " + connection.toString());
							returnValue = ViewEditActivity.this.getDesktops(connection.getViewuser(),
									connection.getViewpassword(),
									connection.getViewdomain());
							viewTunnelThread = false;
							// After a successful fetch the session is logged out before the native
							// references are freed.
							if (returnValue == 0) {
								ViewEditActivity.this.viewLogout();
							}
							freeViewRefs();
							freeMocanaRefs();
							if (suppressViewResponse) {
								LogWrapper.i("Ignoring desktop response.");
								suppressViewResponse = false;
							}
							else {
								getHandler().post(desktopReturn);
							}
						}
					};
					t.start();
				}
			}
			return true;
		}
	};

	// Handles save button's click
	private View.OnClickListener onSave = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// SAVE_CONNECTION requires only server and port, but inputMissing still copies user,
			// password, domain and desktop from the form into the connection.
			if (!inputMissing(SAVE_CONNECTION)) {
				//set ssl again on save
				connection.setSsl(ssl.isChecked() ? 1 : 0);
				connection.setName(nameBox.getText().toString().trim());
				// A name that is blank after trimming is stored as null.
				if (connection.getName().equals("")) 
					connection.setName(null);
				//here we set the password to null if they used it as a one time login.
				if(pass_ententered_for_one_time_use){
					connection.setViewpassword(null);						
				}
				pass_ententered_for_one_time_use = false;
				// If the width fails to parse, the height is never parsed and both stay 0, which
				// means automatic. If only the height fails, the width is kept and the height is
				// 0.
				int w = 0;
				int h = 0;
				try {
					w = Integer.parseInt(resolutionWidth.getText().toString()
							.trim());
					h = Integer.parseInt(resolutionHeight.getText().toString()
							.trim());
				} catch (NumberFormatException ex) {
					// Do nothing
				}
				connection.setResolution(new Rect(0, 0, w, h));
				// Keyboard spinner positions line up with the languages array built in onCreate,
				// so a position maps straight to a layout code.
				connection.setKbLayout(languages[keyboard.getSelectedItemPosition()].getCode());

		
				try{
					// An id of 0 or more is counted as an update of an existing record; any other
					// id is counted as a create.
					Counters.increment("view.connections."+(connection.getId()>=0?"update":"create"));
					LogWrapper.i("Attempting to save VMWare View connection.");
					ViewDaoFactory.getDefaultDao(getApplicationContext()).save(connection);
				}catch(Exception ex){
					LogWrapper.e("Failed to save connection with error: "+ex.getMessage());	
					LogWrapper.exception(ex);
					showToast(R.string.file_operation_error);
					return;
				}
				// The activity closes only after a successful save. On failure a toast is shown
				// and the form stays open.
				finish();
			}
		}
	};

	// Shows the certificate dialog when the message asks for it
	private final Runnable showMessageBox = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				// Code -10 swaps the domain progress for the certificate dialog, id 8.
				switch (dialogMessage) {
				case -10:
					dismissDialogSafely(DOMAIN_PROGRESS_DIALOG);
					showDialog(8);
					break;
				default:
				}
			}
		}
	};

	// Domain return handler
	private final Runnable domainReturn = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				LogWrapper.e("Doing domain return.");
				dismissDialogSafely(DOMAIN_PROGRESS_DIALOG);
				// Each replayed event needs spinnerDefault set again, because the touch listener
				// clears the flag after one event. The DOWN and UP events both bypass the
				// listener, so the spinner opens its list of loaded domains.
				if (returnValue == 1) {
					// Logged in successfully, trigger onTouch to get desktops
					spinnerDefault = true;
					spinnerMotionEvent.setAction(MotionEvent.ACTION_DOWN);
					vmdomain.dispatchTouchEvent(spinnerMotionEvent);
					spinnerDefault = true;
					spinnerMotionEvent.setAction(MotionEvent.ACTION_UP);
					vmdomain.dispatchTouchEvent(spinnerMotionEvent);
					
					viewDesktopReady = true;
				} else if (returnValue == 2) {
					// RSA Login
				} else {
					// When sslCertError is set, no error dialog is shown. Otherwise dialogMessage
					// picks the text: for example, 6 gives the license-expired message and 0 the
					// authentication-failed message.
					if (sslCertError) {
						LogWrapper.e("SSL Cert Error!");
					} else {
						dialogMessage = returnValue;
						showDialog(DOMAIN_ERROR_DIALOG);
					}
				}
			}
		}
	};

	// RSA Passcode return handler
	private final Runnable rsaReturn = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				// Id 71 is the RSA authenticating progress shown by rsaSubmitPasscode.
				dismissDialogSafely(71);
				if (returnValue == 1) {
					// Logged in successfully, trigger onTouch to get desktops
					spinnerDefault = true;
					spinnerMotionEvent.setAction(MotionEvent.ACTION_DOWN);
					vmdomain.dispatchTouchEvent(spinnerMotionEvent);
					spinnerDefault = true;
					spinnerMotionEvent.setAction(MotionEvent.ACTION_UP);
					vmdomain.dispatchTouchEvent(spinnerMotionEvent);
					viewDesktopReady = true;
				} else if (returnValue == 2) {
					// RSA Login
				} else {
					// Dialog 72 always shows the access-denied text, whatever the code.
					dialogMessage = returnValue;
					showDialog(72);
				}
			}
		}
	};

	// Handles RSA nextotken return
	private final Runnable rsaNextTokenReturn = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				dismissDialogSafely(71);
				// Unlike rsaReturn, this has no separate branch for 2, so every code other than 1
				// leads to the failure dialog.
				if (returnValue == 1) {
					// Logged in successfully, trigger onTouch to get desktops
					spinnerDefault = true;
					spinnerMotionEvent.setAction(MotionEvent.ACTION_DOWN);
					vmdomain.dispatchTouchEvent(spinnerMotionEvent);
					spinnerDefault = true;
					spinnerMotionEvent.setAction(MotionEvent.ACTION_UP);
					vmdomain.dispatchTouchEvent(spinnerMotionEvent);
					viewDesktopReady = true;
				} else {
					dialogMessage = returnValue;
					showDialog(72);
				}
			}
		}
	};

	// Desktop return handler
	private final Runnable desktopReturn = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				dismissDialogSafely(DESKTOP_PROGRESS_DIALOG);
				// On success the touch is replayed on the desktop spinner so its list opens. Any
				// other code goes to the error dialog; for example, -7 shows the no-network text
				// and 3 the restart text.
				if (returnValue == 0) {
					// Trigger onTouch to show list of desktops
					spinnerDefault = true;
					spinnerMotionEvent.setAction(MotionEvent.ACTION_DOWN);
					vmdesktop.dispatchTouchEvent(spinnerMotionEvent);
					spinnerDefault = true;
					spinnerMotionEvent.setAction(MotionEvent.ACTION_UP);
					vmdesktop.dispatchTouchEvent(spinnerMotionEvent);
				} else {
					dialogMessage = returnValue;
					showDialog(DESKTOP_ERROR_DIALOG);
				}
			}
		}
	};

	// Update domains handler
	private final Runnable updateDomainAdapter = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				try {
					// Replaces the adapter's contents with the latest list. An exception is only
					// logged, so the adapter can be left partly filled.
					domainAdapter.clear();
					for (int x = 0; x < domains.length; x++) {
						domainAdapter.add(domains[x]);
					}
				} catch (Exception err) {
					LogWrapper.e("Caught exception : " + err.toString());
				}
			}
		}
	};

	// Update desktops handler
	private final Runnable updateDesktopAdapter = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				try {
					// Same replacement as the domain adapter, for the desktop list.
					desktopAdapter.clear();
					for (int x = 0; x < desktops.length; x++) {
						desktopAdapter.add(desktops[x]);
					}
				} catch (Exception err) {
					LogWrapper.e("Caught exception : " + err.toString());
				}
			}
		}
	};

	// RSA Prompt handler
	private final Runnable rsaLoginPrompt = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				// Id 70 is the RSA passcode prompt. Its OK button reposts this runnable when the
				// passcode is empty.
				showDialog(70);
			}
		}
	};

	// RSA nextotken prompt handler
	private final Runnable rsaNextTokenPrompt = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				// Id 73 is the next-token prompt, built like dialog 70.
				showDialog(73);
			}
		}
	};

	/*
	 * Load keyboard layouts
	 */

    KeyboardLayout[] languages;

	/**
	 * This listener handles clicks on the dialog when we've encountered a
	 * certificate error. Accepting retries the domain connect with all
	 * certificates accepted; cancelling clears the session certificate.
	 */
	
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
       	 	dialog.dismiss();
       	 	
       	 	switch (whichButton) {
       	 	case Dialog.BUTTON_NEGATIVE:
       	 		clearSessionCertificate();
       	 		break;
       	 	case Dialog.BUTTON_POSITIVE:
       	 		showDialog(DOMAIN_PROGRESS_DIALOG);
       	 		// acceptAllCerts is set before the worker starts, so doDomainConnect turns off the
       	 		// session certificate warning before it calls getDomains.
       	 		acceptAllCerts = true;
				doDomainConnect(true);
       	 		break;
       	 	default:
       	 		LogWrapper.w("Failed to handle dialog button : " + whichButton);
       	 	}
    	}
    };
        
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the certificate dialog with back does the same as its negative button.
			dialog.dismiss();
			clearSessionCertificate();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();

		otherError = getString(R.string.other_err);
		otherDNSError = getString(R.string.other_dns_err);
		noDesktopsFoundErr = getString(R.string.no_desktops_found_err);

		// requestWindowFeature has to come before setContentView; the platform rejects it once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Set up proper activity layout
		if (Conf.ANDROID_DEVICE_TYPE == 1) {
			setContentView(R.layout.view_edit);
			resolutionSettings = inflater.inflate(R.layout.resolution_settings,
					null);
			resolutionSettings.setBackgroundResource(R.drawable.backrepeat);
		} else {
			// The theme is set before setContentView so that the inflated layout uses it.
			setTheme(android.R.style.Theme_Dialog);
			setContentView(R.layout.tablet_view_edit);
			resolutionSettings = inflater.inflate(
					R.layout.resolution_settings_tablet, null);
		}

		// Preset resolution customization settings
		enableCustomResolution = (ToggleButton) resolutionSettings
				.findViewById(R.id.enable_custom_res);
		enableCustomResolution.setVisibility(View.VISIBLE);
		enableCustomResolution.setOnClickListener(toggleCustomResolution);
		enableCustomResolutionLabel = (TextView) resolutionSettings
				.findViewById(R.id.enable_custom_res_label);
		enableCustomResolutionLabel.setVisibility(View.VISIBLE);
		customResolutionHeightLabel = (TextView) resolutionSettings
				.findViewById(R.id.custom_res_height_label);
		customResolutionWidthLabel = (TextView) resolutionSettings
				.findViewById(R.id.custom_res_width_label);
		resolutionHeight = (EditText) resolutionSettings
				.findViewById(R.id.resolution_height_field);
		resolutionWidth = (EditText) resolutionSettings
				.findViewById(R.id.resolution_width_field);

		// Get instance of the Flipper
		flipper = (ViewFlipper) findViewById(R.id.view_flipper);
		// The resolution page is inserted at index 1, so the main form stays child 0; onKeyDown
		// and onResolutionFieldTouched depend on these indices.
		flipper.addView(resolutionSettings, 1);

		// The edit title is used only when the intent carries the edit extra.
		if (getIntent().getStringExtra("com.welletro.filebrowserfull.cloud.edit") != null) {
			((TextView) findViewById(R.id.title)).setText(R.string.edit_computer);
		}

		addressBox = (EditText) findViewById(R.id.address);
		portBox = (EditText) findViewById(R.id.port);
		userBox = (EditText) findViewById(R.id.user);
		passBox = (EditText) findViewById(R.id.password);
		nameBox = (EditText) findViewById(R.id.description);
		saveBtn = (Button) findViewById(R.id.save);
		saveBtn.setOnClickListener(onSave);
		resolutionField = (EditText) findViewById(R.id.resolution_field);
		resolutionField.setOnTouchListener(onResolutionFieldTouched);
		resolutionDropDown = (Spinner) findViewById(R.id.res_spinner);
		resolutionLabel = (TextView) resolutionSettings.findViewById(R.id.res_spinner_label);
		vmdomain = (Spinner) findViewById(R.id.viewdomain_spinner);
		vmdomain.setOnTouchListener(onDomainSpinnerTouch);
		vmdesktop = (Spinner) findViewById(R.id.viewdesktop_spinner);
		vmdesktop.setOnTouchListener(onDesktopSpinnerTouch);
		ssl = (ToggleButton) findViewById(R.id.ssl_connection);
		ssl.setOnCheckedChangeListener(onSslCheckChange);
		keyboard = (Spinner) findViewById(R.id.kb_spinner);

		ErrorMessage = null;
		// Must run after the spinners are looked up and before loadCloud, which fills the domain
		// and desktop adapters.
		setAdapters();

		cloudId = this.getIntent().getStringExtra("com.welletro.filebrowserfull.cloud.id");
		// Spinner position i matches languages[i], and onSave and loadCloud rely on that order.
		int totalLanguageCount = getLanguageCount();
		languages = new KeyboardLayout[totalLanguageCount];
        for (int i = 0; i < totalLanguageCount; i++ ) {
        	String name = getLanguageName(i);
        	int code = getLanguageCode(i);
			KeyboardLayout layout = new KeyboardLayout(code, name);
        	languages[i] = layout;
        }

    	ArrayAdapter<KeyboardLayout> kbAdapter = new ArrayAdapter<KeyboardLayout>(this, android.R.layout.simple_spinner_item, languages);
		kbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	keyboard.setAdapter(kbAdapter);

		
		// Fill in or create new connection
		try {
			// No id means a new record, with SSL on, port 443, automatic resolution and the US
			// keyboard. The port is set explicitly even though the SSL listener also sets it.
			if(StringUtils.isEmptyOrNull(cloudId)) {
				connection = ViewDaoFactory.getDefaultDao(this.getApplicationContext()).newImpl();
				//Default these to true		
				ssl.setChecked(true);
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				resolutionDropDown.setSelection(0);
				resolutionField.setText(R.string.auto_res);
				portBox.setText("443");
				keyboard.setSelection(getLanguageIndex(KeyboardLocale.US.id));
			}
			else {
				// An existing record is loaded by id, and loadCloud copies it into the form.
				connection = ViewDaoFactory.getDefaultDao(this.getApplicationContext()).getById(cloudId);
				loadCloud();
			}
		}
		catch(Exception ex) {
			// Any failure to create or load the connection closes the activity.
			LogWrapper.e("Failed to get view connection.",ex);
			finish();
		}
		// Runs after the connection is set, so the stored resolution takes precedence over
		// whatever the boxes contain.
		updateResolution();
	}
	
	private void setAdapters(){
		// Preset other drop downs
		ArrayAdapter<CharSequence> resolutionsAdapter = ArrayAdapter.createFromResource(this, R.array.resolutions, android.R.layout.simple_spinner_item);
		resolutionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		resolutionDropDown.setAdapter(resolutionsAdapter);
		resolutionDropDown.setOnItemSelectedListener(resolutionDropDownSelected);
		domainAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		domainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		vmdomain.setAdapter(domainAdapter);
		desktopAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		desktopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		vmdesktop.setAdapter(desktopAdapter);
	}
	
	private void loadCloud(){
		// SSL is set before the port because the check-change listener overwrites the port with a
		// default; the stored port then replaces that default.
		ssl.setChecked(connection.getSsl()==1);
		addressBox.setText(connection.getViewserver());
		userBox.setText(connection.getViewuser());
		passBox.setText(connection.getViewpassword());
		domainAdapter.clear();
		// Each spinner gets only its saved entry, so it shows the stored value without a server
		// call.
		if(connection.getViewdomain()!=null)
			domainAdapter.add(connection.getViewdomain());
		desktopAdapter.clear();
		if(connection.getViewdesktop()!=null)
			desktopAdapter.add(connection.getViewdesktop());
		portBox.setText(connection.getViewport());
		nameBox.setText(connection.getName());
		keyboard.setSelection(getLanguageIndex(connection.getKbLayout()));
	}

	/**
	 * Stop the connection and properly wait.
	 * In the interest of being consistent to the user,
	 * this method will always wait a certain amount of time
	 * while displaying a disconnecting dialog.
	 */
	private void stopConnectionGracefully() {
		// The lists are emptied before stopping, so no stale entries stay selectable.
		domainAdapter.clear();
		desktopAdapter.clear();
		stopConnection();
		// stopConnection has already returned at this point. The dialog is then shown and
		// dismissed 1250 ms after this post.
		getHandler().post(showDisconnectingDialog);
		getHandler().postDelayed(doneDisconnecting, 1250);
	}

	@Override
	public void onResume() {
		// After the user leaves and comes back, domains must be loaded again before desktops can
		// be fetched.
		viewDesktopReady = false;
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// If a worker is inside getDesktops, the session is logged out before pausing.
		if (viewTunnelThread) {
			viewLogout();
		}
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// On the main page, back closes the activity. On the resolution page it returns to the
		// form, and every back press is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (flipper.getDisplayedChild() == 0) {
				finish();
			} else {
				if (enableCustomResolution.isChecked()) {
					// When the custom size is invalid, false is returned without flipping, so the
					// resolution page stays open.
					if (!doneResolution())
						return false;
				} else {
					// Outside custom mode the boxes are reset from the spinner entry. An entry
					// with width 0 shows the automatic text.
					int[] res = ViewUtilities.getResolution(resolutionDropDown
							.getSelectedItemPosition());
					resolutionWidth.setText(res[0] + "");
					resolutionHeight.setText(res[1] + "");
					if (res[0] == 0) {
						resolutionField.setText(R.string.auto_res);
					} else {
						resolutionField.setText(res[0] + " x " + res[1]);
					}
				}
				// The save button is made visible again on the way back to the form.
				saveBtn.setVisibility(View.VISIBLE);
				flipper.setInAnimation(AnimationHelper.InFromLeft());
				flipper.setOutAnimation(AnimationHelper.OutToRight());
				flipper.showPrevious();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Verify custom resolution settings and apply them if valid.
	 */
	private boolean doneResolution() {
		boolean result = false;
		int w;
		int h;
		try {
			w = Integer.parseInt(resolutionWidth.getText().toString().trim());
			h = Integer.parseInt(resolutionHeight.getText().toString().trim());
		} catch (NumberFormatException e) {
			showToast(R.string.invalid_res);
			return result;
		}
		// Exactly one zero side is rejected, while 0 x 0 means automatic resolution.
		if (h == 0 || w == 0) {
			if ((w == 0 && h != 0) || (h == 0 && w != 0)) {
				showToast(R.string.invalid_res);
				return result;
			} else {
				resolutionField.setText(R.string.auto_res);
				if (enableCustomResolution.isChecked()) {
					showToast(R.string.enabling_auto_resolution);
				}
			}
		} else if (h != 0 && w != 0) {
			// The memory check comes first, then a minimum of 400 per side: 1024 x 300 is rejected
			// and 1280 x 800 is accepted.
			if (!checkMemoryForBitmap(w, h)) {
				showToast(R.string.invalid_res_too_big);
				return result;
			} else if (w < 400 || h < 400) {
				showToast(R.string.invalid_res);
				return result;
			}
			resolutionField.setText(w + " x " + h);
			resolutionWidth.setText(w + "");
			resolutionHeight.setText(h + "");
		}
		// The soft keyboard is hidden only when the values were accepted.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(resolutionWidth.getWindowToken(), 0);
		return true;
	}

	/**
	 * Run a domain connect in the background.
	 * @param postdataBack Unused.
	 * @return Always true.
	 */
	private boolean doDomainConnect(final boolean postdataBack) {
		Thread t = new Thread("ViewDomainConnector") {
			@Override
			public void run() {
				// Before a new attempt the connection is reset, the current certificate is saved
				// under the next file name and the session certificate is cleared. sslCertError is
				// reset so that an earlier error does not hide this result.
				resetConnection();
				saveCertificate(getNextFileName());
				clearSessionCertificate();
				sslCertError = false;
				// The second argument is 1 here; both desktop paths pass 0.
				cacheMocana(CommonDb.getKeyValueInt(getApplicationContext(), "SSL Cert Accept"), 1);
				cacheView();

				// sslFlag 0 selects the http scheme and 1 selects https. The port text is appended
				// after a colon exactly as typed.
				String fullurl = (sslFlag == 1 ? "https://" : "http://")
						+ connection.getViewserver() + ":"
						+ connection.getViewport();
				LogWrapper.v("Full URL " + fullurl);
				// acceptAllCerts is set only by accepting the certificate dialog. It stays set until
				// the user starts a new domain load from the spinner.
				if (acceptAllCerts) {
					sessionCertificateWarningOff();
				}
				// getDomains receives the same SSL flag that chose the scheme.
				returnValue = getDomains(fullurl, sslFlag);
				freeViewRefs();
				freeMocanaRefs();
				domain_selectionfinished = true;
				// An SSL certificate error posts nothing, so domainReturn and its error dialog are
				// skipped.
				if (!sslCertError) {
					if (suppressViewResponse) {
						LogWrapper.i("Ignoring domains response.");
						suppressViewResponse = false;
					}
					else {
						getHandler().post(domainReturn);
					}
				}
			}
		};
		t.start();
		return true;
	}

	/**
	 * Shows the custom resolution entry areas.
	 */
	private void showCustomResolution() {
		//this stuff enables the boxes and labels
		resolutionWidth.setEnabled(true);
		// Enables the width and height boxes and their labels, makes them visible, and fades them
		// in.
		resolutionHeight.setEnabled(true);
		customResolutionWidthLabel.setEnabled(true);
		customResolutionHeightLabel.setEnabled(true);
		//this stuff makes the boxes and labels visible
		resolutionWidth.setVisibility(View.VISIBLE);
		resolutionHeight.setVisibility(View.VISIBLE);
		customResolutionWidthLabel.setVisibility(View.VISIBLE);
		customResolutionHeightLabel.setVisibility(View.VISIBLE);
		AnimationHelper.Fade(resolutionWidth, true);
		AnimationHelper.Fade(resolutionHeight, true);
		AnimationHelper.Fade(customResolutionWidthLabel, true);
		AnimationHelper.Fade(customResolutionHeightLabel, true);

	}

	/**
	 * Hides the custom resolution entry areas.
	 */
	private void hideCustomResolution() {

		// Fades out and disables the boxes and labels, but leaves their visibility as it is.
		AnimationHelper.Fade(resolutionWidth, false);
		AnimationHelper.Fade(resolutionHeight, false);
		AnimationHelper.Fade(customResolutionWidthLabel, false);
		AnimationHelper.Fade(customResolutionHeightLabel, false);
		resolutionWidth.setEnabled(false);
		resolutionHeight.setEnabled(false);
		customResolutionWidthLabel.setEnabled(false);
		customResolutionHeightLabel.setEnabled(false);
	}

	private void showResolutions() {
		// The stored or typed size is applied before the drop-down is shown.
		updateResolution();
		resolutionDropDown.setVisibility(View.VISIBLE);
	}

	/**
	 * Updates resolution details based off of connection or new entry.
	 */
	private void updateResolution() { 

		//check if we have changed the stuff in the resolution spinners.
		Rect r = new Rect();
		try {
			// A parse failure leaves r empty, which counts as automatic when there is no
			// connection.
			r.set(0, 0, 
				Integer.parseInt(resolutionWidth.getText().toString().trim()),
				Integer.parseInt(resolutionHeight.getText().toString().trim())); 
		} catch (Exception ex) {}
		// A loaded connection always replaces the typed values with its stored resolution.
		if (connection != null) {
			r = connection.getResolution();
		}
		if (r.width() == 0) {
			resolutionField.setText("Automatic");
			resolutionWidth.setText("0");
			resolutionHeight.setText("0");
		} else {
			resolutionField.setText(r.width() + " x " + r.height());
			resolutionWidth.setText("" + r.width());
			resolutionHeight.setText("" + r.height());
			// An index of 0 means no matching list entry. A stored size that matches none of the
			// entries therefore switches on custom mode, with the drop-down disabled and the width
			// and height boxes shown.
			int index = ViewUtilities.getSpinnerIndexForResolution(r.width(), r.height());
			if(index != 0) {
				resolutionDropDown.setSelection(index);
			} else if(r.width() != 0) {
				//this a custom one.
				enableCustomResolution.setChecked(true);
				resolutionDropDown.setEnabled(false);
				AnimationHelper.Fade(resolutionDropDown,false);
				AnimationHelper.Fade(resolutionLabel,false);
				showCustomResolution();
			} else {
				resolutionDropDown.setSelection(0);
			}
		}
	}

	/**
	 * Does the work to get the desktops in the background.
	 */
	private boolean getDesktops() {

		// Used by the password prompt and the restart-login dialog. Like the spinner path, it uses
		// up viewDesktopReady.
		if (viewDesktopReady) {
			viewDesktopReady = false;
		}
		else {
			showToast(R.string.view_load_domains_first);
			return true;
		}

		// This check keeps the password already set on the connection, for example one entered in
		// dialog 17, instead of reading passBox again.
		if (inputMissingFromCheckPasswordBox()) {
			LogWrapper.e("Missing input for desktops");
			return true;
		}
		showDialog(DESKTOP_PROGRESS_DIALOG);

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Only this path checks connectivity. With no active network it shows the error dialog
		// with code -7, the no-network text.
		if (ni != null && ni.isConnected()) {
			Thread t = new Thread("ViewDesktopsGetter") {
				@Override
				public void run() {
					int sslFlag = CommonDb.getKeyValueInt(getApplicationContext(), "SSL Cert Accept");
					if (ViewEditActivity.this.cacheMocana(sslFlag, 0) != 0) {
						LogWrapper.e("Unable to get SSL cert!");
						if (suppressViewResponse) {
							suppressViewResponse = false;
						}
						else {
							returnValue = -1;
							getHandler().post(desktopReturn);
						}
					}
					else {
						ViewEditActivity.this.cacheView();
						viewTunnelThread = true;
						// Unlike the spinner path, this path also turns off the certificate
						// warning when the certificate was accepted.
						if (acceptAllCerts) {
							sessionCertificateWarningOff();
						}
						returnValue = ViewEditActivity.this.getDesktops(connection.getViewuser(),
								connection.getViewpassword(),
								connection.getViewdomain());
						viewTunnelThread = false;
						if (returnValue == 0) {
							ViewEditActivity.this.viewLogout();
						}
						freeViewRefs();
						freeMocanaRefs();

						if (suppressViewResponse) {
							LogWrapper.i("Ignoring desktop response.");
							suppressViewResponse = false;
						}
						else {
							getHandler().post(desktopReturn);
						}
					}
				}
			};
			t.start();
		} else {
			dismissDialogSafely(DESKTOP_PROGRESS_DIALOG);
			dialogMessage = -7;
            showDialog(DESKTOP_ERROR_DIALOG);
		}
		return true;
	}

	/**
	 * Submit the passcode entered in the dialog.
	 */
	private void rsaSubmitPasscode() {
		// Shows the RSA progress, sends the user name and passcode from a worker thread, and posts
		// rsaReturn with the result.
		showDialog(71);

		new Thread("ViewRSAPasscodeSubmitter") {
			@Override
			public void run() {
				ViewEditActivity.this.cacheView();
				returnValue = rsaLogin(connection.getViewuser(), rsaPasscode);
				freeViewRefs();
				getHandler().post(rsaReturn);
			}
		}.start();
	}

	/**
	 * Submit the next token entered in the dialog.
	 */
	private void rsaSubmitNextToken() {
		// Same flow as rsaSubmitPasscode, but nextTokenLogin sends the stored passcode as the next
		// token.
		showDialog(71);

		new Thread("ViewRSANextTokenSubmitter") {
			@Override
			public void run() {
				ViewEditActivity.this.cacheView();
				returnValue = nextTokenLogin(rsaPasscode);
				freeViewRefs();
				getHandler().post(rsaNextTokenReturn);
			}
		}.start();
	}

	/**
	 * 
	 * @return True if any required input is missing.
	 */
	private boolean inputMissingFromCheckPasswordBox() {
		// Checks fields in order and stops at the first missing one with a toast. A missing
		// password reopens prompt dialog 17 instead.
		boolean result = false;

		connection.setViewserver(addressBox.getText().toString().trim());
		if (connection.getViewserver() == null || connection.getViewserver().equals("")) {
			result = true;
			showToast(R.string.connection_server_required);
			return result;
		}

		connection.setViewport(portBox.getText().toString().trim());
		if (connection.getViewport() == null || connection.getViewport().equals("")) {
			result = true;
			showToast(R.string.port_required);
			return result;
		}

		connection.setViewuser(userBox.getText().toString().trim());
		if (connection.getViewuser() == null || connection.getViewuser().equals("")) {
			result = true;
			showToast(R.string.username_required);
			return result;
		}

		if (connection.getViewpassword() == null || connection.getViewpassword().equals("")){
			pass_ententered_for_one_time_use = true;
			result = true;
			showDialog(17);
			return result;
		}

		connection.setViewdomain((String) vmdomain.getSelectedItem());
		if (connection.getViewdomain() == null || connection.getViewdomain().equals("")) {
			result = true;
			showToast(R.string.domain_required);
			return result;
		}

		connection.setViewdesktop((String) vmdesktop.getSelectedItem());

		return result;
	}
	
	/**
	 * 
	 * @return True if any required input is missing.
	 */
	private boolean inputMissing(int checkLevel) {
		// Each step writes the trimmed box value into the connection before checking it, so fields
		// before a failed check are already updated. Server and port are checked at every level.
		// The password is taken without trimming.
		boolean result = false;

		connection.setViewserver(addressBox.getText().toString().trim());
		if (connection.getViewserver() == null || connection.getViewserver().equals("")) {
			result = true;
			showToast(R.string.connection_server_required);
			return result;
		}

		connection.setViewport(portBox.getText().toString().trim());
		if (StringUtils.isEmptyOrNull(connection.getViewport())) {
			result = true;
			showToast(R.string.port_required);
			return result;
		}

		connection.setViewuser(userBox.getText().toString().trim());
		if (checkLevel == GET_DOMAINS && (connection.getViewuser() == null || connection.getViewuser().equals(""))) {
			result = true;
			showToast(R.string.username_required);
			return result;
		}

		connection.setViewpassword(passBox.getText().toString());
		if (checkLevel == GET_DESKTOPS && (connection.getViewpassword() == null || connection.getViewpassword().equals(""))){
			pass_ententered_for_one_time_use = true;
			result = true;
			showDialog(17);
			return result;
		}

		connection.setViewdomain((String) vmdomain.getSelectedItem());
		if (checkLevel == GET_DESKTOPS && (connection.getViewdomain() == null || connection.getViewdomain().equals(""))) {
			result = true;
			showToast(R.string.domain_required);
			return result;
		}

		connection.setViewdesktop((String) vmdesktop.getSelectedItem());

		return result;
	}

	/**
	 * 
	 * @return Whether the passcode entered is valid (not null).
	 */
	private boolean rsaPasscodeEntered(){
		// The box is cleared on every call, so the prompt reopens empty whether or not a passcode
		// was given.
		boolean result = false;
		rsaPasscode = rsaPasscodeBox.getText().toString().trim();
		rsaPasscodeBox.setText("");
		if (rsaPasscode == null || rsaPasscode.equals("")) {
			showToast(R.string.rsa_pass_required);
		} else {
			result = true;
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are managed by the Activity: each id is created once and reused, and
		// onPrepareDialog sets its message before every showing.
		Dialog result;
		ProgressDialog progress;
		switch (id) {
		case 17: // password prompt
			
			LayoutParams wrapContentParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			wrapContentParams.gravity = Gravity.CENTER_HORIZONTAL;
			
			View viewLogin = LayoutInflater.from(this).inflate(R.layout.view_password_dialog, null);
			FrameLayout viewPromptLayout = new FrameLayout(this);
			viewPromptLayout.addView(viewLogin, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			final EditText password_edittext = (EditText)viewLogin.findViewById(R.id.view_password);
					
			
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setView(viewPromptLayout);
			dialogBuilder.setTitle(R.string.rdp_credentialst);
			dialogBuilder.setIcon(AppUtils.getIcon());
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton(
					getResources().getText(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							
							// A blank password is stored as null, so getDesktops finds it missing
							// and shows this prompt again.
							String pwd = password_edittext.getText().toString();
							if (pwd.trim().equals(""))
								pwd = null;
							connection.setViewpassword(pwd);
							getDesktops();
						}
					});
			dialogBuilder.setNegativeButton(
					R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							// Cancelling the prompt clears the one-time flag, so a later save
							// keeps the stored password.
							pass_ententered_for_one_time_use = false;
						}
					});
			password_edittext.setText("");
			result = dialogBuilder.create();
			break;
		case DOMAIN_PROGRESS_DIALOG:
			progress = new ProgressDialog(this);
			result = progress;
			progress.setMessage(getResources().getText(R.string.view_loading_domains));
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling drops the pending domain result and disconnects, showing the
					// disconnecting dialog.
					suppressViewResponse = true;
					dialog.dismiss();
					stopConnectionGracefully();
				}
			});
			break;
		case DESKTOP_PROGRESS_DIALOG:
			progress = new ProgressDialog(this);
			result = progress;
			progress.setMessage(getResources().getText(R.string.view_loading_desktops));
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling a desktop load stops the connection, frees the native references
					// and logs out if a worker is inside getDesktops. No disconnecting dialog is
					// shown.
					suppressViewResponse = true;
					dialog.dismiss();
					stopConnection();
					freeViewRefs();
					freeMocanaRefs();
					if (viewTunnelThread) {
						ViewEditActivity.this.viewLogout();
					}
				}
			});
			break;
		case DOMAIN_ERROR_DIALOG:
			AlertDialog.Builder domainErrorDialogBuilder = new AlertDialog.Builder(this);
			// An AlertDialog created without a message cannot show one later, so an empty message
			// is set here and onPrepareDialog fills in the real text.
			domainErrorDialogBuilder.setMessage("").setCancelable(false);
			domainErrorDialogBuilder.setPositiveButton(getResources().getText(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			result = domainErrorDialogBuilder.create();
			break;
		case DESKTOP_ERROR_DIALOG:
			AlertDialog.Builder desktopErrorDialogBuilder = new AlertDialog.Builder(this);
			desktopErrorDialogBuilder.setMessage("").setCancelable(false);
			desktopErrorDialogBuilder.setPositiveButton(getResources().getText(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// OK logs out only when a worker is still inside getDesktops.
							if (viewTunnelThread) {
								ViewEditActivity.this.viewLogout();
							}
						}
					});
			result = desktopErrorDialogBuilder.create();
			break;
		case 70: // RSA passcode prompt
			LayoutParams wrapContentParamsRSA = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			wrapContentParamsRSA.gravity = Gravity.CENTER_HORIZONTAL;
			
			View rsaLogin = LayoutInflater.from(this).inflate(R.layout.rsa_prompt, null);
			FrameLayout rsaPromptLayout = new FrameLayout(this);
			rsaPromptLayout.addView(rsaLogin, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			// The field found here is looked up again from the dialog inside the OK handler,
			// because that is the view actually shown.
			rsaPasscodeBox = (EditText)rsaLogin.findViewById(R.id.rsa_passcode_box);
			AlertDialog.Builder RSAdialogBuilder = new AlertDialog.Builder(this);
			RSAdialogBuilder.setView(rsaPromptLayout);
			RSAdialogBuilder.setCancelable(false);
			RSAdialogBuilder.setPositiveButton(
					getResources().getText(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							rsaPasscodeBox = (EditText) ((Dialog) dialog).findViewById(R.id.rsa_passcode_box);
							if(rsaPasscodeEntered()){
								rsaSubmitPasscode();
							}else{
								// An empty passcode shows the prompt again instead of submitting.
								getHandler().post(rsaLoginPrompt);
							}
						}
					});
			RSAdialogBuilder.setNegativeButton(
					R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
						}
					});
			result = RSAdialogBuilder.create();
			break;
		case 73: // RSA next token prompt
			LayoutParams wrapContentParamsRSANextToken = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			wrapContentParamsRSANextToken.gravity = Gravity.CENTER_HORIZONTAL;
			
			View rsaNextTokenLogin = LayoutInflater.from(this).inflate(R.layout.rsa_nexttoken, null);
			FrameLayout rsaPromptNextTokenLayout = new FrameLayout(this);
			rsaPromptNextTokenLayout.addView(rsaNextTokenLogin, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			rsaPasscodeBox = (EditText)rsaNextTokenLogin.findViewById(R.id.rsa_passcode_box);
			rsaPasscodeBox.setText("");
			AlertDialog.Builder RSANextTokendialogBuilder = new AlertDialog.Builder(this);
			RSANextTokendialogBuilder.setView(rsaPromptNextTokenLayout);
			RSANextTokendialogBuilder.setCancelable(false);
			RSANextTokendialogBuilder.setPositiveButton(
					getResources().getText(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							rsaPasscodeBox = (EditText) ((Dialog) dialog).findViewById(R.id.rsa_passcode_box);
							if(rsaPasscodeEntered()){
								rsaSubmitNextToken();
							}else{
								getHandler().post(rsaNextTokenPrompt);
							}
						}
					});
			RSANextTokendialogBuilder.setNegativeButton(
					R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
						}
					});
			result = RSANextTokendialogBuilder.create();
			break;
		case 71: // RSA authenticating progress
			progress = new ProgressDialog(this);
			result = progress;
			progress.setMessage(getResources().getText(R.string.rsa_authenticating));
			progress.setIndeterminate(true);
			break;
		case 72: // RSA failure
			AlertDialog.Builder RSAerrorDialogBuilder = new AlertDialog.Builder(this);
			RSAerrorDialogBuilder.setMessage("").setCancelable(false);
			RSAerrorDialogBuilder.setPositiveButton(getResources().getText(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			result = RSAerrorDialogBuilder.create();
			break;
		case 24: // restart login
			AlertDialog.Builder loginDialogBuilder = new AlertDialog.Builder(this);
			loginDialogBuilder.setMessage("").setCancelable(false);
			loginDialogBuilder.setPositiveButton(getResources().getText(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// OK restarts the desktop request. Cancel clears the certificate, logs
							// out and closes the activity.
							getDesktops();
						}
					});
			loginDialogBuilder.setNegativeButton(getResources().getText(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							clearSessionCertificate();							
							viewLogout();
							finish();
						}
					});
			result = loginDialogBuilder.create();
			break;
		case 4: // message box
			AlertDialog.Builder messageBoxBuilder = new AlertDialog.Builder(this);
			messageBoxBuilder.setMessage("").setCancelable(false);
			messageBoxBuilder.setPositiveButton(getResources().getText(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			result = messageBoxBuilder.create();
			break;
		case 8: // SSL certificate
			// The dialog displays the certificate from getCertificate(). Both buttons and the
			// cancel action go to the listeners defined above.
			SSLCertificateDialog certDialog = new SSLCertificateDialog(this, getCertificate());
			certDialog.setOnCancelListener(cancelListener);
			certDialog.setNegativeButton(R.string.cancel, clickListener);
			certDialog.setPositiveButton(R.string.ssl_accept_cert, clickListener);
			result = certDialog.create();
			break;
		case DISCONNECTING:
			progress = new ProgressDialog(this);
			result = progress;
			progress.setMessage(getResources().getText(R.string.disconnecting_please_wait));
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			break;
		default:
			// Any id not handled here is passed to the superclass.
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DOMAIN_ERROR_DIALOG:
			// A pending ErrorMessage takes priority over the code-based text and is used only
			// once.
			if (ErrorMessage != null) {
				((AlertDialog) dialog).setMessage(ErrorMessage);
				ErrorMessage = null;
			}
			else {
				// Domain codes: 0 gives the authentication-failed text, 6 gives license expired,
				// and any other code the generic domain error.
				switch (dialogMessage) {
				case 0:
					((AlertDialog) dialog).setMessage(getResources().getText(
							R.string.view_auth_failed));
					break;
				case 6:
					((AlertDialog) dialog)
							.setMessage(getResources().getText(
									R.string.view_license_expired));
					break;
				default:
					((AlertDialog) dialog)
							.setMessage(getResources().getText(
									R.string.view_err_get_domains));
				}
			}
			break;
		case DESKTOP_ERROR_DIALOG:
			if (ErrorMessage != null) {
				((AlertDialog) dialog).setMessage(ErrorMessage);
				ErrorMessage = null;
			}
			else {
				// Desktop codes: -7 gives no network, 1 login failed, 2 password expired, 3
				// restart, and any other code the generic desktop error. Codes 70 and 73 only
				// clear rsaPasscodeBox.
				switch (dialogMessage) {
				case -7:
					((AlertDialog) dialog).setMessage(getResources().getText(
							R.string.no_network));
					break;
				case 1:
					((AlertDialog) dialog).setMessage(getResources().getText(
							R.string.view_login_failed));
					break;
				case 2:
					((AlertDialog) dialog).setMessage(getResources().getText(
							R.string.view_pass_expired));
					break;
				case 3:
					((AlertDialog) dialog).setMessage(getResources().getText(
							R.string.view_restart));
					break;
				case 70:
					rsaPasscodeBox.setText("");
					break;
				case 73:
					rsaPasscodeBox.setText("");
					break;
				default:
					((AlertDialog) dialog)
							.setMessage(getResources().getText(
									R.string.view_err_get_desktop));
				}
			}
			break;
		case 24:
			if (ErrorMessage != null) {
				((AlertDialog) dialog).setMessage(ErrorMessage);
				ErrorMessage = null;
			}
			break;
		case 72:
			switch (dialogMessage) {
				default:
					((AlertDialog) dialog).setMessage(getResources().getText(R.string.rsa_access_denied));
			}
			break;
		case 4:
			if (ErrorMessage != null) {
				((AlertDialog) dialog).setMessage(ErrorMessage);
				ErrorMessage = null;
			}
			else {
				// For the message box only -7 has text; any other code keeps the dialog's previous
				// message.
				switch (dialogMessage) {
				case -7:
					((AlertDialog) dialog).setMessage(getResources().getText(
							R.string.no_network));
					break;
				default:
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shortcut to safely dismiss a dialog to prevent crashes.
	 * @param id ID of dialog.
	 */
	private void dismissDialogSafely(int id) {
		// Activity.dismissDialog throws when no dialog with that id was ever shown. Catching it
		// lets callers dismiss without tracking whether the dialog is up.
		try {
			dismissDialog(id);
		} catch (Exception e) {
			LogWrapper.e(this.getClass().getName() + " failed to dismiss dialog (" + id + ")");
		}
	}

	// Sets the message for the next dialog
	private void setMessage(String message) {
		// Ignored while the activity is finishing, so no message is left pending for a closing
		// screen.
		if (!isFinishing()) {
			ErrorMessage = message;
		}
	}

	public String getAbsoluteCertificatePath() {
		String result = null;
		try {
			// Mode 0 is MODE_PRIVATE, and getDir creates the directory if it is missing. Null is
			// returned when the path is not a directory or access is denied.
			File certDirectory = this.getDir("certs", 0);
			if(certDirectory.isDirectory()) {
				result = certDirectory.getAbsolutePath();
			}
			else {
				LogWrapper.e("Cert directory is not a valid directory!");
			}
		}
		catch(SecurityException ex) {
			LogWrapper.e("Application denied read access.");
		}
		return result;
	}


	/**
	 * Implemented in native code. Their int results are the codes stored in returnValue and read
	 * by the return runnables.
	 */
	public native int resetConnection();
	public native void cacheView();
	public native int getDomains(String url, int isSSL);
	public native int getDesktops(String userName, String password, String domain);
	public native int stopConnection();
	public native int rsaLogin(String userName, String password);
	public native int nextTokenLogin(String nextToken);
	public native void freeViewRefs();
	public native int getLanguageCount();
	public native String getLanguageName(int index);
	public native int getLanguageCode(int index);
	public native void viewLogout();
	public native int getLanguageIndex(int layoutCode);

	public void fill_domains(String line) {
		if (!isFinishing()) {
			// Splits on semicolons, so "A;B" gives two entries and an empty string gives one empty
			// entry. The adapter update runs through the handler, not on the calling thread.
			domains = line.split(";");
			getHandler().post(updateDomainAdapter);
		}
	}

	public void fill_desktops(String line) {
		// A null or empty line is ignored, so the previous desktop list stays in the adapter.
		if (!isFinishing() && StringUtils.isNotEmptyOrNull(line)) {
			desktops = line.split(";");
			getHandler().post(updateDesktopAdapter);
		}
	}

	public void rsa_prompt() {
		if (!isFinishing()) {
			// The passcode prompt is shown from the handler, not from the calling thread.
			getHandler().post(rsaLoginPrompt);
		}
	}

	public void rsa_nexttoken() {
		if (!isFinishing()) {
			// Shows the next-token prompt, id 73, through the handler, just as rsa_prompt does.
			getHandler().post(rsaNextTokenPrompt);
		}
	}

}
