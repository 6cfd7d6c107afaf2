/*
 * Wraps a native Jingle client behind a single instance created on first use. Native methods log
 * in, log out and report status, while the Java side runs logins, logouts and state checks on
 * their own threads. Each of these threads holds the shared operation lock for its whole run, so
 * at most one runs at a time and a newly started task waits its turn. Credentials come from
 * CommonDb, stored ones decrypted through Crypto, and a logout clears stored discovery data and
 * credentials.
 */
package com.welletro.filebrowserfull.jingle;

import android.content.Context;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.autodiscovery.AutoDiscoveryActivity;
import com.welletro.filebrowserfull.fileoperations.queues.QueueManager;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.DataBaseHelper;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.secure.Crypto;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.services.NetworkStatusController;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.StringUtils;

import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class JingleWrapper {
	// Status values as returned by getStatus()
	public static final int LOGGING_OUT = 0;
	public static final int LOGGING_IN = 1;
	public static final int LOGGED_IN = 2;
	public static final int LOGGED_OUT = 3;
	
	/**
	 * Shared by the inner thread classes. The synchronized public methods only start a thread and
	 * return, so this lock, not synchronized, is what orders the native calls.
	 */
	private ReentrantLock operation = new ReentrantLock();
	private static JingleWrapper INSTANCE = null;
	
	

	private native int jingleInit(final String googleUserName, final String googlePassword);

	private native int jingleLogout();

	public native int setConnectionInfo(String host, String username, String operatingSystem, int connectionType, int activated, String description, int autoScreenRes);

	public native void sendXmpp(String username, String request);

	public native int getStatus();
	
    public native String getLoginJID();

    public static native int getCurrentPort();

    public native int createWyseVirtualChannels(String utilityReq, String hyperlink);
    
    public native String getCurrentUsername();
    
    public native String getCurrentPassword();
    
    public native int createVideoVirtualChannels(String videoResolution);
	
	public String getStatusString()
	{
		String message = "unknown jingle status!";
		
		switch(getStatus())
			{
			case 0:
				message = "LOGGING_OUT";
				break;
			case 1:
				message = "LOGGING_IN";
				break;
			case 2:
				message = "LOGGED_IN";
				break;
			case 3:
				message = "LOGGED_OUT";
				break;
			}
		
		return message;
	}
	
	public boolean isLoggedIn()
	{
		return getStatus() == LOGGED_IN;
	}
	
	public boolean isLoggingIn()
	{
		return getStatus() == LOGGING_IN;
	}
	
	public boolean isLoggedOut()
	{
		return getStatus() == LOGGED_OUT;
	}
	
	public boolean isLoggingOut()
	{
		return getStatus() == LOGGING_OUT;
	}
	
	public boolean isLoggedInOrIsLoggingIn()
	{
		return isLoggedIn() || isLoggingIn();
	}
	
	/**
	 * Checks only that a stored username exists; the password and whether the value decrypts are
	 * not looked at.
	 */
	public boolean hasCredentials()
	{
		String jingleUserName = CommonDb.getKeyValueString("Google Username");
		return !StringUtils.isEmptyOrNull(jingleUserName);
	}
	
	public boolean isLoggedOutOrIsLoggingOut()
	{
		return isLoggedOut() || isLoggingOut();
	}
	
    public static JingleWrapper getInstance()
    {
    	// Created on first use and kept after that; later calls return the same object.
    	if (INSTANCE == null)
    	{
    		INSTANCE = new JingleWrapper();
    	}
    	
    	return INSTANCE;
    }
    
    
    /*
     * Checks the state of Jingle. On a dirty network it logs out, waits 5 seconds and
     * logs in again; otherwise it clears automatic connections when there are no
     * credentials and shows a dialog when there is no network.
     */
    private class JingleStateChecker extends Thread
    {
    	private final Context applicationContext;
    	private final AutoDiscoveryActivity callback;
    	
		public JingleStateChecker(Context applicationContext, AutoDiscoveryActivity callback)
		{
			super("JingleStateChecker");
			
			this.callback = callback;
			this.applicationContext = applicationContext;
		}
		
		@Override
		public void run()
		{
			// The dirty flag is read before the lock is taken, so a change that happens while
			// waiting for another task is not seen in this run.
			boolean dirtyNetwork = NetworkStatusController.isNetworkDirty();
			
			operation.lock();
			
			boolean isConnected = NetworkStatusController.isConnected(applicationContext);
			
			LogWrapper.i("Jingle state checker running, isConnected=" + isConnected);
			
			try
			{
				// Repair needs all three: a network, stored credentials and a dirty flag. It logs
				// out natively, waits 5000 ms and then calls relogin. That starts a LoginTask
				// which blocks on the lock until this run releases it in finally, so the login
				// always follows this check.
				if (isConnected && getInstance().hasCredentials() && dirtyNetwork)
				{
					LogWrapper.w("Dirty network detected, assuming bad state and attempting to repair!");
					NetworkStatusController.cleanDirtyNetwork();
					jingleLogout();
					
					try
					{
						Thread.sleep(5 * 1000);
					}
					catch(InterruptedException ie)
					{
						LogWrapper.e("Failed to sleep with a dirty network.", ie);
					}
					
					relogin(applicationContext);
				}
				else
				{
					// Without credentials, stored automatic connections and the presence map are
					// cleared so no discovered entries outlive the account.
					if (!getInstance().hasCredentials())
					{
						LogWrapper.w("The user has no credentials, clearing automatic connections!");
						DataBaseHelper.clearAllAutoDicoveryConnections(applicationContext);
						AutoDiscovery.getPresenceMap().clear();
					}
					
					if (!isConnected)
					{
						callback.addNotification(R.string.discovered_connections_network_disabled);

						// The dialog is posted to the activity's handler because this code runs on
						// a worker thread.
						callback.getHandler().post(new Runnable()
						{

							@Override
							public void run()
							{
								LogWrapper.w("There is no active network.");
								callback.showDialog(2009);
							}
						});
					}
					
					if (isConnected && !getInstance().isLoggedIn())
					{
						LogWrapper.w("User isn't logged in and there is a connection, what's wrong!?");
					}
					
					// Called with null on every non-repair path, including when there is no
					// network.
					callback.notifyDiscoveredConnection(null);
				}
			}
			finally
			{
				operation.unlock();
			}
		}
    }
    

    
    /*
     * A method used to login [or relogin with the current credentials]
     */
    public synchronized void relogin(Context context)
    {
    	// Null username and password make LoginTask fall back to the encrypted pair stored under
    	// the given context.
    	Thread refresh = new LoginTask(context, null, null);
    	refresh.start();
    }
    
    /*
     * A method used to login to Jingle with new credentials
     */
    public synchronized void login(String uname, String upass)
    {
    	// uname must be non-null because it is lowercased here with Locale.US, so "User@Mail" logs
    	// in as "user@mail". The null context means stored credentials are never read on this
    	// path.
    	Thread login = new LoginTask(null, uname.toLowerCase(Locale.US), upass);
    	login.start();
    }
    
    public void checkState(Context applicationContext, AutoDiscoveryActivity callback)
    {
    	JingleStateChecker stateChecker = new JingleStateChecker(applicationContext, callback);
    	
    	stateChecker.start();
    }
    
    public synchronized void logoutJingle(Context context)
    {
    	Thread logoutTask = new LogoutTask(context);
    	logoutTask.start();
    }
    
    /*
     * A task used to carry out jingle logins.
     */
    private class LoginTask extends Thread
    {
    	private String username, password;
    	private Context mContext;
    
    	public LoginTask(Context context, String uname, String upass)
    	{
    		this.username = uname;
    		this.password = upass;
    		mContext = context;
    	}
    	
    	@Override
    	public void run()
    	{	    		
    		operation.lock();
    		
    		try
    		{
	    		String finalUsername = null;
	    		String finalPassword = null;
	    		
	    		// Explicit credentials take priority; stored ones are read only when these fail
	    		// the check and a context was given.
	    		if (!StringUtils.isEmptyOrNull(username, password))
	    		{
	    			// Credentials given by the user are plain and used without decryption
	    			finalUsername = username;
	    			finalPassword = password;
	    			LogWrapper.i("Request to login for the user " + finalUsername);
	    		}
	    		else if (mContext != null)
	    		{
		    		String encryptedUsername = CommonDb.getKeyValueString(mContext, "Google Username");
		    		String encryptedPassword = CommonDb.getKeyValueString(mContext, "Google Password");
		    		
		    		// Stored values are decrypted; if decryption throws, both results are reset to
		    		// null and no login happens.
		    		if (StringUtils.isNotEmptyOrNull(encryptedUsername, encryptedPassword))
		    		{
		    			try
		    			{
							finalUsername = Crypto.decrypt(encryptedUsername);
	    					finalPassword = Crypto.decrypt(encryptedPassword);	
	    					LogWrapper.i("Request to login for the user " + finalUsername);
		    			}
		    			catch (Exception e)
		    			{
		    				LogWrapper.e("Could not encrypt parameters.");
		    				finalUsername = null;
		    				finalPassword = null;
		    			}
		    		}
		    		else
		    		{
		    			// An incomplete stored pair is wiped from CommonDb, and nothing is logged
		    			// in.
		    			CommonDb.setKeyValueString(mContext, "Google Username", null);
		    			CommonDb.setKeyValueString(mContext, "Google Password", null);
		    			finalUsername = null;
		    			finalPassword = null;
		    		}
	    		}
	    		else
	    		{
	    			LogWrapper.e("Invalid arguments for LoginTask().");
	    		}
	    		
	    		// jingleInit runs only with a complete pair; its return code is not checked.
	    		if (StringUtils.isEmptyOrNull(finalUsername, finalPassword))
	    		{
	    			LogWrapper.w("Unable to login to auto discovery, no username!");
	    		}
	    		else
	    		{
	    			jingleInit(finalUsername, finalPassword);
	    		}
    		} finally {
    			operation.unlock();
    		}
    	}
    }
    
    /**
     * Local auto-discovery data and the stored credentials are cleared before the native logout.
     * This prevents a later relogin from reusing them. The native logout runs even when clearing
     * fails, as when leaving the app closes the database under this task.
     */
    private class LogoutTask extends Thread
    {
    	private final Context context;
    	
		public LogoutTask(Context context)
		{
			super("JingleLogoutTask");
			
			this.context = context;
		}
    	
		@Override
    	public void run()
    	{	    		
    		operation.lock();
    		
    		try
    		{
    			// The presence map and transfer queues are cleared only in the file browser
    			// product; the database clearing below runs in every build.
    			if(AppUtils.isFileBrowserProduct()) {
                    AutoDiscovery.getPresenceMap().clear();
                    // clear all inprogress task
                    QueueManager.getInstance().clearAllQueues();
                }
    			DataBaseHelper.clearAllAutoDicoveryConnections(context);
    			DataBaseHelper.clearCredentials(context);
    		} finally {
    			jingleLogout();
    			operation.unlock();
    		}
    	}
    }
}
