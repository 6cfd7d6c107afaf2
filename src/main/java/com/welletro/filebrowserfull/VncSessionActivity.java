/*
 * Runs a remote-desktop session over VNC: it loads a saved connection, configures a VncWrapper,
 * and runs the blocking connect call on its own worker thread. The wrapper calls back into
 * gdi_data, disconnected, connectionFailed and loginFailed, and those callbacks hand UI work to
 * the handler as posted Runnables that show or dismiss dialogs by id. Touch, scroll, scancode and
 * unicode input are turned into button values and key events for the wrapper. The paint path
 * shares the bitmap, the colors buffer and the dirty rectangle with the drawing code, guarded by
 * the bitmap lock and dirtyLock. connectionStatus moves from DISCONNECTED to CONNECTING to
 * CONNECTED, and connect and disconnect check it before acting.
 */
package com.welletro.filebrowserfull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;

import com.welletro.filebrowserfull.asynctask.InitVirtualWyseChannel;
import com.welletro.filebrowserfull.dialogs.PasswordPromptDialog;
import com.welletro.filebrowserfull.dialogs.StaticMessageDialog;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.keyboard.Scancodes;
import com.welletro.filebrowserfull.session.AbstractSessionActivity;
import com.welletro.filebrowserfull.session.SessionConstants;
import com.welletro.filebrowserfull.session.SessionDrawingView;
import com.welletro.filebrowserfull.session.SessionInputConnection;
import com.welletro.filebrowserfull.settings.ApplicationSettings;
import com.welletro.filebrowserfull.stats.Counters;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.DeviceUtils;
import com.welletro.filebrowserfull.utils.StringUtils;
import com.welletro.filebrowserfull.vnc.VncConnection;
import com.welletro.filebrowserfull.vnc.VncUtilities;
import com.welletro.filebrowserfull.vnc.VncWrapper;
import com.welletro.filebrowserfull.vnc.data.VncDaoFactory;
import com.welletro.filebrowserfull.vnc.session.VncSessionInputConnection;

/**
 * The session activity drives the VncWrapper and fills in the hooks of AbstractSessionActivity
 * that differ for VNC: drawing objects, key mapping, pointer buttons and connection dialogs.
 */
@SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal", "UnusedAssignment"})
public class VncSessionActivity extends AbstractSessionActivity implements SessionConstants, Scancodes {

    // connectionStatus values. connect only starts from DISCONNECTED, and gdi_data runs its
    // first-frame setup only while the status is CONNECTING.
    public final static int CONNECTED = 2;
    public final static int CONNECTING = 1;
    public final static int DISCONNECTED = 0;
    // Dialog ids handled by onCreateDialog; the connecting dialog uses the literal id 6 instead of
    // a named constant.
    private final int CONNECTION_FAILED_DIALOG = 11;
    private final int LOGIN_FAILED_DIALOG = 12;
    private final int MISSING_CREDENTIALS_PROMPT = 13;
    private final int DISCONNECTING_CONNECTION_PROGRESS_DIALOG = 14;
    private final int PASSWORD_FAILED_PROMPT = 15;
    private final int AUTHENTICATION_FAILED = 16;
    //Menu
    private final int MENU_ITEM_TOUCHPOINTER = 1;
    // Menu item ids. They are added in onCreateOptionsMenu and matched in applyMenuChoice.
    private final int MENU_ITEM_KEYBOARD = 2;
    private final int MENU_ITEM_WINDOWS_KEYS = 3;
    private final int MENU_ITEM_DISCONNECT = 4;
    // Action codes that processTouch takes as its first argument.
    private final int PRIMARY_DOWN = 0;
    private final int PRIMARY_UP = 1;
    private final int POINTER_MOVED = 2;
    private final int SECONDARY_CLICKED = 3;
    private final int SCROLLING = 4;
    private Canvas canvas;
    // session specific vars
    private int connectionStatus = DISCONNECTED;
    private VncWrapper vncWrapper = null;
    // Stops createActivity from building a second VncWrapper if it is called again.
    private boolean created = false;
    // Stays false until the first onResume, so only later resumes ask the wrapper to resume.
    private boolean resumeRepaint = false;
    // Guards dirty. gdi_data synchronizes on whatever object this field holds at the time, so
    // setDirtyLock changes the lock for both sides.
    private Object dirtyLock = new Object();
    // Collects the union of every painted region reported through gdi_data.
    private final Rect dirty = new Rect();
    private VncConnection gConnection = null;
    private Thread vncThread = null;
    // Set only by the missing-credentials prompt, so that doConnect will go ahead with an empty
    // password.
    private boolean connectWithBlankPassword = false;


    public VncSessionActivity() {
        super();
    }


    /* ************************************************ Activity ************************************************ */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // createActivity builds the VncWrapper, and onCreate must call it before anything below
        // uses vncWrapper.
        createActivity();

        setDisconnecting(false);
        setUserCancelled(false);
        setReconnecting(false);

        // The bitmap is cleared to 0 and the view is redrawn so the previous frame does not show
        // while connecting.
        getHandler().post(clearZoomControls);

        if (getBitmap() != null) {
            getBitmap().eraseColor(0);
        }

        getRdpView().invalidate();

        // With an automatic connection, setConnectionOptions reads the local port from
        // JingleWrapper, so doConnect is stored in onJingleBound and not run directly.
        if (gConnection.isAutomatic()) {
            onJingleBound = doConnect;
            doBindService(); // doConnect cannot be called until after binding to the service
        } else {
            doConnect.run();
        }
    }


    @Override
    public void reconnectSession() {
        LogWrapper.i("Reconnecting VNC Session.");
        // The reconnecting flag stops connect from showing the connecting dialog, and disconnect
        // first returns connectionStatus to DISCONNECTED, which connect needs before it will
        // start.
        setReconnecting(true);

        setUserCancelled(false);
        setDisconnecting(false);
        disconnect();

        showDialog(4);
        connect();
    }


    @Override
    public void onResume() {
        super.onResume();

        // updateGraphics(1) here is matched by updateGraphics(0) in onPause. The first resume
        // after creation only arms resumeRepaint, and later resumes call vncWrapper.resume 33 ms
        // later through the handler.
        if (vncWrapper != null) {
            vncWrapper.updateGraphics(1);
            if (resumeRepaint) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vncWrapper.resume();
                    }
                }, 33);
            } else {
                resumeRepaint = true;
            }
        }

        setUserCancelled(false);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Only one managed dialog is shown at a time: the previous one is dismissed, and its id is
        // recorded so that later code such as gdi_data and showConnectionFailed can dismiss it.
        dismissDialogSafely(lastDisplayedDialog);
        lastDisplayedDialog = id;

        Dialog dialog;
        String ok = getResources().getString(R.string.ok);

        switch (id) {
            case DISCONNECTING_CONNECTION_PROGRESS_DIALOG:
                ProgressDialog disconnectingDialog = new ProgressDialog(this);
                dialog = disconnectingDialog;

                disconnectingDialog.setMessage(getResources().getText(R.string.disconnecting_please_wait));
                disconnectingDialog.setIndeterminate(true);
                disconnectingDialog.setCancelable(false);
                disconnectingDialog.setCanceledOnTouchOutside(false);
                break;

            case 6:
                // The connecting dialog (id 6) can be cancelled with the back button but not by
                // touching outside it.
                final ProgressDialog connectingDialog = new ProgressDialog(this); // CONNECTING
                dialog = connectingDialog;

                connectingDialog.setMessage(getResources().getText(R.string.connecting));
                connectingDialog.setIndeterminate(true);
                connectingDialog.setCancelable(true);
                connectingDialog.setCanceledOnTouchOutside(false);

                connectingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The isDisconnecting guard stops a second cancel, or a menu disconnect
                        // that has already started, from calling vncWrapper.disconnect again.
                        // Setting userCancelled makes the worker thread finish the activity once
                        // connect returns.
                        setUserCancelled(true);
                        if (!isDisconnecting()) {
                            setDisconnecting(true);
                            getHandler().post(stopVncProgressDialog);
                            LogWrapper.i("User cancelled session while connecting.");

                            vncWrapper.disconnect();
                            showDialog(DISCONNECTING_CONNECTION_PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            case LOGIN_FAILED_DIALOG:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);

                // The wrapper's own error text is shown only when hasError is non-zero and
                // getError is not null. Otherwise the generic session-disconnected string is used.
                if (vncWrapper != null && vncWrapper.hasError() != 0 && vncWrapper.getError() != null) {
                    LogWrapper.i("VNC error: " + vncWrapper.getError());
                    builder.setMessage(vncWrapper.getError());
                } else {
                    String errMsg = getResources().getString(R.string.vnc_msg_session_disconnected);
                    LogWrapper.i("Generic Error: " + errMsg);
                    builder.setMessage(errMsg);
                }

                builder.setPositiveButton(ok, finisher);
                dialog = builder.create();
                break;

            case CONNECTION_FAILED_DIALOG:
                StaticMessageDialog connectionFailedDialog = new StaticMessageDialog(this,
                                                                                     R.string.connection_failed,
                                                                                     R.string.vnc_err_connection_fail);
                connectionFailedDialog.setButton(ok, finisher);
                dialog = connectionFailedDialog;
                break;

            case AUTHENTICATION_FAILED:
                StaticMessageDialog authFailed = new StaticMessageDialog(this,
                                                                         R.string.connection_failed,
                                                                         R.string.vnc_auth_failed);
                authFailed.setButton(ok, finisher);
                dialog = authFailed;
                break;

            case PASSWORD_FAILED_PROMPT:
                final PasswordPromptDialog wrongPasswordPrompt = new PasswordPromptDialog(this,
                                                                         R.string.vnc_password_wrong,
                                                                         this.gConnection.getUsername());

                // The username field is editable only when the connection's OS value is 1. For
                // every other OS value only the password can be changed.
                if (gConnection.getOs() != 1) {
                    wrongPasswordPrompt.disableUsernameField();
                }

                wrongPasswordPrompt.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This prompt does not set connectWithBlankPassword, so an empty password
                        // sends doConnect on to the missing-credentials prompt unless that flag
                        // was set earlier.
                        gConnection.setUsername(wrongPasswordPrompt.getUsername());
                        gConnection.setPassword(wrongPasswordPrompt.getPassword());
                        dialog.dismiss();
                        getHandler().post(doConnect);
                    }
                });

                wrongPasswordPrompt.setNegativeButton(R.string.cancel, finisher);
                dialog = wrongPasswordPrompt.create();
                break;

            case MISSING_CREDENTIALS_PROMPT:
                final PasswordPromptDialog missingCredentialsPrompt = new PasswordPromptDialog(this,
                                                                         R.string.vnc_password_missing,
                                                                         gConnection.getUsername());

                if (gConnection.getOs() != 1) {
                    missingCredentialsPrompt.disableUsernameField();
                }

                missingCredentialsPrompt.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogWrapper.i("Setting username & password for user: " + missingCredentialsPrompt.getUsername());
                        VncSessionActivity.this.gConnection.setUsername(missingCredentialsPrompt.getUsername());
                        VncSessionActivity.this.gConnection.setPassword(missingCredentialsPrompt.getPassword());
                        // The flag lets doConnect connect even when the user confirmed an empty
                        // password, which would otherwise bring this same prompt back.
                        VncSessionActivity.this.connectWithBlankPassword = true;
                        dialog.dismiss();
                        getHandler().post(doConnect);
                    }
                });

                missingCredentialsPrompt.setNegativeButton(R.string.cancel, finisher);
                dialog = missingCredentialsPrompt.create();
                break;

            default:
                //noinspection ConstantConditions
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    @Override
    public void onPause() {
        super.onPause();
        if (vncWrapper != null) {
            // Matches the updateGraphics(1) in onResume.
            vncWrapper.updateGraphics(0);
        }
    }


    @Override
    public void onDestroy() {
        finishVnc();
        super.onDestroy();
    }


    @Override
    public void userDisconnected() {
        // The progress dialog and hiding the touch pointer happen at once. The flags and the
        // disconnect itself are delayed by 1000 ms on the handler.
        showDialog(DISCONNECTING_CONNECTION_PROGRESS_DIALOG);

        hideTP.run();
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // userCancelled must be set before disconnect so that disconnected only logs, and
                // the worker thread finishes the activity when vncWrapper.connect returns.
                setUserCancelled(true);
                setDisconnecting(true);
                disconnect();
            }
        }, 1000);
    }


    public void finishVnc() {
        // Pending UI runnables are removed before the wrapper is stopped so that updateView does
        // not run on a torn-down session.
        dismissDialogSafely(DISCONNECTING_CONNECTION_PROGRESS_DIALOG);
        getHandler().removeCallbacks(updateView);
        getHandler().removeCallbacks(clearZoomControls);
        getTouchPointerView().clearTPRunnables();

        vncWrapper.updateGraphics(0);
        dereference();
        disconnect();

        doUnbindService();

        freeGDIRefs();
        // Clearing the static connection makes the next getConnectionData load it from the intent
        // extras.
        Conf.Connection = null;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Modifier, Win and extra key states are reset on every configuration change, so held keys
        // are released after an orientation change.
        resetModKeys();
        resetWinKeys();
        resetExtraKeys();

        checkPhysicalKeyboard(); // keyboard correction when changing orientation
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids that applyMenuChoice does not recognise return false from it and fall through to the
        // base class.
        return
                applyMenuChoice(item) ||
                super.onOptionsItemSelected(item);
    }


    private boolean applyMenuChoice(MenuItem item) {
        boolean applied = true;

        switch (item.getItemId()) {
            case MENU_ITEM_TOUCHPOINTER:
                if (getTouchPointerView().getVisibility() == View.VISIBLE) {
                    getTouchPointerView().startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                    getTouchPointerView().setVisibility(View.GONE);
                } else {
                    // The pointer is positioned before it fades in. Hiding only fades it out and
                    // sets it GONE.
                    getTouchPointerView().position();
                    getTouchPointerView().startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                    getTouchPointerView().setVisibility(View.VISIBLE);
                }
                break;

            case MENU_ITEM_KEYBOARD:
                keyboardManager.keyboardEvent();
                break;

            case MENU_ITEM_WINDOWS_KEYS:
                keyboardManager.funkeyEvent();
                break;

            case MENU_ITEM_DISCONNECT:
                // This follows the same path as cancelling the connecting dialog: the guard
                // prevents a second disconnect while one is already in progress.
                if (!isDisconnecting()) {
                    setUserCancelled(true);
                    setDisconnecting(true); // flag disconnect in progress message

                    vncWrapper.disconnect();
                    showDialog(DISCONNECTING_CONNECTION_PROGRESS_DIALOG);
                    hideTP.run();
                }
                break;

            default:
                applied = false;
                break;
        }

        return applied;
    }


    /* ********************************************* Abstract Class ********************************************* */
    @Override
    public void createDrawingObjects() {
        try {
            // The bitmap matches the session size at 2 bytes per pixel in RGB_565; for example,
            // 1280 by 800 needs 2,048,000 bytes. getBitmapType must return the same config.
            setBitmap(Bitmap.createBitmap(
                    getSessionWidth(),
                    getSessionHeight(),
                    Bitmap.Config.RGB_565
            ));

            setCanvas(new Canvas(getBitmap()));
        } catch (OutOfMemoryError memErr) {
            // If the frame buffer cannot be allocated, the session ends at once and is not
            // continued without a bitmap.
            finish();
        }
    }


    @Override
    public boolean createActivity() {
        // Only the first call builds the wrapper and runs the base setup. Every call returns true.
        if (!created) {
            created = true;

            vncWrapper = new VncWrapper(this);
            vncWrapper.updateGraphics(1);
            super.createActivity();
        }

        return true;
    }


    @Override
    public boolean getConnectionData() {
        ApplicationSettings settings;

        try {
            // If reading the settings fails, default ApplicationSettings are used, so the
            // tap-sound option still gets a value.
            settings = DatabaseManager
                    .getInstance()
                    .getSettings();
        } catch (Exception e) {
            LogWrapper.exception(e);
            settings = new ApplicationSettings();
        }

        setTapSoundOn(settings.isTapSoundEnabled() != 0);

        String connectionId;
        boolean isAutomatic;

        // A connection already held in Conf.Connection takes priority over the intent extras. On
        // that path setCurrentOS is left to setConnectionOptions.
        if (Conf.Connection != null) {
            gConnection = Conf.Connection.toVncConnection();
        } else {
            connectionId = getIntent().getStringExtra("com.welletro.filebrowserfull.cloud.id");
            isAutomatic = getIntent().getBooleanExtra("com.welletro.filebrowserfull.cloud.automatic", false);

            if (!StringUtils.isEmptyOrNull(connectionId)) {
                try {
                    // The automatic extra selects the in-memory DAO, and a saved connection is
                    // read from the SQLite DAO instead.
                    if (isAutomatic) {
                        gConnection = VncDaoFactory
                                .getMemoryDao(this)
                                .getById(connectionId);
                    } else {
                        gConnection = VncDaoFactory
                                .getSQLiteDao(this)
                                .getById(connectionId);
                    }

                    setCurrentOS(gConnection.getOs());
                } catch (Exception e) {
                    LogWrapper.e("Failed to get VNC connection data with error: " + e.getMessage());
                    LogWrapper.exception(e);

                    // The activity is finished only if no connection was loaded. Either way the
                    // method returns false.
                    if (gConnection == null) {
                        finish();
                    }
                    return false;
                }
            } else {
                // A missing or empty connection id ends the activity.
                finish();
                return false;
            }
        }

        return true;
    }


    /* ************************************************* Custom ************************************************* */
    private void setConnectionOptions() {

        // An automatic connection goes to the local loopback host on JingleWrapper's current port,
        // while the real host, MAC address, name and port are passed to JingleWrapper. A direct
        // connection uses the stored host and port.
        String host = gConnection.isAutomatic() ? "127.0.0.1" : gConnection.getHost();
        String port = gConnection.isAutomatic() ? "" + JingleWrapper.getCurrentPort() : gConnection.getPort();

        setCurrentOS(gConnection.getOs());

        if (gConnection.isAutomatic()) {
            JingleWrapper.getInstance()
                    .setConnectionInfo(
                            gConnection.getHost(),
                            gConnection.getMACAddress(),
                            gConnection.getName(),
                            1,
                            Integer.parseInt(gConnection.getPort()),
                            gConnection.getPort(),
                            AppUtils.isFree() ? 0 : 1
                    );
        }

        LogWrapper.d("Configuring VNC session with host: " + host
                + ", user: " + gConnection.getUsername()
                + ", and port: " + port);

        String uid = gConnection.getUsername();
        String passwd = gConnection.getPassword();

        // Null credentials become empty strings before they are passed to configure.
        uid = (uid == null) ? "" : uid;
        passwd = (passwd == null) ? "" : passwd;

        vncWrapper.configure(host, Integer.valueOf(port), uid, passwd);
    }


    /* ************************************************ Overrides ************************************************ */
    @Override
    public void resetModKeys() {
        // For each modifier still flagged as held, action 1 is sent for its code; handleScancode
        // turns action 1 into a key event flag of 0. The extra keys are reset only if Alt, Ctrl or
        // Win was involved.
        boolean modifierKeyUsed = false;

        //reset modifiers down if needed
        if (is_L_AltKey()) {
            modifierKeyUsed = true;
            handleScancode(1, 56);
        }

        if (is_L_CtrlKey()) {
            modifierKeyUsed = true;
            handleScancode(1, 29);
        }

        if (is_L_WinKey()) {
            modifierKeyUsed = true;
            // When the OS value is 0, the Win key is sent as codes 29 and 57435. For any other OS
            // value handleMetaKey sends left Ctrl and Esc.
            if (gConnection.getOs() == 0) {
                handleScancode(1, 29);
                handleScancode(1, 57435);
            } else {
                handleMetaKey(1);
            }
        }

        if (is_L_ShiftKey()) {
            // Shift does not set modifierKeyUsed, so Shift alone resets the Win keys but not the
            // extra keys.
            handleScancode(1, 42);
            resetWinKeys();
        }

        if (modifierKeyUsed) {
            resetExtraKeys();
        }
    }


    @Override
    public void handleScroll(int direction, int x, int y) {
        // Direction 1 sends button value 16 and any other direction sends 8. Each is followed by a
        // 0 at the same point to end the scroll step.
        int scrollCode = direction == 1 ? 16 : 8;
        vncWrapper.processTouch(scrollCode, x, y);
        vncWrapper.processTouch(0, x, y);
    }


    @Override
    public void processTouch(int action, int x, int y, int swapMouseButtons) {
        int leftButton = 1;
        int rightButton = 4;

        // 0 keeps the default mapping and 1 swaps the values. Any other value is logged and the
        // defaults (1 and 4) are kept.
        switch (swapMouseButtons) {
            case 0:
                leftButton = 1;
                rightButton = 4;
                break;
            case 1:
                leftButton = 4;
                rightButton = 1;
                break;
            default:
                LogWrapper.e("swapMouseButtons value error");
                break;
        }

        switch (action) {
            case PRIMARY_DOWN:
                // The flag is read by POINTER_MOVED, so moves between a down and an up carry the
                // left button, which drags, and other moves carry 0.
                vncWrapper.primaryMouseButtonDown = true;
                vncWrapper.processTouch(leftButton, x, y);
                break;
            case PRIMARY_UP:
                if (vncWrapper.primaryMouseButtonDown) {
                    vncWrapper.primaryMouseButtonDown = false;
                }
                vncWrapper.processTouch(0, x, y);
                break;
            case POINTER_MOVED:
                vncWrapper.processTouch(
                        vncWrapper.primaryMouseButtonDown ? leftButton : 0,
                        x,
                        y
                );
                break;
            case SECONDARY_CLICKED:
                // A secondary click is a press of the right value immediately followed by 0 at the
                // same point.
                vncWrapper.processTouch(rightButton, x, y);
                vncWrapper.processTouch(0, x, y);
                break;
            case SCROLLING:
                // For SCROLLING, x is passed as handleScroll's direction and y as its y position.
                handleScroll(x, 0, y);
                break;
            default:
                LogWrapper.e("processTouch here?");
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        // All four items are in group 0 with order 0, so they appear in the order added.
        item = menu.add(0, MENU_ITEM_TOUCHPOINTER, 0, R.string.menu_touchpointer);
        item.setIcon(R.drawable.menu_tp);

        item = menu.add(0, MENU_ITEM_KEYBOARD, 0, R.string.menu_keyboard);
        item.setIcon(R.drawable.menu_kbg);

        item = menu.add(0, MENU_ITEM_WINDOWS_KEYS, 0, R.string.menu_winkeys);
        item.setIcon(R.drawable.menu_fk);

        item = menu.add(0, MENU_ITEM_DISCONNECT, 0, R.string.menu_disconnect);
        item.setIcon(R.drawable.menu_close);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void connect() {
        // Calls made while CONNECTING or CONNECTED do nothing, which stops a second worker thread
        // from starting.
        if (connectionStatus == DISCONNECTED) {
            connectionStatus = CONNECTING;

            if (!isReconnecting()) {
                showDialog(6);
            }

            // The thread runs the blocking vncWrapper.connect. The log line after it runs only
            // once connect returns, so the session lasts as long as that call.
            setOs(gConnection.getOs());

            vncThread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                vncWrapper.cacheGDI(20*1000);
                                LogWrapper.v("Connecting to VNC Session.");
                                vncWrapper.connect();
                                LogWrapper.v("Disconnecting from VNC Session.");

                                // The worker thread finishes the activity only if the user
                                // cancelled. Other endings are handled by the failure callbacks.
                                if (isUserCancelled()) {
                                    LogWrapper.i("User invoked session disconnect.");
                                    finish();
                                }
                            } catch (Exception e) {
                                LogWrapper.e("Caught exception in vnc thread.", e);
                            } finally {
                                // The finally block releases the native GDI references when the
                                // thread ends, whether connect returned or threw.
                                freeGDIRefs();
                            }
                        }
                    },
                    "VNC"
            );
            vncThread.start();

            // The counters record whether the connection went through the automatic path ("nat")
            // or directly.
            if (gConnection.isAutomatic()) {
                Counters.increment("vnc.connections.connect.nat");
            } else {
                Counters.increment("vnc.connections.connect.direct");
            }

            if (!DeviceUtils.isCius()) {
                AppUtils.incrementAppRate(getApplicationContext());
            }
        }
    }


    public void disconnect() {
        // The status check makes repeated calls harmless: the wrapper is disconnected and the
        // counter incremented only once per session.
        if (connectionStatus != DISCONNECTED) {
            connectionStatus = DISCONNECTED;
            vncWrapper.disconnect();

            if (gConnection.isAutomatic()) {
                Counters.increment("vnc.connections.disconnect.nat");
            } else {
                Counters.increment("vnc.connections.disconnect.direct");
            }
        }
    }


    public native void freeGDIRefs();


    public void disconnected() {
        LogWrapper.w("VNC Connection failed.");

        // The connecting dialog is dismissed even when the user cancelled. Every dialog change is
        // posted to the handler instead of being made directly.
        getHandler().post(stopVncProgressDialog);
        if (isUserCancelled()) {
            LogWrapper.i("The user cancelled this VNC session.");
        } else {
            if (connectionStatus != DISCONNECTED) {
                connectionStatus = DISCONNECTED;

                if (vncWrapper != null && vncWrapper.hasError() != 0 && vncWrapper.getError() != null) {
                    LogWrapper.i("VNC Error: " + vncWrapper.getError());

                    // Authentication errors are sorted by their text. Without the "If you are
                    // connecting to" phrase the password prompt is shown, and with it the
                    // authentication-failed dialog is shown. Any other error, or none, shows
                    // connection failed.
                    if (vncWrapper.getError().contains("authentication failed")
                            || vncWrapper.getError().contains("authentication result")) {

                        if (!vncWrapper.getError().contains("If you are connecting to")) {
                            getHandler().post(vncPasswordPrompt);
                            return;
                        } else {
                            getHandler().post(authenticationFailed);
                            return;
                        }
                    }
                }

                getHandler().post(showConnectionFailed);
            }
        }
    }


    public void connectionFailed() {
        if (!isUserCancelled()) {
            LogWrapper.e("VNC Connection failed (2)!");

            // Returning to DISCONNECTED lets a later connect start again.
            if (connectionStatus != DISCONNECTED) {
                connectionStatus = DISCONNECTED;
            }

            if (vncWrapper.hasError() != 0 || !isUserCancelled()) {
                getHandler().post(showConnectionFailed);
            }
        }
    }


    public void loginFailed() {
        LogWrapper.e("Login failed!");
        if (connectionStatus != DISCONNECTED) {
            connectionStatus = DISCONNECTED;
        }

        // The login-failed dialog appears only when the wrapper reports an error and the user did
        // not cancel. The status is reset either way.
        if (vncWrapper.hasError() != 0 && !isUserCancelled()) {
            getHandler().post(showLoginFailed);
        }
    }


    public final void gdi_data() {
        // This block runs only on the first callback after connect. It ends reconnecting, removes
        // the progress dialog and moves the status to CONNECTED, so later callbacks skip it.
        if (connectionStatus == CONNECTING) {
            if (isReconnecting()) {
                setReconnecting(false);
            }

            // Get rid of the progress circle, show the session
            dismissDialogSafely(lastDisplayedDialog);

            // The touch pointer is shown automatically on tablets or when Conf.SHOW_TOUCH_POINTER
            // is set.
            if ((DeviceUtils.isTablet()) || (Conf.SHOW_TOUCH_POINTER)) {
                getHandler().post(showTP);
            }

            // The channel is started only for automatic connections that have a remote file path.
            if (gConnection.isAutomatic() && getRemoteFilePath() != null) {
                new InitVirtualWyseChannel(gConnection.getHost(), null, null).start();
            }

            connectionStatus = CONNECTED;
            onRenderStart();
            getHandler().post(startUpdateLoop);
        }

        // Only function 1 updates the frame. Any other value leaves the bitmap and the dirty
        // rectangle unchanged.
        switch (vncWrapper.function) {
            case 1: //paint
                synchronized (getBitmapLock()) {
                    try {
                        // The shared colors buffer is copied into the bitmap with stride width, at
                        // left and top, over pxwidth by height pixels, while holding the bitmap
                        // lock that the drawing side also uses.
                        getBitmap().setPixels(
                                getColors(),
                                0,
                                vncWrapper.width,
                                vncWrapper.left,
                                vncWrapper.top,
                                vncWrapper.pxwidth,
                                vncWrapper.height
                        );
                    } catch (Exception e) {
                        LogWrapper.exception(e);
                    }

                }

                synchronized (dirtyLock) {
                    try {
                        // The +1 makes the wrapper's right and bottom the last included pixel,
                        // whereas Rect treats right and bottom as outside the area; for example,
                        // left 10 and right 19 give a width of 10. Union makes the rectangle grow
                        // until the drawing side uses it.
                        dirty.union(
                                vncWrapper.left,
                                vncWrapper.top,
                                vncWrapper.right + 1,
                                vncWrapper.bottom + 1
                        );
                    } catch (Exception e) {
                        LogWrapper.exception(e);
                    }

                }
                break;
        }
    }

    @Override
    public int[] getColors() {
        // The pixel buffer belongs to the wrapper, so getColors and setColors read and replace
        // vncWrapper.colors directly.
        return vncWrapper.colors;
    }

    @Override
    public Object getDirtyLock() {
        return dirtyLock;
    }

    @Override
    public void setColors(int[] colors) {
        try {
            vncWrapper.colors = colors;
        } catch (Exception e) {
            LogWrapper.exception(e);
        }

    }

    @Override
    public void setDirtyLock(Object obj) {
        try {
            // Replacing the lock while gdi_data holds the old one lets both sides briefly
            // synchronize on different objects.
            dirtyLock = obj;
        } catch (Exception e) {
            LogWrapper.exception(e);
        }
    }


    @Override
    public Rect getDirtyRect() {
        return dirty;
    }


    @Override
    public Canvas getCanvas() {
        return canvas;
    }


    @Override
    public void setCanvas(Canvas canvas) {
        try {
            this.canvas = canvas;
        } catch (Exception e) {
            LogWrapper.exception(e);
        }

    }

    @Override
    public Bitmap.Config getBitmapType() {
        // Must match the config used in createDrawingObjects.
        return Bitmap.Config.RGB_565;
    }

    @Override
    public SessionInputConnection onCreateInputConnection(SessionDrawingView targetView, EditorInfo outAttrs) {
        // Each call creates a new input connection for the target view, with false as its third
        // argument.
        return new VncSessionInputConnection(this, targetView, false);
    }


    // Sticky keys are not forwarded to VNC sessions
    public void stickyKeyEvent(int scanCode, boolean shiftOn) {
        // Every scancode returns at once, so nothing is sent to the host.
        switch (scanCode) {
            default:
                return;
        }
    }

    @Override
    public void processUnicode(int action, int codeNumber) {
        // Action 0 sends the key event with flag 1, and any other action sends it with flag 0.
        int vncCode = VncUtilities.unicodeToVncKey(codeNumber);
        vncWrapper.sendKeyEvent(vncCode, action == 0 ? 1  : 0);
    }


    @Override
    public void handleScancode(int action, int scancode) {
        // swap left and right Alt for Linux hosts
        if (scancode == 65511 && gConnection.getOs() == 1) {
            scancode = 56;
        } else {
            if (scancode == 56 && gConnection.getOs() == 1) {
                scancode = 65511;
            }
        }
        int vncCode = VncUtilities.scanCodeToVncKey(scancode); //this should overcome VNCs different scancodes
        // A negative result from scanCodeToVncKey means no mapping, and the key is dropped.
        if (vncCode >= 0) {
            vncWrapper.sendKeyEvent(vncCode, action == 0 ? 1 : 0);
        }
    }

    @Override
    public void handleMetaKey(int action) {
        // The meta key is sent as left Ctrl and then Esc, both with the same action.
        handleScancode(action, Scancodes.CTRL_ALT_SCANCODES.CTRLL.getScanCode());
        handleScancode(action, Scancodes.FUNKEY_SCANCODES.ESC.getScanCode());
    }

    public VncWrapper getVncWrapper() {
        return vncWrapper;
    }

    public void setVncWrapper(VncWrapper vncWrapper) {
        this.vncWrapper = vncWrapper;
    }

    @Override
    public boolean sendScancodesWhenExtraKeysDown() {
        // Returning false tells the base class not to send scancodes while extra keys are held.
        return false;
    }


    @Override
    public boolean isConnectionAutomatic() {
        // Returns false before any connection has been loaded.
        return gConnection == null ? false : gConnection.isAutomatic();
    }


    /* ************************************************** Runnables ************************************************** */
    private final DialogInterface.OnClickListener finisher = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Shared by the failure dialogs and the Cancel buttons of the credential prompts: any
            // of them closes the dialog and ends the session.
            dialog.dismiss();
            finish();
        }
    };


    // Keep firing this runnable, update ui with what is drawn in updateView runnable
    private final Runnable startUpdateLoop = new Runnable() {
        @Override
        public void run() {
            // Removing any pending updateView first keeps at most one copy queued, even if this
            // runs more than once.
            getHandler().removeCallbacks(updateView);
            getHandler().post(updateView);
        }
    };


    private final Runnable stopVncProgressDialog = new Runnable() {
        @Override
        public void run() {
            // Dismisses the connecting dialog, id 6.
            dismissDialogSafely(6);
        }
    };


    private Runnable doConnect = new Runnable() {
        @Override
        public void run() {
            // The wrapper is configured before the password check, so the retry paths from both
            // credential prompts reconfigure it with the updated username and password.
            setConnectionOptions();

            // An empty password asks for credentials unless the user already confirmed a blank
            // one. Otherwise the prompt is closed and connect starts the worker thread.
            if (StringUtils.isEmptyOrNull(gConnection.getPassword()) && !connectWithBlankPassword) {
                LogWrapper.w("Invalid password or password not yet set.");
                showDialog(MISSING_CREDENTIALS_PROMPT);
            } else {
                dismissDialogSafely(MISSING_CREDENTIALS_PROMPT);
                connect();
            }
        }
    };


    private final Runnable showConnectionFailed = new Runnable() {
        @Override
        public void run() {
            // Whichever dialog was showing last is closed before the failure dialog appears.
            dismissDialogSafely(lastDisplayedDialog);
            showDialog(CONNECTION_FAILED_DIALOG);
        }
    };


    private final Runnable showLoginFailed = new Runnable() {
        @Override
        public void run() {
            // Dismisses the connecting dialog, id 6, before showing the login failure.
            dismissDialogSafely(6);
            showDialog(LOGIN_FAILED_DIALOG);
        }
    };


    private final Runnable vncPasswordPrompt = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler after an authentication error without the "If you are connecting
            // to" text. It opens the prompt that lets the user retry with new credentials.
            showDialog(PASSWORD_FAILED_PROMPT);
        }
    };


    private final Runnable authenticationFailed = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler for authentication errors that contain the "If you are
            // connecting to" text. Its only button ends the session.
            showDialog(AUTHENTICATION_FAILED);
        }
    };
}
