/*
 * Base activity that binds to the license and update checker services while it is in the
 * foreground, and listens for their broadcasts. Bindings and receivers are set up in onResume and
 * removed in onPause, so each onResume must be paired with an onPause. A failed license broadcast
 * or a required update shows a dialog through the showDialog and onCreateDialog ids. The
 * application context is also kept in a static field for getMainApplicationContext.
 */
package com.welletro.filebrowserfull.licensing;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.welletro.filebrowserfull.app.ApplicationActivity;
import com.welletro.filebrowserfull.dialogs.LicenseFailed;
import com.welletro.filebrowserfull.dialogs.UpgradeEnterpriseAppDialog;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.services.LicenseCheckerService;
import com.welletro.filebrowserfull.services.UpdateCheckerService;
import com.welletro.filebrowserfull.utils.AppUtils;

public class AuthorizedActivity extends ApplicationActivity {
	/**
	 * These dialog ids are matched in onCreateDialog, and any other id is passed to the
	 * superclass.
	 */
	protected final int LICENSE_FAILED = 3000;
	protected final int UPGRADE = 3001;
	/**
	 * Status values read from the RESPONSE_STATUS extra of the license broadcast.
	 */
	public static final int FAILED = 0;
	public static final int SUCCESS = 1;
	/**
	 * Static so it can be read without an instance. It is null until the first onCreate, and is
	 * refreshed again in onResume.
	 */
	private static Context appContext;

	private Handler mHandler;

	public Runnable showLicenseFailed = new Runnable() {
		@Override
		public void run() {
			showDialog(LICENSE_FAILED);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created in onCreate on the main thread, so it posts to the main looper. The license
		// receiver uses it to show the failure dialog.
		mHandler = new Handler();

		appContext = getApplicationContext();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case LICENSE_FAILED: {
				dialog = new LicenseFailed(this).create();
				break;
			}
			case UPGRADE: {
				dialog = new UpgradeEnterpriseAppDialog(this).create();
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();

		LogWrapper.i("AuthorizedActivity.onResume");

		// Flag 0 omits BIND_AUTO_CREATE, so these bindings do not start the services themselves.
		// One connection object serves both services, and it only logs.
		bindService(new Intent(this, LicenseCheckerService.class), onService, 0);
		bindService(new Intent(this, UpdateCheckerService.class), onService, 0);

		// The license receiver's action is the fully qualified name of the LicenseCheckerService
		// class.
		registerReceiver(licenseResultReceiver,
				new IntentFilter(LicenseCheckerService.class.getName()));
		registerReceiver(updateReceiver, new IntentFilter(
				"com.welletro.filebrowserfull.services.updatecheckerservice"));

		appContext = getApplicationContext();
	}

	private ServiceConnection onService = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			LogWrapper.v("Authorized activity service connected.");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			LogWrapper.v("Authorized active service disconnected.");
		}
	};

	private BroadcastReceiver licenseResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Bundle.getInt returns 0 when the key is absent, so a missing status reads as FAILED.
			int status = intent.getExtras().getInt(LicenseCheckerService.RESPONSE_STATUS);

			LogWrapper.e("Auth recieved " + status);

			switch (status) {
				case FAILED: {
					LogWrapper.e("Enterprise license check failed!");

					// Post the failure dialog through the handler created in onCreate,
					// so it is shown at the UI level of the current activity.
					mHandler.post(showLicenseFailed);
					break;
				}

				case SUCCESS: {
					LogWrapper.i("Enterprise license check successful.");
					break;
				}

				default: {
					LogWrapper.w("Unhandled license result response:" + status);
					break;
				}
			}
		}
	};

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent's contents are ignored, and the dialog is shown only when AppUtils
			// reports that an update is required.
			if (AppUtils.isEnterpriseUpdateRequired()) {
				showDialog(UPGRADE);
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();

		// Undoes exactly the registrations and binding made in onResume.
		unregisterReceiver(updateReceiver);
		unregisterReceiver(licenseResultReceiver);
		unbindService(onService);
	}

	/**
	 * Returns the context stored by the latest onCreate or onResume of any AuthorizedActivity, or
	 * null before the first onCreate.
	 */
	public static Context getMainApplicationContext() {
		return AuthorizedActivity.appContext;
	}

}
