package com.welletro.filebrowserfull.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.dialogs.ConnectionLimitDialog;
import com.welletro.filebrowserfull.dialogs.RateAppDialog;
import com.welletro.filebrowserfull.dialogs.StaticMessageDialog;
import com.welletro.filebrowserfull.dialogs.UpgradeAppDialog;
import com.welletro.filebrowserfull.helper.CommonDb;

/**
 * Base of every screen: loads the native library before any screen calls it, and holds the helpers and the
 * app-wide dialogs (about, upgrade, stats opt-in, rate app, free limit) that the screens show.
 */
public class ApplicationActivity extends FragmentActivity {
	public static final int ABOUT = 10;
	public static final int UPGRADE_APP = 11;
	public static final int STATS_OPT_IN = 12;
	public static final int RATE_APP = 13;
	public static final int FREE_LIMIT = 14;

	static {
		System.loadLibrary(Conf.WYSE_LIB);
	}

	private final Handler handler = new Handler();

	public Handler getHandler() {
		return handler;
	}

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/** False when a session bitmap of this size (16 bits a pixel) would not fit in what the heap has left. */
	public boolean checkMemoryForBitmap(int width, int height) {
		Runtime runtime = Runtime.getRuntime();
		long free = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
		return (long) width * height * 2 < free;
	}

	public void runCustomDialog(int titleRes, int messageRes) {
		new StaticMessageDialog(this, titleRes, messageRes).show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case ABOUT:
			String version = "";
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			return new AlertDialog.Builder(this).setTitle(R.string.about)
					.setMessage(getString(R.string.app_name) + " " + version)
					.setPositiveButton(R.string.ok, null).create();
		case UPGRADE_APP:
			return new UpgradeAppDialog(this).create();
		case STATS_OPT_IN:
			DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					CommonDb.setKeyValueBool(getApplicationContext(), CommonDb.STATS_ENABLED, which == DialogInterface.BUTTON_POSITIVE);
				}
			};
			return new AlertDialog.Builder(this).setMessage(R.string.usage_statistics_prompt).setCancelable(false)
					.setPositiveButton(R.string.yes, answer).setNegativeButton(R.string.no, answer).create();
		case RATE_APP:
			return new RateAppDialog(this).create();
		case FREE_LIMIT:
			return new ConnectionLimitDialog(this).create();
		default:
			return super.onCreateDialog(id);
		}
	}
}
