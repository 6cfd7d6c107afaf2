/*
 * Hosts a settings fragment and a premium fragment from one layout and keeps exactly one of them
 * showing. On creation, a true "premium" intent extra selects the premium screen; otherwise the
 * settings screen is shown. The back key returns from premium to settings, while the up button
 * always closes the activity. When billing is off, showPremium opens a message dialog instead of
 * the premium fragment.
 */
package com.welletro.filebrowserfull.filebrowser.phone;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItem;
import android.view.Window;

import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.dialogs.StaticMessageDialog;
import com.welletro.filebrowserfull.filebrowser.fragments.PremiumFragment;
import com.welletro.filebrowserfull.filebrowser.fragments.SettingsFragment;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.utils.AppUtils;

public class FileBrowserSettingsActivity extends FragmentActivity {
	
	private SettingsFragment settingsFragment;
	private PremiumFragment premiumFragment;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is set, so this comes first; the
        // spinner is then hidden once the layout exists.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_fragments_settings);
		setProgressBarIndeterminateVisibility(false);
		
        settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings);
        premiumFragment = (PremiumFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_premium);
		boolean upgradeClicked = false;
		
		if (getIntent() != null && getIntent().getExtras() != null) {
			LogWrapper.i("Someone clicked the upsell button!");
			// Extras that lack a "premium" key leave this false, so the settings screen opens.
			upgradeClicked = getIntent().getExtras().getBoolean("premium", false);
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if (upgradeClicked) {
			showPremium();
		} else {
			showSettings();
		}
    }
	
	@Override
	public void onResume() {
	    super.onResume();
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public void onBackPressed() {
		// Back from the premium screen goes to settings instead of closing the activity.
		if (premiumFragment.isVisible()) {
			showSettings();
		} else {
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// After finish the call still reaches super, which may handle the item too.
			finish();
			break;
		}
	
		return super.onOptionsItemSelected(item);
	}
	
	public void showPremium() {
		// if billing is enabled, then show the premium screen
		if (AppUtils.isBillingEnabled()) {
			settingsFragment.hide();
			premiumFragment.show();
		} else { // otherwise show an alert with a message
			// The dialog shown here is built by onCreateDialog.
			showDialog(1049);
		}
	}
	
	public void showSettings() {
		premiumFragment.hide();
		settingsFragment.show();
	}
	
	@Override
	public Dialog onCreateDialog(final int id) {
		// The id is ignored, so every dialog id gets this same message dialog.
		return new StaticMessageDialog(this, R.string.go_premium, R.string.file_too_big_message);
	}
}
