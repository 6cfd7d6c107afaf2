/*
 * Connects to a remote desktop connection from the stored or configured connection data, then
 * hands the resulting address and credentials to RdpSessionActivity. onCreate resolves the
 * connection in getCloud, and getConnectionData checks it before starting a worker thread that
 * calls the native steps in order: getDomains, getDesktops, getHostByName, then getConnectionInfo.
 * Worker threads and native callbacks (rsa_prompt, rsa_nexttoken, message_box) never touch views
 * directly; they set returnValue or messageId and post one of the Runnable fields, which show
 * numbered managed dialogs on the UI thread. onPrepareDialog turns messageId or ErrorMessage into
 * each dialog's text, and viewCancelled lets the progress dialog stop a running worker.
 */
package com.welletro.filebrowserfull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welletro.filebrowserfull.dialogs.CredentialsDialog;
import com.welletro.filebrowserfull.dialogs.DialogInputInterface;
import com.welletro.filebrowserfull.dialogs.SSLCertificateDialog;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.ConnectionManager;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.secure.SecureActivity;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.StringUtils;
import com.welletro.filebrowserfull.view.ViewConnection;
import com.welletro.filebrowserfull.view.ViewConstants;
import com.welletro.filebrowserfull.view.data.ViewDaoFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View connection manager
 *
 */
public class ViewConnectActivity extends SecureActivity implements ViewConstants, DialogInputInterface {

	/**
	 * Filled from string resources in onCreate, before any dialog can be shown.
	 */
	private String otherError, otherDNSError, noDesktopsFoundErr;
	/**
	 * Set only by cancelling progress dialog 0; each worker checks it after every native step, and
	 * message_box ignores native callbacks once it is true.
	 */
	private boolean viewCancelled = false;
	/**
	 * Built from Conf.Connection or loaded by id in getCloud; the credential dialogs write the
	 * entered user and password back into it before a retry.
	 */
	private ViewConnection connection = null;

	//jni return value holder
	private int returnValue;

	/**
	 * Points at the passcode field of whichever RSA prompt is current; rsaSubmitPasscode and
	 * rsaSubmitNextToken use it to hide the soft keyboard.
	 */
	private EditText rsaPasscodeBox;
	/**
	 * Trimmed passcode or token copied out of rsaPasscodeBox by rsaPasscodeEntered, then read by
	 * the submitter threads.
	 */
	private String rsaPasscode;

	/**
	 * When non-null, onPrepareDialog shows this text instead of the messageId text and then sets
	 * it back to null, so it is shown only once.
	 */
	private String ErrorMessage = null;
	private String cloudId, cloudType;

	/**
	 * Becomes true only when the certificate dialog's accept button is pressed; it then triggers
	 * sessionCertificateWarningOff before the native steps and is passed on to the RDP session.
	 */
	private boolean acceptAllCerts = false;

	/**
	 * Result of splitting the native connection info on ';': index 0 is "address:port", and
	 * optional indexes 1, 2 and 3 hold user, password and domain.
	 */
	private String[] connectionInfo;

	/**
	 * Result code or message code that onPrepareDialog maps to dialog text; for example 8 on
	 * dialog 4 gives the data-missing message.
	 */
	private int messageId;

	/**
	 * Uses messageId 8 so that dialog 4 shows the data-missing text, after the progress dialog is
	 * removed.
	 */
	private final Runnable MalFormedXml = new Runnable() {
		@Override
		public void run() {
			messageId = 8;

			dismissDialogSafely(0);

			showDialog(4);
		}
	};

	/**
	 * Removes progress dialog 0 first, because the RSA prompt replaces it; the prompt's OK button
	 * posts this again when the passcode is empty.
	 */
	private final Runnable rsaLoginPrompt = new Runnable() {
		@Override
		public void run() {
			dismissDialogSafely(0);
			showDialog(70);//view_rsa_prompt
		}
	};

	/**
	 * Unlike rsaLoginPrompt, this leaves any open dialog in place and only shows prompt 73.
	 */
	private final Runnable rsaNextTokenPrompt = new Runnable() {
		@Override
		public void run() {
			showDialog(73);//view_rsa_nexttoken
		}
	};

	/**
	 * Result codes: 1 continues at getConnectionDataNext, 2 only frees the native refs and shows
	 * nothing, and any other code is stored in messageId before dialog 72 is shown.
	 */
	private final Runnable rsaReturn = new Runnable() {
		@Override
		public void run() {
			dismissDialogSafely(71);//view_rsa_progress
			if(returnValue == 1) { // rsa login succeeded
				freeViewRefs();
				freeMocanaRefs();
				getConnectionDataNext();
			} else if(returnValue == 2) {
				freeViewRefs();
				freeMocanaRefs();
			} else { // rsa login failed
				freeViewRefs();
				freeMocanaRefs();
				messageId = returnValue;
				showDialog(72);//view_rsa_ret
			}
		}
	};

	/**
	 * Only two outcomes: 1 continues with getConnectionDataNext, and any other code ends at dialog
	 * 72.
	 */
	private final Runnable rsaNextTokenReturn = new Runnable() {
		@Override
		public void run() {
			dismissDialogSafely(71);//view_rsa_progress
			if(returnValue == 1) { // next token accepted
				freeViewRefs();
				freeMocanaRefs();
				getConnectionDataNext();
			} else { // next token rejected
				freeViewRefs();
				freeMocanaRefs();
				messageId = returnValue;
				showDialog(72);//view_rsa_ret
			}
		}
	};

	/**
	 * Posted by the workers so that startRDPSession, which shows dialogs and starts an activity,
	 * runs on the UI thread.
	 */
	private Runnable launchRDPSession = new Runnable() {
		@Override
		public void run() {
			startRDPSession();
		}
	};

	/**
	 * The isFinishing check skips the dialog once finish has been called, for example after the
	 * user cancelled or another dialog already closed the activity.
	 */
	private final Runnable showDomainError = new Runnable() {
		@Override
		public void run() {

			dismissDialogSafely(0);

			if(!isFinishing()) {
				showDialog(1);//view_get_domain_err
			}
		}
	};

	private final Runnable showDesktopError = new Runnable() {
		@Override
		public void run() {
			dismissDialogSafely(0);

			if(!isFinishing()) {
				showDialog(2);//view_get_desktop_err
			}
		}
	};

	private final Runnable showRestartLogin = new Runnable() {
		@Override
		public void run() {
			dismissDialogSafely(0);

			if(!isFinishing()) {
				showDialog(24);//view_get_restart_login
			}
		}
	};

	private Runnable showHostError = new Runnable() {
		@Override
		public void run() {
			dismissDialogSafely(0);

			if(!isFinishing()) {
				showDialog(3);//view_get_host_err
			}
		}
	};

	/**
	 * Only message -10 is acted on: it replaces the progress dialog with certificate dialog 8. All
	 * other codes are ignored here.
	 */
	private final Runnable showMessageBox = new Runnable() {
		@Override
		public void run() {
			switch(messageId) {
				case -10:
					dismissDialogSafely(0);

					if(!isFinishing()) {
						showDialog(8);//view_ssl_cert_missing
					}
					break;
				default:
					break;
			}
		}
	};

	private final Runnable showTunnelError = new Runnable() {
		@Override
		public void run() {
			dismissDialogSafely(0);

			if(!isFinishing()) {
				showDialog(20);//show_connection_fail
			}
		}
	};

	/**
	 * Posted rather than shown directly, so the progress dialog appears on the handler's next
	 * pass, and not at all if the activity is finishing by then.
	 */
	private final Runnable showConnectionProgress = new Runnable() {
		@Override
		public void run() {
			if(!isFinishing()) {
				showDialog(0);//view_get_connection_data
			}
		}
	};

	/////////////////////////////////// Activity stuff
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The order matters: the native connection state is reset and default certificates are set
		// up before getCloud, and getCloud may call finish, so the isFinishing check keeps
		// getConnectionData from running without a connection.
		super.onCreate(savedInstanceState);

		otherError = getString(R.string.other_err);
		otherDNSError = getString(R.string.other_dns_err);
		noDesktopsFoundErr = getString(R.string.no_desktops_found_err);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.view_splash);

		ErrorMessage = null;
		viewCancelled = false;
		resetConnection();
		initDefaultCerts();
		getCloud();
		if(isFinishing()) {
			return;
		}
		getConnectionData();
	}

	/**
	 * Determines the cloud we are connecting to..
	 */
	private void getCloud() {
		// A configured Conf.Connection takes precedence; otherwise the connection is loaded from
		// the database by the id in the launching intent, and a missing id or record finishes the
		// activity.
		if(Conf.Connection != null) {
			connection = Conf.Connection.toViewConnection();
		} else {
			cloudId = getIntent().getStringExtra("com.welletro.filebrowserfull.cloud.id");
			cloudType = "view";
			if(StringUtils.isEmptyOrNull(cloudId)) {
				finish();
			} else {
				try {
					connection = ViewDaoFactory.getSQLiteDao(getApplicationContext()).getById(cloudId);
					if(connection == null) {
						finish();
					}
				} catch (Exception e) {
					LogWrapper.e("Failed to get view connection.", e);
				}
			}
		}
	}

	/**
	 * Get connection details
	 */
	public void getConnectionData()
	{
		// Checks run in order: missing server data shows dialog 4 with messageId 8, missing
		// credentials show credentials dialog 9 (whose OK calls back into signal), and only a
		// complete connection starts the worker.
		if(connectionDataMissing()) {
			dismissDialogSafely(0);
			messageId = 8;
			showDialog(4);// view_data
		} else if(credentialsMissing()) {
			showDialog(9);
		} else {
			getHandler().post(showConnectionProgress);
			Thread t = new Thread("ViewConnectionDataGetter") {
				public void run() {
					try {
						resetConnection();

						// The stored certificate-accept value is passed to cacheMocana with the
						// flag 1 before cacheView, so native state is cached before any request is
						// made.
						int cache_cert_accept = CommonDb.getKeyValueInt(getApplicationContext(), "SSL Cert Accept");


						cacheMocana(cache_cert_accept, 1);
						cacheView();

						if(acceptAllCerts) {
							sessionCertificateWarningOff();
						}

						returnValue = getDomains(((connection.getSsl() == 1) ? "https://" : "http://") + connection.getViewserver() + ":" + connection.getViewport(), connection.getSsl());

						//if user cancelled
						if(viewCancelled) {
							stopConnection();
							freeViewRefs();
							freeMocanaRefs();
							return;
						}

						// getDomains codes: 1 moves on to getDesktops, 2 only frees refs, and any
						// other code shows the domain error unless sslCertError was set.
						if(returnValue==1) { // get desktops
							if(acceptAllCerts) {
								sessionCertificateWarningOff();
							}
							returnValue = getDesktops(connection.getViewuser(), connection.getViewpassword(), connection.getViewdomain());
							//if user cancelled
							if(viewCancelled) {
								stopConnection();
								freeViewRefs();
								freeMocanaRefs();
								return;
							}

							// getDesktops codes: 0 moves on to the host lookup, 3 offers a restart
							// of the login in dialog 24, and any other code goes to dialog 2,
							// where for example 2 shows the password-expired text.
							if(returnValue == 0) { // launch connection with returned data
								if(acceptAllCerts) {
									sessionCertificateWarningOff();
								}
								returnValue = getHostByName(connection.getViewdesktop());
								//if user cancelled
								if(viewCancelled) {
									stopConnection();
									freeViewRefs();
									freeMocanaRefs();
									return;
								}
								// getHostByName returns 0 on success; any other result is reported
								// with messageId 7 in dialog 3.
								if(returnValue == 0) { // Success!! connect to rdp session
									freeViewRefs();
									freeMocanaRefs();
									String connection_info=getConnectionInfo();
									LogWrapper.v("Connection information received.");
									// For example "host:3389;u;p;d" splits into four entries,
									// which startRDPSession reads by position.
									connectionInfo = connection_info.split(";");
									getHandler().post(launchRDPSession);
								} else { // host lookup failed
									messageId = 7;
									getHandler().post(showHostError);
								}
							} else if(returnValue == 3) { // ask the user to restart the login
								getHandler().post(showRestartLogin);
							} else {
								messageId = returnValue;
								freeViewRefs();
								freeMocanaRefs();
								getHandler().post(showDesktopError);
							}
						} else if(returnValue==2) {
							freeViewRefs();
							freeMocanaRefs();
						}
						else {
							// sslCertError is set by message_box(-10); in that case certificate
							// dialog 8 handles the failure instead of the domain error dialog.
							if(sslCertError == false) {
								messageId = returnValue;
								getHandler().post(showDomainError);
							} //closing will be taken care of by message_box()
						}
					} catch (Exception e) {
						LogWrapper.e("Failed to get domain list!", e);
					} finally {
						// The finally block runs on every path, including the early cancel
						// returns, so the refs are freed again after the branch-specific frees.
						freeViewRefs();
						freeMocanaRefs();
					}
				}
			};
			t.start();
		}
	}

	/**
	 * This continues after a successful RSA login. It skips getDomains and resumes at getDesktops.
	 * It is reached from rsaReturn on the UI thread, so it shows dialog 0 directly. It checks
	 * viewCancelled after each native step, and it calls only freeViewRefs.
	 */
	private void getConnectionDataNext()
	{
		showDialog(0);//view_get_connection_data
		Thread t = new Thread("GetConnectionDataWorker") {
			public void run() {
				cacheView();
				if(acceptAllCerts) {
					sessionCertificateWarningOff();
				}
				// Unlike getConnectionData, code 3 has no separate branch here; it reaches dialog
				// 2 with messageId 3, which shows the restart-session text.
				returnValue = getDesktops(connection.getViewuser(), connection.getViewpassword(), connection.getViewdomain());
				if(viewCancelled) {
					stopConnection();
					freeViewRefs();
					return;
				}
				if(returnValue == 0) { //launch connection with returned data
					returnValue = getHostByName(connection.getViewdesktop());
					if(viewCancelled) {
						stopConnection();
						freeViewRefs();
						return;
					}
					if(returnValue == 0) { //Success!! Connect to rdp session
						String connection_info=getConnectionInfo();
						connectionInfo = connection_info.split(";");
						getHandler().post(launchRDPSession);
					} else { //host lookup failed
						messageId = 7;
						getHandler().post(showHostError);
					}
				} else {
					messageId = returnValue;
					getHandler().post(showDesktopError);
				}
				// Reached on every path that was not cancelled, after the result Runnable has been
				// posted.
				freeViewRefs();
			}
		};
		t.start();
	}

	/**
	 * Get Domain list
	 *
	 * @param url
	 * @param ssl
	 */
	public native int getDomains(String url,int ssl);

	/**
	 * logout of view connection
	 */
	public native void viewLogout();

	/**
	 * free pointers in View dll
	 */
	public native void freeViewRefs();

	/**
	 * Reset connection
	 */
	public native int resetConnection();

	/**
	 * RSA login with user and passcode
	 * @param user
	 * @param passcode
	 */
	public native int rsaLogin(String user,String passcode);
	/**
	 * Returns 1 when the next token is accepted; rsaNextTokenReturn treats every other value as a
	 * rejection.
	 */
	public native int nextTokenLogin(String token);
	public native void storeSessionCertificate();

	/**
	 * Returns 0 on success and 3 when the login must be restarted; other values are error codes
	 * shown through dialog 2.
	 */
	public native int getDesktops(String user, String password, String domain);
	/**
	 * Returns 0 once the desktop's host is resolved, after which getConnectionInfo holds the
	 * session details.
	 */
	public native int getHostByName(String desktop);

	/**
	 * get connection info out of JNI
	 */
	public native String getConnectionInfo();

	/**
	 * stops the current connection in JNI
	 *
	 */
	public native int stopConnection();

	/**
	 * Cache the view information in the JNI layer
	 */
	public native void cacheView();

	////////////// helper methods

	private boolean credentialsMissing() {
		// Logs the connection at verbose level, then checks user and password with
		// StringUtils.isEmptyOrNull.
		LogWrapper.v(connection.toString());
		return StringUtils.isEmptyOrNull(connection.getViewuser(), connection.getViewpassword());
	}

	/**
	 * Checks server, port, domain and desktop, the four fields the native steps need, with
	 * StringUtils.isEmptyOrNull.
	 */
	private boolean connectionDataMissing() {
		LogWrapper.v(connection.toString());
		return StringUtils.isEmptyOrNull(connection.getViewserver(), connection.getViewport(), connection.getViewdomain(), connection.getViewdesktop());
	}

	private boolean rsaPasscodeEntered() {
		// The box is cleared right after the passcode is read, so the entered code does not stay
		// in the field when the prompt is shown again.
		rsaPasscode = rsaPasscodeBox.getText().toString().trim();
		rsaPasscodeBox.setText("");
		boolean result = true;
		// An empty passcode shows a toast and returns false, and the OK handlers then post the
		// prompt again.
		if ((rsaPasscode == null) || (rsaPasscode.equals(""))) {
			showToast(R.string.rsa_pass_required);
			result = false;
		}
		return result;
	}

	private void rsaSubmitPasscode() {
		// Hides the soft keyboard before progress dialog 71 replaces the prompt.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rsaPasscodeBox.getWindowToken(), 0);

		showDialog(71);//view_rsa_progress

		Thread t = new Thread("RSAPasscodeSubmitter") {
			public void run() {

				cacheView();

				// rsaLogin runs on this worker thread because it blocks on the native call.
				returnValue = rsaLogin(connection.getViewuser(), rsaPasscode);

				// freeViewRefs runs on this thread before the result is posted, so it completes
				// before rsaReturn's own frees and the next worker.
				freeViewRefs();

				getHandler().post(rsaReturn);
			}
		};
		t.start();
	}

	private void rsaSubmitNextToken() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rsaPasscodeBox.getWindowToken(), 0);

		showDialog(71);//view_rsa_progress

		// Follows the same pattern as rsaSubmitPasscode, but sends the token through
		// nextTokenLogin and posts rsaNextTokenReturn.
		Thread t = new Thread("RSANextTokenSubmitter") {
			public void run() {

				cacheView();

				returnValue = nextTokenLogin(rsaPasscode);

				freeViewRefs();

				getHandler().post(rsaNextTokenReturn);

			}
		};
		t.start();
	}

	/**
	 * Reads connectionInfo by position: for example ["host:3389","u","p","d"] sets address "host",
	 * port "3389", user "u", password "p" and domain "d". An entry without exactly one ':' shows
	 * dialog 28.
	 */
	private void startRDPSession() {
		LogWrapper.i("Starting RDP session for remote VM View.");
		if(connectionInfo.length > 0) {
			String [] addressPort = connectionInfo[0].split(":");
			if(addressPort.length == 2) {
				connection.setAddress(addressPort[0].toString());
				connection.setPort(addressPort[1].toString());
				if(connectionInfo.length > 1) //UserName
					connection.setUser(connectionInfo[1]);
				if(connectionInfo.length > 2) //Password
					connection.setPassword(connectionInfo[2]);
				if(connectionInfo.length > 3) //domain
					connection.setViewdomain(connectionInfo[3]);

				// The updated connection is cached with ConnectionManager before the session
				// activity is started.
				ConnectionManager.cacheViewConnection(connection);

				Intent intent = new Intent(RdpSessionActivity.class.getName());
				intent.putExtra("acceptAllCerts", acceptAllCerts);

				// Without a configured connection the intent carries the stored cloud id and type;
				// with one, the received values are copied into Conf.Connection instead.
				if(Conf.Connection == null) {
					intent.putExtra("com.welletro.filebrowserfull.cloud.id", cloudId);
					intent.putExtra("com.welletro.filebrowserfull.cloud.automatic", false);
					intent.putExtra("com.welletro.filebrowserfull.cloud.type", cloudType);
				} else {
					Conf.Connection.setAddress(connection.getAddress());
					Conf.Connection.setPort(connection.getPort());
					Conf.Connection.setUser(connection.getUser());
					Conf.Connection.setPassword(connection.getPassword());
					Conf.Connection.setDomain(connection.getViewdomain());
				}

				intent.putExtra("com.welletro.filebrowserfull.view.flag", "com.welletro.filebrowserfull.view.flag");
				// Removes the progress dialog before starting the session; this activity then
				// finishes.
				dismissDialogSafely(0);
				startActivity(intent);

				this.finish();
			} else {
				showDialog(28);//view_server_missing_data
			}
		} else {
			showDialog(28);//view_server_missing_data
		}
	}

	//called by DLL to notify display of rsa user / passcode prompt
	public final void rsa_prompt() {
		getHandler().post(rsaLoginPrompt);
	}

	//called by DLL to notify the UI to prompt the user for next token
	public final void rsa_nexttoken() {
		getHandler().post(rsaNextTokenPrompt);
	}

	//called by dll to notify ui to interact with user
	public final void message_box(int message_id) {
		if (viewCancelled==false) {
			if (message_id==-10) {
				sslCertError = true;
			}
			messageId = message_id;
			getHandler().post(showMessageBox);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;

		switch(id) {
			case 70://view_rsa_prompt
				LinearLayout.LayoutParams promptLayoutParams=new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				promptLayoutParams.gravity=Gravity.CENTER_HORIZONTAL;

				// The inflated rsa_prompt layout is wrapped in a FrameLayout that fills the width
				// of the dialog.
				View rsaLogin = LayoutInflater.from(this).inflate(R.layout.rsa_prompt, null);
				FrameLayout rsaPromptLayout=new FrameLayout(this);
				rsaPromptLayout.addView(rsaLogin,
						new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.WRAP_CONTENT));

				// Each creation of dialog 70 or 73 replaces rsaPasscodeBox, and each prompt's OK
				// points it back at that prompt's own box.
				rsaPasscodeBox = (EditText) rsaLogin.findViewById(R.id.rsa_passcode_box);

				builder = new AlertDialog.Builder(this);
				builder.setView(rsaPromptLayout);

				// Not cancelable, so the prompt closes only through OK or Cancel.
				builder.setCancelable(false);

				builder.setPositiveButton(getResources().getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								// The box is looked up again through the dialog that was clicked,
								// so the passcode is read from this prompt's own field.
								rsaPasscodeBox = (EditText) ((Dialog) dialog).findViewById(R.id.rsa_passcode_box);
								if(rsaPasscodeEntered())
								{
									rsaSubmitPasscode();
								}
								else
								{
									//show the prompt again
									getHandler().post(rsaLoginPrompt);
								}
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								// Cancelling the RSA login ends the whole connection attempt.
								finish();
							}
						});
				dialog = builder.create();
				break;
			case 73://view_rsa_nexttoken
				promptLayoutParams=new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				promptLayoutParams.gravity=Gravity.CENTER_HORIZONTAL;

				rsaLogin = LayoutInflater.from(this).inflate(R.layout.rsa_nexttoken, null);
				rsaPromptLayout=new FrameLayout(this);
				rsaPromptLayout.addView(rsaLogin,
						new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.WRAP_CONTENT));

				rsaPasscodeBox = (EditText) rsaLogin.findViewById(R.id.rsa_passcode_box);

				builder = new AlertDialog.Builder(this);
				builder.setView(rsaPromptLayout);

				builder.setCancelable(false);

				builder.setPositiveButton(getResources().getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								rsaPasscodeBox = (EditText) ((Dialog) dialog).findViewById(R.id.rsa_passcode_box);
								if(rsaPasscodeEntered())
								{
									rsaSubmitNextToken();
								}
								else
								{
									getHandler().post(rsaNextTokenPrompt);
								}
							}
						});
				// The empty listener only lets the button close the prompt; no token is submitted.
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
							}
						});
				dialog = builder.create();
				break;
			case 71://view_rsa_progress
				// Not cancelable, so the RSA round trip must finish and its result Runnable
				// removes this dialog.
				dialog=new ProgressDialog(this);
				ProgressDialog progressDialog=(ProgressDialog)dialog;
				progressDialog.setMessage(getResources().getText(R.string.rsa_authenticating));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				break;
			case 72://view_rsa_ret
				builder = new AlertDialog.Builder(this);
				// An empty message is set at build time so the dialog has a message view that
				// onPrepareDialog can fill in on each show.
				builder.setMessage("").setCancelable(false);
				builder.setPositiveButton(getResources().getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								finish();
							}
						});
				dialog = builder.create();
				break;
			case 0://view_get_connection_data
				dialog=new ProgressDialog(this);
				progressDialog=(ProgressDialog)dialog;
				progressDialog.setMessage(getResources().getText(R.string.loading_connection));
				progressDialog.setIndeterminate(true);
				// Back cancels the dialog, but a touch outside does not; the cancel listener then
				// marks the attempt cancelled and finishes.
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						//the worker thread checks this flag after each step
						viewCancelled = true;
						finish();
					}
				});
				break;
			case 1://view_get_domain_err
				builder = new AlertDialog.Builder(this);
				builder.setMessage("").setCancelable(false);
				builder.setPositiveButton(getResources().getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								//clean up jni data and finish activity.
								freeViewRefs();
								freeMocanaRefs();
								finish();
							}
						});
				dialog = builder.create();
				break;
			case 2://view_get_desktop_err
				builder = new AlertDialog.Builder(this);
				builder.setMessage("").setCancelable(false);
				builder.setPositiveButton(getResources().getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								// A desktop failure happens after a successful domain step, so the
								// native session is logged out before finishing.
								viewLogout();
								finish();
							}
						});
				dialog = builder.create();
				break;
			case 24://view_get_restart_login
				builder = new AlertDialog.Builder(this);
				builder.setMessage("").setCancelable(false);
				builder.setPositiveButton(getResources().getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								// Retrying runs the full sequence again, starting with the domain
								// list.
								getConnectionData();
							}
						});
				builder.setNegativeButton(getResources().getText(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								viewLogout();
								//clean up jni data and finish activity
								freeViewRefs();
								freeMocanaRefs();
								finish();
							}
						});
				dialog = builder.create();
				break;
			case 3://view_get_host_err
				builder = new AlertDialog.Builder(this);
				builder.setMessage("").setCancelable(false);
				builder.setPositiveButton(getResources().getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								//clean up jni data and finish activity.
								freeViewRefs();
								freeMocanaRefs();

								viewLogout();
								finish();
							}
						});
				dialog = builder.create();
				break;
			case 4://view_data
				builder = new AlertDialog.Builder(this);
				builder.setMessage("").setCancelable(false);
				builder.setPositiveButton(getResources().getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								finish();
							}
						});
				dialog = builder.create();
				break;
			case 8://view_ssl_cert_missing
				// Built from getCertificate(); accepting sets acceptAllCerts and retries, and
				// cancelling or dismissing finishes.
				SSLCertificateDialog certDialog = new SSLCertificateDialog(this, getCertificate());
				certDialog.setOnCancelListener(cancelListener);
				certDialog.setNegativeButton(R.string.cancel, clickListener);
				certDialog.setPositiveButton(R.string.ssl_accept_cert, clickListener);
				dialog = certDialog.create();
				break;
			case 9://view_missing_credentials
				// CredentialsDialog reports the entered values through setUserInput and the
				// pressed button through signal.
				dialog = new CredentialsDialog(this, R.string.missing_credentials, connection.getViewuser(), connection.getViewpassword(), DialogInputInterface.ConnectionType.VIEW, this);
				break;
			case 20://show_connection_fail
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.view_tunnel_error).setCancelable(false);

				builder.setNegativeButton(getResources().getText(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								finish();
							}
						});
				dialog = builder.create();
				break;
			case 28://view_server_missing_data
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.view_server_missing_data).setCancelable(false);

				builder.setNegativeButton(getResources().getText(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								finish();
							}
						});
				dialog = builder.create();
				break;
			case 17://view_get_credentials
				//remove old prompt
				removeDialog(0);

				//edittext / label stuff
				LinearLayout.LayoutParams defaultLayoutParams=new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				defaultLayoutParams.gravity=Gravity.CENTER_HORIZONTAL;

				LayoutInflater factory = LayoutInflater.from(this);
				final View viewLogin = factory.inflate(R.layout.view_password_dialog, null);


				FrameLayout viewPromptLayout=new FrameLayout(this);
				viewPromptLayout.addView(viewLogin,
						new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.WRAP_CONTENT));

				final EditText password_edittext = (EditText) viewLogin.findViewById(R.id.view_password);

				//dialog builder stuff
				builder = new AlertDialog.Builder(this);
				builder.setView(viewPromptLayout);

				builder.setTitle(R.string.rdp_credentialst);
				builder.setIcon(AppUtils.getIcon());
				builder.setCancelable(false);

				builder.setPositiveButton(getResources().getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								String pwd = password_edittext.getText().toString();

								// A blank or whitespace-only password is stored as null rather
								// than as spaces.
								if(pwd.trim().equals("")) {
									pwd = null;
								}
								connection.setViewpassword(pwd);

								getConnectionData();
							}
						});

				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								finish();
							}
						});

				// The field is cleared before the dialog is created.
				password_edittext.setText("");
				dialog = builder.create();
				break;
			default:
				// Unknown ids are passed to the superclass.
				dialog=super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
			case 1://view_get_domain_err
				if(ErrorMessage != null) {
					((AlertDialog)dialog).setMessage(ErrorMessage);
					ErrorMessage = null;
				} else {
					// Domain codes: 6 means licence expired, 0 means failed authentication, -7
					// means no network, and any other code gets the generic domain error.
					switch(messageId) {
						case 6://view_licence_expired
							(( AlertDialog )dialog ).setMessage(getResources().getText(R.string.view_license_expired));
							break;
						case 0:// view auth failed (incorrect credentials)
							(( AlertDialog )dialog ).setMessage(getResources().getText(R.string.view_auth_failed));
							break;
						case -7:   //i/o error
							(( AlertDialog )dialog ).setMessage(getResources().getText(R.string.no_network));
							break;
						default:
							(( AlertDialog )dialog ).setMessage(getResources().getText(R.string.view_err_get_domains));
							break;
					}
				}
				break;
			case 2://view_get_desktop_err
				if(ErrorMessage != null) {
					((AlertDialog)dialog).setMessage(ErrorMessage);
					ErrorMessage = null;
				} else {
					switch(messageId) {
						case 3://view_restart_session_error
							(( AlertDialog )dialog ).setMessage(getResources().getText(R.string.view_restart));
							break;
						case 2://view_pass_expired
							(( AlertDialog )dialog ).setMessage(getResources().getText(R.string.view_pass_expired));
							break;
						case 1:// view auth failed (incorrect credentials)
							(( AlertDialog )dialog ).setMessage(getResources().getText(R.string.view_login_failed));
							break;
						case -7:   //i/o error
							(( AlertDialog )dialog ).setMessage(getResources().getText(R.string.no_network));
							break;
						default:
							(( AlertDialog )dialog ).setMessage(getResources().getText(R.string.view_err_get_desktop));
							break;
					}
				}
				break;
			case 3://view_get_host_err
				if(ErrorMessage != null) {
					( (AlertDialog)dialog ).setMessage(ErrorMessage);
					ErrorMessage = null;
				} else {
					// Every path in this switch sets the connection-info error text, because
					// ErrorMessage was already found to be null above.
					switch(messageId) {
						case 7://view_connection_err
							if(ErrorMessage != null) {
								( (AlertDialog)dialog ).setMessage(ErrorMessage);
								ErrorMessage = null;
								break;
							}
						default:
							( (AlertDialog)dialog ).setMessage(getResources().getText(R.string.view_err_connection_info));
					}
				}
				break;
			// With no break, case 72 continues into case 4's logic: a pending ErrorMessage, or
			// messageId 8 or -7, replaces the access-denied text; other codes keep it.
			case 72://view_rsa_ret
				( (AlertDialog)dialog ).setMessage(getResources().getText(R.string.rsa_access_denied));
			case 4://view_data
				if(ErrorMessage != null) {
					( (AlertDialog)dialog ).setMessage(ErrorMessage);
					ErrorMessage = null;
				} else {
					switch(messageId) {
						case 8:  // view_data_err_missing
							(( AlertDialog )dialog ).setMessage(getResources().getText(R.string.view_err_data_missing));
							break;
						case -7:   //i/o error
							(( AlertDialog )dialog ).setMessage(getResources().getText(R.string.no_network));
							break;
					}
				}
				break;
			case 24://view_get_restart_login
				if(ErrorMessage != null) {
					( (AlertDialog)dialog ).setMessage(ErrorMessage);
					ErrorMessage = null;
				}
				break;
		}
	}

	/**
	 * Posts the tunnel error dialog only when the attempt has not been cancelled.
	 */
	private void showTunnelError() {
		if (!viewCancelled) {
			getHandler().post(showTunnelError);
		}
	}

	/**
	 * Stores text that the next prepared dialog shows once in place of its messageId text.
	 */
	private void setMessage(String Message) {
		ErrorMessage = Message;
	}

	/**
	 * dismissDialog throws when the id was never shown, which is common here because ids such as 0
	 * may not be open; the failure is only logged. removeDialog makes the next show rebuild the
	 * dialog.
	 */
	private void dismissDialogSafely(int id) {
		try {
			dismissDialog(id);
			removeDialog(id);
		} catch (Exception e) {
			LogWrapper.e(getClass().getName() + " failed to dismiss dialog (" + id + ")");
		}
	}

	/**************************************
	 ****** START DialogInputInterface *********
	 **************************************/

	@Override
	public void setUserInput(ConnectionType type, JSONObject data) {
		// If reading "username" fails, "password" is never read and both stay null; if only
		// "password" fails, the user is kept and the password is set to null.
		String username = null;
		String password = null;
		try {
			username = data.getString("username");
			password = data.getString("password");
		} catch (JSONException e) {
			LogWrapper.e("Failed to parse user input for view dialog.", e);
		}
		connection.setViewuser(username);
		connection.setViewpassword(password);
	}

	@Override
	public void signal(ConnectionType type, int button) {
		// Only the positive button retries with the updated credentials; any other button finishes
		// the activity.
		switch(button) {
			case DialogInterface.BUTTON_POSITIVE:
				getConnectionData();
				break;
			default:
				finish();
				break;
		}
	}

	/**************************************
	 ****** END DialogInputInterface *********
	 **************************************/

	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
			switch (whichButton) {
				case DialogInterface.BUTTON_POSITIVE: //view_ssl_cert_missing/yes
					// Accepting sets acceptAllCerts and then restarts the whole sequence, so every
					// native step now runs with the certificate warning turned off.
					acceptAllCerts=true;
					getConnectionData();
					break;
				case DialogInterface.BUTTON_NEGATIVE: // view_ssl_cert_missing/cancel
					finish();
					break;
				default:
					LogWrapper.w("Failed to handle dialog button : " + whichButton);
					break;
			}
		}
	};

	/**
	 * Dismissing the certificate dialog any other way also ends the connection attempt.
	 */
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			finish();
		}
	};

}
