/*
 * Runs a first-run wizard over a ViewFlipper whose children are, in order, the welcome, login,
 * instructions and setup-complete screens. Login hands the typed credentials to JingleWrapper. The
 * inherited onJingleLoginSuccess callback then moves to the instructions screen, either directly
 * or after a partner license lookup on a background thread. For non-partner builds, an xauth
 * broadcast received while resumed submits a RegistrationForm, and its onSubmitProcessed callback
 * persists the form, emails the user and advances. The delayedSwitch runnable re-posts itself
 * every TIME_DELAY ms until wizardComplete is set by a discovered connection, then shows the final
 * screen. The displayed child, login fields and login state survive recreation through
 * onSaveInstanceState and persistViewState.
 */
package com.welletro.filebrowserfull;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welletro.filebrowserfull.accounts.DynamicHost;
import com.welletro.filebrowserfull.accounts.HttpUtil;
import com.welletro.filebrowserfull.accounts.MD5Digest;
import com.welletro.filebrowserfull.accounts.RegistrationForm;
import com.welletro.filebrowserfull.accounts.WSErrorCodes;
import com.welletro.filebrowserfull.accounts.XAuthForm;
import com.welletro.filebrowserfull.accounts.XAuthHeader;
import com.welletro.filebrowserfull.autodiscovery.AutoDiscoveryActivity;
import com.welletro.filebrowserfull.dialogs.StaticMessageDialog;
import com.welletro.filebrowserfull.helper.AnimationHelper;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.DeviceUtils;
import com.welletro.filebrowserfull.utils.StringUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Walks the user through login, account registration and the setup instructions.
 */
public class WizardActivity extends AutoDiscoveryActivity implements View.OnClickListener,
        View.OnFocusChangeListener, RegistrationForm.SubmissionCallback {
    /**
     * These bundle keys are written by onSaveInstanceState and read by persistViewState, which
     * accepts either the saved bundle or the launching intent's extras, so callers can open the
     * wizard on a given screen with prefilled fields.
     */
    public static final String EXTRA_BOOL_LOGGEDIN = "com.welletro.filebrowserfull.wizard.loggedin";
    public static final String EXTRA_INT_VIEW = "com.welletro.filebrowserfull.wizard.displayed_child";
    public static final String EXTRA_STRING_UNAME = "com.welletro.filebrowserfull.wizard.username";
    public static final String EXTRA_STRING_UPASS = "com.welletro.filebrowserfull.wizard.password";

    /**
     * These four screens and the flipper are resolved in initViews from whichever layout variant
     * applies and stay null until it runs.
     */
    private View loginView;
    private View instructionsView;
    private View introView;
    private View setupCompleteView;
    private ViewFlipper viewController;

    /**
     * These are child indexes in the flipper, so the layout's child order must match them;
     * showNext, persistViewState and onSaveInstanceState compare the displayed child against these
     * values.
     */
    public static final int WELCOME_VIEW = 0;
    public static final int LOGIN_VIEW = 1;
    public static final int INSTRUCTIONS_VIEW = 2;
    public static final int SETUP_COMPLETE_VIEW = 3;

    /**
     * These are managed-dialog ids handled in onCreateDialog; any other id, such as the 2000 used
     * for the progress dialog, falls through to the superclass.
     */
    private final int WHY_WE_USE_GOOGLE = 5000;
    private final int DOWNLOAD_ASSISTANCE = 5001;
    private final int SOFTBANK_LICENSE_EXPIRED = 1818;
    private final int SOFTBANK_GRACE_PERIOD = 1819;

    /**
     * Polling period in milliseconds for delayedSwitch; 2500 means the wizard checks
     * wizardComplete every 2.5 seconds while on the instructions screen.
     */
    private int TIME_DELAY = 2500;

    /**
     * Set to true by notifyDiscoveredConnection or by the ConnectionsChecker thread, and read by
     * delayedSwitch to decide whether to advance.
     */
    private boolean wizardComplete = false;

    private RegistrationForm registrationForm;

    // this value is not persisted on a configuration change event
    private boolean exitRunnable = false;

    /**
     * Created in onCreate only when the build is not a partner build; onResume and onPause
     * register and unregister it under the same isPartner condition, so the calls stay paired.
     */
    private XauthMessageReceiver xauthMessageReceiver;

    /**
     * Polls until a connection has been found. If wizardComplete is already true it advances one
     * screen and stops re-posting; otherwise it schedules itself again after TIME_DELAY. onPause
     * removes any pending copy.
     */
    private Runnable delayedSwitch = new Runnable() {
        @Override
        public void run() {
            // A finishing activity or a set exitRunnable ends the loop without advancing and
            // without re-posting.
            if (!WizardActivity.this.isFinishing() && !exitRunnable) {
                if (wizardComplete) {
                    LogWrapper.i("wizardComplete was true");
                    showNext();
                } else {
                    LogWrapper.i("not yet wizardComplete");
                    getHandler().postDelayed(delayedSwitch, TIME_DELAY);
                }
            }
        }
    };

    /**
     * Parses a broadcast whose XAUTH_BODY extra is JSON with a "data" field that holds another
     * JSON object. For example, {"data":"{\"token\":\"t\",\"expire\":60}"} yields token "t" and
     * expire "60". It then builds an XAuthHeader and starts registration.
     */
    private class XauthMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            String message = extras.getString("XAUTH_BODY");
            LogWrapper.i("WizardActivity.XauthMessageReceiver: message " + (message != null ? "received" : "missing"));
            if (message != null) {
                JSONObject xauthJson;
                String xauth = null;
                XAuthHeader xAuthHeader = null;
                // The login JID is read before parsing because it is one of the four header parts,
                // together with the API key, the token and the expiry.
                String fullJid = JingleWrapper.getInstance().getLoginJID();
                try {
                    xauthJson = new JSONObject(message);
                    JSONObject data = new JSONObject(xauthJson.optString("data"));
                    xauth = data.optString("token");
                    // optLong returns 0 when "expire" is absent, so the header then carries the
                    // string "0".
                    String expire = "" + data.optLong("expire");
                    xAuthHeader = new XAuthHeader(getString(R.string.api_key), xauth, fullJid, expire);
                } catch (JSONException e) {
                    LogWrapper.exception(e);
                } catch (Exception ise) {
                    LogWrapper.i("got an oopsie, context quit before getString?");
                    LogWrapper.exception(ise);
                }
                // xauth stays null only when parsing throws before the token is read, which skips
                // registration. A missing "token" key gives an empty string, and registration
                // still runs.
                if (xauth != null) {
                    doRegistrationForm(xAuthHeader);
                }
            }
        }
    }

    /**
     * Order matters: requestWindowFeature must be called before setContentView, initViews must run
     * before any listener is attached because the view fields are null until then, and
     * persistViewState runs last because it changes the flipper and the login fields.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View mainView = getLayoutInflater().inflate(R.layout.wizard, null);
        setContentView(mainView);

        initViews();

        introView.findViewById(R.id.wizard_setup).setOnClickListener(this);
        // Skip buttons get click handling only for builds that are not file browser products; for
        // file browser products initViews hides them instead.
        if (!AppUtils.isFileBrowserProduct()) {
            introView.findViewById(R.id.skip_wizard).setOnClickListener(this);
            instructionsView.findViewById(R.id.skip_wizard).setOnClickListener(this);
        }
        loginView.findViewById(R.id.wizard_login).setOnClickListener(this);
        loginView.findViewById(R.id.wizard_username).setOnFocusChangeListener(this);
        loginView.findViewById(R.id.wizard_password).setOnFocusChangeListener(this);
        loginView.findViewById(R.id.wizard_why_google).setOnClickListener(this);

        instructionsView.findViewById(R.id.wizard_download_assistance).setOnClickListener(this);
        setupCompleteView.findViewById(R.id.wizard_completed).setOnClickListener(this);
        if (!AppUtils.isPartner()) {
            xauthMessageReceiver = new XauthMessageReceiver();
        }
        // On a fresh launch the state comes from the intent extras; after recreation it comes from
        // the saved bundle. If both are null, the welcome screen stays.
        persistViewState(savedInstance == null ? getIntent().getExtras() : savedInstance);
    }

    /**
     * Helper method to restore the wizard screen and login fields from the given state.
     * @param savedInstance
     */
    private void persistViewState(Bundle savedInstance) {
        if (savedInstance == null) {
            LogWrapper.i("(wizard) No user information to persist, showing intro.");
        } else {
            // getInt returns 0 when the key is absent, which is WELCOME_VIEW.
            int displayedChild = savedInstance.getInt(EXTRA_INT_VIEW);
            viewController.setDisplayedChild(displayedChild);
            String uname = savedInstance.getString(EXTRA_STRING_UNAME);
            String upass = savedInstance.getString(EXTRA_STRING_UPASS);

            if (!StringUtils.isEmptyOrNull(uname)) {
                TextView unameField = (TextView) loginView.findViewById(R.id.wizard_username);
                unameField.setText(uname);
            }
            if (!StringUtils.isEmptyOrNull(upass)) {
                TextView upassField = (TextView) loginView.findViewById(R.id.wizard_password);
                upassField.setText(upass);
            }

            // getBoolean returns false for a missing key, so a missing value falls through to the
            // live session check below.
            Boolean loggedIn = savedInstance.getBoolean(EXTRA_BOOL_LOGGEDIN);

            if (loggedIn == null || loggedIn.booleanValue() == false) {
                // if we have no persisted state, we ought to be logged out
                loggedIn = JingleWrapper.getInstance().isLoggedIn();
            }
            // A live session on any screen before setup complete is logged out, so the user logs
            // in again. For example, a restore onto INSTRUCTIONS_VIEW (2) while logged in logs out
            // and closes the progress dialog, while the restored credentials remain in the fields.
            if (loggedIn != null && loggedIn && displayedChild < SETUP_COMPLETE_VIEW) {
                JingleWrapper.getInstance().logoutJingle(this);
                closeDialog(2000);
            }
        }
    }

    /**
     * Slides forward with the shared animationListener attached, so onAnimationEnd can start the
     * connection check when the instructions screen appears. Leaving the instructions screen
     * closes the progress dialog.
     */
    private void showNext() {
        Animation outToLeft = AnimationHelper.OutToLeft();
        outToLeft.setAnimationListener(animationListener);
        viewController.setInAnimation(AnimationHelper.InFromRight());
        viewController.setOutAnimation(outToLeft);
        if (viewController.getDisplayedChild() == INSTRUCTIONS_VIEW) {
            closeDialog(2000);
        }
        // ViewFlipper wraps from the last child back to the first, so this bound keeps the
        // setup-complete screen (3) from flipping back to the welcome screen.
        if (viewController.getDisplayedChild() < SETUP_COMPLETE_VIEW) {
            viewController.showNext();
        }
    }

    /**
     * Chooses the tablet flipper unless the device is a phone or the build is a file browser
     * product. On the phone path the intro child differs between the PocketCloud layout and the
     * explore layout. Each branch assigns all four screens and the flipper.
     */
    private void initViews() {
        if (!DeviceUtils.isPhone() && !AppUtils.isFileBrowserProduct()) {
            viewController = (ViewFlipper) findViewById(R.id.wizard_tablet_controller);
            loginView = viewController.findViewById(R.id.login_tablet);
            instructionsView = viewController.findViewById(R.id.instructions_tablet);
            introView = viewController.findViewById(R.id.intro_tablet);
            setupCompleteView = viewController.findViewById(R.id.setup_completed_tablet);
        } else {
            if (AppUtils.isPocketCloudProduct()) {
                viewController = (ViewFlipper) findViewById(R.id.wizard_phone_controller);
                introView = viewController.findViewById(R.id.intro);
            } else {
                // for explore
                viewController = (ViewFlipper) findViewById(R.id.wizard_explore_controller);
                introView = viewController.findViewById(R.id.intro_explore);
            }
            loginView = viewController.findViewById(R.id.login);
            instructionsView = viewController.findViewById(R.id.instructions);
            setupCompleteView = viewController.findViewById(R.id.setup_completed);
        }
        // File browser builds never show the skip buttons, which matches onCreate not wiring their
        // clicks.
        if (AppUtils.isFileBrowserProduct()) {
            loginView.findViewById(R.id.skip_wizard).setVisibility(View.GONE);
            instructionsView.findViewById(R.id.skip_wizard).setVisibility(View.GONE);
        }
        viewController.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the managed-dialog API, where Android creates each id once and reuses it on later
     * showDialog calls. The two license dialogs and the help dialog can be cancelled, and only the
     * help dialog also closes on an outside touch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case SOFTBANK_LICENSE_EXPIRED:
            dialog = new StaticMessageDialog(this, R.string.softbank_expired_t, R.string.softbank_expired);
            dialog.setCancelable(true);
            break;
        case SOFTBANK_GRACE_PERIOD:
            dialog = new StaticMessageDialog(this, R.string.softbank_grace_period_t, R.string.softbank_grace_period);
            dialog.setCancelable(true);
            break;
        case WHY_WE_USE_GOOGLE:
            dialog = new Dialog(this);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.whyweusegoogle);
            break;

        case DOWNLOAD_ASSISTANCE:
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.downloadassistance);
            dialog.setCancelable(true);
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The receiver is registered with AutoDiscovery.XAUTH_HEADER_PERMISSION, so only senders
     * holding that permission reach it. Partner builds instead hide the download-assistance link.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppUtils.isPartner()) {
            instructionsView.findViewById(R.id.wizard_download_assistance).setVisibility(View.GONE);
        } else {
            registerReceiver(xauthMessageReceiver,
                    new IntentFilter("com.welletro.filebrowserfull.services.jingleservice.xauth"), AutoDiscovery.XAUTH_HEADER_PERMISSION, null);
        }
        // When the wizard returns to the instructions screen while not mid-flip and connections
        // are already known, it advances at once, because the polling stopped in onPause is not
        // restarted here.
        if (!viewController.isFlipping() && (viewController.getCurrentView().getId() == R.id.instructions
                || viewController.getCurrentView().getId() == R.id.instructions_tablet)) {
            if (hasDiscoveredConnections()) {
                showNext();
            }
        }
    }

    @Override
    public void onPause() {
        // Removing delayedSwitch here stops the wizard from changing screens while it is in the
        // background.
        super.onPause();
        getHandler().removeCallbacks(delayedSwitch);
        if (!AppUtils.isPartner()) {
            unregisterReceiver(xauthMessageReceiver);
        }
    }

    /**
     * Credentials are saved only while the instructions screen shows, that is after a login
     * attempt succeeded. The live login flag is saved too, and persistViewState later uses it to
     * log the session out and refill the fields.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        int viewChild = viewController.getDisplayedChild();
        LogWrapper.i("Persisting wizard view for child " + viewChild);
        savedInstanceState.putInt(EXTRA_INT_VIEW, viewChild);
        String username = null;
        if (viewChild == INSTRUCTIONS_VIEW) {
            LogWrapper.i("Persisting login information for wizard.");
            TextView userfield = (TextView) loginView.findViewById(R.id.wizard_username);
            TextView passfield = (TextView) loginView.findViewById(R.id.wizard_password);
            username = userfield.getText().toString().trim();
            String password = passfield.getText().toString().trim();

            savedInstanceState.putString(EXTRA_STRING_UNAME, username);
            savedInstanceState.putString(EXTRA_STRING_UPASS, password);
        }
        boolean loggedIn = JingleWrapper.getInstance().isLoggedIn();
        savedInstanceState.putBoolean(EXTRA_BOOL_LOGGEDIN, loggedIn);

        LogWrapper.i("Persisting state [username=" + username + ", view=" + viewChild + ", loggedIn=" + loggedIn);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Back is ignored during a flip. From instructions it logs out and then falls through to step
     * back to login; from login it steps back to welcome; from any other screen it finishes with
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (viewController.isFlipping()) {
            LogWrapper.i("Ignoring back key event because view is flipping.");
        } else {
            switch (viewController.getCurrentView().getId()) {
            case R.id.instructions:
            case R.id.instructions_tablet:
                // the user is currently logged in, so return to the login screen
                JingleWrapper.getInstance().logoutJingle(this);
                // no break here, they still need to view the login screen
            case R.id.login:
            case R.id.login_tablet:
                showPreviousView();
                break;
            default:
                setResult(RESULT_CANCELED);
                finish();
                break;
            }
        }
    }

    /**
     * Mirror of showNext: the old screen slides out to the right and the new one comes in from the
     * left, with the same listener attached. Unlike showNext, nothing here stops wrapping from the
     * first screen.
     */
    private void showPreviousView() {
        Animation outToLeft = AnimationHelper.OutToRight();
        outToLeft.setAnimationListener(animationListener);
        viewController.setInAnimation(AnimationHelper.InFromLeft());
        viewController.setOutAnimation(outToLeft);
        viewController.showPrevious();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * wizard_completed and skip_wizard both finish with RESULT_FIRST_USER, unlike the back path's
     * RESULT_CANCELED, so the caller can tell a finished or skipped wizard from a cancelled one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.wizard_download_assistance:
            showDialog(DOWNLOAD_ASSISTANCE);
            break;
        case R.id.wizard_completed:
            setResult(RESULT_FIRST_USER);
            finish();
            break;
        case R.id.skip_wizard:
            setResult(RESULT_FIRST_USER);
            finish();
            break;
        case R.id.wizard_setup:
            showNext();
            break;
        case R.id.wizard_login:
            login();
            break;
        case R.id.wizard_why_google:
            showDialog(WHY_WE_USE_GOOGLE);
            break;
        default:
            LogWrapper.w("Unhandled view id (" + v.getId() + ")");
            break;
        }
    }

    /**
     * Checks run in a fixed order and the first failure shows a toast: empty username, then no "@"
     * in it, then empty password. For example, "bob" gives the invalid-email toast. On success the
     * fields are locked and the progress dialog shown; the result arrives later through
     * onJingleLoginSuccess or notifyStateChange.
     */
    private void login() {
        TextView unameField = (TextView) loginView.findViewById(R.id.wizard_username);
        TextView upassField = (TextView) loginView.findViewById(R.id.wizard_password);
        String uname = unameField.getText().toString().trim();
        String upass = upassField.getText().toString().trim();

        if (StringUtils.isEmptyOrNull(uname)) {
            showToast(R.string.username_required);
        } else if (!uname.contains("@")) {
            showToast(R.string.invalid_email);
        } else if (StringUtils.isEmptyOrNull(upass)) {
            showToast(R.string.password_required);
        } else {
            // disable the input fields until we are done attempting to authenticate
            unameField.setEnabled(false);
            upassField.setEnabled(false);
            hideKeyboard(unameField, upassField);
            showDialog(2000);
            JingleWrapper.getInstance().login(uname, upass);
        }
    }

    private void hideKeyboard(TextView view1, TextView view2) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(view2.getWindowToken(), 0);
    }

    /**
     * SHOW_FORCED keeps the keyboard up even though focus was set by code rather than by a touch.
     */
    private void showKeyboard(TextView view1) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view1, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Uses the trimmed username as both email and nickname. Submitting with this as the callback
     * makes onSubmitProcessed handle the result.
     */
    private void doRegistrationForm(XAuthHeader xauthHeader) {
        TextView email = (TextView) loginView.findViewById(R.id.wizard_username);
        String emailAddress = email.getText().toString().trim();
        String nickname = emailAddress;

        registrationForm = new RegistrationForm(this, emailAddress, nickname, "google", "Xacto", xauthHeader);
        registrationForm.submit(this);
    }

    /**
     * Reads the "url" field from the dynamic host JSON, appends the token path, and posts a form
     * built from the API key, the login JID and the MD5 hex digest of the JID followed by the hash
     * key. Only the response length is logged. All checked failures are logged and not rethrown.
     */
    private void doXAuth() {
        try {
            String dynHost = DynamicHost.getXacto();
            JSONObject dynhostjson = new JSONObject(dynHost);
            String cloudUrl = dynhostjson.optString("url");

            String hashKey = getString(R.string.hash_key);
            String fullJid = JingleWrapper.getInstance().getLoginJID();
            if (cloudUrl != null && cloudUrl.length() > 0) {
                cloudUrl += getString(R.string.xauth_token_url);
                XAuthForm xauth = new XAuthForm(getString(R.string.api_key), fullJid, MD5Digest.hexDigest(fullJid
                        + hashKey));
                LogWrapper.i("XAuth request prepared");
                HttpUtil httpUtil = new HttpUtil(cloudUrl);
                String response = httpUtil.post(null, xauth.toString());
                LogWrapper.i("http post received: " + (response != null ? response.length() + " chars" : "null"));
            }
        } catch (IOException e) {
            LogWrapper.exception(e);
        } catch (JSONException e) {
            LogWrapper.exception(e);
        } catch (NoSuchAlgorithmException e) {
            LogWrapper.exception(e);
        }
    }

    /**
     * Builds that are not file browser products close the progress dialog, show instructions and
     * start polling. File browser partner builds run the license lookup on a "DoPartner" thread
     * because it does network I/O. File browser builds that are not partner builds do nothing
     * here.
     */
    @Override
    public void onJingleLoginSuccess(Intent intent) {
        if (!AppUtils.isFileBrowserProduct()) {
            closeDialog(2000);
            showNext();
            // will show the next screen ... for explore, after looking for connections. for others
            // this just gives them enough time to comprehend what they are reading.
            getHandler().postDelayed(delayedSwitch, TIME_DELAY);
        } else if (AppUtils.isPartner()) {
            new Thread("DoPartner") {
                @Override
                public void run() {
                    doPartner();
                }
            }.start();

        }
    }

    /**
     * Requests the partner user info at base URL + info path + partner name + "/" + email.
     * "expired" defaults to true when absent, so a reply without it counts as expired. The reply
     * is cached under its URL, and the URL under "getUserUrl". On an IO or JSON error it only
     * logs, so the screen does not change.
     */
    private void doPartner() {
        // get user info
        boolean valid = true;
        String getUserUrl = DynamicHost.baseUrl() + getString(R.string.third_pty_user_info);
        if (getUserUrl != null) {
            TextView email = (TextView) loginView.findViewById(R.id.wizard_username);
            String emailAddress = email.getText().toString().trim();
            getUserUrl += AppUtils.getPartnerType().getFriendlyName() + "/" + emailAddress;
            HttpUtil http = new HttpUtil(getUserUrl);
            try {
                String info = http.get();
                JSONObject jso = new JSONObject(info);
                if (jso.optBoolean("expired", true)) {
                    valid = false;
                }
                boolean gracePeriod = jso.optBoolean("gracePeriod", false);
                Context appCtx = getApplicationContext();
                CommonDb.setKeyValueString(appCtx, getUserUrl, info);
                CommonDb.setKeyValueString(appCtx, "getUserUrl", getUserUrl);

                closeDialog(2000);

                final boolean active = valid;

                final boolean graceyPeriod = gracePeriod;
                // Screen changes and dialogs are posted to the handler from the worker thread.
                // Grace applies only to an active user: expired=false with gracePeriod=true leads
                // to doGracePeriod, while expired=true leads to doExpiredLicense whatever
                // gracePeriod says.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (graceyPeriod && active) {
                            doGracePeriod();
                        } else if (active) {
                            doActiveUser();
                        } else {
                            doExpiredLicense();
                        }
                    }
                });
            } catch (IOException e) {
                LogWrapper.exception(e);
            } catch (JSONException e) {
                LogWrapper.exception(e);
            }
        }
    }

    /**
     * Logs out, shows the expiry dialog, unlocks the login fields and steps back one screen. In
     * the partner path the login screen is still current, so this returns to the welcome screen.
     */
    private void doExpiredLicense() {
        LogWrapper.w("License expired");
        JingleWrapper.getInstance().logoutJingle(this);
        showDialog(SOFTBANK_LICENSE_EXPIRED);
        resetLoginView();
        viewController.showPrevious();
    }

    /**
     * Same advance-and-poll path as an active user, with the grace-period notice shown on top.
     */
    private void doGracePeriod() {
        LogWrapper.i("Grace period granted");

        showDialog(SOFTBANK_GRACE_PERIOD);

        showNext();
        // will show the next screen ... for explore, after looking for connections. for others
        // this just gives them enough time to comprehend what they are reading.
        getHandler().postDelayed(delayedSwitch, TIME_DELAY);
    }

    private void doActiveUser() {
        LogWrapper.i("Active user");
        showNext();
        // will show the next screen ... for explore, after looking for connections. for others
        // this just gives them enough time to comprehend what they are reading.
        getHandler().postDelayed(delayedSwitch, TIME_DELAY);
    }

    /**
     * Only OK and USER_ALREADY_REGISTERED count as success; any other code leaves the progress
     * dialog up and the screen unchanged. On success the form is persisted, the screen change goes
     * through the handler and polling starts.
     */
    @Override
    public void onSubmitProcessed(WSErrorCodes error) {
        LogWrapper.i("onSubmitProcessed " + error.name());
        LogWrapper.d(registrationForm.toString());

        if (error == WSErrorCodes.OK || error == WSErrorCodes.USER_ALREADY_REGISTERED) {
            registrationForm.persist();

            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    closeDialog(2000);
                    showNext();
                }
            });

            // The welcome email goes only to newly registered users, or always in test builds. It
            // is sent on its own thread because sendEmail does network I/O.
            if (error == WSErrorCodes.OK || AppUtils.isTest()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendEmail(registrationForm.email);
                    }
                }, "WizEmailer").start();
            }

            getHandler().postDelayed(delayedSwitch, TIME_DELAY);
        }
    }

    /**
     * Posts "to" and "localization" form fields with the stored xauth header. The language comes
     * from the default locale, for example "fr", with "en" used when it is empty. Any exception is
     * logged and swallowed, so a failed email never affects the wizard.
     */
    @SuppressWarnings("unchecked")
    protected void sendEmail(String addr) {
        try {
            String sendmailUrl = DynamicHost.baseUrl() + getString(R.string.sendmail_url);
            HttpUtil send = new HttpUtil(sendmailUrl);
            XAuthHeader header = XAuthHeader.retrieve();
            send.setHeader(header.params);
            ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair("to", addr));
            String theLocalization = Locale.getDefault().getLanguage();
            final String EN_LOCALE = "en";
            if (StringUtils.isEmptyOrNull(theLocalization)) {
                theLocalization = EN_LOCALE;
            }
            params.add(new Pair("localization", theLocalization));
            send.post(params, null);
        } catch (Exception e) {
            LogWrapper.e("uh-oh, couldn't send email to " + addr);
            LogWrapper.exception(e);
        }
    }

    /**
     * Acts only on the login screen: if the session is neither logged in nor logging in, the
     * attempt failed or dropped, so the fields are unlocked and the progress dialog closed.
     */
    @Override
    public void notifyStateChange() {
        int currentViewId = viewController.getCurrentView().getId();
        switch (currentViewId) {
        case R.id.login:
        case R.id.login_tablet:
            if (!JingleWrapper.getInstance().isLoggedInOrIsLoggingIn()) {
                resetLoginView();
            }
            break;
        default:
            break;
        }
    }

    /**
     * A non-null intent marks the wizard complete; delayedSwitch notices it on its next tick
     * rather than advancing here.
     */
    @Override
    public void notifyDiscoveredConnection(Intent intent) {
        if (intent != null) {
            LogWrapper.i("notifyDiscoveredConnection: found connection " + intent);
            wizardComplete = true;
        }
    }

    /**
     * Clears only the password and keeps the username, then focuses the password field and forces
     * the keyboard up for a retry.
     */
    private void resetLoginView() {
        TextView unameField = (TextView) loginView.findViewById(R.id.wizard_username);
        TextView upassField = (TextView) loginView.findViewById(R.id.wizard_password);
        // re-enable the fields and set focus to the password field
        unameField.setEnabled(true);
        upassField.setEnabled(true);
        upassField.setText("");
        upassField.requestFocus();
        showKeyboard(upassField);
        closeDialog(2000);
    }

    /**
     * Runs when either login field gains or loses focus, whatever hasFocus is, and rewrites the
     * username with the inherited getValidEmail result.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        TextView emailField = (TextView) loginView.findViewById(R.id.wizard_username);
        String userEmail = emailField.getText().toString();
        userEmail = getValidEmail(userEmail);
        emailField.setText(userEmail);
    }

    /**
     * Runs after every forward or backward flip that used this listener. When the instructions
     * screen is now current, a background thread checks for already known connections so polling
     * can end without waiting for a new discovery.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            switch (viewController.getCurrentView().getId()) {
            case R.id.instructions:
            case R.id.instructions_tablet:
                new Thread("ConnectionsChecker") {
                    @Override
                    public void run() {
                        if (hasDiscoveredConnections()) {
                            wizardComplete = true;
                        }
                    }
                }.start();
                break;
            default:
                break;
            }
        }
    };

}
