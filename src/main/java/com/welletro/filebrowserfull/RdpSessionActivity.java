/*
 * Runs one remote desktop session. It picks the connection from a click-search launch, a cloud id
 * passed in the intent, or a parsed connection file. It then sends the address, credentials,
 * gateway, screen and experience options to native code and runs the native session loop on a
 * daemon thread. Several public and private methods are never called from Java here, including
 * connectionStatus, gdi_data, showCredsBox, the audio methods and the file-redirection helpers;
 * like the fields marked for JNI access, they serve the native session, and most UI work they
 * trigger is posted to the main handler as Runnables that show or dismiss numbered dialogs. When
 * credentials are missing, verifyConnectionData posts a prompt and stops, and the dialog's signal
 * callback calls connect again. During NLA the session thread blocks in showCredsBox on NLALOCK
 * until signal notifies it.
 */
package com.welletro.filebrowserfull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.welletro.filebrowserfull.dialogs.CredentialsDialog;
import com.welletro.filebrowserfull.dialogs.DialogInputInterface;
import com.welletro.filebrowserfull.dialogs.SSLCertificateDialog;
import com.welletro.filebrowserfull.dialogs.StaticMessageDialog;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.ConnectionFromFile;
import com.welletro.filebrowserfull.helper.ConnectionManager;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.helper.RdpTypeConnection;
import com.welletro.filebrowserfull.helper.ViewUtilities;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.keyboard.KeyboardPressed;
import com.welletro.filebrowserfull.keyboard.Scancodes;
import com.welletro.filebrowserfull.rdp.data.RdpDaoFactory;
import com.welletro.filebrowserfull.rdp.session.RdpSessionInputConnection;
import com.welletro.filebrowserfull.session.AbstractSessionActivity;
import com.welletro.filebrowserfull.session.SessionConstants;
import com.welletro.filebrowserfull.session.SessionDrawingView;
import com.welletro.filebrowserfull.session.SessionInputConnection;
import com.welletro.filebrowserfull.session.TouchPointerView;
import com.welletro.filebrowserfull.settings.ApplicationSettings;
import com.welletro.filebrowserfull.stats.Counters;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.DeviceUtils;
import com.welletro.filebrowserfull.utils.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DialogInputInterface so that every CredentialsDialog opened here reports the typed
 * values through setUserInput and the pressed button through signal.
 */
public class RdpSessionActivity extends AbstractSessionActivity implements SessionConstants, Scancodes, DialogInputInterface {
	/**
	 * Item ids shared by onCreateOptionsMenu and applyMenuChoice, so they must stay distinct.
	 */
	private final int MENU_ITEM_TOUCHPOINTER	= 1;
	private final int MENU_ITEM_KEYBOARD 		= 2;
	private final int MENU_ITEM_WINDOWS_KEYS 	= 3;
	private final int MENU_ITEM_DISCONNECT 		= 4;
	
	/**
	 * Dialog ids and native status codes live in one int space. ERR_AUTH_FAILED is both a
	 * connectionStatus code and the dialog id of the gateway re-prompt. These ids must not collide
	 * with each other or with the literal ids 4, 5, 6, 8, 11 and 16 used elsewhere.
	 */
	private static final int CONNECT_ERROR_DIALOG = 22;
	private static final int ERR_AUTH_FAILED = -6403;						/*< RD Gateway authentication failed */
	private static final int ETIMEDOUT = 110;								/*< Connection timed out */
	private static final int NLA_PROMPT = 23;
	private static final int RDGW_PROMPT = 25;
	private static final int RDP_CLOSE_OK = 0;
	/**
	 * Because RDP_CONNECTED is 0, a status of 0 reaching connectionStatus is treated as a
	 * successful connection.
	 */
	private static final int RDP_CONNECTED = 0;
	private static final int RDP_DISCONNECTED = -9;
	private static final int RDP_DISCONNECTING_DIALOG = 20;
	private static final int RDP_ERR_CONNECTION = -2;
	private static final int RDP_ERR_NLA_REQ = -105;
	private static final int RDP_ERR_RES_INIT = -1;
	private static final int RDP_ERR_WINDOW_INIT = -3;
	private static final int RDP_FILE_ERROR_DIALOG = 21;
	private static final int RDP_PROMPT = 24;
	
	/**
	 * Assigned in getConnectionData and updated by setUserInput when a credentials dialog returns.
	 * verifyConnectionData, the credentials dialogs and getUsername/getPassword/getDomain read it,
	 * and most of them dereference it without a null check.
	 */
	private RdpTypeConnection gConnection;									/*  The gConnection is used to access properties of our connection */
	private boolean viewConnection	= false;								/* !< Flag to determine if our session is for a View connection     */
	private boolean autoKeyboard		= false;							/* !< Auto keyboard availibility                                    */
	
	/**
	 * Set by reconnectWithNLA and by the certificate accept button, and never cleared here. Once
	 * it is true, isNLA returns 1 unless the build is free or the connection is a View one.
	 */
	private boolean retryWithNLA = false;									/* !< Retry the connection with Network Level Authentication enabled */
	private boolean nla_message_supresser = false;
	
	
	/**
	 * String resource chosen in connectionStatus just before closeOnFailedConnect is posted.
	 * onCreateDialog reads it for CONNECT_ERROR_DIALOG, so it has to be assigned before that post.
	 */
	private int dialogMessage;
	
	private boolean rdpFileError = false;									/* !< Were we successful in parsing a RDP-file? */
	/**
	 * Volatile because onDestroy writes it on the main thread while the session thread reads it
	 * after startRDP returns.
	 */
	private volatile boolean appDestroyedPrematurely = false;				/* !< If the application finished without the end-user initiating it, we set this flag */
	
	/**
	 * Set by the ERR_AUTH_FAILED status. The next RDP_ERR_CONNECTION then opens the gateway
	 * credentials dialog instead of the generic error. It is cleared when the user accepts a
	 * non-NLA credentials dialog.
	 */
	private boolean gatewayAuthenticationFailed = false;					/* !< RD Gateway rejected the supplied credentials. */
	
	// Some of the below needs to be accessed by JNI
	
	//color information
	private int[] colors;
	/**
	 * Guards the dirty rectangle. It is supplied through setDirtyLock, so it must be set before
	 * gdi_data runs.
	 */
	private Object dirtyLock;
	/**
	 * Used only by the GDI_LINETO case; it is installed through setCanvas.
	 */
	private Canvas canvas;
	
	//reference rectangle structure
	private final Rect dirty = new Rect();
	
	//common components of gdi calls
	private int top;
	/**
	 * Drawing parameters for gdi_data. left/top/right/bottom are inclusive pixel bounds, which is
	 * why dirty is extended to right+1 and bottom+1. width is the row stride of colors for bitmaps
	 * and the copy width for screen blits.
	 */
	private int left;
	private int bottom;
	private int right;
	private int width;
	private int height;
	
	/**
	 * Fill colour for GDI_RECT and line colour for GDI_LINETO.
	 */
	private int color;
	/**
	 * srcx/srcy and dstx/dsty are the source and destination corners of a GDI_SCRBLT copy of width
	 * by height pixels.
	 */
	private int srcx;
	private int srcy;
	private int dstx;
	private int dsty;
	/**
	 * Number of pixels per row that GDI_BITMAP actually writes; gdi_data may shrink it to fit the
	 * bitmap.
	 */
	private int pxwidth;
	
	/**
	 * Null whenever no track exists. It is created in changeAudioQuality and released and nulled
	 * in stopSound.
	 */
	private AudioTrack mAudioTrack;
	
	/**
	 * Values of function that select a case in gdi_data; any other value draws nothing.
	 */
	private final int GDI_BITMAP = 1;
	private final int GDI_SCRBLT = 2;
	private final int GDI_RECT = 3;
	private final int GDI_LINETO = 4;
	private int function;
	
	/**
	 * Monitor shared by the session thread, which waits on it in showCredsBox, and by signal,
	 * which notifies it after the NLA dialog closes.
	 */
	private Object NLALOCK = new Object();
	private int proceed_withLogin;
	
	private ApplicationSettings settings;
	/**
	 * Thread running the RDP runnable. connect replaces it, and disconnect joins it.
	 */
	private Thread rdpThread;
	
	/**
	 * True only from the point all native caches succeed until startRDP returns. onDestroy and
	 * nlaCredDisconnect use it to tell whether a live session still has to be torn down.
	 */
	private boolean rdpSession = false;	
	/*
	 * File  redirection variables
	 */
	Integer currentFD = new Integer(0);
	/**
	 * Value that showCredsBox hands back to the session thread. signal sets it before notifying: 0
	 * after the positive button and -1 after any other button.
	 */
	int NLA_CANCELED = 0;
	/**
	 * Directories accepted by addDirectoryIntoRedirectionMap, keyed by the handle it returns;
	 * handles count up from 0.
	 */
	Hashtable<Integer,File> fileMap = new Hashtable<Integer,File>();
	/**
	 * Comes from the intent extra or from the certificate accept button. When it is true, the
	 * session thread calls sessionCertificateWarningOff before startRDP.
	 */
	private boolean acceptAllCerts = false;
	/**
	 * Read only by the shutdown hook's log line. It becomes true only at the end of the normal
	 * cleanup path in onDestroy.
	 */
	private boolean cleanShutDown = false;
	private Thread shutdownHook;
	
	private final int NONE = -1;
	private final int NOT_CONNECTED = 0;
	private final int ALIVE = 1;
	
	/**
	 * Posted from connectionStatus after the gateway rejected the credentials. It closes the
	 * connecting dialog (id 6) and opens the gateway credentials dialog under the ERR_AUTH_FAILED
	 * id.
	 */
	private Runnable invalidCredentials = new Runnable() {
	    public void run() {
	        dismissDialogSafely(6);
	        showDialog(ERR_AUTH_FAILED);
	    }
	};
	
	/**
	 * Wraps connect so that the same step can be the onJingleBound callback or run directly from
	 * onCreate.
	 */
	private final Runnable doConnect = new Runnable() {
		public void run() {
			connect();
		}
	};
	
	private final Runnable stopRdpProgressDialog =  new Runnable() {
		public void run() {
			if(!isFinishing())
				dismissDialogSafely(lastDisplayedDialog);
		}
	};
	
	
	
	
	/**
	 * Posted on RDP_CONNECTED. Any pending updateView is removed before posting so only one update
	 * loop is queued. The toast appears when native code reports the session uses NLA.
	 */
	private final Runnable startUpdateLoop = new Runnable(){
		public void run(){
			
			dismissDialogSafely(lastDisplayedDialog);
			if (isNLAConnection() == 1)
	        	Toast.makeText(RdpSessionActivity.this, R.string.nla_enabled_network, Toast.LENGTH_SHORT).show();
			
	        getHandler().removeCallbacks(updateView);
	        getHandler().post(updateView);
		}
	};
	
	/**
	 * Dialog 11 has no case in this class's onCreateDialog, so the base class builds it.
	 */
	final Runnable mfShowCertificate = new Runnable(){public void run(){if(!isFinishing())showDialog(11);}};
	
	/**
	 * Posted by showCredsBox to open dialog 16, the NLA credentials dialog. It does nothing while
	 * disconnecting or finishing.
	 */
	final Runnable readCredentials = new Runnable(){
		public void run() {
			if(!isDisconnecting() && !isFinishing())
				showDialog(16);
		}
	};
	
	/**
	 * disconnect blocks until the previous session thread has ended. Only after that is
	 * retryWithNLA set, so the next connect runs with NLA forced on.
	 */
	private final Runnable reconnectWithNLA = new Runnable() {
		public void run() {
			dismissDialogSafely(lastDisplayedDialog);
			if(!isFinishing()) {
				disconnect();
				RdpSessionActivity.this.retryWithNLA = true;
				connect();
			}
		}
	};
	
	/**
	 * Shows CONNECT_ERROR_DIALOG, whose message is whatever dialogMessage holds at creation time.
	 */
	private final Runnable closeOnFailedConnect = new Runnable(){
		public void run(){
			
			dismissDialogSafely(lastDisplayedDialog);
			if(!isFinishing())
				showDialog(CONNECT_ERROR_DIALOG);
		}
	};
	
	/**
	 * Posted from connectionStatus when the session drops and the user did not cancel.
	 */
	private final Runnable showRDPDisconnect =  new Runnable(){
		public void run(){
			
			dismissDialogSafely(lastDisplayedDialog);
			if(!isFinishing())
				showDialog(5);
		}
	};
	
	/**
	 * Posted by the session thread when a disconnect the user did not request ends the session; it
	 * shows the same dialog 5 as showRDPDisconnect.
	 */
	public final Runnable stopRDPDisconnectDialog =  new Runnable(){
		public void run(){
		
			dismissDialogSafely(lastDisplayedDialog);
			if(!isFinishing())
				showDialog(5);
		}
	};
		
	public final Runnable startRDPDisconnectDialog =  new Runnable(){
		public void run(){
			if(!isFinishing())
				showDialog(RDP_DISCONNECTING_DIALOG);
		}
	};
	
	/**
	 * Cancel listener for the certificate dialog. Backing out drops the stored session certificate
	 * and closes the activity.
	 */
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
		public void onCancel(final DialogInterface dialog) {
			dialog.dismiss();
			clearSessionCertificate();
			finish();
		}
	};
	
	/**
	 * Negative rejects the certificate and closes the activity. Positive turns on both certificate
	 * acceptance and NLA, waits for the old session thread, then starts a new session.
	 */
	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int whichButton) {
			 dialog.dismiss();
			 switch (whichButton) {
			 	case Dialog.BUTTON_NEGATIVE:
			 		clearSessionCertificate();
			 		finish();
			 		break;
			 	case Dialog.BUTTON_POSITIVE:
			 		acceptAllCerts = true;
			 		retryWithNLA	= true;
					disconnect();
					connect();
					break;
			 	default:
			 		LogWrapper.w("Unhandled dialog button clicked: " + whichButton);
			 		break;
			 }
		}
	};
	
	private Runnable nlaPrompt = new Runnable() {
		public void run() {
			if(!isFinishing())
				showDialog(NLA_PROMPT);
		}
	};
	
	/**
	 * Posted from verifyConnectionData when the RDP user or password is missing. rdgwPrompt below
	 * does the same for the gateway.
	 */
	private Runnable rdpPrompt = new Runnable() {
		public void run() {
			if(!isFinishing())
				showDialog(RDP_PROMPT);
		}
	};
	
	private Runnable rdgwPrompt = new Runnable() {
		public void run() {
			if(!isFinishing())
				showDialog(RDGW_PROMPT);
		}
	};
	  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ViewUtilities.setScreenDimensionsInAux(this);
        
        
        cleanShutDown = false; 
        // The hook only logs whether onDestroy reached its normal end; onDestroy removes it again.
        shutdownHook = new Thread(new Runnable() {
            public void run() {
            	LogWrapper.i(((cleanShutDown)?  "Shut Down Clean":"Oops!"));
            }
        });
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        
        
        // Native graphics updates are switched on here and in onResume, and switched off with 0 in
        // onPause.
        updateGraphics(1);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        // Video boost is turned on only on tablets.
        if(DeviceUtils.isTablet()) {
            LogWrapper.i("Enabling video boost.");
            setVideoBoost(1);
        }
        else {
            setVideoBoost(0);
        }
        resetCreds();
        
        // settings must be loaded before connect runs, because getConnectionData and
        // setConnectionOptions read it.
        DatabaseManager dbManager = DatabaseManager.getInstance(getApplicationContext());
        dbManager.openDB();
        settings = dbManager.getSettings();
        appDestroyedPrematurely = false;
        rdpFileError = false;
        // If createActivity fails, no connection is started and the flags below keep their
        // previous values.
        if (createActivity()) {
        	getHandler().post(clearZoomControls);
            getBitmap().eraseColor(0);
            getRdpView().invalidate();
            
            
            // Click-search and automatic connections wait until the Jingle service is bound before
            // connecting. setConnectionOptions reads the port from JingleWrapper for automatic
            // connections. Every other connection connects straight away.
            if (Conf.launchFromClickSearch != null) {
            	onJingleBound	= doConnect;
            	doBindService();
            }
            else if(gConnection != null && gConnection.isAutomatic()) {
            	onJingleBound	= doConnect;
            	doBindService();
            }
            else {
            	doConnect.run();
            }
            
            
            setDisconnecting(false);
            setUserCancelled(false);
            proceed_withLogin = 1;
            nla_message_supresser = false;
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }
    
    private String getPendingFileToOpen() {
    	return (getIntent().hasExtra(Conf.FILE_TO_START) ? getIntent().getExtras().getString(Conf.FILE_TO_START) : null);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        updateGraphics(1);
    }

    /* (non-Javadoc)
	 * @see com.welletro.filebrowserfull.session.AbstractSessionActivity#userDisconnected()
	 */
    @Override
    public void userDisconnected() {
        showDialog(RDP_DISCONNECTING_DIALOG);
        getHandler().postDelayed(new Runnable(){
			public void run() {
				if(!isFinishing()) {
					setUserCancelled(true);
					setDisconnecting(true);
					disconnectSession();
				}
			}
        }, 1000);
       
    }
    
    @Override
    public void onPause() {
        // Graphics updates are switched off before the base class pauses.
        updateGraphics(0);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() 
    {
        // Teardown order: ask native code to drop the session, stop audio, free native references,
        // then drop the certificate. If rdpSession is still true, startRDP has not returned yet.
        // The premature flag then makes the session thread free resources and exit without
        // touching the UI.
        super.onDestroy();
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
        disconnectSession();
        stopSound();
        freeResources();
        clearSessionCertificate();
        
        if(rdpSession) { 
        	appDestroyedPrematurely = true;
        	disconnectSession();
        }
        
        // After a file error, no session, binding or counters were set up, so this cleanup is
        // skipped.
        if(!rdpFileError){
        	TouchPointerView tpView = getTouchPointerView();
            if(tpView != null)
            	tpView.clearTPRunnables();
            FinishCounterIncrements();
            doUnbindService();
            getHandler().removeCallbacks(updateView);
            // clean up all of this!
            dereference();
            // The static launch sources are cleared so a later session does not reuse them.
            // Conf.Connection is kept when the session thread was still running at destroy time.
            Conf.launchFromClickSearch = null;
            if(Conf.Connection != null && !appDestroyedPrematurely) {
            	Conf.Connection = null;
            }
            
            Runtime.getRuntime().runFinalization();
            cleanShutDown = true;
        }
           
    }
    
	/* (non-Javadoc)
	 * @see com.welletro.filebrowserfull.session.AbstractSessionActivity#reconnectSession()
	 */
    @Override
    public void reconnectSession(){ 
    	// Dialog 4 replaces the connecting dialog, because connect skips dialog 6 while
    	// reconnecting, and RDP_CONNECTED clears the flag. disconnect waits for the old session
    	// thread before connect starts a new one.
    	LogWrapper.w("Reconnecting RDP Session.");
    	showDialog(4);
    	setReconnecting(true);
    	setUserCancelled(false);
    	setDisconnecting(false);
    	disconnect();
    	connect();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        // The modifier, Windows and extra key state is reset when the configuration changes,
        // before physical-keyboard detection runs again.
        resetModKeys();
        resetWinKeys();
        resetExtraKeys();
        checkPhysicalKeyboard();	            
        getRdpView().onConfigurationChanged(newConfig);
    }

	@Override
	public boolean createActivity() {
		// Drawing objects are created only when the base setup succeeds.
		if(super.createActivity()) {
			createDrawingObjects();
			return true;
		}
		return false;
	}

	@Override
	public boolean getConnectionData() {
		// Source priority is: click search first, then a cloud id, then a connection file. For a
		// cloud id, automatic entries come from the memory DAO, non-"rdp" cloud types from the
		// cached View connection, and the rest from SQLite. With no source at all, the activity
		// finishes.
		String cloudId 	=  getIntent().getStringExtra("com.welletro.filebrowserfull.cloud.id");
		boolean isAuto	=  getIntent().getBooleanExtra("com.welletro.filebrowserfull.cloud.automatic", false);
		String cloudType = getIntent().getStringExtra("com.welletro.filebrowserfull.cloud.type");
		acceptAllCerts  = getIntent().getBooleanExtra("acceptAllCerts", false);		
		
		
		
		if(Conf.launchFromClickSearch != null) {
			gConnection		= Conf.launchFromClickSearch;
		}
		else if(StringUtils.isNotEmptyOrNull(cloudId)) {
			try {
				if(isAuto) {
					gConnection					= new RdpTypeConnection(RdpDaoFactory.getMemoryDao(RdpSessionActivity.this).getById(cloudId));
				}
				else {
					if(!StringUtils.isEmptyOrNull(cloudType) && !cloudType.equals("rdp")) {
						gConnection				= new RdpTypeConnection(ConnectionManager.getCachedViewConnection());
	            	}
					else {
						gConnection				= new RdpTypeConnection(RdpDaoFactory.getSQLiteDao(RdpSessionActivity.this).getById(cloudId));
					}
				}
				gConnection.toString();
			}
			catch (Exception e) {
				LogWrapper.e("Unable to get " + (isAuto ? "automatic" : "manual") + " RDP connection for session with id: " + cloudId, e);
				finish();
				return false;
			}
		}
		else if (Conf.Connection != null) {
			// Check -- What if the connection file doesn't have an address?
			if(Conf.Connection.getAddress() == null || Conf.Connection.getAddress().trim().equals("")) { 
				rdpFileError = true;
				showDialog(RDP_FILE_ERROR_DIALOG);
				return false;
			}
				
			gConnection	= Conf.Connection.toRdpTypeConnection();
			ConnectionFromFile params = Conf.Connection;
			LogWrapper.i("file params " + params.toString());
			// Each file option maps 0 to setting on and 1 to setting off, and leaves the stored
			// setting alone for any other value. For example, wallpaper 0 calls
			// setWallpaperEnabled(1). The later switches have no default but behave the same way.
			switch(params.getWallpaper())
			{
				case 0:
				{
					LogWrapper.i("Wallpaper settings on");
					settings.setWallpaperEnabled(1);
					break;
				}
				case 1:
				{
					LogWrapper.i("Wallpaper settings off");
					settings.setWallpaperEnabled(0);
					break;
				}
				default:
				{
					LogWrapper.i("Wallpaper settings are being left alone");
					break;
				}
			}
			
			switch(params.getWinDragging())
			{
				case 0:
				{
					settings.setWindowDraggingEnabled(1);
					break;
				}
				case 1:
				{
					settings.setWindowDraggingEnabled(0);
					break;
				}
			}
			
			switch(params.getMenuAnimations())
			{
				case 0:
				{
					settings.setMenuAnimationsEnabled(1);
					break;
				}
				case 1:
				{
					settings.setMenuAnimationsEnabled(0);
					break;
				}
			}
			
			switch(params.getTheming())
			{
				case 0:
				{
					settings.setThemesEnabled(1);
					break;
				}
				case 1:
				{
					settings.setThemesEnabled(0);
					break;
				}
			}
			
			switch(params.getFontsmoothing())
			{
				case 0:
				{
					settings.setHQFontsEnabled(1);
					break;
				}
				case 1:
				{
					settings.setHQFontsEnabled(0);
					break;
				}
			}
		}
		else {
			finish();
			return false;
		}
		
		try {
			/*
			 * Set the Session Resolution
			 */
			if(Conf.Connection != null) {
				// A file's non-zero width or height is used; zero falls back to the screen. For
				// example, a file with width 0 and height 768 gets the screen width with height
				// 768. Other sources test only the width: width 0 means screen size in the full
				// build and 640x480 in the free build.
				setSessionWidth(Conf.Connection.getWidth() != 0 ? Conf.Connection.getWidth() : getScreenWidth());
				setSessionHeight(Conf.Connection.getHeight() != 0 ? Conf.Connection.getHeight() : getScreenHeight());
			}
			else if(!AppUtils.isFree() && gConnection.getResolution().width() == 0) {
				setSessionWidth(getScreenWidth());
				setSessionHeight(getScreenHeight());
			}
			else if(AppUtils.isFree() && gConnection.getResolution().width() == 0) {
				setSessionWidth(640);
				setSessionHeight(480);
			}
			else {
				setSessionWidth(gConnection.getResolution().width());
				setSessionHeight(gConnection.getResolution().height());
			}
			
			// Only the cloud type "view" marks a View connection, and that disables NLA in isNLA.
			viewConnection 	= StringUtils.isEqual(cloudType, "view");
			autoKeyboard 	= (settings.isAutoKeyboardEnabled() != 0);
			setTapSoundOn(settings.isTapSoundEnabled() != 0);
		}
		catch (Exception e) {
			LogWrapper.e("Failed to get connection data.");
			LogWrapper.exception(e);
			return false;
		}
		
		
		
		
		return true;
	}
	
	/**
	 * Will return if NLA should be enabled or not for this session.
	 * 
	 * @return 1 if NLA should be on, 0 otherwise. Note: Returns 0 if the application is the free version or the connection is a View connection.
	 */
	private final int isNLA(){
		// Precedence: free build or View connection gives 0, then a forced retry gives 1, then the
		// NLA value of the click-search connection, the file, or gConnection, in that order. For
		// example, a full build launched from a file with NLA 0 gives 0 until reconnectWithNLA
		// runs.
		return (viewConnection || AppUtils.isFree() ? 0 
				: retryWithNLA ? 1 : ((Conf.launchFromClickSearch != null) ? Conf.launchFromClickSearch.getNla() : (Conf.Connection != null ? Conf.Connection.getNla() : gConnection.getNla()))); 
	}
	
	/**
	 * Called from the session thread's finally block, from onDestroy and from the session thread's
	 * cleanup branches, so it can run several times for one session.
	 */
	private void freeResources() {
		freeGDIRefs();
		freeClientRefs();
		freeSoundRefs();
		freeMocanaRefs();
		freeVChannelRefs();
	}

	 /**
	  * Chooses the same source as getConnectionData. For a file launch, conn is a fresh object, so
	  * non-empty credentials typed into gConnection through the dialogs are copied onto it, along
	  * with the file's working directory and shell.
	  */
	 private void setConnectionOptions(){
		String port;
		int console;
		String address;
		int kblayout;

		 try {
			 /*
			  * whether from file (aux) or from database (connection screen).
			  */
			RdpTypeConnection conn;				
			/*
			 * Check to see if we are getting called from a click search
			 */
			if(Conf.launchFromClickSearch != null) {
				LogWrapper.w("Launch from click search");
				 conn	= Conf.launchFromClickSearch;
			}
			else if(Conf.Connection != null) {
				LogWrapper.w("Launch from Aux?");
				conn	= Conf.Connection.toRdpTypeConnection();
				LogWrapper.i("Language code read was "+Conf.Connection.getKblayout());														
			}
			else {
				conn				= gConnection;
			}
			
			if(Conf.Connection != null && gConnection != null) {
				// ONLY USE THE PASSWORD and USER from an aux connection if it is not null
				if(!StringUtils.isEmptyOrNull(gConnection.getPassword())) {
					conn.setPassword(gConnection.getPassword());
				}
				if(!StringUtils.isEmptyOrNull(gConnection.getUser())) {
					conn.setUser(gConnection.getUser());
				}
				if(!StringUtils.isEmptyOrNull(gConnection.getDomain())) {
					conn.setDomain(gConnection.getDomain());
				}
				if(!StringUtils.isEmptyOrNull(Conf.Connection.getWorkingDir())) {
					conn.setWorkingDir(Conf.Connection.getWorkingDir());
				}
				if(!StringUtils.isEmptyOrNull(Conf.Connection.getAlternateShell())) {
					conn.setAlternateShell(Conf.Connection.getAlternateShell());
				}
			}
			
			address 		= (conn.isAutomatic() ? "127.0.0.1" : conn.getAddress()) + ":" + (conn.isAutomatic() ? "" + JingleWrapper.getCurrentPort() : conn.getPort());    
			port 			= conn.isAutomatic() ? "" + JingleWrapper.getCurrentPort() : conn.getPort();
			LogWrapper.i("Setting Port as: " +  port);
			kblayout 		= conn.getKblayout();
			setLocale(conn.getKblayout());
			console			= conn.getConsole();				

		    if (conn.isAutomatic()) {
					LogWrapper.i("address: " + conn.getAddress() + ", mac address: " + conn.getMACAddress() + ", name: " + conn.getName() + ", port: " + conn.getPort() );
					// Integer.parseInt throws on a non-numeric port. The catch below then logs it,
					// and the remaining options are not sent.
					JingleWrapper.getInstance().setConnectionInfo(conn.getAddress(), conn.getMACAddress(), conn.getName(),
						0, Integer.parseInt(conn.getPort()) , conn.getPort(), 0);
			}
			
			LogWrapper.i("Setting params with " + conn.toString());
			// A -1 from native code finishes the activity.
			if(setRDPParams(address, conn.getUser(), conn.getPassword(), conn.getDomain(), conn.getWorkingDir(), conn.getAlternateShell()) == -1) {
				finish();
			}
			
			/*
			 * If a Remote Gateway is specified, that information needs to be sent as well.
			 */
			if(StringUtils.isNotEmptyOrNull(conn.getRdgwHost())) {
				LogWrapper.i("Setting RD Gateway information: " +
						"{ host:" + conn.getRdgwHost() + ", user:" + conn.getRdgwUsername() + ", domain:" + conn.getRdgwDomain() + " }");
				setRDGatewayParams(conn.getRdgwHost(), conn.getRdgwUsername(), conn.getRdgwPassword(), conn.getRdgwDomain());
			}
			
			// The settings values pass through as ints, so non-zero counts as enabled.
			setOptions(getSessionWidth(), getSessionHeight(), console, settings.isAutoKeyboardEnabled(), kblayout);
			setExperience(settings.isWallpaperEnabled(), settings.isWindowDraggingEnabled(), settings.isMenuAnimationsEnabled(), settings.isThemesEnabled(), settings.isHQFontsEnabled());
			
		} 
		catch (Exception e) {
			LogWrapper.e("Failed to set connection options.");
			LogWrapper.exception(e);
		}
	 }

	@Override
	public void connect(){		
		/*
		 * Set all of the values for the RDP session.
		 */
		if(!verifyConnectionData()) {
			LogWrapper.w("Verification failed.");
			return;
		}
		
		setConnectionOptions();
			
		/*
		 * Show a dialog to let the user now we are working in the background
		 */
		
		if(!isReconnecting())
			showDialog(6);
		
		final ConnectivityManager connectivity	= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo mobile			= connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		final NetworkInfo wifi				= connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		final NetworkInfo wimax				= connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		
		// Connection type codes: 3 WiMAX, 1 WiFi, 2 mobile, 0 other
		if(wimax != null && wimax.isConnectedOrConnecting())
			setConnectionType(3);
		else if(wifi != null && wifi.isConnectedOrConnecting()) 
			setConnectionType(1);
		else if(mobile != null && mobile.isConnectedOrConnecting()) 
			setConnectionType(2);
		else
			setConnectionType(0);
		
		if( Conf.Connection != null)
		{
			// The file's sound value maps 0→3, 1→4 and 2→0. Any other value, or a non-file launch,
			// uses the stored "Sound Quality" value.
			int audio = Conf.Connection.getSound();
			switch(audio)
			{
			case 0:
				setAudioQuality(3);
				break;
			case 1:
				setAudioQuality(4);
				break;
			case 2:
				setAudioQuality(0);
				break;
			default:
				setAudioQuality(CommonDb.getKeyValueInt(getApplicationContext(), "Sound Quality"));
				break;
			}
		}
		else
			setAudioQuality(CommonDb.getKeyValueInt(getApplicationContext(), "Sound Quality"));
		// Start the RDP Session
		rdpThread = new Thread(new RDP(), "RDP");
		rdpThread.setDaemon(true);
		rdpThread.start();
      
	}
	
	/**
	 * Tears down a live session and counts the disconnect with the same View/automatic/direct
	 * split as FinishCounterIncrements. The disconnecting flag is set only for the duration of the
	 * call.
	 */
	private void nlaCredDisconnect(){
		setDisconnecting(true);
		stopSound();
		if(rdpSession)
			disconnectSession();
		if (viewConnection)
			Counters.increment("view.connections.disconnect");
		else if (gConnection != null && gConnection.isAutomatic())
			Counters.increment("rdp.connections.disconnect.nat");
		else
			Counters.increment("rdp.connections.disconnect.direct");
		setDisconnecting(false);
	}
	
	/**
	 * Does not end the session itself. It stops audio and then blocks until the session thread
	 * finishes. A failed join is logged and retried, so the method returns only after the thread
	 * has ended.
	 */
	private void disconnect() {
		
		int joinRDP = 1;
		stopSound();
		
		if(rdpThread != null)
			while(joinRDP == 1) {
				try {
					rdpThread.join();
					joinRDP	= 0;
				} 
				catch (Exception e) {
					LogWrapper.e("Failed to join rdp thread.");
					LogWrapper.exception(e);
				}
			}
	}
	
	/**
	 * Counter category: View connections first, then automatic connections as "nat", everything
	 * else as "direct". It mirrors the connect counters in connectionStatus.
	 */
	public void FinishCounterIncrements(){
		if (viewConnection)
			Counters.increment("view.connections.disconnect");
		else if (gConnection != null && gConnection.isAutomatic())
			Counters.increment("rdp.connections.disconnect.nat");
		else
			Counters.increment("rdp.connections.disconnect.direct");
	}
	
	@Override
	public void dereference() {
		super.dereference();
	}
	
	@Override
	public void resetModKeys() {
		  // A Shift release also resets the Windows keys. The extra keys are reset only when Alt,
		  // Ctrl or Win was released, because Shift does not set modifierKeyUsed.
		  boolean modifierKeyUsed = false;
		  
		  // Release the modifiers that are still held down (action 1 = key up)
		  if(is_L_AltKey ()) {
			  modifierKeyUsed = true;
			  handleScancode(1, 56);
		  }
		if(is_L_CtrlKey()) {
			modifierKeyUsed = true;
		  	handleScancode(1, 29);
		  } 
		  if(is_L_WinKey()) {
			  modifierKeyUsed = true;
			  handleScancode(1, 57435);
		  }
		  if(is_L_ShiftKey()){
		    	handleScancode(1, 42);
		    	resetWinKeys();
		  }
		  
		  if(modifierKeyUsed)
			  resetExtraKeys();
	}
	
	@Override
	public void handleMetaKey(int action) {
		// Sends Ctrl + Escape: press Ctrl, type Escape, release Ctrl
		if(action == 0) {
			// Only action 0 does anything, so the whole sequence is sent on key-down and the
			// matching key-up is ignored.
			handleScancode(0, 57373);
			KeyboardPressed pressed = charRemap(65307);
			pressed.handleKeyPressed(this);
			handleScancode(1, 57373);
		}
	}
	
	@Override
	public SessionInputConnection onCreateInputConnection(SessionDrawingView view, EditorInfo outAttrs) {
		return new RdpSessionInputConnection(this, view, false);
	}
	
	@Override
	public void handleScancode(int action, int code) {
		processScancode(action, code);
	}
	
	
	@Override
	public void handleScroll(int direction, int x, int y) {
		// x and y are ignored. The direction travels in the position argument with flag 4, and the
		// y position is 0.
		processTouch(4, direction, 0, settings.isSwapMouseButtonsEnabled());
	}
	
	/**
	 * The native drawing fields set before the call are applied to the shared bitmap, and the
	 * affected area is added to dirty. The bitmap lock and the dirty lock are taken one after the
	 * other, never together.
	 */
	public final void gdi_data()
	{
		switch(function)
		{
			case GDI_BITMAP:
			{
				synchronized (getBitmapLock()) {
					try{
						// The copy is clipped to the bitmap while the stride stays as width, so
						// source rows still line up. For example, on a 480-high bitmap, top 470
						// with height 20 copies only 10 rows. dirty still uses the unclipped
						// bounds.
						if((top + height) > getBitmap().getHeight())
							height = getBitmap().getHeight() - top;
						if((left + pxwidth) > getBitmap().getWidth())
							pxwidth = getBitmap().getWidth() - left;
						
						getBitmap().setPixels(colors, 0, width, left, top, pxwidth, height);
					}
					catch(IllegalArgumentException e){
						LogWrapper.exception(e);
					}
					catch(Exception e){
						LogWrapper.exception(e);
					}
				}
				
				synchronized(dirtyLock){
					dirty.union(left, top, right+1, bottom+1);
				}
				break;
				}
			case GDI_SCRBLT:
			{
				synchronized (getBitmapLock()) {
					// No clipping is done here, and both the source and the destination areas are
					// marked dirty.
					copyRect(srcx, srcy, dstx, dsty, width, height);
				}
				synchronized(dirtyLock){
					dirty.union(srcx, srcy, srcx + width, srcy + height);
					dirty.union(dstx, dsty, dstx + width, dsty + height);
				}
				break;
			}
			case GDI_RECT:
			{
				synchronized (getBitmapLock()) {
					// right and bottom are clipped to the bitmap and treated as exclusive in the
					// loops. Pixels at negative coordinates throw and are skipped silently.
					if(right > getBitmap().getWidth())
						right = getBitmap().getWidth();
					if(bottom > getBitmap().getHeight())
						bottom = getBitmap().getHeight();
					
					for(int x = left; x < right; x++) {
					for(int y = top; y < bottom; y++) {
						try{
							getBitmap().setPixel(x, y, color);
						}
						catch(IllegalArgumentException e){
							// do not log
						}
					}}
					LogWrapper.i("GDI_RECT l " + left + " t " + top + " r " + right + " b " + bottom + " red " + Color.red(color) + " green " + Color.green(color) + " blue " + Color.blue(color));
				}
		
				synchronized(dirtyLock){
					dirty.union(left, top, right+1, bottom+1);
				}
				break;
				}
			case GDI_LINETO:
			{
				synchronized (getBitmapLock()) {
					// The shared paint's colour is changed under the bitmap lock, so other users
					// of getPaint see this colour afterwards.
					getPaint().setColor(color);
					canvas.drawLine(left, top, right, bottom, getPaint());
				}
				
				synchronized(dirtyLock){
					dirty.union(left, top, right+1, bottom+1);
				}
				break;
			}
		} 
		
	}
	
	public final void connectionStatus(int status){
		
		// Statuses are ignored unless SessionOn is set. While sslCertError is set, the error cases
		// post nothing.
		if(SessionOn) {

			LogWrapper.i("RDP connection status : " + status);
			switch(status) {
			case RDP_CONNECTED:
				{
					setReconnecting(false);
					// The update loop starts, and the touch pointer appears on tablets or when the
					// configuration forces it.
					getHandler().post(startUpdateLoop);
					
					onRenderStart();
					if(DeviceUtils.isTablet() || Conf.SHOW_TOUCH_POINTER)
						getHandler().post(showTP);
					
					if (viewConnection)
						Counters.increment("view.connections.connect");
					else if (gConnection != null && gConnection.isAutomatic())
						Counters.increment("rdp.connections.connect.nat");
					else
						Counters.increment("rdp.connections.connect.direct");
					if (AppUtils.isAndroidMarket())
						AppUtils.incrementAppRate(getApplicationContext());
					
					break;
				}
			case RDP_DISCONNECTED:
				{
					if(!sslCertError) {
						getHandler().removeCallbacks(updateView);
						getHandler().removeCallbacks(clearZoomControls);
						if(!isUserCancelled())
							getHandler().post(showRDPDisconnect);
					}
					
					break;
				}
			case RDP_ERR_CONNECTION:
			{
				if(!sslCertError) {
					if(!(isDisconnecting() || isUserCancelled())) {
						// Relies on ERR_AUTH_FAILED having arrived before this status. In that
						// case the failure becomes a gateway credentials prompt instead of the
						// generic error.
						if(gatewayAuthenticationFailed)
							getHandler().post(invalidCredentials);
						else {
							dialogMessage = R.string.rdp_err_connection_fail;
							getHandler().post(closeOnFailedConnect);
						}
					}
				}
				else
					LogWrapper.i("There was an SSL Certifiate error, ignoring connection status update.");
				break;
			}
			case RDP_ERR_NLA_REQ:
			{
				if(!sslCertError) {
					dialogMessage = R.string.rdp_err_nla_req;
					
					/* Free Users cannot utilize NLA, if we encounter this in the free version, just disconnect */
					if(AppUtils.isFree()) {
						// The free build cannot retry with NLA and closes with its own message.
						// The full build restarts the session with NLA forced on.
						dialogMessage = R.string.rdp_err_nla_req_free;
						getHandler().post(closeOnFailedConnect);
					}
					else {
						LogWrapper.i("Reconnecting with NLA");
						getHandler().post(reconnectWithNLA);
						
					}
				}
				break;
			}
			case RDP_ERR_RES_INIT:
			{
				if(!sslCertError) {
					dialogMessage = R.string.rdp_err_res_init_fail;
					getHandler().post(closeOnFailedConnect);
				}
				break;
			}
			case RDP_ERR_WINDOW_INIT:
			{
				if(!sslCertError) {
					dialogMessage = R.string.rdp_err_window_init_fail;
					getHandler().post(closeOnFailedConnect);
				}
				break;
			}
			case ERR_AUTH_FAILED:
                // Only records the flag. The RDP_ERR_CONNECTION that follows decides which dialog
                // appears.
                gatewayAuthenticationFailed = true;
                break;
			case ETIMEDOUT:
				LogWrapper.w("Session timed out!");
			    // If the connection times out post a quick error message
			    if(!sslCertError) {
			        // A timeout reuses the resource-initialisation error message.
			        dialogMessage = R.string.rdp_err_res_init_fail;
			        getHandler().post(closeOnFailedConnect);
			    }
				break;
			}
		}
	}
		
	/**
	 * show is not read. The call acts only when auto keyboard is enabled: it marks the soft
	 * keyboard as down and forwards the event to keyboardManager.
	 */
	public final void updateKeyboard(boolean show){
		if(settings.isAutoKeyboardEnabled() != 0){
			softKeyboardUp = false;
			keyboardManager.serverEvent();
		}
	}
	
	/**
	 * Runs on the session thread and blocks on NLALOCK until signal notifies it. It returns the
	 * NLA_CANCELED value that signal set: 0 to go on, -1 to abandon. While disconnecting or
	 * finishing, it returns at once with the current value.
	 */
	public final int showCredsBox(){
		if(isDisconnecting() || isFinishing())
			return NLA_CANCELED;
		
		dismissDialogSafely(lastDisplayedDialog);
		getHandler().post(readCredentials);
		
		synchronized(NLALOCK){
			try {
				LogWrapper.i("Waiting for NLA credentials.");
				NLALOCK.wait();
				LogWrapper.i("Proceeding with NLA for RDP Session.");
			} 
			catch (final InterruptedException e) {
				LogWrapper.e("InterruptedException caught.", e);
			}
			catch (Exception e) {
				LogWrapper.e("Unhandled exception occured.", e);
			}
		}
		return NLA_CANCELED;
	}
	
	/**
	 * bits 16 selects 16-bit PCM and anything else 8-bit; channel 1 selects mono and anything else
	 * stereo. The buffer is 32768 bytes, and AudioCoding is not used. The old track is stopped and
	 * released before the new one is built.
	 */
	public final void changeAudioQuality(int hz, int channel, int bits, int AudioCoding) {
		final int PCM_BITS 		= bits == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
		final int PCM_CHANNEL 	= channel == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		
		try {	
			
			stopSound();
			mAudioTrack	= new AudioTrack(AudioManager.STREAM_MUSIC, hz, PCM_CHANNEL, PCM_BITS, 32768, AudioTrack.MODE_STREAM);
			if(DeviceUtils.isCius())
				mAudioTrack.setStereoVolume(DeviceUtils.getAudioAttenuation(), DeviceUtils.getAudioAttenuation());
			mAudioTrack.play();
		}
		catch(Exception e) {
			LogWrapper.e("Failed to change audio quality.");
			LogWrapper.exception(e);
			if(mAudioTrack != null)
				mAudioTrack.release();
		}
	}
	
	public final void playSound(byte[] data, int count) {
		try {
			if(mAudioTrack != null) {
				// In streaming mode this write blocks until the track accepts the data. Data that
				// arrives while no track exists is dropped.
				mAudioTrack.write(data, 0, count);
			}
		}
		catch(Exception e) {
			LogWrapper.e("Failed to play sound data.");
			LogWrapper.exception(e);
		}
	}
	
	public final void setAudioLevel(int level) {
		try {
			// The same level goes to both channels.
			if(mAudioTrack != null) 
				mAudioTrack.setStereoVolume(level, level);
		}
		catch(Exception e) {
			LogWrapper.e("Failed to set audio level.");
			LogWrapper.exception(e);
		}
	}
	
	/**
	 * Nulling the field makes repeated calls do nothing, and it makes playSound and setAudioLevel
	 * skip audio until changeAudioQuality creates a new track.
	 */
	public void stopSound() {
		try {
			if(mAudioTrack != null) {
				mAudioTrack.stop();
				mAudioTrack.release();
				mAudioTrack = null;
			}
		}
		catch (Exception e) {
			LogWrapper.e("Failed to stop sound.");
			LogWrapper.exception(e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
		menu.add(0, MENU_ITEM_TOUCHPOINTER, 0, R.string.menu_touchpointer).setIcon(R.drawable.menu_tp);
		menu.add(0, MENU_ITEM_KEYBOARD, 0, R.string.menu_keyboard).setIcon(R.drawable.menu_kbg);
		menu.add(0, MENU_ITEM_WINDOWS_KEYS, 0, R.string.menu_winkeys).setIcon(R.drawable.menu_fk);
		menu.add(0, MENU_ITEM_DISCONNECT, 0, R.string.menu_disconnect).setIcon(R.drawable.menu_close);
		    
		 return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		// Items that applyMenuChoice does not recognise fall through to the base class.
		return (applyMenuChoice(item) || super.onOptionsItemSelected(item));
	}
	
	private boolean applyMenuChoice(final MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
		    case MENU_ITEM_TOUCHPOINTER:
		    {
		    	// Toggles the touch pointer with a fade. It is repositioned before it is shown.
		    	if(getTouchPointerView().getVisibility() == View.VISIBLE) {
		    		getTouchPointerView().startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		    		getTouchPointerView().setVisibility(View.GONE);
		    	}
		    	else {
		    		getTouchPointerView().position();
		    		getTouchPointerView().startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		    		getTouchPointerView().setVisibility(View.VISIBLE);
		    	}
	    		return true;
		    }
		    case MENU_ITEM_KEYBOARD:
	    	{
		    	keyboardManager.keyboardEvent();
		    	return true;
		    }
		    case MENU_ITEM_WINDOWS_KEYS:
		    {
		    	keyboardManager.funkeyEvent();
	    		return true;
		    }
		    case MENU_ITEM_DISCONNECT:
		    {
		    	// Ignored while a disconnect is already under way, so the 1-second teardown is
		    	// never scheduled twice.
		    	if(!isDisconnecting())
					userDisconnected();
		    	return true;
		    }
		    default:
		    {
		    	return false;
		    }
    	}
	}
	 
	 /* (non-Javadoc)
	  * @see android.app.Activity#onCreateDialog(int)
	  */
	 @Override
	 protected Dialog onCreateDialog(final int id) {
		 Dialog dialog;
		 // The previous dialog is dismissed and the new id recorded before building. The posted
		 // Runnables use lastDisplayedDialog to close whatever is on screen.
		 dismissDialogSafely(lastDisplayedDialog);
		 lastDisplayedDialog	= id;
	        switch (id) {
	            // Id 16 and NLA_PROMPT build the same NLA credentials dialog, prefilled from
	            // gConnection.
	            case 16:
	            case NLA_PROMPT:
	            	dialog = new CredentialsDialog(this, 
	            			R.string.nla_creds_req, 
	            			gConnection.getUser(), 
	            			gConnection.getPassword(), 
	            			gConnection.getDomain(), 
	            			ConnectionType.NLA, 
	            			this);
	            	break;
	            // The gateway-rejected case reuses the gateway dialog type with a different
	            // message, so signal treats both cases the same way.
	            case ERR_AUTH_FAILED: 
                    dialog = new CredentialsDialog(this, 
                            R.string.invalid_gateway_credentials, 
                            gConnection.getRdgwUsername(), 
                            gConnection.getRdgwPassword(), 
                            gConnection.getRdgwDomain(), 
                            ConnectionType.GATEWAY, 
                            this);
                    break;
	            case RDP_DISCONNECTING_DIALOG:{
	            	ProgressDialog prog = new ProgressDialog(this);
	            	prog.setMessage(getResources().getText(R.string.disconnecting_please_wait));
	        		prog.setIndeterminate(true);
	        		prog.setCancelable(true);
	        		prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        			public void onCancel(final DialogInterface arg0) {
	        				arg0.dismiss();
	        				finish();
	        			}
	        		});
	        		prog.setCanceledOnTouchOutside(false);
	        		dialog = prog;
	        		break;
	            }
	            case 8:
	            	SSLCertificateDialog certDialog = new SSLCertificateDialog(this, getCertificate());
	            	certDialog.setOnCancelListener(cancelListener);
	            	certDialog.setNegativeButton(R.string.cancel, clickListener);
	            	certDialog.setPositiveButton(R.string.ssl_accept_cert, clickListener);
	            	dialog = certDialog.create();
	            	break;
	            case 6:{
	            	ProgressDialog prog = new ProgressDialog(this);
	            	prog.setMessage(getResources().getText(R.string.connecting));
	        		prog.setIndeterminate(true);
	        		prog.setCancelable(true);
	        		prog.setCanceledOnTouchOutside(false);
	        		prog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							// The cancelled and disconnecting flags are set before teardown, so
							// the status callbacks and the session thread treat the end as
							// user-initiated. The isDisconnecting check prevents a second
							// teardown.
							setUserCancelled(true);
							if(!isDisconnecting()) {
								setDisconnecting(true);
								getHandler().post(stopRdpProgressDialog);
								disconnectSession();
								showDialog(RDP_DISCONNECTING_DIALOG);
							}
						}
	            	});

	    			dialog = prog;
	    			break;
	            }
	            case RDP_FILE_ERROR_DIALOG:{
	            	AlertDialog.Builder build = new AlertDialog.Builder(this);
	            	build.setTitle(R.string.rdp_file_error_title).setIcon(AppUtils.getIcon()).setCancelable(false);
	            	build.setMessage(getResources().getText(R.string.rpdfile_load_error));
	            	build.setCancelable(false);
    				build.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener(){
    					public void onClick(DialogInterface dialog, int whichButton) {
    						clearSessionCertificate();
    						Conf.Connection = null;
    						// The file is dropped and RESULT_FIRST_USER is returned to the caller
    						// before the activity closes.
    						setResult(RESULT_FIRST_USER);
    						finish();
							return;
    					}
    				});
    				build.setOnCancelListener(new DialogInterface.OnCancelListener(){
    					public void onCancel(DialogInterface dialog) {
							finish();
    					}
    				});
    				dialog = build.create();
    				break;
	            }
	            case CONNECT_ERROR_DIALOG:
	            {
	            	// The message is whatever connectionStatus last stored in dialogMessage.
	            	StaticMessageDialog d = new StaticMessageDialog(this, R.string.connection_failed, dialogMessage);
	    			d.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
	    			});
	    			d.setCancelable(true);
	    			d.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(final DialogInterface arg0) 
						{
							arg0.dismiss();
							finish();
						}
						
					});
	    			dialog = d;
	    			break;
	            }
	            case RDP_PROMPT: {
	                dialog = new CredentialsDialog(this, 
	                        R.string.rdp_creds_req, 
	                        gConnection.getUser(), 
	                        gConnection.getPassword(), 
	                        gConnection.getDomain(), 
	                        ConnectionType.RDP, 
	                        this);
	                break;
	            }
                case RDGW_PROMPT: {
                    dialog = new CredentialsDialog(this, 
                            R.string.rdgw_creds_req, 
                            gConnection.getRdgwUsername(), 
                            gConnection.getRdgwPassword(), 
                            gConnection.getRdgwDomain(), 
                            ConnectionType.GATEWAY, 
                            this);
                    break;
                }
	            default:
	            	dialog = super.onCreateDialog(id);
	        }
	        return dialog;
	 }
	
	@Override
	public int[] getColors() {
		// Accessors for the colour buffer, locks, dirty rectangle and canvas that gdi_data draws
		// with; the drawing objects are installed through the setters.
		return colors;
	}
	
	@Override
	public Object getDirtyLock() {
		return dirtyLock;
	}
	
	@Override
	public void setColors(int[] colors) {
		this.colors = colors;
	}
	
	@Override
	public void setDirtyLock(Object obj) {
		this.dirtyLock = obj;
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
		this.canvas = canvas;
	}
	
	@Override
	public Bitmap.Config getBitmapType() {
		// 16-bit RGB_565 bitmaps are requested.
		return Bitmap.Config.RGB_565; // default for BPP 16
	}
	
	/*
	 * File redirection Calls handled
	 */
	private final int addDirectoryIntoRedirectionMap(String path) {
		// Negative values reject the path: -2 regular file, -3 hidden, -4 unreadable directory, -5
		// not writable. Otherwise the directory is stored under the next handle, which is
		// returned: 0 for the first, 1 for the second. A path that does not exist passes the first
		// three checks and fails with -5.
		File file = new File(path);
		if(file.isFile())
			return -2;
		if(file.isHidden())
			return -3;
		if(file.isDirectory() && !(file.canRead()))
			return -4;
		if(!(file.canWrite()))
			return -5;
		fileMap.put(currentFD,file);
		int temp = currentFD;
		currentFD = new Integer(currentFD+1);
		return temp;
	}
	
	private final String getRootRedirectionDirectory() {
		
		/* Always return null on the free version */
		if(AppUtils.isFree() || AppUtils.isFileBrowserProduct())
			return null;
		
		if((gConnection != null) && (gConnection.getFileRedirection() == 0)) {
			LogWrapper.i("File redirection is disabled.");
			return null;
		}
		
		if(DeviceUtils.isSDCardAvailable()) {
			LogWrapper.i("File redirection is enabled.");
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			return getApplicationContext().getFilesDir().getAbsolutePath();
		}
	}
	
	/**
	 * This helper and the ones after it turn File results into ints for the caller: 1 for success
	 * or true, 0 otherwise.
	 */
	private final int deleteFileForRedirection(String filePath) {
		File f = new File(filePath);
		if(!f.delete()) {
			return 0;
		}
		return 1;
	}
	
	private final int mkdir(String filePath) {
		File f = new File(filePath);
		// File.mkdir creates only the last path component, so a missing parent gives 0.
		if(!f.mkdir())
			return 0;
		return 1;
	}
	
	private final int canRead(String filePath) {
		File f = new File(filePath);
		if(!f.canRead())
			return 0;
		return 1;
	}
	
	private final int canWrite(String filePath) {
		File f = new File(filePath);
		if(!f.canWrite())
			return 0;
		return 1;
	}
	
	private final int isHidden(String filePath) {
		File f = new File(filePath);
		if(!f.isHidden())
			return 0;
		return 1;
	}
	
	private final long getLastModified(String filePath) {
		File f = new File(filePath);
		// File.lastModified and File.length both return 0 for a missing file, so 0 does not
		// distinguish "missing" from "empty" or "epoch".
		return f.lastModified();
	}
	
	private final long getRedirectionFileSize(String filePath) {
		File f = new File(filePath);
		return f.length();
	}
	
	private final int getFileInfo(String filePath) {
		File f = new File(filePath);
		// Order matters. Visible, readable and writable directories and files are classified
		// first, then hidden entries. An existing, visible but read-only entry falls through to
		// FILEDOESNOTEXIT.
		if(!f.exists())
			return Conf.FILEDOESNOTEXIT;
		else if(f.isDirectory() && f.canRead() && f.canWrite() && !f.isHidden())
			return Conf.FILEDIRECTORY;
		else if(f.isFile() && f.canRead() && f.canWrite() && !f.isHidden())
			return Conf.FILE;
		else if(f.isHidden())
			return Conf.FILEHIDDEN;
		return Conf.FILEDOESNOTEXIT;
	}
	
	/**
	 * Hides the touch pointer, asks native code to end the session, and finishes the activity.
	 * onDestroy calls it again, so repeated calls happen.
	 */
	public void disconnectSession(){
		getHandler().post(hideTP);
		rdpQuickDisconnect();
		finish();
	}
	
	public final void launchVideoBoost(int portNumber, int FD) {
		LogWrapper.i(" recieved : port number: " + portNumber + " socked id: " +  FD);
		// The port and socket descriptor are passed as extras to an intent whose action is the
		// VideoActivity class name.
		Intent videoBoost = new Intent(VideoActivity.class.getName());
		videoBoost.putExtra("video_boost_sockfd", FD);
		videoBoost.putExtra("video_boost_rdp", portNumber);
		startActivity(videoBoost);
	}
	
	public final int isHttpStreamingCapable(){
		// Returns 1 only when the device type is 0.
		return (Conf.ANDROID_DEVICE_TYPE == 0 ? 1 : 0);
	}

	@Override
	public boolean isConnectionAutomatic() {
		return (gConnection == null ? false : gConnection.isAutomatic());
	}

	/**
	 * These return block counts and the block size as ints. Byte totals come from multiplying
	 * them, for example free bytes = getAvailableBlocks × getBlockSize.
	 */
	public int getBlockSize(String path) {
		StatFs fs = new StatFs(path);
		return fs.getBlockSize();	
	}
	
	public int getBlockCount(String path) {
		StatFs fs = new StatFs(path);
		return fs.getBlockCount();	
	}
	
	public int getAvailableBlocks(String path) {
		StatFs fs = new StatFs(path);
		return fs.getAvailableBlocks();	
	}
	
	public int getFreeBlocks(String path) {
		StatFs fs = new StatFs(path);
		return fs.getFreeBlocks();	
	}

    /**
     * Checks the connection data to determine if we have all information available to make an RDP and RD
     * Gateway connection.
     * @return
     *  True if the necessary information is available to proceed with a connection. False otherwise.
     */
    private boolean verifyConnectionData() {
    	LogWrapper.i("Checking connection data.");
    	/* Without a connection there is nothing to connect with */
        if(gConnection != null) {
            // Without a gateway, both credential sets count as present and no prompt is posted.
            // With a gateway, the RDP prompt takes precedence over the gateway prompt. For
            // example, with a gateway host set, "use RDP credentials" on, and an empty RDP
            // password, only rdpPrompt is posted.
            boolean missingRdpCredentials    = true;
            boolean missingRdgwCredentials   = true;
            
            /*
             * Credentials are only checked when a gateway is configured.
             * If RDP credentials are used for the gateway, the gateway credentials are not required.
             */
            if(hasGateway()) {
            	/* RD Gateway is configured */
            	if(gConnection.isUsingRdpCredentials()) {
            		/* Using the same credentials for RDP and RDGW so it doesn't matter */
            		LogWrapper.w("The user is missing Gateway credentials but checked to use RDP credentials.");
            		missingRdgwCredentials = false;
            	}
            	else {
            		if(!missingGatewayCredentials())
                		missingRdgwCredentials = false;
            	}
            	
            	if(!missingRdpCredentials())
            		missingRdpCredentials = false;
            }
            else {
            	missingRdgwCredentials = false;
            	missingRdpCredentials = false;
            }
            
            if(missingRdpCredentials) {
                LogWrapper.w("Missing credentials for RDP.");
            	getHandler().post(rdpPrompt);
            	return false;
            }
            
            if(missingRdgwCredentials) {
                LogWrapper.w("Missing credentials for gateway.");
            	getHandler().post(rdgwPrompt);
            	return false;
            }
            
            return true;
        }
        
    	return false;
    }
    
    /* Can we assume the user has a RD Gateway configured?  */
    private boolean hasGateway() {
    	return !StringUtils.isEmptyOrNull(gConnection.getRdgwHost()); 
    }
    
    /* Does the user have RD Gateway credentials? */
    private boolean missingGatewayCredentials() {
        return StringUtils.isEmptyOrNull(gConnection.getRdgwUsername(), gConnection.getRdgwPassword()); 
    }
    
    /* Does the user have RDP credentials? */
    private boolean missingRdpCredentials() {
        return StringUtils.isEmptyOrNull(gConnection.getUser(), gConnection.getPassword());
    }

	/**
     * @see getGatewayState()
     */
    public String getUsername() {
        // A gateway state of 0 returns the upper-cased gateway username; any other state returns
        // the RDP user. getPassword and getDomain follow the same split without changing case.
        switch(getGatewayState()) {
            case 0:
                LogWrapper.e("Returning RD Gateway username: " + gConnection.getRdgwUsername());
                return gConnection.getRdgwUsername().toUpperCase();
            default:
                return gConnection.getUser();
        }
    }
    
    /**
     * The bytes are decoded as UTF-16LE, upper-cased with the default locale and re-encoded, so
     * "ab" comes back as the bytes of "AB". If the charset is unavailable, an empty array is
     * returned.
     */
    public byte[] getUppercaseBytes(byte[] utf16leBytes) {
    	byte[] empty = new byte[] {};
		try {
			String utf16 = new String(utf16leBytes, "UTF-16LE");
			return utf16.toUpperCase().getBytes("UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			LogWrapper.e("Unable to get UTF-16LE encoded byte array.", e);
		}
		return empty;
    }
    
    /**
     * @see getGatewayState()
     */
    public String getPassword() {
        switch(getGatewayState()) {
            case 0:
                LogWrapper.e("Returning RD Gateway password.");
                return gConnection.getRdgwPassword();
            default:
                return gConnection.getPassword();
        }
    }
    
    public String getDomain() {
		switch(getGatewayState()) {
            case 0:
                LogWrapper.e("Returning RD Gateway domain: " + gConnection.getRdgwDomain());
                return gConnection.getRdgwDomain();
            default:
		        return gConnection.getDomain();
		}
    }
   
    @Override
    public void setUserInput(ConnectionType type, JSONObject data) {
        /* Reset our output data */
        String username = null;
        String password = null;
        String domain   = null;
        
        // JSONObject.getString throws on a missing key, which leaves the later values null. For
        // example, if "password" is missing, the username is still stored while the password and
        // domain are written as null.
        try {
            username = data.getString("username");
            password = data.getString("password");
            domain   = data.getString("domain");
            
        } catch (JSONException e) {
            LogWrapper.e("Failed to parse user input from credentials dialog.", e);
        }
        
        /* Determine how we should action upon this input */
        switch(type) {
            case NLA:
            case RDP:
                LogWrapper.i("The RDP session is being set : "+ username + ", " + domain );
                gConnection.setUser(username);
                gConnection.setPassword(password);
                gConnection.setDomain(domain);
                break;
            case GATEWAY:
                LogWrapper.i("The Gateway session is being set : "+ username + ", " + domain );
                gConnection.setRdgwUsername(username);
                gConnection.setRdgwPassword(password);
                gConnection.setRdgwDomain(domain);
                break;
            default:
                LogWrapper.e("Unhandled credential dialog type " + type);
                break;
        }
    }
    
    @Override
    public void signal(ConnectionType type, int button) { 
        /*
         * Based on the credential type and the button clicked we can determine 
         * the next course of action.
         */
        if(type == ConnectionType.NLA) {
            switch(button){
	            case Dialog.BUTTON_POSITIVE:
					nla_message_supresser = false;
					NLA_CANCELED = 0;
					showDialog(6);
					synchronized(NLALOCK){
						NLALOCK.notify();
					}
					break;
				default:
					nla_message_supresser = false;
					setDisconnecting(true);
					setUserCancelled(true);
					NLA_CANCELED = -1;
					
					synchronized(NLALOCK){
						NLALOCK.notify();
					}
					finish();
					break;
            }
        }
        else {
            // For RDP and gateway prompts, positive clears the gateway failure and connects again,
            // which re-verifies the credentials. Any other button abandons the session.
            switch(button) {
                case Dialog.BUTTON_POSITIVE:
                    this.gatewayAuthenticationFailed = false;
                    connect();
                    break;
                default:
                    setDisconnecting(true);
                    setUserCancelled(true);
                    finish();
                    break;
            }
        }
    }
    
	
	public native int getGatewayState();
	
	
	/*
	 * Native JNI calls. The names must match the native bindings.
	 */
	public native byte[] getUser_2();
	public native int isNLAConnection();
	public native int resetCreds();
	@Override
	public native void processTouch(int flags, int x, int y, int canSwap);
	public native void processScancode(int flags, int keyCode);
	public native void rdpQuickDisconnect();
	public native int cacheClient();
	public native int cacheVChannel();
	public native void freeVChannelRefs();
	public native int cacheSound();
	public native int cacheGDI();
	public native void freeClientRefs();
	public native int startRDP();
	@Override
	public native void processUnicode(int flags, int keyCode);
	public native void turnAudioOff();
	public native int isDrawing();
	public native void freeGDIRefs();
	public native void freeSoundRefs();
	public native void updateGraphics(int status);
	public native int registerVideoBoost();
	public native void setOptions(int width, int height, int console, int autokeyboard, int keyboard);
	public native void viewLogout();
	public native void setExperience(int wallpaperActivated, int windowactivated, int minmaxactivated, int themesActivated, int fontSmoothing);
	public native int setRDPParams(String ip, String username, String password, String domain, String workingDir, String alternateShell);
	public native int setRDGatewayParams(String host, String username, String password, String domain);
	public native void setConnectionType(int connType);
	public native void setAudioQuality(int quality);
	public native void setVideoBoost(int enabled);
    
    /**
     * Body of the session thread. Native parts are cached in order, and any non-zero result
     * aborts, except the virtual channel, whose failure only disables auto keyboard. After
     * startRDP returns, the flags decide who cleans up, and the finally block frees the native
     * references on every path, including the early returns.
     */
    class RDP implements Runnable
	{		
		public RDP() {}
		
		public void run()
		{
			try
			{	
				int r;
				sslCertError = false;
				
				if(cacheClient() != 0)
					return;
					
				
				if(cacheSound() != 0)
					return;
				
				
				// Passes the stored "SSL Cert Accept" value and 1 for non-View connections or 0
				// for View.
				if(cacheMocana(CommonDb.getKeyValueInt(getApplicationContext(), "SSL Cert Accept").intValue(), !viewConnection ? 1 : 0) != 0)
					return;
				
				if(cacheVChannel() != 0)
					autoKeyboard = false;
	            
				if(cacheGDI() != 0)
					return;
				rdpSession = true;
				if(acceptAllCerts)
					sessionCertificateWarningOff();
				/*
				 * So it looks like everything is good, let's fire up the RDP session.
				 */
				r = startRDP();
				
				LogWrapper.i("RDP Exited with status " + r);
				
				rdpSession = false;
				getHandler().removeCallbacks(updateView);
				getHandler().removeCallbacks(clearZoomControls);
				
				/*
				 * Inform the View Server we are logging out
				 */
				if(viewConnection)
					viewLogout();
				
				// onDestroy already ran, so nothing is posted to the UI.
				if( appDestroyedPrematurely ) {
					LogWrapper.e("Application finished prematurely." );
					freeResources();
					return;
				}
				
				// Exit 0 without a disconnect in progress ends quietly. A non-zero exit without
				// one returns and leaves the UI to whatever connectionStatus posted. During a
				// disconnect, a user cancel just frees resources, and any other disconnect shows
				// dialog 5.
				if((!isDisconnecting()) && (r == 0) ) {
					freeResources();
					return;
				}
				
				if (!isDisconnecting()) {
					LogWrapper.w("Session issue occured, user was not disconnecting, waiting for response.");
					return;
				}
				
				if (isUserCancelled())
					freeResources();
				else
					getHandler().post(stopRDPDisconnectDialog);
				
				
			}
			catch(Exception e)
			{
				LogWrapper.e("RDP exception occured.", e);
				return;
			}
			finally {
				freeResources();
			}
		}
	} 
}
