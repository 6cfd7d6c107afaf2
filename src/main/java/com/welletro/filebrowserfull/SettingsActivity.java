/*
 * Settings screen that shows ApplicationSettings from DatabaseManager, plus CommonDb key-value
 * entries, as toggles and a sound-quality slider. onResume calls loadSettings and onPause calls
 * saveSettings, so the settings object read on resume is the one changed and written back. Free
 * builds use a different layout with no certificate controls. Every access to those controls is
 * guarded by AppUtils.isFree. Managed dialogs confirm erasing connections and certificates, report
 * login results and show a cancellable progress spinner. The Google login button either logs out
 * in place or opens JingleLoginActivity.
 */
package com.welletro.filebrowserfull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.ConnectionManager;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.secure.Crypto;
import com.welletro.filebrowserfull.secure.SecureActivity;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.settings.ApplicationSettings;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.SoundUtils;
import com.welletro.filebrowserfull.utils.StringUtils;

public class SettingsActivity extends SecureActivity {
    private ToggleButton wallpaper;
    private ToggleButton win_drag;
    private ToggleButton menu_anim;
    private ToggleButton themes;
    private ToggleButton tp_compact;
    private ToggleButton status_bar_enabled;
    private ToggleButton hq_fonts;
    private ToggleButton tap_sound;
    private ToggleButton keyboard_auto;
    private ToggleButton accept_all_certs;
    private ToggleButton invert_scrolling;
    private ToggleButton swap_mouse_buttons;
    private SeekBar      mSeekBar;
    private TextView     mSoundQualityText;
    private ApplicationSettings settings;
    private Button       eraseClouds;
    private Button       eraseCertificates;
    private Button googleLoginBtn;
    private TextView autoDiscoveryText;

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private final int DELETE_PROMPT                 = 1;
    private final int STATIC_MESSAGE_DIALOG         = 2;
    private final int DELETE_CERTIFICATES			= 3;
    private final int NETWORK_CHANGE_JINGLE_RELOGIN = 4;
    private final int JINGLE_CONNECTION_PROGRESS_DIALOG = 5;
    
    /**
     * Title and message for STATIC_MESSAGE_DIALOG; set them before calling showDialog, because
     * onPrepareDialog reads them on each showing.
     */
    private int     messageResource      = R.string.app_name;
    private int     messageTitleResource = R.string.app_name;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The free layout may lack the certificate views, which is why they are only looked up
        // below in the paid branch.
        if (AppUtils.isFree()) {
            setContentView(R.layout.settings_page_free);
        }
        else {
            setContentView(R.layout.settings_page);
        }

        wallpaper = (ToggleButton)this.findViewById(R.id.wallpaper_toggle);
        win_drag = (ToggleButton)this.findViewById(R.id.win_drag_toggle);
        menu_anim = (ToggleButton)this.findViewById(R.id.menu_anim_toggle);
        themes = (ToggleButton)this.findViewById(R.id.themes_toggle);
        hq_fonts = (ToggleButton)this.findViewById(R.id.hq_fonts_toggle);
        tap_sound = (ToggleButton)this.findViewById(R.id.tap_sound_toggle);
        keyboard_auto = (ToggleButton)this.findViewById(R.id.keyboard_auto_toggle);
        tp_compact = (ToggleButton)this.findViewById(R.id.tp_compact_mode_toggle);
        status_bar_enabled = (ToggleButton)this.findViewById(R.id.status_bar_toggle);
        invert_scrolling = (ToggleButton)this.findViewById(R.id.invert_toggle);
        swap_mouse_buttons = (ToggleButton)this.findViewById(R.id.swap_mouse_buttons_toggle);

        mSeekBar = (SeekBar) this.findViewById(R.id.audioquality);
        mSeekBar.setOnSeekBarChangeListener(onSliderChanged);
        mSoundQualityText = (TextView)this.findViewById(R.id.audioSliderInfo);

        // In free builds accept_all_certs and eraseCertificates stay null; loadSettings and
        // saveSettings check isFree before touching them.
        if (!AppUtils.isFree()) {
            accept_all_certs = (ToggleButton)this.findViewById(R.id.accept_all_certs);
            eraseCertificates = (Button)findViewById(R.id.delete_all_certificates_btn);
            eraseCertificates.setOnClickListener(clickHandler);
        }

        eraseClouds = (Button)findViewById(R.id.erase_connections_btn);
        eraseClouds.setOnClickListener(clickHandler);
        
        googleLoginBtn = (Button)findViewById(R.id.google_login_btn);
        googleLoginBtn.setOnClickListener(clickHandler);
        
        // Shows either the logged-in username or a login prompt, set in loadSettings and
        // jingleLoginHandler.
        autoDiscoveryText 		= (TextView)this.findViewById(R.id.google_login_button_info);
        
    }

    @Override
    public void onResume() {
        super.onResume();

        loadSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause persists toggle changes without a save button; it depends on
        // onResume having loaded settings first.
        saveSettings();
    }


    private void loadSettings() {
        DatabaseManager dbManager = DatabaseManager.getInstance(getApplicationContext());
        dbManager.openDB();
        settings = dbManager.getSettings();
        // Stored flags are ints; 0 means off and any other value means on.
        wallpaper.setChecked(settings.isWallpaperEnabled() == 0 ? false : true);
        win_drag.setChecked(settings.isWindowDraggingEnabled() == 0 ? false : true);
        menu_anim.setChecked(settings.isMenuAnimationsEnabled() == 0 ? false : true);
        themes.setChecked(settings.isThemesEnabled() == 0 ? false : true);
        hq_fonts.setChecked(settings.isHQFontsEnabled() == 0 ? false : true);
        tap_sound.setChecked(settings.isTapSoundEnabled() == 0 ? false : true);
        keyboard_auto.setChecked(settings.isAutoKeyboardEnabled() == 0 ? false : true);
        invert_scrolling.setChecked(settings.isInvertScrollingEnabled() == 0 ? false : true);
        swap_mouse_buttons.setChecked(settings.isSwapMouseButtonsEnabled() == 0 ? false : true);
        // Here only exactly 1 counts as on, unlike the nonzero test above.
        tp_compact.setChecked(CommonDb.getKeyValueInt(getApplicationContext(), "TP Compact") == 1 ? true : false);
        // The status bar counts as enabled when no value has been stored yet.
        status_bar_enabled.setChecked(CommonDb.getKeyValueBool(getApplicationContext(), "Status Bar Enabled", true));
        // The stored level maps to slider progress as level*20+1, landing just inside a label band
        // of onProgressChanged. Example: level 2 gives 41, shown as high quality; level 0 gives 1,
        // shown as no sound.
        mSeekBar.setProgress(
                CommonDb.getKeyValueInt(getApplicationContext(), "Sound Quality") * 20 + 1
        );
        // Check to see if the application is currently running as a free application
        if (!AppUtils.isFree()) {
            accept_all_certs.setChecked(CommonDb.getKeyValueInt(getApplicationContext(), "SSL Cert Accept") == 1 ? true : false);
        }
        String encryptedUserame = CommonDb.getKeyValueString(this, "Google Username");
        // A stored username counts as logged in for the button label; the plain name is shown in
        // place of the prompt.
        if(StringUtils.isEmptyOrNull(encryptedUserame)){
        	autoDiscoveryText.setText(R.string.jingle_google_login);
        	googleLoginBtn.setText(R.string.jingle_login);
        }else{
		try{
			String uname = Crypto.decrypt(encryptedUserame);
			autoDiscoveryText.setText(uname);
			googleLoginBtn.setText(R.string.jingle_logout);
		}catch(Exception e){
			LogWrapper.e("failed to decrpyt username.");
			
		}
        }
        	

    }


    private void saveSettings() {
        // Toggles are written back as 1 or 0, matching the nonzero test used when loading.
        settings.setWallpaperEnabled(wallpaper.isChecked() ? 1 : 0);
        settings.setWindowDraggingEnabled(win_drag.isChecked() ? 1 : 0);
        settings.setMenuAnimationsEnabled(menu_anim.isChecked() ? 1 : 0);
        settings.setThemesEnabled(themes.isChecked() ? 1 : 0);
        settings.setHQFontsEnabled(hq_fonts.isChecked() ? 1 : 0);
        settings.setTapSoundEnabled(tap_sound.isChecked() ? 1 : 0);
        settings.setAutoKeyboardEnabled(keyboard_auto.isChecked() ? 1 : 0);
        settings.setInvertScrollingEnabled(invert_scrolling.isChecked() ? 1 : 0);
        settings.setSwapMouseButtonsEnabled(swap_mouse_buttons.isChecked() ? 1 : 0);
        CommonDb.setKeyValueInt(getApplicationContext(), "TP Compact", tp_compact.isChecked() ? 1 : 0);
        // Updates the in-memory flag as well as the stored value, so running code sees the change
        // without reloading.
        Conf.STATUS_BAR_ENABLED = status_bar_enabled.isChecked();
        CommonDb.setKeyValueBool(
                getApplicationContext(),
                "Status Bar Enabled",
                status_bar_enabled.isChecked()
        );
        if (!AppUtils.isFree()) {
            CommonDb.setKeyValueInt(getApplicationContext(), "SSL Cert Accept", accept_all_certs.isChecked() ? 1 : 0);
        }
        // Slider progress is converted back to a stored level by SoundUtils.getAudioSelection.
        int value = SoundUtils.getAudioSelection(
                mSeekBar.getProgress()
        );
        CommonDb.setKeyValueInt(
                getApplicationContext(),
                "Sound Quality",
                value
        );
        // Writes through the singleton manager after making sure its database is open.
        DatabaseManager dbManager = DatabaseManager.getInstance(getApplicationContext());
        dbManager.openDB();
        dbManager.saveSettings(settings);
    }

    private void eraseClouds() {
       // Removes every saved connection; it is reached only from the positive button of
       // DELETE_PROMPT.
       ConnectionManager.deleteAllConnections(getApplicationContext());
        
        
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
        case DELETE_PROMPT:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getText(R.string.delete_clouds_prompt));
            builder.setPositiveButton(getResources().getText(R.string.ok),
                    new DialogInterface.OnClickListener() {
                       @Override
					public void onClick(DialogInterface dialog, int whichButton) {
                           eraseClouds();
                        }
                    });

            builder.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            dlg = builder.create();
            break;
        case STATIC_MESSAGE_DIALOG:
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            // Built with an empty message because onPrepareDialog fills in the real title and text
            // each time.
            alertDialog.setMessage("").setTitle(R.string.app_name);
            alertDialog.setIcon(AppUtils.getIcon());
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(getResources().getText(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
						public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                       }
                    });
           dlg = alertDialog.create();
           break;
        case DELETE_CERTIFICATES:
        	AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setMessage(getResources().getText(R.string.delete_certificates_prompt));
            builder2.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
						public void onClick(DialogInterface dialog, int whichButton) {
                            deleteCertificatesFiles();
                        }
                    });

            builder2.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            dlg = builder2.create();
			break;
        // Re-login starts the AutoDiscovery service; the button labelled logout only closes the
        // dialog.
        case NETWORK_CHANGE_JINGLE_RELOGIN:
        	AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
        	builder3.setMessage(R.string.network_change).setTitle(R.string.network_error).setCancelable(false);
        	builder3.setPositiveButton(getResources().getText(R.string.jingle_login), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(SettingsActivity.this, AutoDiscovery.class);
					startService(intent);
					
				}
			});
        	builder3.setNegativeButton(getResources().getText(R.string.jingle_logout), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			});
        	dlg = builder3.create();
        	break;
        case JINGLE_CONNECTION_PROGRESS_DIALOG:
        	// The later setCancelable(true) wins over the earlier false, so the back key cancels,
        	// and that cancel logs out of Jingle; touching outside still does nothing.
        	dlg = new ProgressDialog(this);
            ((ProgressDialog)dlg).setIndeterminate(true);
            dlg.setCanceledOnTouchOutside(false);
            dlg.setCancelable(false);
            ((ProgressDialog)dlg).setMessage(getResources().getText(R.string.inprogress));
            ((ProgressDialog)dlg).setCancelable(true);
            ((ProgressDialog)dlg).setOnCancelListener(new DialogInterface.OnCancelListener() {
    			
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				JingleWrapper.getInstance().logoutJingle(getApplicationContext());
    				
    			}
    		});
            break;
        default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DELETE_PROMPT:
            break;
        case DELETE_CERTIFICATES:
        	break;
        // Only the static message dialog has changing content; the other ids keep what they were
        // built with.
        case STATIC_MESSAGE_DIALOG:
            ((AlertDialog)dialog).setTitle(messageTitleResource);
            ((AlertDialog)dialog).setMessage(getResources().getText(messageResource));
        }
    }

    /**
     * One listener serves three buttons and routes by view id; the certificate button exists only
     * in non-free layouts.
     */
    View.OnClickListener clickHandler = new View.OnClickListener() {
     @Override
     public void onClick(View v) {
          switch (v.getId()) {
          case R.id.google_login_btn:
 	         jingleLoginHandler();
 	         break;

          case R.id.delete_all_certificates_btn:
        	showDialog(DELETE_CERTIFICATES);
        	break;
          case R.id.erase_connections_btn:
           showDialog(DELETE_PROMPT);
           break;
          }
          
     }
   };
   

   private SeekBar.OnSeekBarChangeListener onSliderChanged = new SeekBar.OnSeekBarChangeListener() {

       @Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

       @Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

       @Override
		public void onProgressChanged(SeekBar seekBar, int progress,
               boolean fromUser) {
 
           // Progress bands: 21–40 low, 41–60 high, 61–80 auto, 81–100 server; anything else, such
           // as 0–20, shows no sound.
           if (progress > 20 && progress <= 40) {
               mSoundQualityText.setText(R.string.sound_quality_low);
           }
           else if (progress > 40 && progress <= 60) {
               mSoundQualityText.setText(R.string.sound_quality_high);
           }
           else if (progress > 60 && progress <= 80) {
               mSoundQualityText.setText(R.string.sound_quality_auto);
           }
           else if (progress > 80 && progress <= 100) {
               mSoundQualityText.setText(R.string.sound_quality_server);
           }
           else {
               mSoundQualityText.setText(R.string.sound_quality_no);
           }
       }
   };
   /**
    * A stored username alone is enough to take the logout path, even when the wrapper reports no
    * active login. Logout updates the label and button, then shows a success message through
    * STATIC_MESSAGE_DIALOG.
    */
   public void jingleLoginHandler() {
		String uname = CommonDb.getKeyValueString(this, "Google Username");
		if (JingleWrapper.getInstance().isLoggedIn()
				|| StringUtils.isNotEmptyOrNull(uname)) {
			JingleWrapper.getInstance().logoutJingle(this.getApplicationContext());
			autoDiscoveryText.setText(R.string.jingle_google_login);
			googleLoginBtn.setText(R.string.jingle_login);
			messageResource = R.string.jingle_logout_success;
			messageTitleResource = R.string.jingle_logout_success_t;
			showDialog(STATIC_MESSAGE_DIALOG);

		} else {
			// Creates an intent whose action is the class's full name, so it resolves only if an
			// activity declares that action.
			startActivity(new Intent(JingleLoginActivity.class.getName()));
		}

	}
   

}
