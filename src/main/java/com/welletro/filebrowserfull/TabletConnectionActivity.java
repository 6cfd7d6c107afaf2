/*
 * Runs the tablet home screen, which has two action-bar tabs. The first tab pairs a computer list
 * with its detail pane, and the second pairs a settings list with a settings pane; switching tabs
 * only shows or hides these four layout fragments. Tab callbacks and the back key all go through
 * tabSelected. It records the chosen position in a static index that the back key and login
 * handling also read. onResume refreshes the fragments and picks at most one startup dialog. For
 * video, createVideoBoostChannel either starts the native proxy or posts a failure dialog, and
 * launchVideoBoost later closes the loading dialog and opens VideoActivity with the socket and
 * port as extras.
 */
package com.welletro.filebrowserfull;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.welletro.filebrowserfull.autodiscovery.AutoDiscoveryActivity;
import com.welletro.filebrowserfull.dialogs.ConnectionPrompt;
import com.welletro.filebrowserfull.dialogs.DialogConstants;
import com.welletro.filebrowserfull.dialogs.ManualConnectionDialog;
import com.welletro.filebrowserfull.dialogs.TabletManualConnectionPrompt;
import com.welletro.filebrowserfull.dialogs.VideoErrorDialog;
import com.welletro.filebrowserfull.fragments.ApplicationSettingsLeft;
import com.welletro.filebrowserfull.fragments.ApplicationSettingsRight;
import com.welletro.filebrowserfull.fragments.ComputersLeft;
import com.welletro.filebrowserfull.fragments.ComputersRight;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.ConnectionManager;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.json.JsonVideoResponse;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.DeviceUtils;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannelHandler;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannelWrapper;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

public class TabletConnectionActivity extends AutoDiscoveryActivity implements ActionBar.TabListener {
   public static int messageResource = R.string.app_name;

   public static int messageTitleResource = R.string.app_name;

   // Dialogs
   public static final int CONNECTION_PROMPT_DIALOG = 50;

   public static final int CUSTOM_MESSAGE_DIALOG = 51;

   public static final int STATIC_PROGRESS_DIALOG = 52;

   public static final int CONNECTION_PROMPT = 58;

   public static final int MANUAL_CONNECTION_PROMPT = 59;

   public static final int DELETE_PROMPT = 60;

   public static final int DELETE_CERTIFICATES = 61;

   public static final int PRINTER_DIALOG = 62;

   public static final int INITILIZING_VIRTUAL_CHANNEL = 63;

   public static final int LOADING_VIDEO = 64;

   private static final int RDP_EDIT_DIALOG = 54;
   private static final int VNC_EDIT_DIALOG = 55;
   private static final int VIEW_EDIT_DIALOG = 56;

   public static final int NO_CONNECTION_WARNING = 57;

   private ComputersLeft connectionList;
   private ComputersRight connectionView;

   public static final int MENU_ATTACH_TO_MAIL = 7;

   private final int SETTING_SHOWING = 0;

   private final int RDP_TUNING_SHOWING = 1;

   private final int SECURITY_SETTINGS_SHOWING = 3;

   private final int COMPUTER_LIST_SHOWING = 6;

   private int currentScreen = 0;

   public static final int MENU_ITEM_ADD = Menu.FIRST;
   public static final int MENU_ITEM_HELP = Menu.FIRST + 1;
   public static final int MENU_ITEM_SETTINGS = Menu.FIRST + 2;
   public static final int MENU_ITEM_ABOUT = Menu.FIRST + 3;

   public static final int MENU_ITEM_COPY_TO_APP_FOLDER = Menu.FIRST + 3;
   public static final int MENU_ITEM_COPY_TO_SD = Menu.FIRST + 4;
   public static final int MENU_PRINT_FILE_REMOTE = Menu.FIRST + 5;

   private String customMsg;

   private FragmentManager fm;

   private TextView menu_add_text;

   private View mActionBarView;

   private ApplicationSettingsLeft settingsList;

   private ApplicationSettingsRight settingsView;

   /**
    * Tab position as added in onCreate: 0 is the computers tab and 1 is the settings tab. Because
    * it is static, it outlives an activity instance and can be read through getCurrentTabIndex
    * without one.
    */
   private static int currentTabIndex = 0; 

   @Override
   public void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      setContentView(R.layout.tablet_connectionlist);
      
      // Reset because the static value survives activity recreation, while the layout always
      // starts on the computers tab.
      currentTabIndex = 0;

      fm = this.getSupportFragmentManager();

      // Setting up the tabs..
      ActionBar ab = getActionBar();
      // The order of these two addTab calls fixes the positions that tabSelected and onKeyDown
      // test against.
      ab.addTab(ab.newTab().setCustomView(R.layout.tablet_mycomputer_tab).setTabListener(this));
      ab.addTab(ab.newTab().setCustomView(R.layout.tablet_appsettings_tab).setTabListener(this));
      ab.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar_color));
      ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_USE_LOGO);
      ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
      ab.setDisplayShowHomeEnabled(true);
      
      menu_add_text = (TextView) findViewById(R.id.menu_new_user_id);
      if (menu_add_text != null)
         menu_add_text.setOnClickListener(clickHandler);

      connectionList = ((ComputersLeft) getSupportFragmentManager().findFragmentById(R.id.computersleft));
      connectionView = ((ComputersRight) getSupportFragmentManager().findFragmentById(R.id.computersright));
      connectionView.populateComputerLook(0);
      settingsList = ((ApplicationSettingsLeft) getSupportFragmentManager().findFragmentById(R.id.applicationsettingsleft));
      settingsView = ((ApplicationSettingsRight) getSupportFragmentManager().findFragmentById(R.id.applicationsettingsright));
   }

   public native int unInitMocana();
   
	/**
	 * Resolves VideoActivity through an action string equal to its class name and passes no
	 * extras, unlike launchVideoBoost.
	 */
	private final void startStreaming() {
		Intent i = new Intent(VideoActivity.class.getName());
		startActivity(i);
	}

   @Override
   public void onDestroy() {
      // The initialized virtual-channel URIs are cleared before the superclass tears the activity
      // down.
      VirtualChannelWrapper.getInstance().clearInitilizedVirtualURI();
      super.onDestroy();
   }

   /**
    * Reads its own Experimental annotation through reflection. When tryIt is true, Back becomes
    * tab-aware: on tab 0 it finishes, and on tab 1 it returns to tab 0 and returns false. If the
    * lookup throws, exp stays false and Back just finishes.
    */
   @Experimental(tryIt = true)
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean rval = false;
      boolean exp = false;
      try {
         AnnotatedElement m = TabletConnectionActivity.class.getMethod("onKeyDown", int.class, KeyEvent.class);
         Annotation[] anno = m.getAnnotations();
         for (Annotation a : anno) {
            if (a instanceof Experimental) {
               exp = ((Experimental) a).tryIt();
            }
         }
      } catch (SecurityException e1) {
         LogWrapper.exception(e1);
      } catch (NoSuchMethodException e1) {
         LogWrapper.exception(e1);
      }

      switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
         if (exp) {
            if (currentTabIndex == 0) {
               this.finish();
            } else {
               // tabSelected(0) from the settings tab also commits settings and posts a select on
               // tab 0, so the tab strip follows this programmatic switch.
               this.tabSelected(0);
            }
         } else {
            this.finish();
            rval = super.onKeyDown(keyCode, event);
         }
         break;

      default:
         rval = super.onKeyDown(keyCode, event);
         break;
      }
      return rval;
   }

   @Override
   public void onResume() {
      super.onResume();
      // Refreshed first so the emptiness check below sees the current connections.
      updateFragments();

      // A null Boolean means the key was never stored. The checks run in order: stats prompt
      // (skipped for partners), then rate-app, then the connection prompt for an empty list. Only
      // one of them fires per resume.
      Boolean statsEnabled = CommonDb.getKeyValueBool(getApplicationContext(), "Stats Enabled");
      if (statsEnabled == null && !AppUtils.isPartner()) {
         showDialog(12);
      } else {
         if (CommonDb.rateApp(getApplicationContext())) {
            showDialog(13);
         } else if (connectionList.getListAdapter().isEmpty()) {
            showDialog(CONNECTION_PROMPT);
         }
      }
   }

   /**
    * Switches panes by tab position. Leaving settings (current 1, new 0) commits settings and
    * posts a select on tab 0. That select calls back into here, but by then currentTabIndex is
    * already 0, so the commit block is skipped and no loop forms.
    */
   public void tabSelected(int position) {
      final ActionBar ab = getActionBar();
      if (position == 0 && currentTabIndex == 1) {
         ApplicationSettingsRight.commitSettings();
         getHandler().post(new Runnable() {
            @Override
            public void run() {
               ab.getTabAt(0).select();
            }
         });
      }

      currentTabIndex = position;

      // Forces onPrepareOptionsMenu to rebuild the menu for the new tab.
      invalidateOptionsMenu();

      ab.setCustomView(mActionBarView);
      // The fragments are looked up again on every switch, so show and hide act on the instances
      // currently attached to the manager.
      connectionList = ((ComputersLeft) getSupportFragmentManager().findFragmentById(R.id.computersleft));
      connectionView = ((ComputersRight) getSupportFragmentManager().findFragmentById(R.id.computersright));
      settingsList = ((ApplicationSettingsLeft) getSupportFragmentManager().findFragmentById(R.id.applicationsettingsleft));
      settingsView = ((ApplicationSettingsRight) getSupportFragmentManager().findFragmentById(R.id.applicationsettingsright));
      if (position == 0) {
         getSupportFragmentManager().beginTransaction().show(connectionView).commit();
         getSupportFragmentManager().beginTransaction().show(connectionList).commit();
         getSupportFragmentManager().beginTransaction().hide(settingsView).commit();
         getSupportFragmentManager().beginTransaction().hide(settingsList).commit();
         // Applies the four separate commits at once, so both panes are in their final state when
         // this method returns.
         getSupportFragmentManager().executePendingTransactions();
         
      } else {
         getSupportFragmentManager().beginTransaction().hide(connectionView).commit();
         getSupportFragmentManager().beginTransaction().hide(connectionList).commit();
         getSupportFragmentManager().beginTransaction().show(settingsView).commit();
         getSupportFragmentManager().beginTransaction().show(settingsList).commit();
         getSupportFragmentManager().executePendingTransactions();
      }
   }

   /**
    * Uses the manager saved in onCreate and does not execute pending transactions, so these hides
    * apply asynchronously.
    */
   public void hideAllFragments() {
      fm.beginTransaction().hide(settingsView).commit();
      fm.beginTransaction().hide(settingsList).commit();
      fm.beginTransaction().hide(connectionList).commit();
      fm.beginTransaction().hide(connectionView).commit();
   }

   @Override
   public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fl) {
      int position = tab.getPosition();
      tabSelected(position);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Clearing before inflating keeps repeated prepare calls from stacking duplicate items.
      menu.clear();
      getMenuInflater().inflate(R.menu.computers_menu, menu);
      MenuItem item = menu.findItem(R.id.add_connections);
      View actionView = item.getActionView();
      // The action view routes through clickHandler, so it gets the free-build limit check and the
      // login-dependent prompt. Selecting the plain item in onOptionsItemSelected shows
      // CONNECTION_PROMPT directly.
      actionView.setOnClickListener(clickHandler);
      return true;
   }

   @Override
   public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fl) {
   }

   /**
    * Reselecting a tab re-runs tabSelected, which reapplies its show and hide state.
    */
   @Override
   public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fl) {
      int position = tab.getPosition();
      tabSelected(position);
   }

   /**
    * Shared by the add-connection text view and the menu action view; it dispatches on the clicked
    * view's id.
    */
   View.OnClickListener clickHandler = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         switch (v.getId()) {
         case R.id.wyse_logo:
            // about dialog
            TabletConnectionActivity.this.showDialog(10);
            break;
         case R.id.settings_btn:
            Intent intent = new Intent(SettingsActivity.class.getName());
            startActivity(intent);
            break;
         case R.id.help_btn:
            intent = new Intent(HelpActivity.class.getName());
            startActivity(intent);
            break;
         case R.id.layout_new_user_id:
         case R.id.add_connection:
            // In the free build, freeConnectionsLimit shows its own dialog and returns true once a
            // manual connection exists, which stops here before any prompt.
            if (AppUtils.isFree() && TabletConnectionActivity.this.freeConnectionsLimit())
               break;
            // Logged-in users get the manual connection prompt; everyone else gets the general
            // connection prompt.
            if (JingleWrapper.getInstance().isLoggedIn())
               showDialog(MANUAL_CONNECTION_PROMPT);
            else
               showDialog(CONNECTION_PROMPT);

            break;
         case R.id.setup:
            Intent in = new Intent(JingleLoginActivity.class.getName());
            startActivity(in);
            break;
         default:
            break;
         }
      }
   };

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // handle button clicks
      boolean result = true;
      switch (item.getItemId()) {
      case android.R.id.home:
         showDialog(10);
         break;
      case R.id.add_connections:
         showDialog(CONNECTION_PROMPT);
         break;
      default:
         result = super.onOptionsItemSelected(item);
         break;
      }
      return result;
   }

   /**
    * Has a side effect: with a manual count of 1 or more, it shows dialog 14 and returns true;
    * with a count of 0, it returns false and shows nothing.
    */
   private boolean freeConnectionsLimit() {
      boolean rval = true;
      if (ConnectionManager.getCountManual(getApplicationContext()) >= 1) {
         showDialog(14);
      } else {
         rval = false;
      }
      return rval;
   }

   /**
    * Deletes every stored connection. The DELETE_PROMPT confirm handler then repopulates the list
    * and the detail pane.
    */
   private void eraseClouds() {
      ConnectionManager.deleteAllConnections(getApplicationContext());
   }

   /**
    * Builds managed dialogs by id; Android caches each one until removeDialog. Ids handled nowhere
    * here, such as 10, 12, 13 and 14 used elsewhere in this class, are passed to the superclass.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog alertDialog = null;
      AlertDialog.Builder builder;
      switch (id) {
      case CONNECTION_PROMPT_DIALOG:
         alertDialog = new ManualConnectionDialog(this).create();
         break;
      case NO_CONNECTION_WARNING:
         builder = new AlertDialog.Builder(this);
         builder.setTitle(R.string.jingle_welcome).setIcon(AppUtils.getIcon());
         builder.setMessage(this.getResources().getString(R.string.jingle_get_started));
         builder.setNeutralButton(this.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
            }
         });
         alertDialog = builder.create();
         break;
      case CONNECTION_PROMPT:
         alertDialog = new ConnectionPrompt(this);
         break;
      case MANUAL_CONNECTION_PROMPT:
         alertDialog = new TabletManualConnectionPrompt(this);
         break;
      case DELETE_PROMPT:
         builder = new AlertDialog.Builder(this);
         builder.setMessage(this.getResources().getText(R.string.delete_clouds_prompt));
         builder.setPositiveButton(this.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
               eraseClouds();
               // After the deletion, the detail pane is reset to position 0 of the refreshed list.
               connectionList.populateConnectionList();
               connectionView.updateConnectionDetail(0);
            }
         });
         builder.setNegativeButton(this.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
               /* User clicked Cancel */
               dialog.dismiss();
            }
         });
         alertDialog = builder.create();
         break;
      case DELETE_CERTIFICATES:
         builder = new AlertDialog.Builder(this);
         builder.setMessage(this.getResources().getText(R.string.delete_certificates_prompt));
         builder.setPositiveButton(this.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
               deleteCertificatesFiles();
            }
         });

         builder.setNegativeButton(this.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
               dialog.dismiss();
            }
         });
         alertDialog = builder.create();
         break;
      case PRINTER_DIALOG:
         // here we are setting up the printer dialog.
         builder = new AlertDialog.Builder(this);
         builder.setTitle(R.string.remote_printers).setIcon(AppUtils.getIcon()).setCancelable(false);
         builder.setCancelable(true);
         alertDialog = builder.create();
         break;
      // Both ids share one indeterminate progress dialog that cannot be cancelled by Back or by
      // touches outside. Only the message differs between them.
      case INITILIZING_VIRTUAL_CHANNEL:
      case LOADING_VIDEO: {
         ProgressDialog pd = new ProgressDialog(this);
         alertDialog = pd;
         pd.setIndeterminate(true);
         pd.setCanceledOnTouchOutside(false);
         pd.setCancelable(false);
         CharSequence msg = getResources().getText(R.string.initilizing_virtual_channels);
         if (id == LOADING_VIDEO)
            msg = getResources().getText(R.string.loading_video);
      
         pd.setMessage(msg);
      }
      break;
      case DialogConstants.VIDEO_FAILED_DIALOG: {
         // video error
         alertDialog = new VideoErrorDialog(this);
      }
      break;
      
      default:
         alertDialog = super.onCreateDialog(id);
         break;
      }
      return alertDialog;
   }

   /**
    * Refills the list first, then shows details for whatever position the list reports as
    * selected. It runs on resume and after each discovery notification.
    */
   public void updateFragments() {
      connectionList.populateConnectionList();
      connectionView.updateConnectionDetail(connectionList.getSelectedItemPosition());
   }

   /**
    * Dismissing and then removing LOADING_VIDEO makes the next showDialog build a new dialog.
    * VideoActivity reads "video_boost_rdp" as its local proxy port.
    */
   public final void launchVideoBoost(int portNum, int sockfd) {
      dismissDialogSafely(LOADING_VIDEO);
      Intent in = new Intent(VideoActivity.class.getName());
      in.putExtra("video_boost_sockfd", sockfd);
      in.putExtra("video_boost_rdp", portNum);
      startActivity(in);
   }

   final native void startVideoProxy(int upstreamSocketFD);

   /**
    * dismissDialog throws for an id that was never shown. Catching and logging the failure lets
    * callers dismiss without tracking whether the dialog is up.
    */
   private void dismissDialogSafely(int dialogid) {
      try {
         dismissDialog(dialogid);
         removeDialog(dialogid);
      } catch (Exception e) {
         LogWrapper.e(getClass().getName() + " failed to dismiss dialog (" + dialogid + ")");
      }
   }

   public static int getCurrentTabIndex() {
      return currentTabIndex;
   }

   /**
    * Changes only the stored index; the visible tab and fragments stay as they are until
    * tabSelected runs.
    */
   public static void setCurrentTabIndex(int currentTabIndex) {
      TabletConnectionActivity.currentTabIndex = currentTabIndex;
   }

   /**
    * Returns an int flag instead of a boolean: 1 on tablets and 0 otherwise.
    */
   public final int isHttpStreamingCapable() {
      int rval = 0;
      if (DeviceUtils.isTablet())
         rval = 1;
      return rval;
   }

   /**
    * Parses the JSON reply into a status. A status of 0 starts the native proxy with the
    * OVER_AETHER channel constant; any other value shows the video failure dialog.
    */
   public final void createVideoBoostChannel(final String uri, String json) {
      // Json is processed here.
      int videBstResp = 0;
      LogWrapper.e("Json in java:" + json);
      JsonVideoResponse response = new JsonVideoResponse(json);
      videBstResp = response.getStatus();
      if (videBstResp == 0) {
         startVideoProxy(VirtualChannelHandler.OVER_AETHER);
      }
      else {
         // The dialog is posted to the handler, so showDialog runs on the handler's thread rather
         // than the caller's.
         handler.post(new Runnable() {
            @Override
            public void run() {
               showDialog(DialogConstants.VIDEO_FAILED_DIALOG);
            }
         });
      }
   }

   /**
    * Posted through the handler so the fragment refresh runs on the handler's thread, not on the
    * discovery caller's.
    */
   @Override
   public void notifyDiscoveredConnection(Intent intent) {
      getHandler().post(new Runnable() {
         @Override
         public void run() {
            updateFragments();
         }
      });
   }
   
	/**
	 * On the computers tab, login only triggers notifyStateChange and skips the superclass, which
	 * suppresses its dialog. On the settings tab, the pane is marked logged in before the
	 * superclass handling runs.
	 */
	@Override
	public void onJingleLoginSuccess(Intent intent) {
		if (currentTabIndex == 0) {
			LogWrapper.i("Login success, suppressing dialog notification.");
            notifyStateChange();			
		}
		else {
			settingsView.setLoggedIn();			
			super.onJingleLoginSuccess(intent);
		}
	}   
}
