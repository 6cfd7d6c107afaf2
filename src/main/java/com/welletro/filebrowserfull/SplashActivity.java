/*
 * Runs the launch screen: onCreate starts and binds two services, prepares folders and the
 * database on worker threads, then routes by product type and launching intent. Connection data
 * named by a "conn" URI parameter is fetched or read by ConnectionReader, decoded in tryEncodings
 * and parsed natively into the shared Conf.Connection. License keys from the "l" parameter, the
 * stored value or the license dialog pass local checks in handleLicense or LicenseButtonListener,
 * and server replies arrive in handleLicenseResponse. A successful check calls initializeServices,
 * whose thread posts back to proceed, which opens a session, connection list, file browser or
 * wizard.
 */
package com.welletro.filebrowserfull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welletro.filebrowserfull.app.AndroidLicenseChecker;
import com.welletro.filebrowserfull.asynctask.AndroidAdMobValidator;
import com.welletro.filebrowserfull.dialogs.DialogConstants;
import com.welletro.filebrowserfull.dialogs.ErrorDialog;
import com.welletro.filebrowserfull.dialogs.NotValidServerDialog;
import com.welletro.filebrowserfull.dialogs.SpinnerProgressDialog;
import com.welletro.filebrowserfull.dialogs.StaticMessageDialog;
import com.welletro.filebrowserfull.filebrowser.phone.FileBrowserListActivity;
import com.welletro.filebrowserfull.fileoperations.FileSystem;
import com.welletro.filebrowserfull.fileoperations.queues.QueueManager;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.ConnectionFromFile;
import com.welletro.filebrowserfull.helper.ConnectionManager;
import com.welletro.filebrowserfull.helper.DataBaseHelper;
import com.welletro.filebrowserfull.helper.IPAddressValidator;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.helper.UIDGenerator;
import com.welletro.filebrowserfull.helper.UrlHelper;
import com.welletro.filebrowserfull.helper.ViewUtilities;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.json.license.JsonAuthToken;
import com.welletro.filebrowserfull.json.license.JsonDate;
import com.welletro.filebrowserfull.json.license.JsonErrorCode;
import com.welletro.filebrowserfull.json.license.JsonLicenseCommand;
import com.welletro.filebrowserfull.json.license.JsonStatus;
import com.welletro.filebrowserfull.json.license.LicenseCommands;
import com.welletro.filebrowserfull.licensing.AuthorizedActivity;
import com.welletro.filebrowserfull.licensing.License;
import com.welletro.filebrowserfull.licensing.LicenseWrapper;
import com.welletro.filebrowserfull.markets.MobirooActivity;
import com.welletro.filebrowserfull.markets.VcastLicenseChecker;
import com.welletro.filebrowserfull.nfc.NfcReceiver;
import com.welletro.filebrowserfull.nfc.NfcUtils;
import com.welletro.filebrowserfull.rdp.data.RdpDaoFactory;
import com.welletro.filebrowserfull.secure.Crypto;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.services.LicenseCheckerService;
import com.welletro.filebrowserfull.services.NetworkStatusController;
import com.welletro.filebrowserfull.services.UpdateCheckerService;
import com.welletro.filebrowserfull.stats.StatsFacade;
import com.welletro.filebrowserfull.stats.StatsFormatterFactory;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.DeviceUtils;
import com.welletro.filebrowserfull.utils.StringUtils;
import com.welletro.filebrowserfull.view.data.ViewDaoFactory;
import com.welletro.filebrowserfull.vnc.data.VncDaoFactory;
import com.welletro.filebrowserfull.xmpp.XmppMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * 
 * This class provides logic for the initial start of the PocketCloud 
 * application. The splash activity shows a logo and an optional progress bar 
 * while PocketCloud is launching. If launched by clicking an RDP file in 
 * Gmail or a similar application, it may also ask for a serial number.
 */
public class SplashActivity extends AuthorizedActivity implements DialogConstants {
    /** Requested due to an invalid URL. */
    private static final int BAD_FILE = 0;
    
    /** Requested when a session is already running. */
    private static final int ALREADY_HAVE_RUNNING_SESSION = 1;
    
    /** Requested when entering a License. */
    private static final int LICENSE_DIALOG = 2;
    
    /** Requested when displaying a License progress indicator. */
    private static final int LICENSE_PROGRESS = 3;
    
    /** Displayed when server is not available. */
    private static final int BAD_SERVER = 4;
    
    /**
     * Id of the spinner shown while a connection address is fetched; its message ends with
     * badServerAddress as it stood when the dialog was first created.
     */
    private static final int FETCH_URL_DIALOG = 5;
    
    /** The initialize service thread. */
    private InitializeServices initializeServiceThread;
    
    public static boolean fragmentsSupported = false;
    
    /** Denotes that we are still running and haven't canceled a background task. */
    private boolean proceeding = true;
    
    /** Used to synchronize the service initializer. */
    private Object serviceLock = new Object();
    
    /** Message that indicates a bad domain. */
    private String NOT_VALID_URL = "not_valid_url";

    /** If true we show the email edit text dialog. */
    private boolean showEmail = false;
    
    /**
     * Holds the last local status passed to KeyCodeToErrorMessage; only that method writes it.
     */
    private int LICENSE_STATUS;
    
    /** The message for the license string. */
    private int licenseMessageResourceId = -1;
    
    /** Message handler for posting calls to the UI thread. */
    Handler handler;
    
    private int messageResource;
    
    private String lastPressedLicenseKey = null;
    
    private String withdash = null;
    
    private boolean putDash = false;
    
    /** Stores the bad address for resolution on download. */
    private String badServerAddress = null;
    
    /**
     * Set by onNewIntent so onResume can tell an NFC tag delivered to an already running splash
     * from one that started it.
     */
    private boolean onNewIntent = false;
    
    /**
     * Binding keeps the NetworkStatusController service attached while the splash runs; the
     * callbacks only log, and onDestroy must unbind this same object before stopping the service.
     */
    private ServiceConnection networkService = new ServiceConnection() {
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            LogWrapper.i("The network service is disconnected.");
        }
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            LogWrapper.i("The network service is connected.");
        }
    };
    
    /**
     * Connection used to bind the AutoDiscovery service; as with networkService it only logs and
     * must be the instance passed to unbindService in onDestroy.
     */
    private ServiceConnection jingleService = new ServiceConnection() {
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            LogWrapper.i("The jingle service is disconnected.");
        }
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            LogWrapper.i("The jingle service is connected.");
        }
    };
    
    /**
     * Checks to see if we have additional data we're receiving.
     * @return true if we have additional data
     */
    private boolean intentHasExtras(String value) {
        // Without a value the result only says whether the intent carries an extras bundle. With a
        // non-empty value it also requires that the intent's data URI has a query parameter of
        // that name, so asking for "conn" when extras exist but the URI has no such parameter
        // gives false.
        boolean ret = !(getIntent() == null || getIntent().getExtras() == null);
        if(!StringUtils.isEmptyOrNull(value) && ret) {
            Uri uri = getIntent().getData();
            String q = uri.getQueryParameter(value);
            if (q == null) {
                ret = false;
            }
        }
        return ret;
    }
    
    /**
     * Checks to see if we have additional data we're receiving.
     * @return true if we have additional data
     */
    private boolean intentHasExtras() {
        // Delegates with null, which skips the query parameter test in the overload.
        return intentHasExtras(null);
    }
    
    private boolean isSSL() {
        // Both tests run on the same fixed literal, which begins with "https", so the result is
        // always true and onCreate sets Conf.IS_SSL_ON to true for enterprise or partner launches.
        return (("https://management.example/".startsWith("https")) || ("https://management.example/".startsWith("HTTPS")));
    }
    
    public boolean isOldLicenseSameAsNew(String newLicense) {
    	// The stored value is encrypted; a missing entry, a failing decrypt or a null argument all
    	// end as false, since any exception is swallowed.
    	String oldCryptedLicense = CommonDb.getKeyValueString(getApplicationContext(), "License", null);
    	try {
    		String oldLicense =  Crypto.decrypt(oldCryptedLicense);
    		if(newLicense != null) {
    			if(oldLicense != null) {
    				if(oldLicense.equals(newLicense)) return true;
    			}
    		}
    	} catch (Exception e) {}
    	
    	return false;
    	
    }

    /**
     * Clears the stored license, token and email if the new license differs
     * from the stored one.
     */
    public void clearIfisOldLicenseSameAsNew(String newLicense) {
    	// Nothing is cleared when no license is stored, when decryption throws, or when the keys
    	// match; clearing all three entries together keeps a token or email from outliving the
    	// license it belonged to.
    	String oldCryptedLicense = CommonDb.getKeyValueString(getApplicationContext(), "License", null);
    	try {
    		String oldLicense =  Crypto.decrypt(oldCryptedLicense);
    		if(newLicense != null) {
    			if(oldLicense != null) {
    				if(!oldLicense.equals(newLicense)) {
		    			CommonDb.setKeyValueString(getApplicationContext(), "License", null);
		    			CommonDb.setKeyValueString(getApplicationContext(), "License Token", null); 
		    			CommonDb.setKeyValueString(getApplicationContext(), "License Email", null); 
    				}
    			}
    		}
    	} catch (Exception e) {}
    }

    /**
     * Called when the activity is created.
     * @param savedInstanceState The saved state.
     */
    @SuppressWarnings("unused")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Each service is both started and bound, and onDestroy mirrors this as unbind followed by
        // stop for the same pair.
        super.onCreate(savedInstanceState);
        
        // Start and bind the background network services.
        startService(new Intent(this, NetworkStatusController.class));
	    bindService(new Intent(this, NetworkStatusController.class),
	    		this.networkService, Context.BIND_AUTO_CREATE);
	    startService(new Intent(this, AutoDiscovery.class));
	    bindService(new Intent(this, AutoDiscovery.class),
	    		this.jingleService, Context.BIND_AUTO_CREATE);

        // Window features have to be requested before setContentView further down, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        // Resetting the shared connection means proceed opens a session only when ConnectionReader
        // parses one during this launch.
        Conf.Connection = null;
        
        try {
	        // For enterprise or partner launches an incoming "l" key that differs from the stored
	        // one wipes the stored license, token and email before any license logic runs; an
	        // UnsupportedOperationException here closes the activity.
	        if(AppUtils.isEnterprise() || isPartner()) {
	            Uri fixedUri = null;
	            if (getIntent().getData() != null) {
	                fixedUri = AppUtils.fixUri(getIntent().getData());
	            }
	            
	            if(fixedUri != null && fixedUri.getQueryParameter("l")!=null){
	            	String newlicense = fixedUri.getQueryParameter("l");
			    	clearIfisOldLicenseSameAsNew(newlicense);
	            }        	
	        	
	        	// The flag read later by onInitialized starts false for this launch.
	        	AppUtils.setEnterpriseLicenseCheckFailed(false);
	        
	        	// We have a hard coded SSL switcher for testing SSL and PSK in builds.
	        	Conf.IS_SSL_ON = isSSL();	            
	        }
        } catch (UnsupportedOperationException uoe) {
        	LogWrapper.exception(uoe);
        	this.finish();
        }
        
        // Launch the database startup thread.
        Thread dbLauncher = new Thread("DatabaseStartupWorker") {
            public void run() {
                // The database work runs off the UI thread and holds the manager's monitor, so
                // other code synchronizing on the same instance waits until it is opened and all
                // computers are marked offline. Stats are uploaded only when the stored flag is
                // exactly true; a missing flag counts as disabled and failures are logged, not
                // rethrown.
                DatabaseManager dbm = DatabaseManager.getInstance(getApplicationContext());
                synchronized(dbm) {
                    // Wake up the database
                    dbm.openOnStart();
                    
                    // Tag all computers as offline.
                    DataBaseHelper.setOfflineAllComputers(getApplicationContext());
                    
                    // Upload usage stats
                    try {
                        Boolean statsEnabled = CommonDb.getKeyValueBool(getApplicationContext(), "Stats Enabled");
                        if (statsEnabled != null && statsEnabled) {
                            StatsFacade.init(getApplicationContext());
                            StatsFacade.retrieveAndUpload(StatsFormatterFactory.getDefaultFormatter());
                        }
                    } catch (Exception ex) {   LogWrapper.exception(ex); }
                }
            }
        };
        dbLauncher.start();
        
        // Created on the UI thread during onCreate, so every handler.post from worker threads runs
        // its Runnable on the UI thread.
        handler = new Handler();
        
        // Initialize everything.
        FileSystem.initilize();

        XmppMessages.clearLastXmpp(); 

        // APP_DATA_FOLDER has to be set before the folder choice below, which uses it when no SD
        // card is present.
        Conf.APP_DATA_FOLDER = getApplicationContext().getFilesDir();
        // The file browser's transfer queue starts empty on every launch.
        if(AppUtils.isFileBrowserProduct()) {
        	QueueManager.getInstance().clearAll();
        }

        
        // Launch the UI detector.
        ViewUtilities.detectUI(this);
        File f;
        // The root folder and the hidden app folder live on external storage when a card is
        // available, otherwise under the private files directory.
        if (DeviceUtils.isSDCardAvailable()) {
            Conf.APP_ROOT_FOLDER = Environment.getExternalStorageDirectory();
            f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.PocketCloud");
        } else {
            Conf.APP_ROOT_FOLDER = getApplicationContext().getFilesDir(); 
            f = new File(Conf.APP_DATA_FOLDER.getAbsolutePath() + "/.PocketCloud");
        }

        // A plain file with the folder's name would make mkdir fail, so it is deleted first; when
        // the folder already exists mkdir simply returns false.
        if (f.exists() && !f.isDirectory()) {
            f.delete();
            f.mkdir();
        } else {
            f.mkdir();
        }
        setContentView(R.layout.splash);

        // Hides the logo view for one partner type.
        if (AppUtils.getPartnerType() == Partner.SOFTBANK) {
            findViewById(R.id.wyse_logo).setVisibility(View.GONE);
        }
        
        messageResource = -1;
        
        Thread updateChecker = new Thread("UpdateCheckerServiceStarter") {
        	public void run() {
        		// The check reads the database off the UI thread and starts the update service
        		// only for enterprise builds that already hold a license token, so a first run
        		// without a token never starts it.
        		if (AppUtils.isEnterprise() && CommonDb.getKeyValueString(getApplicationContext(), "License Token", null)!= null) {
                    Intent licenseService = new Intent(SplashActivity.this, UpdateCheckerService.class);
                    startService(licenseService);
        		}
        	}
        };
        
        updateChecker.start();
        
        new AndroidAdMobValidator(this).execute((Void[]) null);
        

        // Full builds read connection data or go straight to the market check; partner launches
        // with data read the connection or resolve the license; enterprise builds show the EULA
        // first when no license is stored, answered in onActivityResult under request code 5; all
        // other builds initialize services directly.
        if (AppUtils.isFull() == true) {
            if (isThereConnectionData()) {
                Uri fixedUri = AppUtils.fixUri(getIntent().getData());
                new ConnectionReader(fixedUri).start();
            }
            else {
                handleMarkets();
            }
        } else if(isPartner() == true && getIntent().getData() != null) {
            
            Uri fixedUri = AppUtils.fixUri(getIntent().getData());
            if (isThereConnectionData()) {
            	new ConnectionReader(fixedUri).start();
            } else {
            	// LicenseRunnable is run synchronously on the UI thread here, so handleLicense may
            	// show the license dialog from within onCreate.
            	new LicenseRunnable(fixedUri).run();                    
            }

        } else if (AppUtils.isEnterprise()) {
            if ((CommonDb.getKeyValueString(getApplicationContext(), "License", null)) == null) {
                /** No license stored yet, show the EULA */
                startActivityForResult(new Intent(EULAActivity.class.getName()), 5);
            } else {
                Uri fixedUri = AppUtils.fixUri(getIntent().getData());
                if (isThereConnectionData()) {
                    new ConnectionReader(fixedUri).start();
                } else {
                    new LicenseRunnable(fixedUri).run();                    
                }            }
        } else {
            initializeServices();
        }
    }

    /**
     * Handles the initialization of all available markets.
     * The market is fixed for this build.
     */
    private void handleMarkets() {
        // The switch value is the constant 0, so the default branch runs: file browser builds skip
        // licensing and initialize at once, others start AndroidLicenseChecker with
        // resumePocketcloud as the callback that restarts initialization.
        switch (0) {
            case 1: // VCAST
                LogWrapper.i("Checking license against VCAST market.");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    new VcastLicenseChecker(this, new Handler(), resumePocketcloud).execute((Void[]) null);
                } else {
                    new VcastLicenseChecker(this, new Handler(), resumePocketcloud).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }
                break;
            case 4: // Mobiroo
                LogWrapper.i("Checking license with Mobiroo market.");
                Intent licenseIntent = new Intent(this, MobirooActivity.class);
                startActivityForResult(licenseIntent, 241);
                break;
            case 3: // Cisco
                LogWrapper.w("No license check for Cisco market, proceeding to application.");
                initializeServices();
                break;
            case 2: // Generic
                LogWrapper.w("No license check for generic market, proceeding to application.");
                initializeServices();
                break;
            default:
                if (AppUtils.isFileBrowserProduct()) {
                    // No license check for the file browser.
                    initializeServices();
                } else {
                    AsyncTask<Void, Integer, Void> runner = new AndroidLicenseChecker(this, handler, resumePocketcloud);
                    LogWrapper.i("going to exec the license checker");
                    // From Honeycomb on, execute runs tasks one after another, so the thread pool
                    // executor keeps this check from queueing behind other AsyncTasks such as the
                    // validator started in onCreate.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        runner.execute((Void[]) null);
                    } else {
                        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    }
                    LogWrapper.i("exec'ed the license checker");
                }
                break;
        }
    }
    
    /**
     * Starts the InitializeServices background service.
     */
    private void initializeServices() {
        // Only one InitializeServices thread should reach proceed: the old one is flagged as
        // cancelled, not interrupted or joined, so it may finish its native work but then neither
        // posts nor proceeds.
        if (initializeServiceThread != null) {
            initializeServiceThread.stop(InitializeServices.CANCELLED);
        }
        initializeServiceThread = new InitializeServices();
        initializeServiceThread.start();
    }
    
    /**
     * Launches PocketCloud from a connection in a file.
     */
    private void launchFromConnection() {
        // Conf.Connection must be non-null here; proceed calls this only when it is. A missing
        // type falls back to RDP, as does "rdp", while any unknown type opens the normal launch
        // screen instead.
        String type = Conf.Connection.getConnectionType(); 
        
        if(type == null) {
        	launchRdpFromData();
        	return;
        }
        
        if (type.equals("rdp")) {
            launchRdpFromData();
        } else if(type.equals("vnc")) {
            launchVncFromData();
        } else if (type.equals("vmware")) {
            launchVmwareFromData();
        } else {
            launchNormal();
        }
    }
    
    /**
     * Determine if the URI is available for reading
     * @param data The URI / File address to read from.
     * @param encoding The encoding to use for reading.
     * @return If not null, a pair with a string representing the file
     *         contents and its MIME type (null if unknown).
     */
    private Pair<String, String> canReadFile(Uri data, String encoding) {
        Pair<String, String> p = null;
        if(data.getHost()!=null && !data.getHost().equals("")){
            String host = data.toString();
            if(!host.startsWith("https://") && !host.startsWith("http://"))
            {
                data = Uri.parse("http://"+host);
            }
            p = UrlHelper.read(data.toString(), encoding);            
        } else if((data.getQueryParameter("conn")!=null) && 
                (!(data.getQueryParameter("conn").startsWith("file:")) && !(new File(data.getQueryParameter("conn"))).exists()))
        {
            String host = data.getQueryParameter("conn");
            if(!host.startsWith("https://") && !host.startsWith("http://"))
            {
                data = Uri.parse("http://"+host);
            }
            p = UrlHelper.read(data.toString(), encoding);
        } else {
            // The URI's path is opened as a local file; the MIME type comes from the content
            // resolver and may be null when the type is unknown.
            String fulladdress = data.getPath();
            try {
                File f = new File(fulladdress);
                FileInputStream fis = new FileInputStream(f);
    
                ContentResolver contentResolver = getContentResolver();
    
                String mimetype = contentResolver.getType(data);
    
                InputStreamReader in = new InputStreamReader(fis, encoding);
                BufferedReader br = new BufferedReader(in);
                String strLine;
                //Read File Line By Line
                String rdpFileContent = "";
                String[] sections = {};
                strLine = "";
               
    
                while ((strLine = br.readLine()) != null)   {
                    // Each line is split into at most three parts on colons and only the field
                    // name is lowercased, so "Full Address:s:x" becomes "full address:s:x" and
                    // tryEncodings finds its marker whatever the case; a line with fewer than two
                    // colons throws on the array access and is logged and dropped.
                    sections = strLine.split(":", 3);
                  // Reading the fields in the .rdp files so that the function will work even if the case or ordering of the fields change.
                  try{
                    strLine = sections[0].toLowerCase() + ":" + sections[1] + ":" + sections[2];
                    rdpFileContent = rdpFileContent + strLine + "\n";
                  } catch (Exception e){
                       LogWrapper.e("Rdp File Error on line: " + strLine + e.getMessage());
                  }
                }
    
                try {
                    //Close the input stream
                	    in.close();
                	    br.close();
                    fis.close();
                } catch (Exception e) {//Catch exception if any
                    LogWrapper.e("Exception");
                    LogWrapper.exception(e);
                }
    
                p = new Pair<String, String>(rdpFileContent, mimetype);
                
            } catch (Exception e) {
                LogWrapper.e("null = pair1" + e.getMessage());
                return null;
            }
        }

        if (p == null) {
            LogWrapper.e("null = pair2");
            return null;
        }
        return p;
    }
    
        /**
         * Resolves the license from the intent data or the database and
         * handles it.
         */
        public class LicenseRunnable implements Runnable {
            ConnectionFromFile con;
            Uri fixedData;
            
            LicenseRunnable(Uri fixedData) {
                this.fixedData = fixedData;
            }
            
            /**
             * Partner launches derive the license email from Conf.Connection and the "conn" host;
             * when ConnectionReader posts this runnable the connection may already be parsed,
             * whereas onCreate's direct call runs before any parse and the email saved is then
             * null.
             */
            public void run() {
            	// Extract user's email from connection file
            	if (isPartner() == true) {
            		CommonDb.setKeyValueString(getApplicationContext(), "License Email", extractEmailForPartner(Conf.Connection, fixedData));
            	}
                
                String licenseFromDb = CommonDb.getKeyValueString(getApplicationContext(), "License", null);
                try {
                    licenseFromDb = Crypto.decrypt(licenseFromDb);
                } catch (Exception e) { licenseFromDb = null; }
                
                // A key in the "l" parameter wins over the stored license; with neither,
                // handleLicense receives null and shows the empty license dialog.
                String license = null;
                if(fixedData != null && fixedData.getQueryParameter("l")!=null){
                    license = fixedData.getQueryParameter("l");
                } else if (licenseFromDb != null) {
                    license = licenseFromDb;
                }
                    
                handleLicense(license);
            }
        };
        
        /**
         * This handles saving the license information.
         * @param license The license key as the user input it.
         */
        public void handleLicense(String license) {
            // The key is put into dashed form and checked locally against today's date; a nonzero
            // status maps to a message and reshows the license dialog. The lowest feature bit
            // marks keys that need an email, so without a stored email the dialog is shown with
            // its email field. Otherwise services start, and the key is stored with
            // LicenseCheckerService started unless this is a partner launch repeating the stored
            // key with no token yet.
            if (license != null) {
                license = getCorrectedLicense(license);
                int status = checkLicenseLocaly(license);
                String currentEmail = CommonDb.getKeyValueString(getApplicationContext(), "License Email", null);     

                if(status != 0) {
                    KeyCodeToErrorMessage(status);
                    handler.post(showLicenseFail);
                } else {
                    License lic = LicenseWrapper.getInstance().getLicense(license);
                    int features = lic.getFeatures();
                    //Check if we need email address
                    if(currentEmail == null && (features & 1) == 1)
                    {
                        showEmail = true;
                        showDialog(LICENSE_DIALOG);
                    }
                    else
                    {
                        try {
                            String encrpyedLicense = Crypto.encrypt(license);
                            LogWrapper.e("IN Handle encrpyedLicense");
                            String encrpyedToken = CommonDb.getKeyValueString(getApplicationContext(), "License Token", null);
                            LogWrapper.e("TOKEN present: " + (encrpyedToken != null));
                            // Services start before the key is stored, so initialization runs
                            // alongside the database write and the checker service start below.
                            initializeServices();

                            // The key is stored and sent for checking in every case except a
                            // partner launch whose key equals the stored one while no token
                            // exists; a fresh non-partner key, for example, is always stored.
                            if(!isPartner() || !isOldLicenseSameAsNew(license) || encrpyedToken != null){
                                CommonDb.setKeyValueString(getApplicationContext(), "License", encrpyedLicense);

                                LogWrapper.e("License token not null");
                                Intent licenseService = new Intent(SplashActivity.this, LicenseCheckerService.class);
                                startService(licenseService);
                            }
                        } catch (Exception exn) {
                            CommonDb.setKeyValueString(getApplicationContext(), "License", null);
                            handler.post(showLicenseFail);
                        }
                    }
                }
            } else { // License not found
                showDialog(LICENSE_DIALOG);
            }
        }
        
        /**
         * Extracts an email address from a connection file.
         * @param con The connection.
         * @param fixedData The Uri data.
         * @return The email account based on the inputs, or null if none
         *         is found.
         */
        public String extractEmailForPartner(ConnectionFromFile con, Uri fixedData) {
            
            Uri host = null;
            String emailToSave = null;
            
            if(fixedData!=null) {
                String url = fixedData.getQueryParameter("conn");
                if(url!=null) {
                    host = Uri.parse(url);
                }
            }
            
            if((con != null) && (con.getUser()!=null) && (!con.getUser().equals("")) && (host != null) && (host.getHost() != null)) {
                String fixedhost = host.getHost();
                if(fixedhost.startsWith("http://")) { fixedhost = fixedhost.substring("http://".length()); } 
                else if(fixedhost.startsWith("https://")) { fixedhost = fixedhost.substring("https://".length()); }
                if(fixedhost.startsWith("www.")) { fixedhost = fixedhost.substring("www.".length()); }
                IPAddressValidator validator = new IPAddressValidator();
                if(validator.validate(fixedhost)) { // It's ip
                    emailToSave = con.getUser() + "@" + fixedhost;
                } else {
                    String[] hostArray = fixedhost.split("\\.");
                    if(hostArray.length>1) {
                        emailToSave = con.getUser() + "@" + hostArray[hostArray.length-2] + "." + hostArray[hostArray.length-1];
                    }
                    else {
                        emailToSave = con.getUser() + "@" + fixedhost;
                    }
                }
            }
            return emailToSave;
        }
        
        
        public boolean isPartner() {
            // A partner launch needs fixed intent data carrying both "conn" and "l", the partner
            // URI scheme compared below, and a free build; any missing piece gives false.
            boolean ret = false;
            Uri fixedUri = null;
            if (getIntent().getData() != null) {
                fixedUri = AppUtils.fixUri(getIntent().getData());
            }
            if ((fixedUri != null) && (fixedUri.getQueryParameter("conn")!=null) && (fixedUri.getQueryParameter("l")!=null) && (getIntent().getScheme() != null) && getIntent().getScheme().equals("pocketcloudpartner")){
                ret = true;
                LogWrapper.i("Nivio build detected.");
                ret = ret && AppUtils.isFree();
            }
            return ret;
        }

        /**
         * Fetching and decoding may use the network, so the reader runs on its own thread; it sets
         * the shared Conf.Connection before finishConnectionReader so the later launch steps see
         * the parsed connection.
         */
        public class ConnectionReader extends Thread {
            
            private Uri mData;
            
            private ConnectionReader(Uri data) {
                super(ConnectionReader.class.getSimpleName());
                mData = data;
            }
            
            public void run() {
                // reads the data from the first level
                String url = mData.getQueryParameter("conn");
                if (url != null) {
                    Pair<String, String> p = tryEncodings(Uri.parse(url));
                    if ((p != null) && (p.first != null)) {
                        Conf.Connection = parseConnection(p.first);
                        // The type comes first from the suffix of the launching URI's path, then
                        // from the MIME type reported for the content, and defaults to "rdp"; a
                        // path ending in "vnc" wins even when the MIME type names RDP.
                        if(mData.getPath().endsWith("rdp")) {
                            Conf.Connection.setConnectionType("rdp");
                        } else if(mData.getPath().endsWith("vnc")) {
                            Conf.Connection.setConnectionType("vnc");
                        } else if(mData.getPath().endsWith("vmware")) {
                            Conf.Connection.setConnectionType("vmware");
                        } else if((p != null) && (p.second != null) && (p.second.toLowerCase().contains("application/rdp") || (p.second.toLowerCase().contains("application/x-rdp")))) {
                            Conf.Connection.setConnectionType("rdp");
                        } else if((p != null) && (p.second != null) && (p.second.toLowerCase().contains("application/vnc") || (p.second.toLowerCase().contains("application/x-vnc")))) {
                            Conf.Connection.setConnectionType("vnc");
                        } else if((p != null) && (p.second != null) && (p.second.toLowerCase().contains("application/vmware") || (p.second.toLowerCase().contains("application/x-vmware")))) {
                            Conf.Connection.setConnectionType("vmware");
                        } else {
                            Conf.Connection.setConnectionType("rdp");
                        }
                    }
                }
                
                // Called after a failed read as well, so licensing continues and proceed later
                // falls back to launchNormal because Conf.Connection stays null.
                finishConnectionReader(mData);
            }
        }
        
        public void finishConnectionReader(Uri fixedData) {

            // Full builds run the market check directly on the calling reader thread; other builds
            // post LicenseRunnable so its dialogs are shown from the UI thread.
            if (AppUtils.isFull() == true) {
                handleMarkets();
            } else {
                handler.post(new LicenseRunnable(fixedData));
            }
        }
        
        
        /**
         * Each runnable below is posted from a worker through handler and checks isFinishing
         * first, so no dialog is opened for an activity already closing.
         */
        private final Runnable unreachableServer = new Runnable() {
            public void run() {
                // This will only run if the application has not finished and
                // we still have the splash shown.
                if(!SplashActivity.this.isFinishing())
                {
                    showDialog(BAD_SERVER);
                }
            }
        };

        /**
         * Posted by tryEncodings after it sets badServerAddress, which the spinner's message
         * includes.
         */
        private final Runnable showProgress = new Runnable() {
            public void run() {
                // This will only run if the application has not finished and
                // we still have the splash shown.
                if(!SplashActivity.this.isFinishing())
                {
                    showDialog(FETCH_URL_DIALOG);
                }
            }
        };

        private final Runnable hideProgress = new Runnable() {
            public void run() {
                // This will only run if the application has not finished and
                // we still have the splash shown.
                if(!SplashActivity.this.isFinishing())
                {
                    dismissDialogSafely(FETCH_URL_DIALOG);
                }
            }
        };
        
        private final Runnable closeOnFailedConnect = new Runnable() {
            public void run() {
                // This will only run if the application has not finished and
                // we still have the splash shown.
                if(!SplashActivity.this.isFinishing())
                {
                    showDialog(BAD_FILE);
                }
            }
        };
        
        private final Runnable showLicenseFail = new Runnable() {
            public void run() {
                // This will only run if the application has not finished and
                // we still have the splash shown.
                if(!SplashActivity.this.isFinishing())
                {
                    showDialog(LICENSE_DIALOG);
                }
            }
        };
    
        /**
         * Has no isFinishing check; dismissDialogSafely absorbs the error if the dialog was never
         * shown.
         */
        private final Runnable hideLicenseFail = new Runnable() {
            public void run() {
                dismissDialogSafely(LICENSE_DIALOG);
            }
        };
        
        /**
         * Cancelling a dialog that uses this listener, for example with the back key, closes the
         * splash screen.
         */
        private DialogInterface.OnCancelListener closeOnCancel = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                SplashActivity.this.finish();
            }
        };
        
        /**
         * Button listener with the same effect, used as the single button of the error dialogs.
         */
        private DialogInterface.OnClickListener closeOnDismiss = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                SplashActivity.this.finish();
            }
        };
        
        /**
         * Callback handed to the license checkers; it restarts initialization unless the activity
         * is closing.
         */
        private Runnable resumePocketcloud = new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    LogWrapper.i("Resuming service initialization.");
                    initializeServices();
                }
            }
        };
    
    
        
        private Pair<String,String> tryEncodings(Uri data) {
            // Encodings are tried in this order until the decoded text contains "full address" or
            // "viewconnectionserver"; a remote file is fetched again for each attempt. A null read
            // stops at once with the unreachable server dialog, and if all four decode without a
            // marker the unsupported file dialog follows. Each exit posts hideProgress first so
            // the spinner is gone before the next dialog.
            String[] encodings = new String[] { "UTF-16", "UTF-8", "ASCII", "UTF-16LE" };
            // Saved before showProgress is posted, because the FETCH_URL_DIALOG and BAD_SERVER
            // dialogs are built with this address.
            badServerAddress = data.toString();
            handler.post(showProgress);
            for (int i = 0; i < encodings.length; i++) {
                Pair<String, String> p = canReadFile(data, encodings[i]);
        
                if(p == null){
                    handler.post(hideProgress);
                    handler.post(unreachableServer);    
                    return null;
                } else {
                    if ((p.first != null) && (p.first.contains("full address") || (p.first.contains("viewconnectionserver")))){ 
                        LogWrapper.e("hideProgress is called"); 
                        handler.post(hideProgress); 
                        return p;
                    }
                }
            }
            LogWrapper.e("tryEncodings failed");
            handler.post(hideProgress);    
            handler.post(closeOnFailedConnect);
            return null;
        } 
        
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            LogWrapper.v(getClass().getName() + " requestCode: " + requestCode + " resultCode: " + resultCode);
            
            // In the file browser, result 16 from any child reopens the wizard whatever the
            // request code.
            if (AppUtils.isFileBrowserProduct() && resultCode == 16) {
                Intent wizardIntent = new Intent(WizardActivity.class.getName());
                startActivityForResult(wizardIntent, 1);
            } else {
                switch (requestCode) {
                	// Code 241 is the request handleMarkets uses for its market activity; success
                	// initializes services, anything else shows dialog 3000, which onCreateDialog
                	// hands to the superclass.
                	case 241:
                        if (resultCode == RESULT_OK) {
                            initializeServices();
                        } else {
                            showDialog(3000);
                        }
                		return;
                    // The EULA request breaks to the shared block below, where result 6 continues
                    // with connection data or the license and anything else closes the splash.
                    case 5:
                        break;
                    // A pick result is passed back to the caller untouched; other results reach
                    // the shared block and close the splash unless they are 6.
                    case Conf.PICK_AND_RETURN_REQUEST:
                        if (resultCode == Conf.PICK_AND_RETURN_RESULT) {
                            LogWrapper.e("Finishing with the intent");
                            setResult(RESULT_OK, data);
                            finish();
                            return;
                        }
                        break;
                    default:
                        // Requests started with code 1 by the launch and wizard paths land here:
                        // result 1 means setup finished and opens the main screen, any other
                        // result closes the splash.
                        switch (resultCode) {
                            case 1:
                            {
                                LogWrapper.i("Setup complete, closing wizard and proceeding to main application.");
                                if (AppUtils.isPocketCloudProduct()) {
                                    if (DeviceUtils.isTablet()) {
                                        Intent tabletAddConnection = new Intent(TabletConnectionActivity.class.getName());
                                        startActivityForResult(tabletAddConnection, 1);
                                    } else {     
                                        Intent connectionListActivity = new Intent(ConnectionListActivity.class.getName());
                                        startActivityForResult(connectionListActivity, 1);
                                    }
                                 } else if (AppUtils.isFileBrowserProduct()) {
                                    // The file browser launch mirrors launchNormal: NFC extras are
                                    // forwarded, a VIEW intent passes its data URI as the pasted
                                    // value, and PICK or GET_CONTENT ask the browser to return a
                                    // selection under PICK_AND_RETURN_REQUEST.
                                    Uri data_uri = getIntent().getData();
                                    if (DeviceUtils.isTablet()) {
                                        Intent fileBrowserListActivity = new Intent(FileBrowserListActivity.class.getName());
                                    
                                        if (hasNfcData()) {
                                            LogWrapper.w("Starting app due to NFC data!");
                                            fileBrowserListActivity.putExtras(getIntent().getExtras());
                                        } else {
                                            LogWrapper.w("No NFC dat found!");
                                        }
                                        
                                        
                                        if (getIntent().getAction().equals(Intent.ACTION_VIEW) && data_uri != null) {
                                            fileBrowserListActivity.putExtra(Conf.PASTED_VALUE, data_uri.toString());
                                            startActivityForResult(fileBrowserListActivity, 1);
                                        } else if (getIntent().getAction().equals(Intent.ACTION_PICK)) {
                                            LogWrapper.e("Action Pick");
                                            fileBrowserListActivity.putExtra(Conf.PICK_AND_RETURN, true);
                                            startActivityForResult(fileBrowserListActivity, Conf.PICK_AND_RETURN_REQUEST);
                                        
                                        } else if (getIntent().getAction().equals(Intent.ACTION_GET_CONTENT)) {
                                            LogWrapper.e("Action Pick");
                                            fileBrowserListActivity.putExtra(Conf.PICK_AND_RETURN, true);
                                            startActivityForResult(fileBrowserListActivity, Conf.PICK_AND_RETURN_REQUEST);
                                        } else {
                                            startActivityForResult(fileBrowserListActivity, 1);
                                        }
                                    } else { 
                                        Intent fileBrowserListActivity = new Intent(FileBrowserListActivity.class.getName());
                                        
                                        if (hasNfcData()) {
                                            LogWrapper.w("Starting app due to NFC data!");
                                            fileBrowserListActivity.putExtras(getIntent().getExtras());
                                        } else {
                                            LogWrapper.w("No NFC dat found!");
                                        }
                                        
                                        if (getIntent().getAction().equals(Intent.ACTION_VIEW) && data_uri != null) {
                                            fileBrowserListActivity.putExtra(Conf.PASTED_VALUE, data_uri.toString());
                                            startActivityForResult(fileBrowserListActivity, 1);
                                        } else if (getIntent().getAction().equals(Intent.ACTION_PICK)
                                                || getIntent().getAction().equals(Intent.ACTION_GET_CONTENT)) {
                                            LogWrapper.e("Action Pick");
                                            fileBrowserListActivity.putExtra(Conf.PICK_AND_RETURN, true);
                                            startActivityForResult(fileBrowserListActivity, Conf.PICK_AND_RETURN_REQUEST);	
                                        } else {
                                            startActivityForResult(fileBrowserListActivity, 1);
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                            {
                                finish();
                                break;
                            }
                        }
                        return;
                }

                // Result of the license request (and of an unfinished choose request).
                if(resultCode == 6) {
                    Uri fixedUri = null;
                    if (getIntent().getData() != null) {
                        fixedUri = AppUtils.fixUri(getIntent().getData());
                    }
                    // Same continuation as onCreate's enterprise path, taken once the EULA result
                    // is 6.
                    if (isThereConnectionData()) {
                        new ConnectionReader(fixedUri).start();
                    } else {
                        new LicenseRunnable(fixedUri).run();                    
                    }                    
                } else {
                    finish();
                }
            }
            
            
        }
        
        private boolean hasNfcData() {
            // The extra is placed by onResume when an NFC tag started the activity.
            return getIntent() != null && getIntent().getExtras() != null
                    && getIntent().getExtras().containsKey("NFC_PAYLOAD");
        }
        
    /**
     * Attempts to launch VNC from the connection originating from either
     * a file or a URI.
     */
    private void launchVncFromData() {
        try {
            // -1 marks a connection not yet in the database. A port of 0, or one that does not
            // parse as an integer, null included, becomes 5900.
            Conf.Connection.setId(-1L);
            try {
            	int hostPort =Integer.parseInt(Conf.Connection.getPort());
            	
            	if(hostPort == 0) {
            		Conf.Connection.setPort("5900");
            	}
            }catch(Exception e){
                Conf.Connection.setPort("5900"); 
            }
            LogWrapper.e("Port : " + Conf.Connection.getPort());
            
            // Only connections whose save flag is 1 are written to the VNC store before the
            // session starts.
            if(Conf.Connection.getSave() == 1){
                // Connection: save it to database
                LogWrapper.e("Saving connection");
                VncDaoFactory.getDefaultDao(getApplicationContext()).save(Conf.Connection.toVncConnection());
            } else {
                LogWrapper.e("Not Saving connection");
            }

            Intent i = new Intent(VncSessionActivity.class.getName());
            startActivityForResult(i, 1);
        } catch (Exception e) {
            // Any failure shows the unsupported file dialog and clears the shared connection so a
            // later proceed does not retry it.
            e.printStackTrace();
            LogWrapper.d(getClass().getName() + ":" + e.getMessage());
            handler.post(closeOnFailedConnect);
            Conf.Connection = null;
            return;
        }
    }
    
    
    /**
     * Attempts to launch VMware from the connection originating from either
     * a file or a URI.
     */
    private void launchVmwareFromData() {
        try {
            Conf.Connection.setId(-1L);
            Conf.Connection.setAutomatic(false);
            // Width and height from the file become the session resolution; the spinner index is
            // computed only for the log line.
            int width = Conf.Connection.getWidth();
            int height = Conf.Connection.getHeight();
            int spinnerIndex = ViewUtilities.getSpinnerIndexForResolution(width, height);
            LogWrapper.d("Spinner index, width, height: " + spinnerIndex + "," + width + "," + height);
            Conf.Connection.setResolution(new Rect(0, 0, width, height));
            Conf.Connection.setNla(0);
            
            if(Conf.Connection.getSave() == 1){
                LogWrapper.e("Saving connection");
                ViewDaoFactory.getDefaultDao(getApplicationContext()).save(Conf.Connection.toViewConnection());
            } else {
                LogWrapper.e("Not Saving connection");
            }
    
            Intent i = new Intent(ViewConnectActivity.class.getName());
            startActivityForResult(i, 1);
        } catch (Exception e) {
            e.printStackTrace();
            LogWrapper.d(getClass().getName() + ":" + e.getMessage());
            handler.post(closeOnFailedConnect);
            Conf.Connection = null;
            return;
        }
    }
    
    /**
     * Attempts to launch RDP from the connection originating from either
     * a file or a URI.
     */
    private void launchRdpFromData() {
        try {
            Conf.Connection.setId(-1L); // Not in database
            Conf.Connection.setAutomatic(false);
            int width = Conf.Connection.getWidth();
            int height = Conf.Connection.getHeight();
            Conf.Connection.setResolution(new Rect(0, 0, width, height));
            
            // A missing or "0" port becomes 3389; unlike the VNC path, a non-numeric port is kept
            // as is.
            if((Conf.Connection.getPort() == null) || (Conf.Connection.getPort().equals("0"))) {
                Conf.Connection.setPort("3389");
            }
            Conf.Connection.setNla(0);

            if (Conf.Connection.getSave() == 1) {
                RdpDaoFactory.getDefaultDao(getApplicationContext()).save(Conf.Connection.toRdpConnection());
            } else {
                LogWrapper.e("Not Saving connection");
            }
            
            Intent i = new Intent(RdpSessionActivity.class.getName());
            startActivityForResult(i, 1);
        } catch (Exception e) {
            LogWrapper.e("Exception");
            e.printStackTrace();
            LogWrapper.e(getClass().getName() + ":" + e.getMessage());
            handler.post(closeOnFailedConnect);
            Conf.Connection = null;
            return;
        }
    }

    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Flagging the initializer keeps a pending onInitialized from calling proceed after
        // destruction; the unbind calls use the same connection objects bound in onCreate.
        if (initializeServiceThread != null) {
            initializeServiceThread.stop(0);
        }
        
		unbindService(jingleService);
        stopService(new Intent(this, AutoDiscovery.class));
        
        unbindService(networkService);
        stopService(new Intent(this, NetworkStatusController.class));

        // Clean up the Jingle connections.
        JingleWrapper jw = JingleWrapper.getInstance();
        jw.logoutJingle(getApplicationContext());
        
        try {
            DatabaseManager.getInstance().closeOnFinish();  // Make sure the database is closed.
        } catch (Exception ex) {
            LogWrapper.e("Failed to close the database on application exit.", ex);
        }
    }
    
    /**
     * Launches the connection list, the file browser or the wizard depending
     * on the stored connections and account.
     */
    private void launchNormal() {
            
            // total counts saved VNC, RDP and view connections for the main product, or automatic
            // connections for the file browser; a failing count keeps the partial sum. hasAccount
            // is built from the stored Google username and password.
            int total = 0;

            if (AppUtils.isPocketCloudProduct()) {
                try {
                    total += VncDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
                    total += RdpDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
                    total += ViewDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
                } catch (Exception e) {
                    LogWrapper.e("Failed to get number of connections: " + e.getMessage());
                }
            } else if (AppUtils.isFileBrowserProduct()) {
                 total = ConnectionManager.getAutomaticConnections(getApplicationContext()).size();
            }
            
            String username = CommonDb.getKeyValueString(getApplicationContext(), "Google Username", null);
            String password = CommonDb.getKeyValueString(getApplicationContext(), "Google Password", null);
            boolean hasAccount = StringUtils.isNotEmptyOrNull(username, password);

            // The main product goes to its connection screen when either an account or any saved
            // connection exists, otherwise to the wizard.
            if (AppUtils.isPocketCloudProduct()) {
                if (DeviceUtils.isTablet()) {
                    if(hasAccount || total > 0) {
                        Intent connectionActivity = new Intent(TabletConnectionActivity.class.getName());
                        startActivityForResult(connectionActivity, 1);
                    } else {
                        Intent i = new Intent(WizardActivity.class.getName());
                        startActivityForResult(i, 1);
                    } 
                } else {   
                    if(hasAccount || total > 0) {
                        Intent connectionList = new Intent(ConnectionListActivity.class.getName());
                        startActivityForResult(connectionList, 1);
                    } else {
                        Intent i = new Intent(WizardActivity.class.getName());
                        startActivityForResult(i, 1);
                    }
                }
            } else if(AppUtils.isFileBrowserProduct() ) {
            	Uri data = getIntent().getData();

            	// The file browser needs both an account and at least one automatic connection;
            	// otherwise the wizard opens, and when an account exists it is preloaded with the
            	// decrypted username, child 1 displayed and loggedin false.
            	if (hasAccount && total > 0) {
                    Intent fbIntent = new Intent(FileBrowserListActivity.class.getName());
                    
                    if (hasNfcData()) {
                        LogWrapper.i("Detected NFC payload.");
                        fbIntent.putExtras(getIntent().getExtras());
                    }
                    
                    // Unlike onActivityResult, a VIEW intent without data still opens the browser,
                    // just without a pasted value.
                    if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                        if (data != null) {
                            fbIntent.putExtra(Conf.PASTED_VALUE, data.toString());
                        }
                        startActivityForResult(fbIntent, 1);
                    } else if (getIntent().getAction().equals(Intent.ACTION_GET_CONTENT)
                            || getIntent().getAction().equals(Intent.ACTION_PICK)) {
                        LogWrapper.i("User selected PocketCloud from application chooser.");
                        fbIntent.putExtra(Conf.PICK_AND_RETURN, true);
                        startActivityForResult(fbIntent, Conf.PICK_AND_RETURN_REQUEST);
                    } else {
                        startActivityForResult(fbIntent, 1);
                    }
                } else {
                    /*
                     * Launch the first run wizard.
                     */
                	Intent i = new Intent(WizardActivity.class.getName());
                	
                    if (hasAccount) {
                        LogWrapper.i("User did not finish wizard, showing login screen.");
                    	Bundle fbConfig = new Bundle();
                    	String decryptedUname = "";
                    	
                    	try {
                            // A failed decrypt leaves the username empty rather than skipping the
                            // wizard.
                            decryptedUname = Crypto.decrypt(username);
                        } catch (Exception ex) {
                            LogWrapper.e("Failed to decrypt username for wizard.", ex);
                        }
                    	
                        fbConfig.putString("com.welletro.filebrowserfull.wizard.username", decryptedUname);
                        fbConfig.putInt("com.welletro.filebrowserfull.wizard.displayed_child", 1);
                        fbConfig.putBoolean("com.welletro.filebrowserfull.wizard.loggedin", false);
                        i.putExtras(fbConfig);
                    }
                	startActivityForResult(i, 1);
                }
            }
    }
    
    private void proceed() {
        // Detect the screen dimensions.
        Thread screenSetter = new Thread("ScreenSetter") { 
            public void run() {
                ViewUtilities.setScreenDimensionsInAux(SplashActivity.this);                
            }
        };
        screenSetter.start();
        
        if (AppUtils.isFileBrowserProduct()) {
            Thread launchNormal = new Thread("FBLaunchNormal") { 
                public void run() {
                    launchNormal();
                }
            };
            launchNormal.start();
        } else {
            if (Conf.Connection != null) {
                launchFromConnection();
            } else {
                launchNormal();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Cancels pending initialization so the splash launches nothing after the user leaves; the
        // key is still passed on, so back also closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_HOME) {
            proceeding = false;
            if (initializeServiceThread != null) {
                initializeServiceThread.stop(0);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case LICENSE_DIALOG: {
                
                // onPrepareDialog runs before every showDialog of LICENSE_DIALOG while
                // onCreateDialog runs once, so the email fields' visibility is reset here from
                // showEmail each time.
                if (showEmail) {
                    TextView title = (TextView) dialog.findViewById(R.id.email_text_title);
                    title.setVisibility(View.VISIBLE);
                    EditText text = (EditText) dialog.findViewById(R.id.email_text);
                    text.setVisibility(View.VISIBLE);
                } else {
                    TextView title = (TextView) dialog.findViewById(R.id.email_text_title);
                    title.setVisibility(View.GONE);
                    EditText text = (EditText) dialog.findViewById(R.id.email_text);
                    text.setVisibility(View.GONE);
                }

                // Prefill the license from the intent data, if any.
                EditText license_edittext_one = (EditText) dialog.findViewById(R.id.license_text_one);
                // The "l" key is filled in only while the field is empty, so text the user typed
                // survives a reshow after an error.
                if(license_edittext_one.getText().toString().trim().equals("")){
                    if(getIntent().getData()!=null){
                        LogWrapper.v("Intent data: "+getIntent().getData());
                        String license = null;
                        
                        Uri fixedUri = null;
                        if (getIntent().getData() != null) {
                            fixedUri = AppUtils.fixUri(getIntent().getData());
                        }
                        if(fixedUri!=null){
                            license = fixedUri.getQueryParameter("l");
                        }
                        if(license != null){
                            license_edittext_one.setText(license);
                        }   
                    }
                }
                
                // -1 means no message; any other value is the string resource chosen by
                // KeyCodeToErrorMessage, handleLicenseResponse or the button listener.
                if(licenseMessageResourceId!=-1) {
                    TextView license_error_text = (TextView) dialog.findViewById(R.id.license_error);
                    LogWrapper.e("Setting error number");
                    license_error_text.setText(licenseMessageResourceId);
                } else {
                    TextView license_error_text = (TextView) dialog.findViewById(R.id.license_error);
                    license_error_text.setText("");
                }
                break;
            }
            
            default:
                break;
        }
    }

    public int checkLicenseLocaly( String license)
    {
        // Calendar.MONTH is zero-based, so the month passed on ranges 0 to 11; the year keeps only
        // the digits after its first two, so a four-digit year becomes its last two digits. The
        // same constants 4 and -1 are passed as in checkLicense.
        Calendar today = Calendar.getInstance();
        int day = today.get(Calendar.DAY_OF_MONTH);
        int month = today.get(Calendar.MONTH);
        int year = today.get(Calendar.YEAR);
        String year_text = year+"";
        year = new Integer(year_text.substring(2, year_text.length()));
        
        LogWrapper.e("2 isKeyValid ");
        return LicenseWrapper.getInstance().isKeyValid(license, 4, -1, day, month, year);                      
    }

    public void checkLicense(JsonDate jt, EditText license_edittext, EditText email_edittext, TextView email_text_view) {
        // A null date from the server leaves the licensing-down message. For a valid key the
        // dialog is reshown only when the key's email requirement differs from the fields
        // currently shown; when they match, nothing more happens here.
        if (jt == null) {
            licenseMessageResourceId = R.string.licensing_down;
            handler.post(showLicenseFail);
        } else {
            int month = jt.getMonth();
            int year = jt.getYear();
            int day = jt.getDay();
            LogWrapper.e("day : " + day + " Month: " + month + " Year: " + year);
            String licenseText = license_edittext.getText().toString();
            LogWrapper.e("3 isKeyValid ");
            int result = LicenseWrapper.getInstance().isKeyValid(licenseText, 4, -1, day, month, year);
            if (result == 0) {
                License lic = LicenseWrapper.getInstance().getLicense(licenseText);
                int features = lic.getFeatures();
                LogWrapper.e("features : " + features);
                LogWrapper.e(" features mask: " + (features & 1));
                if (!showEmail && (features & 1) == 1) {
                    showEmail = true;
                    dismissDialogSafely(LICENSE_PROGRESS);
                    showDialog(LICENSE_DIALOG);
                } else if (showEmail && (features & 1) == 0) {
                    showEmail = false;
                    dismissDialogSafely(LICENSE_PROGRESS);
                    showDialog(LICENSE_DIALOG);
                }
            } else {
                dismissDialogSafely(LICENSE_PROGRESS);
                LogWrapper.e("license failed");
                KeyCodeToErrorMessage(result);
                handler.post(showLicenseFail);
            }
        }
    }
    
    public void showLicenseDialog()
    {
        showDialog(LICENSE_DIALOG);      
    }
    
    public void dismissProgressDialog()
    {
        dismissDialogSafely(LICENSE_PROGRESS);     
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity builds each id's dialog once and reuses it, so the address in BAD_SERVER
        // and FETCH_URL_DIALOG is the one set when each was first shown.
        Dialog dialog = null;
        switch (id) {
            case BAD_SERVER:
               dialog = new NotValidServerDialog(SplashActivity.this,badServerAddress);
               break;
            case BAD_FILE:
                StaticMessageDialog alert = new StaticMessageDialog(this, R.string.file_alert, R.string.unsuporrtedfile);
                alert.setOnCancelListener(closeOnCancel);
                alert.setButton(getResources().getText(R.string.exit),  closeOnDismiss);
                dialog = alert;
                break;
            case ALREADY_HAVE_RUNNING_SESSION:
                StaticMessageDialog sessionRunning = new StaticMessageDialog(this, R.string.warning, R.string.already_have_session_running);
                sessionRunning.setOnCancelListener(closeOnCancel);
                sessionRunning.setButton(getResources().getText(R.string.ok), closeOnDismiss);
                dialog = sessionRunning;
                break;
            case LICENSE_DIALOG:
                // The inflated license form is wrapped in a layout that gives it the dialog's full
                // width.
                View licensDialog = LayoutInflater.from(this).inflate(R.layout.license_dialog, null);
                LinearLayout layout = new LinearLayout(this);
                layout.addView(licensDialog, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                
                final EditText license_edittext_one = (EditText) licensDialog.findViewById(R.id.license_text_one);
                final EditText email_edittext = (EditText) licensDialog.findViewById(R.id.email_text);
                final TextView email_text_view = (TextView) licensDialog.findViewById(R.id.email_text_title); 

                // The email fields start hidden; onPrepareDialog shows them when showEmail is set.
                email_edittext.setVisibility(View.GONE);
                email_text_view.setVisibility(View.GONE);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                dialogBuilder.setView(layout);
                dialogBuilder.setTitle(R.string.pocketcloud_licensing);
                dialogBuilder.setIcon(AppUtils.getIcon());
                // Not cancelable, so the only ways out are the OK button, which validates, and the
                // exit button, which closes the activity.
                dialogBuilder.setCancelable(false);
                
                String uid = UIDGenerator.getUID(getBaseContext(), getContentResolver());
                LogWrapper.i("UID: " + uid);
                
                // The device id and both edit fields go to the button listener, which reads them
                // on each press.
                LicenseButtonListener licenseClick = new LicenseButtonListener(SplashActivity.this, licensDialog, uid, license_edittext_one, email_edittext);                                        
                dialogBuilder.setPositiveButton(getResources().getText(R.string.ok), licenseClick);
                dialogBuilder.setNegativeButton(getResources().getText(R.string.exit), new DialogInterface.OnClickListener()
                {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                            SplashActivity.this.finish();
                        }
                    });
                dialog = dialogBuilder.create();
                
                final Dialog createdDialog = dialog;
                // Focus on the key field forces the soft keyboard to stay visible in the dialog
                // window.
                license_edittext_one.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus)
				            createdDialog.getWindow().setSoftInputMode(
				            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				});
                
                break;
            case LICENSE_PROGRESS:
                ProgressDialog licenseProgress= new ProgressDialog(this);
                licenseProgress.setMessage(getResources().getText(R.string.licensing));
                licenseProgress.setIndeterminate(true);
                // Cancelling the licensing progress closes the splash through closeOnCancel;
                // touches outside do not cancel it.
                licenseProgress.setCancelable(true);
                licenseProgress.setCanceledOnTouchOutside(false);
                licenseProgress.setOnCancelListener(closeOnCancel);
                dialog = licenseProgress;
                break;
            case FETCH_URL_DIALOG:
                SpinnerProgressDialog fetchProgress = new SpinnerProgressDialog(this, R.string.fetching_address_title, getResources().getString(R.string.fetching_address_info) + badServerAddress);
                dialog = fetchProgress;
                break;
            case 1042:
                dialog = new ErrorDialog(this, R.string.out_of_memory_error_t, R.string.out_of_memory_error);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Handles the response of the licensing server.
     * @param jslc The license command returned by the server, or null.
     */
    public void handleLicenseResponse(JsonLicenseCommand jslc) {
        // With no reply the app continues offline only when a token is already stored; otherwise
        // the licensing-down message is shown. Status 1 with ADD_LICENSE stores the returned token
        // and proceeds, and with CHECK_LICENSE just proceeds. Status 0 maps error codes to
        // messages. Any status other than 0 or 1 returns without a dialog, while status 1 with
        // another command falls through to the dialog.
        dismissDialogSafely(LICENSE_PROGRESS);
        if (jslc == null) {
            licenseMessageResourceId = R.string.licensing_down;
            // Continue offline if we already hold a token.
            if (CommonDb.getKeyValueString(this, "License Token", null) != null) {
                licenseMessageResourceId = -1;
                initializeServices();
                return;
            }
        } else {
            JsonStatus js = new JsonStatus(jslc.getData());
            int command = jslc.getCommand();
            LogWrapper.e("js.getStatus() " + js.getStatus());
            if (js.getStatus() == 1) {
                if (command == LicenseCommands.ADD_LICENSE) {
                    JsonAuthToken jstoken = JsonAuthToken.JsonAuthTokenFromJson(js.getData());
                    String token = jstoken.getAuthToken();
                    licenseMessageResourceId = -1;
                    CommonDb.setKeyValueString(this, "License Token", token);
                    initializeServices();
                    return;
                }
                if (command == LicenseCommands.CHECK_LICENSE) {
                    licenseMessageResourceId = -1;
                    initializeServices();
                    return;
                }
            } else {
                if (js.getStatus() != 0) {
                    LogWrapper.e("Unhandled status : " + js.getStatus());
                    return;
                }
                JsonErrorCode code = new JsonErrorCode(js.getData());
                // Error codes outside -1 to -4 keep the previous message; -3 is tested separately,
                // so it clears the stored token whatever the chain above chose.
                if (code.getError() == -1) {
                    licenseMessageResourceId = R.string.key_invalid;
                } else if (code.getError() == -4) {
                    licenseMessageResourceId = R.string.license_expired_max_number_reached;
                } else if (code.getError() == -2) {
                    licenseMessageResourceId = R.string.key_expired;
                }
                if (code.getError() == -3) {
                    licenseMessageResourceId = R.string.key_invalid;
                    CommonDb.setKeyValueString(this, "License Token", null);
                }
            }
        }
        showDialog(LICENSE_DIALOG);
    }

    /**
     * Maps a local license check status to the error message shown in the
     * license dialog.
     */
    private void KeyCodeToErrorMessage(int key_status) {
        // Statuses 1 to 6 each pick a message; 0 and any other value leave
        // licenseMessageResourceId unchanged, so an earlier message may still show.
        LICENSE_STATUS = key_status;
        if (LICENSE_STATUS == 6) {
            licenseMessageResourceId = R.string.key_invalid;
        } else if (LICENSE_STATUS == 3) {
            licenseMessageResourceId = R.string.key_feature_not_supported;
        } else if (LICENSE_STATUS == 2) {
            licenseMessageResourceId = R.string.key_expired;
        } else if (LICENSE_STATUS == 5) {
            licenseMessageResourceId = R.string.key_productid_not_supported;
        } else if (LICENSE_STATUS == 4) {
            licenseMessageResourceId = R.string.key_invalid_type;
        } else if (LICENSE_STATUS == 1) {
            licenseMessageResourceId = R.string.key_grace_period;
        }
    }

    private void dismissDialogSafely(int id) {
        // The platform throws when the id was never shown through showDialog; that is logged and
        // ignored.
        try {
            dismissDialog(id);
        } catch (Exception e) {
            LogWrapper.w(getClass().getName() + " failed to dismiss dialog (" + id + ").");
        }
    }

    /**
     * Inserts dashes into a license entered without them.
     * @param license The license key as the user input it.
     * @return The license in five dash-separated groups.
     */
    public String getCorrectedLicense(String license) {
        // A key with no dash is cut into five groups of five: ABCDEFGHIJKLMNOPQRSTUVWXY becomes
        // ABCDE-FGHIJ-KLMNO-PQRST-UVWXY. Characters past 25 are dropped, and a shorter key throws
        // in substring and comes back as an empty string. A key already containing a dash is
        // returned unchanged.
        if (!license.contains("-")) {
            String total = "";
            try {
                String part1 = license.substring(0, 5);
                String part2 = license.substring(5, 10);
                String part3 = license.substring(10, 15);
                String part4 = license.substring(15, 20);
                String part5 = license.substring(20, 25);
                total = part1 + "-" + part2 + "-" + part3 + "-" + part4 + "-" + part5;
                LogWrapper.i("License adjusted.");
            } catch (Exception e) {
                LogWrapper.e("wrong size ");
            }
            license = total;
        }
        return license;
    }

    public boolean isThereConnectionData() {
        Uri uri = null;
        // The "conn" parameter, when present, is tested instead of the data URI itself; either
        // counts only if, after fixUri, its text starts with "http", which also covers https, or
        // with "file".
        if (getIntent() != null && getIntent().getData() != null) {
            if (getIntent().getData().getQueryParameter("conn") != null) {
                String conn = getIntent().getData().getQueryParameter("conn");
                uri = AppUtils.fixUri(Uri.parse(conn));
            } else {
                uri = AppUtils.fixUri(getIntent().getData());
            }
        }
        return uri != null && (uri.toString().startsWith("http") || uri.toString().startsWith("file"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogWrapper.w("Got a new intent in splash activity!");
        // A running splash receives later intents here; replacing the intent lets onResume and the
        // launch helpers read the new data.
        onNewIntent = true;
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogWrapper.w("Resuming activity, onNewIntent: " + onNewIntent);
        if (getIntent() != null) {
            // An NDEF payload from a new intent is handed to NfcReceiver at once; on the first
            // launch it is stored in the intent's extras as "NFC_PAYLOAD", where hasNfcData finds
            // it and the browser launch forwards it.
            JSONObject payload = NfcUtils.processNdefIntent(getIntent());
            if (payload != null) {
                String nfcPayload = payload.toString();
                if (onNewIntent) {
                    LogWrapper.w("Starting the NfcReceiver!");
                    Intent receiver = new Intent(NfcReceiver.class.getName());
                    receiver.putExtra("NFC_PAYLOAD", nfcPayload);
                    startActivity(receiver);
                } else {
                    getIntent().putExtra("NFC_PAYLOAD", nfcPayload);
                }
            }
        }
    }

    /**
     * Initializes the native services in the background and proceeds to the
     * application unless cancelled.
     */
    public class InitializeServices extends Thread {
        public static final int CANCELLED = 0;
        public static final int EXITING_APPLICATION = 2;
        public static final int OUT_OF_MEMORY = 1;
        /**
         * Written and read under serviceLock so the worker and the UI thread see the same value.
         */
        private boolean isTaskCancelled = false;

        /**
         * Runs on the UI thread after native initialization; an enterprise build whose license
         * check failed stops here, and a cancel that arrived after posting is caught by the
         * stopped check before proceed.
         */
        private Runnable onInitialized = new Runnable() {
            public void run() {
                if (AppUtils.isEnterprise() && AppUtils.didLicenseCheckFail()) {
                    LogWrapper.e("Enterprise license check failed!");
                } else {
                    Log.v("PocketCloud", "PocketCloud service initialization completed.");
                    if (InitializeServices.this.stopped()) {
                        Log.v("PocketCloud", "PocketCloud services haulted (stage 3).");
                    } else {
                        proceed();
                    }
                }
            }
        };

        public InitializeServices() {
            super("InitializeServices");
        }

        /**
         * Only sets the flag; the thread is not interrupted, so initMocana runs to completion and
         * the checks around it decide whether anything is posted.
         */
        public void stop(int reason) {
            LogWrapper.i("trying to stop InitializeServices");
            synchronized (serviceLock) {
                isTaskCancelled = true;
            }
        }

        private boolean stopped() {
            synchronized (serviceLock) {
                return isTaskCancelled;
            }
        }

        @Override
        public void run() {
            Log.i("PocketCloud", "Initializing PocketCloud services.");
            // Cancellation is checked on both sides of the native call, so a stop arriving during
            // it still prevents the post.
            if (stopped()) {
                Log.v("PocketCloud", "PocketCloud services haulted (stage 2).");
            } else {
                initMocana();
                if (stopped()) {
                    Log.v("PocketCloud", "PocketCloud services haulted (stage 3).");
                } else {
                    handler.post(onInitialized);
                }
            }
        }
    }
    
    public class LicenseButtonListener implements DialogInterface.OnClickListener {
        View owner;
        String uid;
        SplashActivity activity;
        EditText license_edittext;
        EditText email_edittext;
        
        public LicenseButtonListener(SplashActivity activity, View owner, String uid, EditText license_edittext, EditText email_edittext) {
            this.owner = owner;
            this.uid = uid;
            this.activity = activity;
            this.license_edittext = license_edittext;
            this.email_edittext = email_edittext;
        }
        
        public void onClick(DialogInterface dialog, int which) {
            String license = license_edittext.getText().toString();
            
            // Fix the format of the license for the GAE schema.
            license = getCorrectedLicense(license);
            
            String email = email_edittext.getText().toString().trim();
            // The dialog is dismissed first; every failure below reposts showLicenseFail, which
            // reshows it with the updated message and email fields.
            handler.post(hideLicenseFail);
            
            int status = checkLicenseLocaly(license);
            
            if(status != 0) 
            {
                KeyCodeToErrorMessage(status);
                LogWrapper.e("Show License Dialog");
                handler.post(showLicenseFail);
            }
            else
            {
                License lic = LicenseWrapper.getInstance().getLicense(license);
                int features = lic.getFeatures();
                // A valid key whose email requirement differs from what the dialog showed reopens
                // it with the fields toggled and no error; with the fields shown but an invalid
                // email, the message becomes invalid_email. The key is stored only when both agree
                // and the email is valid or not needed.
                if(!showEmail && ((features & 1) == 1))
                {
                    showEmail = true;
                    licenseMessageResourceId = -1;
                    LogWrapper.e("Show License Dialog1");
                    handler.post(showLicenseFail);
                }
                else if(showEmail && ((features & 1) == 0))
                {
                    showEmail = false;
                    licenseMessageResourceId = -1;
                    handler.post(showLicenseFail);
                }
                else if (showEmail && (features & 1) == 1 && !AppUtils.isValidEmail(email)){
                    showEmail = true;
                    licenseMessageResourceId = R.string.invalid_email;
                    handler.post(showLicenseFail);
                } else 
                {
                    try {
                        // The key is stored encrypted and a non-empty email saved; initialization
                        // then starts alongside LicenseCheckerService.
                        String encrpyedLicense = Crypto.encrypt(license);
                        CommonDb.setKeyValueString(getApplicationContext(), "License", encrpyedLicense);
                        
                        if(email!=null && !email.equals("")){
                            CommonDb.setKeyValueString(getApplicationContext(), "License Email", email);
                        }
                        initializeServices();
                        Intent licenseService = new Intent(SplashActivity.this, LicenseCheckerService.class);
                        startService(licenseService);
                    } catch (Exception exn) {
                        CommonDb.setKeyValueString(getApplicationContext(), "License", null);
                        handler.post(showLicenseFail);
                    }
                }
            }
        }
    }

    /**
     * Implemented natively; initMocana is called on the InitializeServices thread and
     * parseConnection on the ConnectionReader thread.
     */
    public native int isMocanaReady();
    public native int initMocana();
    public native ConnectionFromFile parseConnection(String connectionText);

}
