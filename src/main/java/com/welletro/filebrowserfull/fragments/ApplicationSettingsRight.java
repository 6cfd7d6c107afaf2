package com.welletro.filebrowserfull.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welletro.filebrowserfull.DatabaseManager;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.TPHelpActivity;
import com.welletro.filebrowserfull.TabletConnectionActivity;
import com.welletro.filebrowserfull.WebViewActivity;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.JingleUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.rdp.data.RdpDaoFactory;
import com.welletro.filebrowserfull.secure.Crypto;
import com.welletro.filebrowserfull.settings.ApplicationSettings;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.SoundUtils;
import com.welletro.filebrowserfull.utils.StringUtils;
import com.welletro.filebrowserfull.vnc.data.VncDaoFactory;

import java.util.Locale;

/**
 * Right pane of the settings screen. Each page is swapped into the shared
 * tablet_settings_emptylayout container, and the static inst lets SettingsType and commitSettings
 * reach the live fragment.
 */
public class ApplicationSettingsRight extends Fragment implements OnClickListener {

	/**
	 * Null until onActivityCreated runs. The runnables and commitSettings dereference it without a
	 * check.
	 */
	public static ApplicationSettingsRight inst;

	/** Get the auto discovery set-up of the application */
	private static Runnable doAutoDiscoSetup =  new Runnable() {
		public void run() {
			inst.showAutoDiscoSetup();
		}
	};

	/** Get the general settings of the application */
	private static Runnable doGeneralSettings =  new Runnable() {
		public void run() {
			inst.showGeneralSettings();
		}
	};

	/** Get the help menu of the application */
	private static Runnable doHelp = new Runnable() {
		public void run() {
			inst.showHelp();
		}
	};
	
	LayoutInflater linflater;
	private String url;

	private EditText uname;
	private EditText upass;
	private Button button;
	private View rdpTunning;
	
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	@Override
	//method called upon activity creation
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Must be set before SettingsType.AutoDiscoSetup.show(), whose runnable calls through
		// inst.
		inst = this;
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		
		linflater = LayoutInflater.from(getActivity());

		// create the auto discovery setup
		SettingsType.AutoDiscoSetup.show();
		
	}
	
	// inflates the help window from the XML file	
	public void showHelp()
	{
		// obtain the help look from the XML file
		View helpLooks = linflater.inflate(R.layout.tablet_help_page, null);

		// take the initial empty element from the right menu
		LinearLayout ll = (LinearLayout) 
		  getActivity().findViewById(R.id.tablet_settings_emptylayout);
		
		// alter the help menu according to the platform (fixed here, so the button stays)
		switch(0)
		{
		case 2:
			helpLooks.findViewById(R.id.pc_btn).setVisibility(View.GONE);
			break;
		default:
				
			break;
		}
		
		//add the buttons in the right menu out of the help menu
		Button tp_tips_btn = (Button)helpLooks.findViewById(R.id.tp_tips_btn);
		tp_tips_btn.setOnClickListener(this);		
		
		Button supportCenterBtn = (Button) helpLooks.findViewById(R.id.support_center_btn);
		supportCenterBtn.setOnClickListener(this);	
		
		Button forum_btn = (Button)helpLooks.findViewById(R.id.forum_btn);
		forum_btn.setOnClickListener(this);	
		
		Button tell_friends_btn = (Button)helpLooks.findViewById(R.id.tell_friends_btn);
		tell_friends_btn.setOnClickListener(this);	
		
		Button pc_btn = (Button)helpLooks.findViewById(R.id.pc_btn);
		pc_btn.setOnClickListener(this);	
		
		Button wyse_btn = (Button)helpLooks.findViewById(R.id.wyse_btn);
		wyse_btn.setOnClickListener(this);	
		
		// clean the empty element from the right menu and inflate the help settings to the XML
		ll.removeAllViewsInLayout();
		ll.addView(helpLooks);
		ll.refreshDrawableState();
	}

	// set the general setting's elements
	public void showGeneralSettings()
	{

		// Free builds use their own layout, and the certificate controls are wired and saved only
		// when not free.
		if(AppUtils.isFree()) {
			rdpTunning = linflater.inflate(R.layout.tablet_application_settings_free, null);
		}
		else {
			rdpTunning = linflater.inflate(R.layout.tablet_application_settings, null);
		}

		LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.tablet_settings_emptylayout);

		//initialize all elements inside the general settings	
		final TextView mSoundQualityText = (TextView) rdpTunning.findViewById(R.id.audioSliderInfo);
		SeekBar mSeekBar = (SeekBar) rdpTunning.findViewById(R.id.audioquality);

		ToggleButton accept_all_certs = (ToggleButton) rdpTunning.findViewById(R.id.accept_all_certs);
		Button eraseCertificates = (Button) rdpTunning.findViewById(R.id.delete_all_certificates_btn);
		ToggleButton wallpaper = (ToggleButton) rdpTunning.findViewById(R.id.wallpaper_toggle);
		ToggleButton win_drag = (ToggleButton) rdpTunning.findViewById(R.id.win_drag_toggle);
		ToggleButton menu_anim = (ToggleButton) rdpTunning.findViewById(R.id.menu_anim_toggle);
		ToggleButton themes = (ToggleButton) rdpTunning.findViewById(R.id.themes_toggle);
		ToggleButton hq_fonts = (ToggleButton) rdpTunning.findViewById(R.id.hq_fonts_toggle);
		ToggleButton tap_sound = (ToggleButton) rdpTunning.findViewById(R.id.tap_sound_toggle);
		ToggleButton keyboard_auto = (ToggleButton) rdpTunning.findViewById(R.id.keyboard_auto_toggle);
		ToggleButton tp_compact = (ToggleButton) rdpTunning.findViewById(R.id.tp_compact_mode_toggle);
		ToggleButton invert_scrolling = (ToggleButton) rdpTunning.findViewById(R.id.invert_toggle);
		ToggleButton swap_mouse_buttons = (ToggleButton) rdpTunning.findViewById(R.id.swap_mouse_buttons);

		// get the advanced RDP settings options from the data base
		DatabaseManager dbManager = DatabaseManager.getInstance(getActivity());
		dbManager.openDB();
		ApplicationSettings settings = dbManager.getSettings();

		// set the toggle buttons options for the advanced RDP settings from the custom layout
		wallpaper.setChecked(settings.isWallpaperEnabled() == 0 ? false : true);
		win_drag.setChecked(settings.isWindowDraggingEnabled() == 0 ? false : true);
		menu_anim.setChecked(settings.isMenuAnimationsEnabled() == 0 ? false : true);
		themes.setChecked(settings.isThemesEnabled() == 0 ? false : true);
		hq_fonts.setChecked(settings.isHQFontsEnabled() == 0 ? false : true);
		tap_sound.setChecked(settings.isTapSoundEnabled() == 0 ? false : true);
		keyboard_auto.setChecked(settings.isAutoKeyboardEnabled() == 0 ? false : true);
		invert_scrolling.setChecked(settings.isInvertScrollingEnabled() == 0 ? false : true);
		swap_mouse_buttons.setChecked(settings.isSwapMouseButtonsEnabled() == 0 ? false : true);
		// Compact mode lives in the key-value store, not in ApplicationSettings, and only exactly
		// 1 counts as on.
		tp_compact.setChecked((CommonDb.getKeyValueInt(getActivity(), "TP Compact")) == 1 ? true : false);

		// update the sound quality label as the slider moves
		SeekBar.OnSeekBarChangeListener onSliderChanged 
		= new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				// Each band excludes its lower bound and includes its upper one, so 20 reads "no"
				// and 21 reads low. Progress 0..20 and anything above 100 fall to "no".
				if (progress > 20 && progress <= 40) {
					mSoundQualityText.setText(R.string.sound_quality_low);
				} else if (progress > 40 && progress <= 60) {
					mSoundQualityText.setText(R.string.sound_quality_high);
				} else if (progress > 60 && progress <= 80) {
					mSoundQualityText.setText(R.string.sound_quality_auto);
				} else if (progress > 80 && progress <= 100) {
					mSoundQualityText.setText(R.string.sound_quality_server);
				} else {
					mSoundQualityText.setText(R.string.sound_quality_no);
				}
			}
		};

		// set the slider position to be displayed in the XML layout
		mSeekBar.setOnSeekBarChangeListener(onSliderChanged);
		// A stored quality q becomes progress 20*q+1: 0→1 "no", 1→21 low, 2→41 high, 3→61 auto,
		// 4→81 server. The +1 places each value inside its (20k, 20k+20] band, and the listener is
		// attached first so that this call sets the label.
		mSeekBar.setProgress(20 * 
				(CommonDb.getKeyValueInt(getActivity(), "Sound Quality")) + 1);
		
		
		if(!AppUtils.isFree()) {
			accept_all_certs.setChecked((CommonDb.getKeyValueInt(getActivity(), "SSL Cert Accept")) 
					== 1 ? true : false);
		}
        			
		Button eraseClouds = (Button) rdpTunning.findViewById(R.id.erase_connections_btn);

		// show the dialog that belongs to the clicked button
		OnClickListener clickHandler = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.delete_all_certificates_btn:
					getActivity().showDialog(61);
					break;
				case R.id.erase_connections_btn:
					getActivity().showDialog(60);
					break;
				}
			}

		};
		
		// listen to user's events (actual clicks)
		eraseClouds.setOnClickListener(clickHandler);
		button.setOnClickListener(clickHandler);
		
		if(!AppUtils.isFree()){
			eraseCertificates.setOnClickListener(clickHandler);
		}

		// clean the empty element from the right menu and inflate the advanced RDP settings to the XML
		ll.removeAllViewsInLayout();
		ll.addView(rdpTunning);
        ll.refreshDrawableState();
	}

	@Override
	// method called when the activity pauses
	public void onPause() {
		super.onPause();
		// Leaving the screen saves the toggles and the slider.
		commitSettings();
	}
	
	// method called to save the current settings
	public static void commitSettings() {
		// Any NullPointerException ends the save silently, for example when inst or rdpTunning is
		// still null because the general page was never shown.
		try {
			LogWrapper.v("Saving settings.");
			// Initialize the slider position value
			SeekBar mSeekBar = (SeekBar) inst.rdpTunning.findViewById(
					R.id.audioquality);
	
			ToggleButton accept_all_certs = (ToggleButton) 
			inst.rdpTunning.findViewById(R.id.accept_all_certs);
			ToggleButton wallpaper = (ToggleButton) 
			inst.rdpTunning.findViewById(R.id.wallpaper_toggle);
			ToggleButton win_drag = (ToggleButton) 
			inst.rdpTunning.findViewById(R.id.win_drag_toggle);
			ToggleButton menu_anim = (ToggleButton) 
			inst.rdpTunning.findViewById(R.id.menu_anim_toggle);
			ToggleButton themes = (ToggleButton) 
			inst.rdpTunning.findViewById(R.id.themes_toggle);
			ToggleButton hq_fonts = (ToggleButton) 
			inst.rdpTunning.findViewById(R.id.hq_fonts_toggle);
			ToggleButton tap_sound = (ToggleButton) 
			inst.rdpTunning.findViewById(R.id.tap_sound_toggle);
			ToggleButton keyboard_auto = (ToggleButton) 
			inst.rdpTunning.findViewById(R.id.keyboard_auto_toggle);
			ToggleButton tp_compact = (ToggleButton) 
			inst.rdpTunning.findViewById(R.id.tp_compact_mode_toggle);
			ToggleButton invert_scrolling = (ToggleButton) 
			inst.rdpTunning.findViewById(R.id.invert_toggle);
			ToggleButton swap_mouse_buttons = 
				(ToggleButton) inst.rdpTunning.findViewById(R.id.swap_mouse_buttons);
	
			// get the application settings from the data base
			DatabaseManager dbManager = 
				DatabaseManager.getInstance(inst.getActivity());
			ApplicationSettings settings = dbManager.getSettings();
			
			// updates all of the advanced RDP settings 
			settings.setWallpaperEnabled(wallpaper.isChecked() ? 1 : 0);
			settings.setWindowDraggingEnabled(win_drag.isChecked() ? 1 : 0);
			settings.setMenuAnimationsEnabled(menu_anim.isChecked() ? 1 : 0);
			settings.setThemesEnabled(themes.isChecked() ? 1 : 0);
			settings.setHQFontsEnabled(hq_fonts.isChecked() ? 1 : 0);
			settings.setTapSoundEnabled(tap_sound.isChecked() ? 1 : 0);
			settings.setAutoKeyboardEnabled(keyboard_auto.isChecked() ? 1 : 0);
			settings.setInvertScrollingEnabled(invert_scrolling.isChecked() ? 1 : 0);
			settings.setSwapMouseButtonsEnabled(swap_mouse_buttons.isChecked() ? 1 : 0);
	
			//update the TP compact mode state
			CommonDb.setKeyValueInt(inst.getActivity(), "TP Compact", 
					tp_compact.isChecked() ? 1 : 0);
			//if the product is not lite update the certificates state
			if(!AppUtils.isFree()) {
				CommonDb.setKeyValueInt(inst.getActivity(), "SSL Cert Accept", 
						accept_all_certs.isChecked() ? 1 : 0);
			}
			// get the slider position after the user finished with it
			int value = SoundUtils.getAudioSelection(mSeekBar.getProgress());
			// update the current slider position
			CommonDb.setKeyValueInt(inst.getActivity(), "Sound Quality", 
					Integer.valueOf(value));
	
			// save all settings in the data base
			dbManager.openDB();
			// A failed save is only logged and the method returns normally.
			if (!dbManager.saveSettings(settings)) {
				LogWrapper.e("Failed to save settings!");
			}
		} catch (NullPointerException ex) {
			// the general settings views may not exist yet; nothing to save then
		}

	}

	// set up the auto discovery settings
	public void showAutoDiscoSetup()
	{
		
		// inflate the Jingle XML file
		View jingleLooks = linflater.inflate(
				R.layout.tablet_application_settings_auto_descovery, null);

		LinearLayout ll = (LinearLayout) getActivity().findViewById(
				R.id.tablet_settings_emptylayout);
		// initialize the user name and the password
		uname = (EditText) jingleLooks.findViewById(R.id.google_username_box);
		upass = (EditText) jingleLooks.findViewById(R.id.google_password_box);
		
		// upon losing the focus on the element
		// if there was no external account introduced 
		// automatically concatenate "gmail.com" to the introduced user 
		uname.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String input = uname.getText().toString().trim();
				if (!hasFocus && input.length() > 0 && !input.contains("@")) {
					input =  input.replaceAll(" ", "");
					input += "@gmail.com";
					uname.setText(input);
				}
			}
		});
		// intitiate the auto-discovery button
		button = (Button) jingleLooks.findViewById(R.id.jingle_dologin_btn);

		upass.setTypeface(Typeface.DEFAULT);

		String username = 
			CommonDb.getKeyValueString(getActivity(), "Google Username", null);
		String password = 
			CommonDb.getKeyValueString(getActivity(), "Google Password", null);


		// Stored credentials are encrypted. Their presence, not a live session, decides whether
		// the UI starts logged in.
		if (StringUtils.isNotEmptyOrNull(username, password)) {
			try {
				uname.setText(Crypto.decrypt(username));
				upass.setText(Crypto.decrypt(password));
			} catch (Exception ex) {
				LogWrapper.e("Unable to decrypt user name!");
				uname.setText("error retrieving data!");
				upass.setText("abcdefghijklmnopqrstuvwxyz");
			}
			setLoggedIn();
		} else {
			setLoggedOut();
		}

		button.setOnClickListener(this);

		// Replaces whatever page the shared container held before.
		ll.removeAllViewsInLayout();
		ll.addView(jingleLooks);
        ll.refreshDrawableState();
	}

	@Override
	// inflate the settings page layout
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tablet_settings_page, null);
		return view;

	}

	
	// handles an intent for the "Tell Friends"
	private void tellFriends() {
		// Create an implicit intent using an action type.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// sets the subject of the message to be sent
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,
				getResources().getText(R.string.recommend_pc_subject));
		// sets the content of the message
		sendIntent
				.putExtra(Intent.EXTRA_TEXT,
						getResources().getText(R.string.recommend_pc_body));
		// sets the MIME (type of data being send)
		sendIntent.setType(AppUtils.getMimeType());

		// sets the title of the chooser
		startActivity(Intent.createChooser(
				sendIntent,
				getResources().getText(
						R.string.recommend_pc_chooser_title)));
	}

	// handles an intent for opening a WebViewActivity
	private void openWebView() 
	{
		// The class name is used as the action string, so this intent resolves only through a
		// matching intent filter.
		Intent intent = new Intent(WebViewActivity.class.getName());
		// pass the url to be opened
		intent.putExtra("com.welletro.filebrowserfull.url", url);
		startActivity(intent);
	}
	
	@Override
	// method called upon clicking on the right layout buttons
	public void onClick(View v) {
		switch (v.getId()) {
		// log in to or log out from Jingle with the Google credentials
		case R.id.jingle_dologin_btn:
			// Locks on the login button instance for the whole login or logout step.
			synchronized (button) {
				// get the current Activity and introduce a dialog on the window
				TabletConnectionActivity owner = (TabletConnectionActivity) getActivity();
					
				// The username is lowercased and trimmed, while the password is only trimmed.
				String username = uname.getText().toString().toLowerCase(Locale.US).trim();
				String password = upass.getText().toString().trim();
				
				// if there is some previously logged user disconnect it
				// from Jingle and delete the stored sessions
				if (CommonDb.getKeyValueString(getActivity(), 
						"Google Username", null) != null) {
					
					// disconnect from Jingle
					JingleWrapper.getInstance().logoutJingle(getActivity());
					// introduce a new progress dialog to the screen
					owner.showDialog(2002);
					// clean the user name fields from the settings window
					uname.setText("");
					// set the interface in a logged out state
					setLoggedOut();
					// refresh the fragments of the owner activity
					owner.updateFragments();
					// erase the data from Google Username and Google Password cells
					// from the application data base
					CommonDb.setKeyValueString(getActivity().getApplicationContext(),
							"Google Username", null);
					
 					CommonDb.setKeyValueString(owner.getApplicationContext(),
							"Google Password", null);
 					
					// Errors while deleting sessions are only logged, and the stored credentials
					// are already cleared by this point.
					try
					{
						// delete the stored RDP sessions
						RdpDaoFactory.getMemoryDao(owner.getApplicationContext()).deleteAll();
						// delete the stored VNC sessions
						VncDaoFactory.getMemoryDao(owner.getApplicationContext()).deleteAll();
					}
					catch(Exception e){LogWrapper.e(e.getMessage());}
				} else {
					// check if there were introduced some credentials before login with Jingle
					if (!JingleUtils.hasValidCredentials(username, password)) {
						// Invalid input shows dialog 2007 and returns before any login attempt.
						owner.showDialog(2007);
						setLoggedOut();
						return;
					}
					// connect to Jingle
					owner.showDialog(2000);
					// verify the introduced credentials and authenticate with the server.
					JingleWrapper.getInstance().login(username, password);
				}
			}
			break;
		case R.id.tp_tips_btn:

			startActivity(new Intent(TPHelpActivity.class.getName()));

			break;



		case R.id.support_center_btn:
			url = "http://support.vendor.example/forums";
			openWebView();
			break;

		case R.id.forum_btn:
			url =  "http://community.vendor.example/forum/forumdisplay.php?9-Android";
			openWebView();
			break;

		case R.id.tell_friends_btn:
			tellFriends();
			break;

		case R.id.pc_btn:
			url = "http://www.vendor.example/products/software/android/";
			openWebView();
			break;

		case R.id.wyse_btn:
			url = "http://www.vendor.example";
			openWebView();
			break;
		}
	}

	// sets the UI in a logged in state
	public void setLoggedIn() 
	{
		// modify the actual settings 
		uname.setEnabled(false);
		upass.setEnabled(false);
		// change the button to logout
		button.setText(R.string.jingle_logout);
	}

	// sets the UI in a logged out state
	public void setLoggedOut() 
	{		
		// Clears the password but keeps the username text.
		uname.setEnabled(true);
		upass.setEnabled(true);
		upass.setText("");
		button.setText(R.string.jingle_login);
	}

	/**
	 * Class that respresents the settings type of each button from the left
	 * menu.
	 */
	public enum SettingsType {
		/**
		 * The order must match the rows of ApplicationSettingsLeft. The runnables are static
		 * fields of the outer class, and reading them here initializes that class first, so they
		 * are set.
		 */
		AutoDiscoSetup(doAutoDiscoSetup),
		GeneralSettings(doGeneralSettings), 
		Help(doHelp);

		private Runnable runner;

		SettingsType(Runnable r) {
			this.runner = r;
		}

		/**
		 * Show the settings page of this type
		 */
		public void show() {
			// Runs against the current inst and throws NullPointerException if no fragment has set
			// it yet.
			this.runner.run();
		}

	}

}
