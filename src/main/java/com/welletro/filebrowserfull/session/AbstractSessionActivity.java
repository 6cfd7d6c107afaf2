package com.welletro.filebrowserfull.session;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.DatabaseManager;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.SoundManager;
import com.welletro.filebrowserfull.VideoActivity;
import com.welletro.filebrowserfull.dialogs.NoGoogleServerDialog;
import com.welletro.filebrowserfull.dialogs.SessionReconnectDialog;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.helper.ViewUtilities;
import com.welletro.filebrowserfull.keyboard.KeyboardLocale;
import com.welletro.filebrowserfull.keyboard.KeyboardManager;
import com.welletro.filebrowserfull.keyboard.KeyboardPressed;
import com.welletro.filebrowserfull.secure.SecureActivity;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.settings.ApplicationSettings;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.DeviceUtils;

/**
 * Abstract activity with common code and functionality for all session-based
 * activities.
 */
public abstract class AbstractSessionActivity extends SecureActivity implements SessionConstants {

  protected ApplicationSettings settings;
  private int os; // tracking the operating system of the session

  private SessionDrawingView rdpView; // class that handles the drawing within the RDP session

  /**
   * resetExtraKeys uses extraKeys, so a locale may only be set after createWinKeys has run.
   */
  protected void setLocale(int locale) {
    this.locale = locale;
    resetExtraKeys();
  }

  public abstract void handleScancode(int scancode, int unicode);

  public abstract void handleScroll(int x, int y, int amount);

  public abstract void resetModKeys();

  public abstract void handleMetaKey(int key);

  public abstract void setDirtyLock(Object o);

  public abstract Canvas getCanvas();

  public abstract void setCanvas(Canvas canvas);
  public native void cacheSession();

  protected int getCurrentOS() {
    return os;
  }
  protected void setCurrentOS(int os) {
    this.os = os;
  }

  /** current keyboard locale of extra keys **/
  private int locale;

  public native KeyboardPressed getScanCode(int c);

  public abstract int[] getColors();

  public abstract void setColors(int[] colors);

  public abstract void connect();

  public abstract SessionInputConnection onCreateInputConnection(
      SessionDrawingView view, EditorInfo outAttrs);

    public abstract void processUnicode(int k, int flags);

    public abstract void processTouch(int x, int y, int w, int h);

    public abstract Rect getDirtyRect();

    public abstract Object getDirtyLock();

    public abstract Bitmap.Config getBitmapType();

    protected boolean rendering = false;

    public String getRemoteFilePath(){
      return getIntent().getStringExtra("com.welletro.filebrowserfull.cloud.file");
    }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The native cacheSession runs before the settings database is opened.
    cacheSession();

  DatabaseManager dbManager = DatabaseManager.getInstance(getApplicationContext());
  dbManager.openDB();
  this.settings = dbManager.getSettings();

    // This flag is static, so it is shared by all session activities. onDestroy clears it.
    SessionOn = true;

    // Set full-screen unless the status bar is enabled
    if (!Conf.STATUS_BAR_ENABLED)  {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // Resize the layout when the soft keyboard is shown
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  /**
   * Called when the user presses back inside a session; asks whether to
   * really disconnect.
   */
  protected void userBackButtoned() {
      showDialog(REALLY_DISCONNECT_DIALOG);
  }

  /** set to true when a session is active **/
  protected static boolean SessionOn = false;

  /**
   * Indicates that we need to show a standard connection progress dialog box.
   */
  public static final int CONNECTION_PROGRESS_DIALOG = 6;

  /**
   * Indicates that we need to show a No Network dialog box if there is no valid
   * internet connection detected.
   */
  protected static final int NO_NETWORK_DIALOG = 1;

  /**
   * Indicates that we need to show the No Google Server dialog box.
   */
  protected static final int NO_GOOGLE_SERVER_DIALOG = 2;

  /**
   * Indicates that the network is connected now.
   */
  protected static final int NETWORK_CONNECTED_DIALOG = 3;

  /**
   * Dialog for asking user to reconnect after a session is unexpectedly
   * terminated.
   */
  protected static final int RECONNECT_DIALOG = 4;
  protected static final int SESSION_SERVER_DISCONNECTED_DIALOG = 5;

  /**
   * Dialog for asking user if they REALLY want to disconnect. Pops up after the
   * user presses the back button inside a session.
   */
  protected static final int REALLY_DISCONNECT_DIALOG = 7;

  private boolean created = false;

  private int kbHeight;

  /**
   * Whether the user cancelled.
   */
  private boolean userCancelled = false;

  /**
   * The bound AutoDiscovery service and its binding state.
   */
  protected AutoDiscovery jingleService = null;
  private boolean jingleIsBound = false;

  protected Runnable onJingleBound = null, onJingleUnbound = null;

  /**
   * Whether the network is disabled.
   */
  private boolean networkDisabled = false;

  /**
   * Are we currently undergoing a disconnect
   */
  private volatile boolean disconnecting = false;


  private volatile boolean reconnecting = false;

  // left key states
  private boolean l_winKey = false;
  private boolean l_altKey = false;
  private boolean l_ctrlKey = false;
  private boolean l_shiftKey = false;

  // right key states

  private boolean r_winKey = false;
  private boolean r_altKey = false;
  private boolean r_ctrlKey = false;
  private boolean r_shiftKey = false;

  private boolean functionsKey = false; // functions menu is hidden

  private boolean hKeyboardOut = false; // is physical hardware keyboard detected
  private boolean imeDetected = false; // is an ime/soft keyboard detected

  protected boolean softKeyboardUp = false;

  private boolean tapSoundOn = true;

  public void setNetworkDisabled(boolean val) {
    networkDisabled = val;
  }
  public void setNetworkEnabled(boolean val) {
    networkDisabled = !val;
  }
  public boolean isNetworkEnabled() {
    return !networkDisabled;
  }
  public boolean isNetworkDisabled() {
    return networkDisabled;
  }

  /**
   * Handles all access to the soundpool effects.
   */
  private SoundManager soundManager;

  /**
   * instance of InputMethodManager to control invoking the IME.
   */
  private InputMethodManager imm;

  private ResultReceiver resultReceiver;

  /**
   * A ResultReceiver to deal with showing and hiding the IME.
   */
  public class KBResultReceiver extends ResultReceiver {
    Handler mHandler;
    public KBResultReceiver(Handler handler) {
      super(handler);
      mHandler = handler;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      LogWrapper.i("KBResultReceiver got result code " + resultCode);
      // Only RESULT_SHOWN marks the IME as detected. RESULT_UNCHANGED_SHOWN and RESULT_HIDDEN
      // clear it, and any other code leaves it as it was.
      switch (resultCode) {
        case InputMethodManager.RESULT_UNCHANGED_SHOWN:
        case InputMethodManager.RESULT_HIDDEN:
          setImeDetected(false);
          break;
        case InputMethodManager.RESULT_SHOWN:
          setImeDetected(true);


          if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The compound assignments below narrow the double result back to int.
            int canvasPadding=0;

            if (Conf.STATUS_BAR_ENABLED && DeviceUtils.isPhone()) {
              canvasPadding += 2.0 * ViewUtilities.STATUS_BAR_HEIGHT;
            }

            if (DeviceUtils.isTablet()) {
              canvasPadding += ViewUtilities.MENU_BAR_HEIGHT;
            }

            // The keyboard height is 70% of the drawing view's content height plus padding; for
            // example, 600 px of content gives 420 before padding. In portrait the previous
            // kbHeight is kept.
            setKBHeight( (int) ( canvasPadding + (getRdpView().getContentHeight() * .7f)));
          }

          // This is cleared only once the IME reports that it is shown. showKeyboard sets it back
          // to true on the PC36100 path.
          kbLame = false;
          break;
      }
      super.onReceiveResult(resultCode, resultData);
    }
  }

  /**
   * Contains the latest dialog ID shown.
   */
  protected int lastDisplayedDialog = -1;

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog d = null;
    switch (id) {
      // This dialog cannot be cancelled by back or by touching outside it. The only way out is
      // Cancel, which also finishes the activity.
      case NO_NETWORK_DIALOG:
        ProgressDialog progress = new ProgressDialog(this);
        d = progress;

        progress.setMessage(getResources().getText(R.string.no_network));
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
          }
        });
        break;
      case NO_GOOGLE_SERVER_DIALOG:
        return new NoGoogleServerDialog(this);
      case RECONNECT_DIALOG:
        return new SessionReconnectDialog(this).create();
      case SESSION_SERVER_DISCONNECTED_DIALOG:
        // Both back and OK end the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(AppUtils.getIcon());
        builder.setTitle(R.string.rdp_msg_session_disconnected);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            finish();
          }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
          }
        });

        d = builder.create();
        break;
      case REALLY_DISCONNECT_DIALOG:
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.really_disconnect_dialog_title).setIcon(AppUtils.getIcon()).setCancelable(false);
        // Cancel button for not exiting
        dialog.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
          }
        });
        // OK button for exiting the activity
        dialog.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
            // The dialog is dismissed before userDisconnected runs.
            userDisconnected();
          }
        });
        d = dialog.create();
        break;
      default:
        d = super.onCreateDialog(id);
        break;
    }

    return d;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    SessionOn = false;
    if (getRdpView() != null) {
      getRdpView().cleanup();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (getRdpView() != null) {
      // This release pairs with restore in onResume.
      getRdpView().cleanup();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (getRdpView() != null) {
      getRdpView().restore();
    }
  }

  private final void startStreaming() {
    Intent videoIntent = new Intent(VideoActivity.class.getName());
    startActivity(videoIntent);
  }

  /**
   * Sets the paddings, loads the connection data and sets up the objects and
   * views needed for the session.
   *
   * @return True if the session is successful, else false.
   */
  public boolean createActivity() {
    // This is 130 dp rounded to whole pixels; for example, density 2.0 gives 260 px. The paddings
    // are set before anything else, so they hold even when connection data is missing.
    setbPadding((int) ((getDScale() * 130) + 0.5f));
    setrPadding((int) ((getDScale() * 130) + 0.5f));

    // Without connection data nothing else is set up and created stays false.
    if (!getConnectionData()) {
      return false;
    }

    // updateView synchronizes on the dirty lock, so the lock must be set before that loop is
    // posted.
    setDirtyLock(new Object());
    setBitmapLock(new Object());

    matrix = new Matrix();

    setImm((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));

    /*
     * Create the sound manager
     */
    setSoundManager(new SoundManager());

    /*
     * Load sounds used while in a session, to the SoundPool
     */
    getSoundManager().initSounds(getApplicationContext());

    /* These are default sounds throughout the app */
    soundManager.addSound(1, R.raw.tap);

    keyboardManager = new KeyboardManager(this);

    // Running out of memory ends the activity and returns false. Any other exception is only
    // logged and setup continues, so created can become true with only some views in place.
    try {
      setViews();
    } catch (OutOfMemoryError e) {
      LogWrapper.e("Out of memory, unable to set up views.");
      e.printStackTrace();
      finish();
      return false;
    } catch (Exception e) {
      LogWrapper.e("Uncaught exception while setting up views.");
      e.printStackTrace();
    }



    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    created = true;

    // This is posted rather than called, so the screen dimensions are recorded on the handler's
    // thread after this method has returned.
    getHandler().post(new Runnable() {
      public void run() {
        ViewUtilities.setScreenDimensionsInAux(AbstractSessionActivity.this);
      }
    });

    return true;
  }

  /**
   * Builds the view hierarchy of the session: the drawing view, the zoom bar,
   * the keyboards and the touch pointer.
   */
  public void setViews() {
    // Root layout holding the session and overlay views
    final RelativeLayout layout = new RelativeLayout(this);

    // Tell the root view to display the session
    setContentView(layout);

    // Instantiate the session drawing view
    setRdpView(new SessionDrawingView(this, this));

    // Children draw in the order they are added, so the session view goes first and every later
    // view overlays it.
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

    layout.addView(getRdpView(), lp);
    getRdpView().requestFocus();

    createZoomControls();

    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    rl.addRule(RelativeLayout.CENTER_HORIZONTAL);

    // The zoom bar and the win keys share the bottom-centre position and overlap when both are
    // visible.
    layout.addView(getZoomBar(), rl);

    createWinKeys();

    RelativeLayout.LayoutParams wkrl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    wkrl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    wkrl.addRule(RelativeLayout.CENTER_HORIZONTAL);

    layout.addView(getWinKeyboardView(), wkrl);

    RelativeLayout.LayoutParams extrakrl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    extrakrl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    extrakrl.addRule(RelativeLayout.CENTER_HORIZONTAL);

    layout.addView(getExtraKeys(), extrakrl);

    // Create the view used as a touch pointer and add it to the root view

    setTouchPointerView(new TouchPointerView(this));

    getTouchPointerView().setVisibility(View.GONE);

    RelativeLayout.LayoutParams tpRl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // The touch pointer is added last so it draws above every other view. It stays hidden until
    // showTP runs.
    layout.addView(getTouchPointerView(), tpRl);
  }

  /**
   * Sets up all the drawing objects so they can be later drawn in Java.
   */
  public void createDrawingObjects() {
    try {
      // The 20000-int colors array is also the scratch buffer for copyRect. createBitmap throws
      // IllegalArgumentException for a zero or negative session size, and that ends the activity.
      // Other exceptions are only logged.
      setColors(new int[20000]);
      setBitmap(Bitmap.createBitmap(getSessionWidth(), getSessionHeight(), Bitmap.Config.RGB_565));
      setCanvas(new Canvas(getBitmap()));
    }
    catch (OutOfMemoryError e) {
      LogWrapper.e("Out of memory while creating session bitmap.");
      e.printStackTrace();
      finish();
    }
    catch (IllegalArgumentException e) {
      LogWrapper.e("Illegal bitmap arguments.", e);
      finish();
    }
    catch (Exception e) {
        LogWrapper.e("Unhandled exception creating session bitmap.");
        Log.e("PocketCloud_session","Session height:"+getSessionHeight());
        Log.e("PocketCloud_session","Session width:"+getSessionWidth());
        e.printStackTrace();
    }
  }

  // Runnable to start the TP.
  public final Runnable showTP = new Runnable() {
    public void run() {
      if (!isFinishing())
        getTouchPointerView().setVisibility(View.VISIBLE);
    }
  };

  // Runnable to stop the TP.
  public final Runnable hideTP = new Runnable() {
    public void run() {
      if (!isFinishing())
        getTouchPointerView().setVisibility(View.GONE);
    }
  };

  /**
   * Calculates the top and bottom padding from the orientation, the soft
   * keyboard and the visible key rows.
   */
  public void updateBorderPadding() {
    // Landscape always reserves 70% of the screen height at the bottom, whichever keyboard is up;
    // for example, 480 px gives 336.
    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      bPadding = (int) (getScreenHeight() * .70f);

      if (getExtraKeys().getVisibility() == View.VISIBLE)
        tPadding = this.getResources().getDimensionPixelSize(R.dimen.key_height);
      else
        tPadding = 0;

    } else { // PORTRAIT mode
      // In portrait with an IME, the height set through setKBHeight is used. Until one is set, it
      // falls back to 130 dp rounded to pixels; for example, density 1.5 gives 195 px.
      if (imeDetected) {
        // if kbHeight is not 0, use it
        bPadding = kbHeight == 0 ? (int) ((getDScale() * 130) + 0.5f) : kbHeight;

        if (getExtraKeys().getVisibility() == View.VISIBLE)
          tPadding = this.getResources().getDimensionPixelSize(R.dimen.key_height);
        else
          tPadding = 0;

      } else {

        if ((getWinKeyboardView().getVisibility() == View.VISIBLE) || getExtraKeys().getVisibility() == View.VISIBLE) {
          if (getExtraKeys().getVisibility() == View.VISIBLE)
            tPadding = this.getResources().getDimensionPixelSize(R.dimen.key_height);
          else
            tPadding = 0;

          // When the win keys or extra keys are showing without an IME, three key rows are
          // reserved at the bottom.
          bPadding = this.getResources().getDimensionPixelSize(R.dimen.key_height) * 3;
        } else {
          // if kbHeight is not 0, use it
          bPadding = kbHeight == 0 ? (int) ((getDScale() * 130) + 0.5f) : kbHeight;

          tPadding = 0;
        }
      }
    }

    // This needs the drawing view, so the method may only run after setViews and before
    // dereference.
    getRdpView().updateBorderPadding();
  }

  /**
   * Binds to the AutoDiscovery service.
   */
  protected void doBindService() {
    if (!jingleIsBound) {
      // With flags 0 this bind does not create the service, so the connection only arrives if the
      // service is already running. jingleIsBound tracks the bind call, not the connection, so it
      // is true before onServiceConnected.
      bindService(new Intent(this, AutoDiscovery.class), onService, 0);
      jingleIsBound = true;
    }
  }

  /**
   * Unbinds from the AutoDiscovery service.
   */
  protected void doUnbindService() {
    if (jingleIsBound) {
      unbindService(onService);
      jingleIsBound = false;
    }
  }

  /**
   * Retrieves all data needed to establish the session.
   *
   * @return True if the data was found, false if
   *         not.
   */
  public abstract boolean getConnectionData();

  /**
   * The keyboard manager.
   */
  protected KeyboardManager keyboardManager;

  /**
   * Whether the connection is established automatically.
   */
  public abstract boolean isConnectionAutomatic();

  protected boolean kbLame = true;
  protected Object kbLameObject = new Object();


// -------------------------- standard view actions



  /** Reference to the winKeys that can appear at the bottom of a session
   */
  private KeyboardView winKeyboardView;
  /** Reference to the extra keys that can appear at the top of a session
   */
      private KeyboardView extraKeys;

  /**
   * Reference to the bottom navigation bar for the session.
   */
  private View zoomBar;

  /**
   * Both key views are built hidden. The extra-key layout is chosen from os (set by setCurrentOS),
   * not from OS (set by setOs). Any value other than 0 gets the Mac layout.
   */
  public void createWinKeys(){
          winKeyboardView = new WinKeyboardView(this, this, null);
          Keyboard winKeyboard = new Keyboard(this, R.xml.winkeys);

          winKeyboardView.setKeyboard(winKeyboard);

          winKeyboardView.setPreviewEnabled(false);
          winKeyboardView.setVisibility(View.GONE);

    extraKeys = new ExtraKeysKeyboardView(this, this, null);

    if(os == 0) { // Windows

      Keyboard extraKeyboard;
      if ( locale == KeyboardLocale.JP.id ) {
        extraKeyboard = new Keyboard(this, R.xml.extrakeyswindows_jp);
      } else {
        extraKeyboard = new Keyboard(this, R.xml.extrakeyswindows);
      }
      extraKeys.setKeyboard(extraKeyboard);
      extraKeys.setPreviewEnabled(false);
      extraKeys.setVisibility(View.GONE);
    }
    else {
      Keyboard extraKeyboard = new Keyboard(this, R.xml.extrakeysmac);
      extraKeys.setKeyboard(extraKeyboard);
      extraKeys.setPreviewEnabled(false);
      extraKeys.setVisibility(View.GONE);
    }
  }

  /**
   * A fresh keyboard drops any latched keys, so the ctrl, alt and win flags on both sides are
   * cleared to match it. The shift flags are left alone here.
   */
  public void resetExtraKeys(){
      if(os == 0) { // Windows

      Keyboard extraKeyboard;
      if ( locale == KeyboardLocale.JP.id ) {
        extraKeyboard = new Keyboard(this, R.xml.extrakeyswindows_jp);
      } else {
        extraKeyboard = new Keyboard(this, R.xml.extrakeyswindows);
      }
        extraKeys.setKeyboard(extraKeyboard);

        r_ctrlKey = false;
        r_altKey = false;
        r_winKey = false;
        l_ctrlKey = false;
        l_altKey = false;
        l_winKey = false;
    }
       else {
        Keyboard extraKeyboard = new Keyboard(this, R.xml.extrakeysmac);
        extraKeys.setKeyboard(extraKeyboard);

        r_ctrlKey = false;
        r_altKey = false;
        r_winKey = false;
        l_ctrlKey = false;
        l_altKey = false;
        l_winKey = false;
    }
  }

  public void resetWinKeys(){

          Keyboard winKeyboard = new Keyboard(this, R.xml.winkeys);
          winKeyboardView.setKeyboard(winKeyboard);
    // Only the left shift flag is cleared along with the fresh win keyboard.
    l_shiftKey=false;

  }

  public void showWindowsKeys(){
          winKeyboardView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
          winKeyboardView.setVisibility(View.VISIBLE);

            extraKeys.setVisibility(View.VISIBLE);
            setFunctionsKey(true);
            updateBorderPadding();
          }

  /**
   * The extra keys stay visible here, even though showWindowsKeys turned them on.
   */
  public void hideWindowsKeys(){
          if (winKeyboardView.getVisibility() == View.VISIBLE) {
            winKeyboardView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            winKeyboardView.setVisibility(View.GONE);
          }


            setFunctionsKey(false);
            updateBorderPadding();

  }

  /**
   * The extra keys are shown while a hardware keyboard is attached. hKeyboardOut remembers the
   * previous state, so the keys are hidden only when the keyboard changes from attached to
   * detached. Even then they are hidden only if the win keys are not showing, because
   * showWindowsKeys shows the extra keys too.
   */
  public void checkPhysicalKeyboard(){
    if(getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
      hKeyboardOut=true;
      if(extraKeys.getVisibility() == View.GONE)  {
        extraKeys.setVisibility(View.VISIBLE);
        updateBorderPadding();
      }
    }
    else if(hKeyboardOut){
        hKeyboardOut=false;
        if(winKeyboardView.getVisibility() == View.GONE){

          extraKeys.setVisibility(View.GONE);
          updateBorderPadding();
        }

    }
  }

  public void createZoomControls() {
    zoomBar = LayoutInflater.from(getApplicationContext()).inflate(R.layout.zoom_bar, null);
    if (Conf.ANDROID_DEVICE_TYPE == 0) {
      zoomBar.setVisibility(View.GONE);
    }
    zoomControls = (ZoomControls) zoomBar.findViewById(R.id.zoomControls);
    if (zoomControls != null) {
      zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Keep the zoom bar visible for a while after each use
          getHandler().removeCallbacks(clearZoomControls);
          // Each tap cancels the pending hide and schedules it again, so the bar fades 3.2 s after
          // the last tap.
          getHandler().postDelayed(clearZoomControls, 3200);
          zoomIn();
        }
      });
      zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          getHandler().removeCallbacks(clearZoomControls);
          getHandler().postDelayed(clearZoomControls, 3200);
          zoomOut();
        }
      });
      zoomBar.findViewById(R.id.quickZoom).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          getHandler().removeCallbacks(clearZoomControls);
          getHandler().postDelayed(clearZoomControls, 3200);
          quickZoom();
        }
      });
      // The bar is hidden here whenever the controls are found, whatever the device type.
      zoomBar.setVisibility(View.GONE);
    }
  }

  /**
   * Closes the current session.
   */
  public abstract void userDisconnected();

  public abstract void reconnectSession();

  /**
   * Zooms the RDP session in by a standard amount.
   */
  public void zoomIn() {
    if (getRdpView() != null)
      getRdpView().zoom(0.2f);
  }

  /**
   * Zooms the RDP session out by a standard amount.
   */
  public void zoomOut() {
    if (getRdpView() != null)
      getRdpView().zoom(-0.2f);
  }

  /**
   * Zoom out to the full session view
   */
  public void zoomOutFull() {
    if (getRdpView() != null){
      getRdpView().zoomOutFull();
    }
  }

  /**
   * Quick Zoom to fit desired area on the screen
   */
  public void quickZoom() {
    if (getRdpView() != null)
      getRdpView().quickZoom();
  }

  /**
   * Sets the new scaling based on user interaction.
   *
   * @param sc New scaling value.
   */
  @Deprecated
  public void setScale(float sc) {
    setScalePivot(sc, getPivX(), getPivY());
  }

  @Deprecated
  public void setPivot(float x, float y) {
    pivX = x;
    pivY = y;
  }

  @Deprecated
  public float getPivX() {
    return pivX;
  }

  @Deprecated
  public float getPivY() {
    return pivY;
  }

  @Deprecated
  public void resetPivot() {
    setPivot(0, 0);
  }

  /**
   * Sets the scaling and its pivot point.
   *
   * @param scaleF New scaling value.
   * @param pX X pivot point.
   * @param pY Y pivot point.
   */
  @Deprecated
  public void setScalePivot(float scaleF, float pX, float pY) {
    // This needs the matrix created in createActivity. A scale of 0 gives an infinite inverse
    // rather than an exception, since this is float division.
    scale = scaleF;
    setPivot(pX, pY);

    // Set the inverse
    setInverseScale(1f / scaleF);

    getMatrix().setScale(getScale(), getScale(), getPivX(), getPivY());

    if (getZoomControls() != null) {
      getZoomControls().setIsZoomInEnabled(canZoomIn());
      getZoomControls().setIsZoomOutEnabled(canZoomOut());
    }
  }

  /**
   * Asks the session view whether it can zoom in further.
   */
  public boolean canZoomIn() {
    return getRdpView().canZoomIn();
  }

  /**
   * Asks the session view whether it can zoom out further.
   */
  public boolean canZoomOut() {
    return getRdpView().canZoomOut();
  }

  public boolean canZoomIn(float val) {
    return val < getRdpView().MAX_ZOOM;
  }

  /**
   * This is public so that the ZoomControls class has access.
   *
   * @return True if the session at the given scale would be at least as large
   *         as the screen in either dimension.
   */
  public boolean canZoomOut(float scale) {
    // Example: a 1024x768 session on an 800x480 screen may zoom out to 0.7, because 768 × 0.7 =
    // 537.6 is at least 480. It may not zoom out to 0.5, because 512 and 384 are both smaller than
    // the screen.
    return (sessionWidth * scale >= (float) getScreenWidth() || sessionHeight
        * scale >= (float) getScreenHeight());
  }

  /**
   * Moves a width-by-height block within the session bitmap, using the colors array as scratch
   * space and copying as many whole rows as fit in it on each pass. width must be at least 1 and
   * no larger than the buffer length, so that at least one row fits per pass.
   */
  public void copyRect(int x, int y, int destX, int destY, int width, int height) {
    int[] c = getColors();
    int c_size = c.length;
    // This is the number of rows copied per pass. With a 20000-int buffer and width 1024 it is 19.
    int rows = c_size / width;

    int r = rows;
    int offset;

    // Example with rows 25 and height 60: the passes copy rows 35-59, then rows 10-34. Offset then
    // reaches -15, which shrinks r to 10 for rows 0-9 and ends the loop. If height is not above
    // rows, a single pass copies the whole block.
    if (y < destY) {
      offset = height - rows;
      boolean keepdrawing = true;

      // moving down: copy the rows in backward order so overlapping
      // rows are not overwritten before they are read
      while (keepdrawing) {
        if (offset <= 0) {
          r += offset;
          offset = 0;
          keepdrawing = false;
        }

        getBitmap().getPixels(c, 0, width, x, y + offset, width, r);
        getBitmap().setPixels(c, 0, width, destX, destY + offset, width, r);
        offset -= rows;
      }
    } else {
      // Example with rows 25 and height 60: the passes copy rows 0-24 and 25-49. Offset 50 then
      // reaches height - rows (35), so the last pass copies the remaining 10 rows.
      offset = 0;
      boolean keepdrawing = true;
      // copy the rows in forward order
      while (keepdrawing) {
        if (offset >= height - rows) {
          r = height - offset;
          keepdrawing = false;
        }

        getBitmap().getPixels(c, 0, width, x, y + offset, width, r);
        getBitmap().setPixels(c, 0, width, destX, destY + offset, width, r);
        offset += rows;
      }
    }
  }

  /**
   * Called to dereference the current session.
   */
  public void dereference() {
      // The touch pointer and the bitmap are released through their own methods while still
      // referenced, and only then is every field nulled.
      if (getTouchPointerView() != null)
          getTouchPointerView().dereference();

      // Recycle the bitmap if it exists
      if (getBitmap() != null)
          getBitmap().recycle();

      setColors(null);
      setRdpView(null);
      // After this, getTouchPointerView builds a new, unattached TouchPointerView instead of
      // returning null.
      setTouchPointerView(null);
      setWinKeyboardView(null);
      setExtraKeys(null);
      setZoomControls(null);
      setZoomBar(null);

      setCanvas(null);
      setDirtyLock(null);
      setBitmapLock(null);
      // setMatrix copies into the existing matrix, and Matrix.set(null) resets it to identity, so
      // the field itself stays non-null.
      setMatrix(null);
      setSoundManager(null);
      setImm(null);
      setBitmap(null);
      setCreated(false);

        System.gc();
  }

  public void onRenderStart() {
      // Each call schedules a quick zoom 1200 ms later. runQuickZoom skips it if the activity is
      // finishing.
      rendering = true;
      // Post a quick zoom shortly after the first render begins.
      getHandler().postDelayed(runQuickZoom, 1200);

  }

  public final Runnable runQuickZoom = new Runnable() {
      public void run() {
          if (!isFinishing())
              quickZoom();
      }
  };

  /**
   * Clears the zoom controls out.
   */
  public final Runnable clearZoomControls = new Runnable() {
      public void run() {
          if ((zoomBar != null) && !isFinishing()) {
              zoomBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out));
              zoomBar.setVisibility(View.GONE);
          }
      }
  };

  public boolean isDisconnecting() {
    return disconnecting;
  }

  public void setDisconnecting(boolean val) {
    disconnecting = val;
  }

  public boolean isUserCancelled() {
    return userCancelled;
  }

  public void setUserCancelled(boolean val) {
    userCancelled = val;
  }

  public void setReconnecting(boolean val) {
    reconnecting = val;
  }

  public boolean isReconnecting() {
    return reconnecting;
  }

/**
   * Shows the soft keyboard and sets the boolean flag keep track.
   */
  public final Runnable showKeyboard = new Runnable() {
    public void run() {
      // Nothing happens while a hardware keyboard is out. softKeyboardUp is set true as soon as
      // the request is made, not when the IME reports that it was shown.
      if (!isFinishing() && !hKeyboardOut) {

        // Only this device model uses SHOW_FORCED and focuses the view first. It then blocks the
        // thread running this runnable for 250 ms, and an interrupt during that wait is ignored.
        if (Build.MODEL.equals("PC36100")) {
          LogWrapper.i("Build version:" + Build.VERSION.SDK);
          kbLame = true;
          rdpView.requestFocus();
          imm.showSoftInput(rdpView, InputMethodManager.SHOW_FORCED, new KBResultReceiver(getHandler()));

          try {
            Thread.sleep(250);
            LogWrapper.i("kbLame waited");
          } catch (InterruptedException e) {
          }
        } else {
          imm.showSoftInput(rdpView, 0, new KBResultReceiver(getHandler()));
        }
        softKeyboardUp = true;
      }
    }
  };

  /**
   * Hides the soft keyboard and sets the boolean flag keep track.
   */
  public final Runnable hideKeyboard = new Runnable() {
    public void run() {
      if (!isFinishing()) {
        imm.hideSoftInputFromWindow(rdpView.getWindowToken(), 0, new KBResultReceiver(getHandler()));
        softKeyboardUp = false;
      }
    }
  };

  public final Runnable hideExtraKeys = new Runnable() {
    public void run() {
      if (!isFinishing()) {
        extraKeys.setVisibility(View.GONE);
        updateBorderPadding();
      }
    }
  };

  public final Runnable showExtraKeys = new Runnable() {
    public void run() {
      if (!isFinishing()) {
        extraKeys.setVisibility(View.VISIBLE);
        updateBorderPadding();
      }
    }
  };

  public final Runnable showFunKeys = new Runnable() {
    public void run() {
      if (!isFinishing()) {
        showWindowsKeys();
      }
    }
  };

  public final Runnable hideFunKeys = new Runnable() {
    public void run() {
      if (!isFinishing())
        hideWindowsKeys();
    }
  };

  // Tracks the binding to the AutoDiscovery service
  protected ServiceConnection onService = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
      jingleService = ((AutoDiscovery.LocalBinder) rawBinder).getService();
      // The bound and unbound callbacks are one-shot: each runs at most once and is then cleared.
      if (onJingleBound != null) {
          onJingleBound.run();
          onJingleBound = null;
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      jingleService = null;
        if (onJingleUnbound != null) {
            onJingleUnbound.run();
            onJingleUnbound = null;
        }
    }
  };

  private int count=0;

  /**
   * This refresh loop reposts itself every REDRAW_RATE ms after each run. Once posted, it keeps
   * running until it is removed from the handler.
   */
  public final Runnable updateView = new Runnable(){
    public void run()
    {
      // The dirty lock is held for the whole check, so the dirty rect cannot change between being
      // read and being cleared. Rect.intersect also clips the dirty rect to the visible area in
      // place before it is invalidated.
      synchronized (getDirtyLock()) {

        // When scaled, invalidate the whole visible area if anything changed
        if (getScale() != 1.0f) {
          if (!getDirtyRect().isEmpty()) {
                  getRdpView().invalidate(getVisible().left, getVisible().top, getVisible().right, getVisible().bottom);
                  getDirtyRect().setEmpty();
        }
        }

        // Otherwise check that the dirty rect and the visible screen intersect
        // then invalidate a specific rectangle

        else if (getDirtyRect().intersect(getVisible())) {
          // Only redraw the specific rect which changed
                  getRdpView().invalidate(getDirtyRect().left, getDirtyRect().top, getDirtyRect().right, getDirtyRect().bottom);
          getDirtyRect().setEmpty();
        }

        else {
          // This branch is reached when the view is unscaled and the dirty rect is empty or lies
          // wholly outside the visible area. Only this branch advances the counter.
          count++;
        }

        // Force a full redraw after several cycles without a visible change
        if (count >= 5) {
                // With a REDRAW_RATE of 200 ms, five such cycles force a full invalidate about
                // once a second, even when nothing visible changed.
                getRdpView().invalidate();
          count = 0;
        }
      }
      // reschedule ourselves for the next refresh
      getHandler().postDelayed(this, REDRAW_RATE);
    }
  };


  /**
   * The lock used for bitmap synchronization.
   */
  private Object bitmapLock;

  /**
   * The matrix used to map the bitmap onto the canvas for drawing.
   */
  private Matrix matrix;

  /**
   * This is the top padding of the session view.
   */
  private int tPadding;
  /**
   * This is the bottom padding of the session view.
   */
  private int bPadding;

  /**
   * This is the right padding of the session view.
   */
  private int rPadding;

  private int OS = -1;

  public void setOs(int os) {
    this.OS = os;
  }

  public int getOs() {
    return OS;

  }

  public boolean sendScancodesWhenExtraKeysDown() {return true;}

  public boolean isExtraKeyDown() {
    // Shift is not counted as an extra key.
    return r_altKey || r_ctrlKey || r_winKey || l_altKey || l_ctrlKey || l_winKey;
  }
  /**
   * Maps a character to its scancode.
   */
  public KeyboardPressed charRemap(int unicode) {
      return getScanCode(unicode);
  }

  public boolean ishKeyboardOut() {
    return hKeyboardOut;
  }

  public boolean isFunctionsKey() {
    return functionsKey;
  }

  public void setFunctionsKey(boolean functionsKey) {
    this.functionsKey = functionsKey;
  }

  public boolean is_L_WinKey() {
    return l_winKey;
  }

  public void set_L_WinKey(boolean l_winKey) {
    this.l_winKey = l_winKey;
  }

  public boolean is_L_AltKey() {
    return l_altKey;
  }

  public void set_L_AltKey(boolean l_altKey) {
    this.l_altKey = l_altKey;
  }

  public boolean is_L_CtrlKey() {
    return l_ctrlKey;
  }

  public void set_L_CtrlKey(boolean l_ctrlKey) {
    this.l_ctrlKey = l_ctrlKey;
  }

  public boolean is_L_ShiftKey() {
    return l_shiftKey;
  }

  public void set_L_ShiftKey(boolean l_shiftKey) {
    this.l_shiftKey = l_shiftKey;
  }

  public boolean is_R_WinKey() {
    return r_winKey;
  }

  public void set_R_WinKey(boolean r_winKey) {
    this.r_winKey = r_winKey;
  }

  public boolean is_R_AltKey() {
    return r_altKey;
  }

  public void set_R_AltKey(boolean r_altKey) {
    this.r_altKey = r_altKey;
  }

  public boolean is_R_CtrlKey() {
    return r_ctrlKey;
  }

  public void set_R_CtrlKey(boolean r_ctrlKey) {
    this.r_ctrlKey = r_ctrlKey;
  }

  public boolean is_r_ShiftKey() {
    return r_shiftKey;
  }

  public void set_R_ShiftKey(boolean r_shiftKey) {
    this.r_shiftKey = r_shiftKey;
  }

  /**
   * This is the "display" scale for the RDP session.
   */
  private float dScale;

  public float getDScale() {
    // This returns the current screen density on every call.
    return ViewUtilities.getScreenDensity();
  }

  public SessionDrawingView getRdpView() {
    return rdpView;
  }

  public void setRdpView(SessionDrawingView vncCanvas) {
    this.rdpView = vncCanvas;
  }

  private Rect visible = new Rect();

  public Rect getVisible() {
    return visible;
  }

  public void setVisible(Rect r) {
    visible = r;
  }

  private int offsetX;

  public int getOffsetX() {
    return offsetX;
  }

  public void setOffsetX(int x) {
    offsetX = x;
  }

  private int offsetY;

  public int getOffsetY() {
    return offsetY;
  }

  public void setOffsetY(int y) {
    offsetY = y;
  }

  /**
   * This is the scaling of the current session view.
   */
  private float scale = 1.0f;

  /**
   * The minimum update cycle of the graphics.
   */
  private final long REDRAW_RATE = 200L;

  /**
   * The minimum update cycle of the graphics if anything is touching the
   * screen.
   */
  private final long REDRAW_RATE_FAST = 50L;

  public float getScale() {
    return scale;
  }

  public void setzScale(float scale) {
    this.scale = scale;
  }

  /**
   * This is the inverse scaling of the current session view.
   */
  private float inverseScale = 1.0f;

  /**
   * Whether or not it's time to use the fast redraw cycle.
   */
  private boolean fastRender = false;

  public float getInverseScale() {
    return inverseScale;
  }

  public void setInverseScale(float zScaleFactor) {
    this.inverseScale = zScaleFactor;
  }

  /**
   * The bitmap used as the drawing cache.
   */
  private Bitmap bmp;

  /**
   * The pivot point for scaling.
   */
  private float pivX = 0.0f, pivY = 0.0f;

  /**
   * The width of the session.
   */
  private int sessionWidth = 0;

  /**
   * The height of the session.
   */
  private int sessionHeight = 0;

  public boolean isTapSoundOn() {
    return tapSoundOn;
  }

  public void setTapSoundOn(boolean tapSound) {
    tapSoundOn = tapSound;
  }

  public SoundManager getSoundManager() {
    return soundManager;
  }

  public void setSoundManager(SoundManager soundManager) {
    this.soundManager = soundManager;
  }

  public InputMethodManager getImm() {
    return imm;
  }

  public void setImm(InputMethodManager imm) {
    this.imm = imm;
  }

  public Object getBitmapLock() {
    return bitmapLock;
  }

  public void setBitmapLock(Object bitmapLock) {
    this.bitmapLock = bitmapLock;
  }

  public Matrix getMatrix() {
    return matrix;
  }

  public void setMatrix(Matrix matrix) {
    this.matrix.set(matrix);
  }

  public Bitmap getBitmap() {
    return bmp;
  }

  public void setBitmap(Bitmap bitmap) {
    this.bmp = bitmap;
  }

  /**
   * The default <code>Paint</code> with anti-aliasing and bitmap filtering flags set.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  public Paint getPaint() {
    return paint;
  }

  public TouchPointerView getTouchPointerView() {
    if (touchPointerView == null) {
      setTouchPointerView(new TouchPointerView(this));
    }

    return touchPointerView;
  }

  public void setTouchPointerView(TouchPointerView touchPointerView) {
    this.touchPointerView = touchPointerView;
  }

  public boolean isImeDetected() {
    return imeDetected;
  }

  public void setImeDetected(boolean extraKeysVisible) {
    this.imeDetected = extraKeysVisible;
  }

  public int getSessionWidth() {
    return sessionWidth;
  }

  public void setSessionWidth(int sessionWidth) {
    this.sessionWidth = sessionWidth;
  }

  public int getSessionHeight() {
    return sessionHeight;
  }

  public void setSessionHeight(int sessionHeight) {
    this.sessionHeight = sessionHeight;
  }

  public int gettPadding() {
    return tPadding;
  }

  public void settPadding(int tPadding) {
    this.tPadding = tPadding;
  }

  public int getbPadding() {
    return bPadding;
  }

  public void setbPadding(int bPadding) {
    this.bPadding = bPadding;
  }

  public int getrPadding() {
    return rPadding;
  }

  public void setrPadding(int rPadding) {
    this.rPadding = rPadding;
  }

  /**
   * The view showing the touch pointer.
   */
  private TouchPointerView touchPointerView;

  public KeyboardView getExtraKeys() {
    return extraKeys;
  }

  public void setExtraKeys(KeyboardView extraKeys) {
    this.extraKeys = extraKeys;
  }

  public ZoomControls getZoomControls() {
    return zoomControls;
  }

  public void setZoomControls(ZoomControls zoomControls) {
    this.zoomControls = zoomControls;
  }

  public View getZoomBar() {
    return zoomBar;
  }

  public void setZoomBar(View zoomBar) {
    this.zoomBar = zoomBar;
  }

      private ZoomControls zoomControls;

      public KeyboardView getWinKeyboardView() {
          return winKeyboardView;
      }

      public void setWinKeyboardView(KeyboardView winKeyboardView) {
    this.winKeyboardView = winKeyboardView;
  }

  public boolean isCreated() {
    return created;
  }

  public void setCreated(boolean created) {
    this.created = created;
  }


  public int getScreenWidth() {
    int width = 0;
    // On an exception, the dimensions are recorded again and read once more. A second failure
    // propagates to the caller.
    try {
      ViewUtilities.setScreenDimensionsInAux(AbstractSessionActivity.this);
      width = ViewUtilities.getScreenWidth(AbstractSessionActivity.this);
    } catch (Exception e) {
      ViewUtilities.setScreenDimensionsInAux(AbstractSessionActivity.this);
      width = ViewUtilities.getScreenWidth(AbstractSessionActivity.this);
    }
    return width;
  }

  public int getScreenHeight() {
    int height = 0;
    try {
      ViewUtilities.setScreenDimensionsInAux(AbstractSessionActivity.this);
      height = ViewUtilities.getScreenHeight(AbstractSessionActivity.this);
    } catch (Exception e) {
      ViewUtilities.setScreenDimensionsInAux(AbstractSessionActivity.this);
      height = ViewUtilities.getScreenHeight(AbstractSessionActivity.this);
    }
    return height;
  }

  private int getOrientation() {
    return getResources().getConfiguration().orientation;
  }

  /**
   * Dismisses and removes a dialog, logging instead of failing if it isn't shown.
   *
   * @param id Id of the dialog.
   */
  protected void dismissDialogSafely(int id) {
    // dismissDialog throws when the dialog was never shown. removeDialog makes onCreateDialog
    // build a fresh dialog the next time it is shown. reconnecting is cleared only when the
    // dismissal succeeds.
    try {
      dismissDialog(id);
      removeDialog(id);

      if (id == RECONNECT_DIALOG) {
        setReconnecting(false);
      }
    } catch (Exception e) {
      LogWrapper.e(this.getClass().getName() + " failed to dismiss dialog (" + id + ")");
    }
  }

  public void setKBHeight(int canvasKBHeightRef) {
    this.kbHeight = canvasKBHeightRef;
  }

  /**
   *
   * @param config
   * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
   */
  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
      getRdpView().onConfigurationChanged(config);
  }

}
