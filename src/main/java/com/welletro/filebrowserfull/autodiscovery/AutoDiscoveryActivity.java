/*
 * Base activity that turns connection and login events into dialogs and lets subclasses react to
 * newly discovered connections. The ServicesNotificationReceiver made in onCreate and the presence
 * receiver are registered in onResume and unregistered in onPause. onResume also asks
 * JingleWrapper to check state. Each network and login callback calls the notifyStateChange hook
 * and often queues a dialog through runDialog. runDialog and closeDialog post to mHandler and keep
 * mActiveDialog on the one dialog id showing. Network problems gather in notifications until the
 * network returns.
 */
package com.welletro.filebrowserfull.autodiscovery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.dialogs.CaptchaDialog;
import com.welletro.filebrowserfull.dialogs.ConnectionIssuesDialog;
import com.welletro.filebrowserfull.dialogs.LoginProgressDialog;
import com.welletro.filebrowserfull.dialogs.SecondFactorDialog;
import com.welletro.filebrowserfull.dialogs.StaticMessageDialog;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.rdp.data.RdpDaoFactory;
import com.welletro.filebrowserfull.receivers.ServicesNotificationReceiver;
import com.welletro.filebrowserfull.secure.SecureActivity;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.StringUtils;
import com.welletro.filebrowserfull.view.data.ViewDaoFactory;
import com.welletro.filebrowserfull.vnc.data.VncDaoFactory;

import java.util.ArrayList;

public abstract class AutoDiscoveryActivity extends SecureActivity implements
    AutoDiscoveryCallback, DialogInterface.OnDismissListener {
  /**
   * This holds the id of the dialog last shown or prepared, and is null after closeDialog runs for
   * that id.
   */
  private Integer mActiveDialog = null;
  /**
   * Created in onCreate, so posted dialog work runs on that thread's looper.
   */
  private Handler mHandler;
  protected ServicesNotificationReceiver connectionReceiver;
  /**
   * String resource ids of network problems, kept without duplicates by addNotification, shown by
   * ConnectionIssuesDialog and emptied in onNetworkConnected.
   */
  private ArrayList<Integer> notifications;

  /**
   * Managed-dialog ids used with showDialog, dismissDialog and getDialogName.
   */
  public static final int LOGIN_PROGRESS = 2000;
  public static final int LOGIN_SUCCESS = 2001;
  public static final int LOGOUT_SUCCESS = 2002;
  public static final int LOGIN_FAILED = 2003;
  public static final int SECOND_FACTOR_REQUIRED = 2004;
  public static final int CAPTCHA_REQUIRED = 2005;
  public static final int INVALID_CREDENTIALS = 2007;
  public static final int CONNECTION_ISSUES = 2009;
  public static final int UNKNOWN_ERROR = 2010;
  public static final int CONNECTION_OFFLINE = 2011;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LogWrapper
        .i("onCreate() in auto discovery. Creating services notification receiver.");

    connectionReceiver = new ServicesNotificationReceiver(this, this);
    mHandler = new Handler();
    notifications = new ArrayList<Integer>();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Recorded here as well as in onPrepareDialog, because the framework calls onCreateDialog only
    // the first time an id is shown.
    mActiveDialog = id;
    Dialog dialog;
    switch (id) {
    case LOGIN_PROGRESS:
      dialog = new LoginProgressDialog(this, this);
      break;

    case LOGIN_SUCCESS:
      dialog = new StaticMessageDialog(this, R.string.jingle_login_success_t,
          R.string.jingle_login_success);
      break;

    case LOGOUT_SUCCESS:
      dialog = new StaticMessageDialog(this, R.string.jingle_logout_success_t,
          R.string.jingle_logout_success);
      break;

    // The captcha, second-factor and invalid-credentials dialogs cannot be cancelled and report
    // dismissal to onDismiss, which may finish the activity.
    case CAPTCHA_REQUIRED:
      AlertDialog captchaDialog = new CaptchaDialog(this).create();
      dialog = captchaDialog;
      captchaDialog.setCancelable(false);
      captchaDialog.setOnDismissListener(this);
      break;

    case SECOND_FACTOR_REQUIRED:
      AlertDialog sfd = new SecondFactorDialog(this, this).create();
      sfd.setOnDismissListener(this);
      sfd.setCancelable(false);
      dialog = sfd;
      break;
    case INVALID_CREDENTIALS:
      AlertDialog ic = new StaticMessageDialog(this,
          R.string.jingle_login_failed_t, R.string.invalid_password_or_username);
      ic.setCancelable(false);
      ic.setOnDismissListener(this);
      dialog = ic;
      break;
    case CONNECTION_ISSUES:
      // The dialog gets the shared list here; onPrepareDialog hands it over again on every later
      // show, so messages added since then appear.
      dialog = new ConnectionIssuesDialog(this, notifications);
      break;

    case LOGIN_FAILED:
      dialog = new StaticMessageDialog(this, R.string.jingle_login_failed_t,
          R.string.jingle_login_failed);
      break;

    case UNKNOWN_ERROR:
      LogWrapper.e("An error occured from a failed http login attempt (unknown).");
      dialog = new StaticMessageDialog(this, R.string.connection_error,
          R.string.connection_error);
      break;

    case CONNECTION_OFFLINE:
      dialog = new StaticMessageDialog(this,
          R.string.jingle_offline_connection_t,
          R.string.jingle_offline_connection);
      break;

    // Ids not listed go to the base Activity, which returns null for them.
    default:
      dialog = super.onCreateDialog(id);
      break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    mActiveDialog = id;
    switch (id) {

    case CONNECTION_ISSUES:
      LogWrapper.e("Preparing connection issues.");
      ((ConnectionIssuesDialog) dialog).prepare(notifications);
      break;

    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registered here and unregistered in onPause so broadcasts are handled only while in the
    // foreground; the two calls must stay paired, since unregistering a receiver that is not
    // registered throws.
    registerReceiver(connectionReceiver, new IntentFilter(
        "com.welletro.filebrowserfull.services.jingleservice.connection"));
    registerReceiver(presenceReceiver, new IntentFilter(
        "com.welletro.filebrowserfull.services.jingleservice.presence"));
    // Requests the current service state on every return to the foreground, with this activity as
    // the callback.
    checkState();
  }

  @Override
  protected void onPause() {
    super.onPause();
    unregisterReceiver(connectionReceiver);
    unregisterReceiver(presenceReceiver);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  // Closing the activity in case of dialog dismiss.
  @Override
  public void onDismiss(DialogInterface dialog) {
    // Only the file browser product returns result code 16 and closes; other products stay open
    // after the dialog goes.
    if (AppUtils.isFileBrowserProduct()) {
      setResult(16);
      finish();
    }
  }

  // Notifies about discovered connections when presence changes
  private BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // The DAO counts run off the main thread, so notifyDiscoveredConnection is called from this
      // background thread and implementations must not touch views directly.
      new Thread("BroadcastReceiver") {
        @Override
        public void run() {
          synchronized (this) {
            // Try to get the number of connections we have found
            int discoveredConnections = 0;
            try {
              discoveredConnections += VncDaoFactory.getDefaultDao(
                  getApplicationContext()).getAll().size();

              discoveredConnections += RdpDaoFactory.getDefaultDao(
                  getApplicationContext()).getAll().size();

              discoveredConnections += ViewDaoFactory.getDefaultDao(
                  getApplicationContext()).getAll().size();

              // The total across the VNC, RDP and View DAOs must be above zero; any exception is
              // logged and skips the notification.
              if (discoveredConnections > 0) {
                notifyDiscoveredConnection(intent);
              }
            } catch (Exception e) {
              LogWrapper.e("Failed to count discovered connections.", e);
            }
          }
        }
      }.start();
    }
  };

  /**
   * This method needs to be defined to notify the activity that the
   * ServicesConnection has completed.
   * 
   * @param intent
   *          the newly discovered intent
   */
  public abstract void notifyDiscoveredConnection(Intent intent);

  /**
   * Same three-DAO count as the presence receiver, but on the calling thread; an exception gives
   * false, as a total of zero does.
   */
  protected boolean hasDiscoveredConnections() {
    int discoveredConnections = 0;
    try {
      discoveredConnections += VncDaoFactory
          .getDefaultDao(getApplicationContext()).getAll().size();
      discoveredConnections += RdpDaoFactory
          .getDefaultDao(getApplicationContext()).getAll().size();
      discoveredConnections += ViewDaoFactory
          .getDefaultDao(getApplicationContext()).getAll().size();
      if (discoveredConnections > 0) {
        return true;
      }
    } catch (Exception e) {
      LogWrapper.e("Failed to get list of discovered connections.", e);
    }
    return false;
  }

  /**
   * Override this method if your activity needs to do something if there is a
   * notification that a connection has been made. This happens usually if it
   * has regained connection from a state of no connection.
   */
  @Override
  public void onNetworkConnected() {
    // Clears the gathered problems and closes whatever dialog is active; with none recorded it
    // falls back to CONNECTION_ISSUES, and closeDialog logs rather than fails if that dialog is
    // not showing.
    notifyStateChange();
    notifications.clear();
    if (mActiveDialog != null) {
      closeDialog(mActiveDialog);
    } else {
      LogWrapper
          .w("This shouldn't happen, need to figure out why mActiveDialog is null.");
      closeDialog(CONNECTION_ISSUES);
    }
  }

  /**
   * Notifies that the network connection was disabled. This is called from the
   * ServicesNotificationReceiver.
   */
  @Override
  public void onNetworkDisabled() {
    notifyStateChange();
    // A repeated failure of the same kind keeps one entry, and showing CONNECTION_ISSUES again
    // reruns onPrepareDialog with the updated list.
    addNotification(R.string.discovered_connections_network_disabled);
    runDialog(CONNECTION_ISSUES);
  }

  @Override
  public void onGoogleServerFailed(Intent intent) {
    notifyStateChange();
    addNotification(R.string.discovered_connections_server_failed);
    runDialog(CONNECTION_ISSUES);
  }

  @Override
  public void onJingleNetworkFailed(Intent intent) {
    notifyStateChange();
    addNotification(R.string.discovered_connections_network_failed);
    runDialog(CONNECTION_ISSUES);
  }

  /**
   * Override this method if your activity needs to do something if there is a
   * notification that a connection failed.
   */
  @Override
  public void onConnectionFailed() {
    notifyStateChange();
  }

  @Override
  public void onJingleLoginFailed(Intent intent) {
    notifyStateChange();
    runDialog(LOGIN_FAILED);
  }

  @Override
  public void onJingleLoginSuccess(Intent intent) {
    notifyStateChange();
    runDialog(LOGIN_SUCCESS);
  }

  @Override
  public void onJingleLogoutSuccess() {
    notifyStateChange();
  }

  @Override
  public void onCaptchaRequired() {
    notifyStateChange();
    runDialog(CAPTCHA_REQUIRED);
  }

  @Override
  public void onInvalidCredentials() {
    LogWrapper.i("Showing invalid credentials dialog.");
    notifyStateChange();
    runDialog(INVALID_CREDENTIALS);
  }

  @Override
  public void onInvalidSecondFactor() {
    notifyStateChange();
    runDialog(SECOND_FACTOR_REQUIRED);
  }

  @Override
  public void onUnknownError(String msg) {
    notifyStateChange();
    runDialog(UNKNOWN_ERROR);
  }

  @Override
  public void notifyStateChange() {
  }

  public void checkState() {
    JingleWrapper.getInstance().checkState(getApplicationContext(), this);
  }

  /**
   * Example: with CONNECTION_ISSUES (2009) active, runDialog(LOGIN_FAILED) posts a close of 2009,
   * sets 2003 and shows it. The posted close then runs after, sees 2003 active and leaves it set
   * while dismissing 2009. Nothing happens once the activity is finishing.
   */
  protected void runDialog(final int id) {
    mHandler.post(new Runnable() {
      public void run() {
        if (!isFinishing()) {
          // Close the currently active dialog so it doesn't get removed by
          // accident
          // by some other update
          if (mActiveDialog != null && mActiveDialog != id) {
            closeDialog(mActiveDialog);
          }
          mActiveDialog = id;
          showDialog(id);
        }
      }
    });
  }

  /**
   * mActiveDialog is cleared only when it matches id. dismissDialog throws
   * IllegalArgumentException for an id that was never shown, which is logged with the dialog's
   * name.
   */
  protected void closeDialog(final int id) {
    mHandler.post(new Runnable() {
      public void run() {
        if (!isFinishing()) {
          if (mActiveDialog != null && mActiveDialog == id) {
            mActiveDialog = null;
          }
          try {
            dismissDialog(id);
          } catch (IllegalArgumentException e) {
            LogWrapper
                .w("Unable to dismiss dialog (already dismissed?) ["
                    + getDialogName(id) + "]");
          }
        }
      }
    });
  }

  /**
   * Add the resource id of the notification which occured to the list.
   * 
   * @param res
   */
  public void addNotification(int res) {
    // Boxing lets contains compare by value, so each resource id appears at most once.
    Integer resource = new Integer(res);

    // This is a addOnce. We don't want to add the same thing multiple
    // times because we don't need to display the exact issue.
    if (!notifications.contains(resource)) {
      LogWrapper.e("Adding notifcation resource " + res);
      notifications.add(resource);
    } else {
      LogWrapper.e("Notifications already contains resource " + res);
    }
  }

  // This is for debugging.
  private String getDialogName(int id) {
    String s;
    // LOGIN_PROGRESS and CONNECTION_OFFLINE have no case and get the default text with their
    // number.
    switch (id) {
    case LOGIN_SUCCESS:
      s = "LOGIN_SUCCESS";
      break;
    case LOGOUT_SUCCESS:
      s = "LOGOUT_SUCCESS";
      break;
    case LOGIN_FAILED:
      s = "LOGIN_FAILED";
      break;
    case SECOND_FACTOR_REQUIRED:
      s = "SECOND_FACTOR_REQUIRED";
      break;
    case CAPTCHA_REQUIRED:
      s = "CAPTCHA_REQUIRED";
      break;
    case INVALID_CREDENTIALS:
      s = "INVALID_CREDENTIALS";
      break;
    case CONNECTION_ISSUES:
      s = "CONNECTION_ISSUES";
      break;
    case UNKNOWN_ERROR:
      s = "UNKNOWN_ERROR";
      break;
    default:
      s = "unknown dialog id (" + id + ")";
      break;
    }
    return s;
  }

  protected String getValidEmail(String arg) {
    String email = arg;
    if (!StringUtils.isEmptyOrNull(arg) && !arg.contains("@")) {
      email = arg.replaceAll(" ", "");
      email = email + "@gmail.com";
    }
    return email;
  }

}
