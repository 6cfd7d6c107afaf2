/*
 * Drives the connection screens under Robolectric through clicks, touches, key events and dialog
 * buttons, then checks the intents they start, their toasts and dialogs, and what the data stores
 * hold. setUp forces the phone device type, opens the database, snapshots the settings and four
 * key-value strings, starts the discovery service, deletes every connection and sets the
 * statistics, rate-the-app and certificate keys to values that keep their prompts out of the way;
 * restore puts back the Conf fields, settings and strings. Each helper idles the main looper after
 * acting, so posted work runs before the test asserts, and next turns a started intent into the
 * real activity.
 */
package com.welletro.filebrowserfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.welletro.filebrowserfull.dialogs.ConnectionPrompt;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.ConnectionManager;
import com.welletro.filebrowserfull.helper.ViewUtilities;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.rdp.RdpConnection;
import com.welletro.filebrowserfull.rdp.data.RdpDaoFactory;
import com.welletro.filebrowserfull.secure.Crypto;
import com.welletro.filebrowserfull.settings.ApplicationSettings;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.view.ViewConnection;
import com.welletro.filebrowserfull.view.data.ViewDaoFactory;
import com.welletro.filebrowserfull.vnc.VncConnection;
import com.welletro.filebrowserfull.vnc.data.VncDaoFactory;
import com.welletro.standin.WebService;

/**
 * The remote-desktop connection screens, each started by its class-name intent: the phone list and
 * the tablet home, the RDP / VNC / View editors (saving and refusing), settings, help and EULA.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionScreensTest {

    /**
     * The application context, shared by the data stores, CommonDb and the package manager lookup
     * in next.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Conf's static fields are process-wide, so their values before the test are kept here and
     * written back in restore.
     */
    private int deviceType;
    private int sdkLevel;
    private boolean statusBar;
    private ApplicationSettings settings;
    /**
     * Keys whose values the screens change; setUp reads each into storedValues at the same index
     * and restore writes them back.
     */
    private final String[] stored = { CommonDb.SSL_CERT_ACCEPT, CommonDb.TP_COMPACT, CommonDb.STATUS_BAR_ENABLED,
            CommonDb.SOUND_QUALITY };
    private final String[] storedValues = new String[stored.length];

    @Before
    public void setUp() {
        deviceType = Conf.ANDROID_DEVICE_TYPE;
        sdkLevel = Conf.SDK_LEVEL;
        statusBar = Conf.STATUS_BAR_ENABLED;
        // Tests run with the phone layouts unless they switch, as tablet() and startDetected do.
        Conf.ANDROID_DEVICE_TYPE = Conf.ANDROID_PHONE;
        DatabaseManager.getInstance(context).openDB();
        // Snapshot of the settings object, written back by saveSettings in restore after the
        // screens have changed it.
        settings = DatabaseManager.getInstance(context).getSettings();
        for (int i = 0; i < stored.length; i++) {
            storedValues[i] = CommonDb.getKeyValueString(context, stored[i]);
        }
        // the start (SplashActivity) runs the discovery service before any of these screens
        Robolectric.buildService(AutoDiscovery.class).create();
        // Every test starts with no saved connections, so the first add test can expect the
        // empty-list view and get(0) reads the only saved one.
        ConnectionManager.deleteAllConnections(context);
        // The statistics test sets this key to null to get the usage prompt; false here answers it
        // in advance for the others.
        CommonDb.setKeyValueBool(context, CommonDb.STATS_ENABLED, false);
        // The rate test sets RATE_APP_PROMPT to see the rating dialog; remind here answers it in
        // advance for the others.
        CommonDb.setKeyValueInt(context, CommonDb.RATE_APP, CommonDb.RATE_APP_REMIND);
        // The certificate-acceptance setting starts at 0 in every test; the settings test expects
        // its checkbox to read checked after one click.
        CommonDb.setKeyValueInt(context, CommonDb.SSL_CERT_ACCEPT, 0);
    }

    @After
    public void restore() {
        Conf.ANDROID_DEVICE_TYPE = deviceType;
        Conf.SDK_LEVEL = sdkLevel;
        Conf.STATUS_BAR_ENABLED = statusBar;
        // what the screens stored is put back for the other tests
        DatabaseManager.getInstance(context).openDB();
        // openDB on the line before runs first, so this write has an open database even when a
        // test closed it.
        DatabaseManager.getInstance(context).saveSettings(settings);
        for (int i = 0; i < stored.length; i++) {
            CommonDb.setKeyValueString(context, stored[i], storedValues[i]);
        }
    }

    // ---- phone connection list ----

    @Test
    public void phoneAddChoosesTheEditorOfEachTypeAndTheListShowsWhatWasSaved() throws Exception {
        ActivityController<ConnectionListActivity> list = start(ConnectionListActivity.class);
        // With no connections the empty_list view shows; after the three saves it is GONE.
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.empty_list).getVisibility());
        list.get().findViewById(R.id.setup).performClick();
        assertEquals(JingleLoginActivity.class.getName(), shadowOf(list.get()).getNextStartedActivity().getAction());

        // add picks a row of the type chooser: row 1 opens the RDP editor, 2 the VNC editor and 0
        // the View editor.
        Activity rdp = add(list.get(), 1);
        type(rdp, R.id.rdp_host, "rdp.example.com");
        type(rdp, R.id.description, "Office");
        rdp.findViewById(R.id.save).performClick();
        Activity vnc = add(list.get(), 2);
        type(vnc, R.id.address, "vnc.example.com");
        type(vnc, R.id.port, "5900");
        vnc.findViewById(R.id.save).performClick();
        Activity view = add(list.get(), 0);
        type(view, R.id.address, "view.corp.example.com");
        view.findViewById(R.id.save).performClick();
        // Each editor finishes itself once its save succeeds.
        assertTrue(rdp.isFinishing() && vnc.isFinishing() && view.isFinishing());

        // Pausing and resuming makes the list reload; rows follow save order and a connection
        // without a description is listed by its address, as vnc.example.com and
        // view.corp.example.com show.
        list.pause().resume();
        assertEquals(names("Office", "vnc.example.com", "view.corp.example.com"), rows(list.get()));
        assertEquals(View.GONE, list.get().findViewById(R.id.empty_list).getVisibility());
    }

    @Test
    public void phoneLongPressEditsAndDeletesAndTapOpensTheSessionOfItsType() throws Exception {
        saveVnc("Lab", "vnc.example.com", "5900");
        saveView("Broker", "view.corp.example.com");
        ActivityController<ConnectionListActivity> list = start(ConnectionListActivity.class);

        // Context item 1 on row 0 opens the VNC editor filled with the saved host; the renamed
        // description shows after the list reloads.
        Activity edit = contextMenu(list.get(), 0, 1);
        assertTrue(edit instanceof VncEditActivity);
        assertEquals("vnc.example.com", text(edit, R.id.address));
        type(edit, R.id.description, "Lab 2");
        edit.findViewById(R.id.save).performClick();
        list.pause().resume();
        assertEquals(names("Lab 2", "Broker"), rows(list.get()));

        // Item 2 deletes without starting an activity, so contextMenu returns null and only Broker
        // is left.
        assertEquals(null, contextMenu(list.get(), 0, 2));
        assertEquals(names("Broker"), rows(list.get()));

        // A tap on the remaining View row starts ViewConnectActivity with the type extra set to
        // "view".
        shadowOf(listView(list.get())).performItemClick(0);
        Intent session = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(ViewConnectActivity.class.getName(), session.getAction());
        assertEquals("view", session.getStringExtra("com.welletro.filebrowserfull.cloud.type"));
    }

    @Test
    public void phoneDragOnTheSortHandleReordersAndTheOrderSurvivesLeavingTheScreen() throws Exception {
        saveVnc("First", "one.example.com", "5900");
        saveVnc("Second", "two.example.com", "5900");
        ActivityController<ConnectionListActivity> list = start(ConnectionListActivity.class);
        ListView lv = listView(list.get());
        // The sort handle of the second row is where the drag starts.
        View handle = lv.getChildAt(1).findViewById(R.id.sort_icon);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        lv.getLocationInWindow(origin);
        // Window positions are turned into list coordinates by subtracting the list's own window
        // position, and the touch lands on the handle's center.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving to y = 2, at the very top of the list, drops the dragged row at position 0, so
        // Second comes before First.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 2, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 2, 0));
        assertEquals(names("Second", "First"), rows(list.get()));

        // The activity is destroyed and a new one built; seeing the same order proves it was
        // stored, not just held by the adapter.
        list.pause().stop().destroy();
        assertEquals(names("Second", "First"), rows(start(ConnectionListActivity.class).get()));
    }

    @Test
    public void phoneButtonsAndMenuOpenHelpSettingsAboutAndTheTypeChooser() throws Exception {
        ConnectionListActivity list = start(ConnectionListActivity.class).get();
        list.findViewById(R.id.help_btn).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(list).getNextStartedActivity().getAction());
        list.findViewById(R.id.settings_btn).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getAction());
        list.findViewById(R.id.about_btn).performClick();
        // The about and upgrade buttons open dialogs instead of screens, so their text is read
        // from the latest dialog.
        assertTrue(dialogText().contains(list.getString(R.string.app_name)));
        list.findViewById(R.id.upgrade_btn).performClick();
        assertTrue(dialogText().contains(list.getString(R.string.free_upgrade_reasons)));

        // Options menu item 2 opens help; item 1 opens the type chooser, whose three rows match
        // the 0, 1 and 2 used by add.
        assertTrue(shadowOf(list).clickMenuItem(2));
        assertEquals(HelpActivity.class.getName(), shadowOf(list).getNextStartedActivity().getAction());
        assertTrue(shadowOf(list).clickMenuItem(1));
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    @Test
    public void phoneListAsksForStatisticsAndTheNextStartUploadsThemOnlyIfAllowed() throws Exception {
        Fixtures.webService();
        // Runs once answering yes and once answering no; the key is reset to null first so each
        // start shows the prompt again.
        for (boolean allowed : new boolean[] { true, false }) {
            CommonDb.setKeyValueString(context, CommonDb.STATS_ENABLED, null);
            start(ConnectionListActivity.class);
            assertTrue(dialogText().contains(context.getString(R.string.usage_statistics_prompt)));
            press(allowed ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
            assertEquals(allowed, CommonDb.getKeyValueBool(context, CommonDb.STATS_ENABLED));
            saveView("One", "one.example.com");
            saveView("Two", "two.example.com");
            Map<String, Integer> counters = DatabaseManager.getInstance(context).retrieveCounters();
            // At least 2 because the previous iteration may leave counters behind when its answer
            // was no.
            assertTrue(counters.get("view.connections.create") >= 2);
            // Baseline of uploads already received, so the check after the restart counts only
            // this iteration's upload.
            int received = WebService.receivedStats().size();

            // the launcher again: its database thread uploads the statistics
            Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
            // The startup work runs on a thread named DatabaseStartupWorker; joining it, for at
            // most 10 seconds, makes the upload finish before the asserts.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("DatabaseStartupWorker")) {
                    t.join(10000);
                }
            }
            // Allowed means exactly one more upload carrying the same create count, after which
            // the local counters are empty; refused means nothing is sent and the counters are
            // unchanged.
            if (allowed) {
                assertEquals(received + 1, WebService.receivedStats().size());
                JSONObject sent = WebService.receivedStats().get(received).getJSONObject("counters");
                assertEquals((int) counters.get("view.connections.create"), sent.getInt("view.connections.create"));
                assertTrue(DatabaseManager.getInstance(context).retrieveCounters().isEmpty());
            } else {
                assertEquals(received, WebService.receivedStats().size());
                assertEquals(counters, DatabaseManager.getInstance(context).retrieveCounters());
            }
        }
    }

    // ---- tablet home ----

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletHomeAddsThroughItsPromptsShowsTheDetailAndSwitchesTabs() throws Exception {
        // startDetected lets the app read the sw600dp configuration and set the device type
        // itself, which the next line checks.
        ActivityController<TabletConnectionActivity> home = startDetected(TabletConnectionActivity.class);
        assertEquals(Conf.ANDROID_TABLET, Conf.ANDROID_DEVICE_TYPE);
        TabletConnectionActivity tab = home.get();
        // an empty list asks how to connect; manual -> type chooser -> editor
        ShadowDialog.getLatestDialog().findViewById(R.id.manualconnectionlayoutid).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.vnclayoutid).performClick();
        // The type chooser's VNC entry started the editor; next builds it from that intent.
        Activity vnc = next(tab);
        type(vnc, R.id.address, "10.0.0.5");
        type(vnc, R.id.port, "5901");
        vnc.findViewById(R.id.save).performClick();
        // Reloading shows the only connection in the detail pane, named by its address because no
        // description was typed.
        home.pause().resume();
        assertEquals("10.0.0.5", text(tab, R.id.computer_summary_name_id));

        // The connect button starts the VNC session screen, and the settings button reopens the
        // editor filled with the saved address.
        tab.findViewById(R.id.connect_button_id).performClick();
        assertEquals(VncSessionActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getAction());
        tab.findViewById(R.id.connection_setting_botton_id).performClick();
        assertEquals("10.0.0.5", text(next(tab), R.id.address));

        // Tab 1 is the application settings pane; idle runs the posted tab switch before the
        // visibility checks.
        tab.getActionBar().getTabAt(1).select();
        idle();
        assertEquals(1, TabletConnectionActivity.getCurrentTabIndex());
        assertFalse(tab.findViewById(R.id.computersleft).isShown());
        assertTrue(tab.findViewById(R.id.applicationsettingsleft).isShown());
        tab.getActionBar().getTabAt(0).select();
        idle();
        assertTrue(tab.findViewById(R.id.computersleft).isShown());
        assertFalse(tab.findViewById(R.id.applicationsettingsright).isShown());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletHomeAsksToRateTheAppBeforeOfferingAConnection() throws Exception {
        // With the rate key set to prompt, the rating dialog comes up on start.
        CommonDb.setKeyValueInt(context, CommonDb.RATE_APP, CommonDb.RATE_APP_PROMPT);
        ActivityController<TabletConnectionActivity> home = startDetected(TabletConnectionActivity.class);
        assertTrue(dialogText().contains(context.getString(R.string.rate_app_t)));
        // The neutral button stores the remind value; after a resume the connection prompt appears
        // in its place.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(CommonDb.RATE_APP_REMIND, (int) CommonDb.getKeyValueInt(context, CommonDb.RATE_APP));
        home.pause().resume();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConnectionPrompt);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletSettingsPanePersistsAcrossARestartAndErasesConnectionsAndCertificates() throws Exception {
        saveVnc("Lab", "vnc.example.com", "5900");
        // A certificate file exists before the erase, so its deletion can be checked.
        File cert = certificateFile();
        ActivityController<TabletConnectionActivity> home = startDetected(TabletConnectionActivity.class);
        TabletConnectionActivity tab = settingsPane(home.get());
        boolean wallpaper = checked(tab, R.id.wallpaper_toggle);
        tab.findViewById(R.id.wallpaper_toggle).performClick();
        tab.findViewById(R.id.delete_all_certificates_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(cert.exists());
        tab.findViewById(R.id.erase_connections_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ConnectionManager.getConnections(context).isEmpty());
        // Switching back to tab 0 before destroying the activity leaves the home screen as a user
        // would.
        tab.getActionBar().getTabAt(0).select();
        idle();
        home.pause().stop().destroy();

        // A fresh activity reads the stored toggle, so the flipped value must survive the restart.
        tab = settingsPane(startDetected(TabletConnectionActivity.class).get());
        assertEquals(!wallpaper, checked(tab, R.id.wallpaper_toggle));
    }

    // ---- editors ----

    @Test
    public void rdpEditorRefusesAsCodedAndSavesGatewayResolutionAndKeyboard() throws Exception {
        Activity rdp = start(RdpEditActivity.class).get();
        // An empty form is refused with the address-required toast before anything else is
        // checked.
        rdp.findViewById(R.id.save).performClick();
        assertEquals(rdp.getString(R.string.address_required), ShadowToast.getTextOfLatestToast());

        // resolution page: a custom size must fit in memory and be at least 400 x 400
        touch(rdp.findViewById(R.id.resolution_field));
        rdp.findViewById(R.id.enable_custom_res).performClick();
        // 100000 x 100000 is refused as too big when leaving the page with back.
        type(rdp, R.id.resolution_width_field, "100000");
        type(rdp, R.id.resolution_height_field, "100000");
        back(rdp);
        assertEquals(rdp.getString(R.string.invalid_res_too_big), ShadowToast.getTextOfLatestToast());
        // 1000 x 300 fits in memory but the height is under 400, so the general invalid-size toast
        // shows.
        type(rdp, R.id.resolution_height_field, "300");
        type(rdp, R.id.resolution_width_field, "1000");
        back(rdp);
        assertEquals(rdp.getString(R.string.invalid_res), ShadowToast.getTextOfLatestToast());
        // a custom size that is also in the list stays when the page is opened again
        type(rdp, R.id.resolution_width_field, "1024");
        type(rdp, R.id.resolution_height_field, "768");
        back(rdp);
        touch(rdp.findViewById(R.id.resolution_field));
        back(rdp);
        assertEquals("1024 x 768", text(rdp, R.id.resolution_field));
        // 1000 x 700 shows as typed on the main page and is the width saved at the end.
        touch(rdp.findViewById(R.id.resolution_field));
        type(rdp, R.id.resolution_width_field, "1000");
        type(rdp, R.id.resolution_height_field, "700");
        back(rdp);
        assertEquals("1000 x 700", text(rdp, R.id.resolution_field));

        // gateway page: an enabled gateway needs its host, then a port on save
        touch(rdp.findViewById(R.id.rdgw_host));
        rdp.findViewById(R.id.enable_rdgw).performClick();
        // With the gateway enabled and no gateway host, back is refused with the address toast and
        // the page stays open.
        rdp.findViewById(R.id.back).performClick();
        assertEquals(rdp.getString(R.string.address_required), ShadowToast.getTextOfLatestToast());
        // rdgw_host is also the id of the main-page field read two lines down, so the box on the
        // gateway page is found through the flipper's current view.
        View gateway = ((android.widget.ViewFlipper) rdp.findViewById(R.id.rdp_settings_flipper)).getCurrentView();
        ((EditText) gateway.findViewById(R.id.rdgw_host)).setText("gw.example.com");
        rdp.findViewById(R.id.back).performClick();
        assertEquals("gw.example.com", text(rdp, R.id.rdgw_host));
        type(rdp, R.id.rdp_host, "host.example.com");
        // English (US) is preselected; position 18 is German, which is saved as layout 1031.
        Spinner keyboard = (Spinner) rdp.findViewById(R.id.kb_spinner);
        assertEquals("English (US)", keyboard.getSelectedItem().toString());
        keyboard.setSelection(18);
        assertEquals("German", keyboard.getSelectedItem().toString());
        rdp.findViewById(R.id.save).performClick();
        // The save is refused with the port toast and the editor stays open until a port is typed.
        assertEquals(rdp.getString(R.string.port_required), ShadowToast.getTextOfLatestToast());
        assertFalse(rdp.isFinishing());
        type(rdp, R.id.rdp_port, "3389");
        rdp.findViewById(R.id.save).performClick();

        // setUp deleted all connections, so get(0) is the one just saved.
        RdpConnection saved = RdpDaoFactory.getDefaultDao(context).getAll().get(0);
        assertEquals("host.example.com", saved.getAddress());
        assertEquals("gw.example.com", saved.getRdgwHost());
        assertEquals(1000, saved.getResolution().width());
        assertEquals(1031, saved.getKbLayout());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void rdpEditorOnATabletIsADialogThatHidesSaveOnTheResolutionPageAndReloadsAnEdit() throws Exception {
        // start does not detect the device type, so the tablet type is set directly before the
        // editor is built.
        tablet();
        Activity rdp = start(RdpEditActivity.class).get();
        touch(rdp.findViewById(R.id.resolution_field));
        // Save is hidden while the resolution page is shown and returns after back.
        assertEquals(View.INVISIBLE, rdp.findViewById(R.id.save).getVisibility());
        back(rdp);
        assertEquals(View.VISIBLE, rdp.findViewById(R.id.save).getVisibility());
        type(rdp, R.id.rdp_host, "10.1.1.1");
        rdp.findViewById(R.id.save).performClick();

        RdpConnection saved = RdpDaoFactory.getDefaultDao(context).getAll().get(0);
        // An edit is started with the row id as a string in the id extra plus an empty edit extra;
        // the editor then shows the edit title and the saved host.
        Activity edit = start(RdpEditActivity.class, new Intent(RdpEditActivity.class.getName())
                .putExtra("com.welletro.filebrowserfull.cloud.id", String.valueOf(saved.getId()))
                .putExtra("com.welletro.filebrowserfull.cloud.edit", "")).get();
        assertEquals(edit.getString(R.string.edit_computer), text(edit, R.id.title));
        assertEquals("10.1.1.1", text(edit, R.id.rdp_host));
    }

    @Test
    public void vncEditorRefusesMissingHostAndPortThenSaves() throws Exception {
        Activity vnc = start(VncEditActivity.class).get();
        vnc.findViewById(R.id.save).performClick();
        // Missing host and then missing port are each refused with their toast while the editor
        // stays open.
        assertEquals(vnc.getString(R.string.address_required), ShadowToast.getTextOfLatestToast());
        type(vnc, R.id.address, "mac.example.com");
        vnc.findViewById(R.id.save).performClick();
        assertEquals(vnc.getString(R.string.port_required), ShadowToast.getTextOfLatestToast());
        assertFalse(vnc.isFinishing());
        ((Spinner) vnc.findViewById(R.id.operatingSystem_spinner)).setSelection(1);
        idle();
        assertEquals(View.VISIBLE, vnc.findViewById(R.id.username).getVisibility());
        type(vnc, R.id.username, "mary");
        type(vnc, R.id.port, "5900");
        vnc.findViewById(R.id.save).performClick();

        // A manual VNC connection lands in the SQLite store, with os 1 from the spinner.
        VncConnection saved = VncDaoFactory.getSQLiteDao(context).getAll().get(0);
        assertEquals("mac.example.com", saved.getHost());
        assertEquals("mary", saved.getUsername());
        assertEquals(1, saved.getOs());
    }

    @Test
    public void viewEditorAsksForTheCertificateAndCredentialsThenLoadsDomainsAndDesktops() throws Exception {
        ViewEditActivity view = start(ViewEditActivity.class).get();
        // The address box is emptied first, so save is refused with the server-required toast.
        type(view, R.id.address, "");
        view.findViewById(R.id.save).performClick();
        assertEquals(view.getString(R.string.connection_server_required), ShadowToast.getTextOfLatestToast());
        type(view, R.id.address, "view.lab.example.com");
        // Touching the domain list without a user name is refused with a toast instead of
        // contacting the broker.
        touch(view.findViewById(R.id.viewdomain_spinner));
        assertEquals(view.getString(R.string.username_required), ShadowToast.getTextOfLatestToast());

        type(view, R.id.user, "alice");
        touch(view.findViewById(R.id.viewdomain_spinner));
        // dialog waits for the certificate prompt, which names the server; accepting it lets the
        // domain lookup run.
        dialog();
        assertTrue(dialogText().contains("view.lab.example.com"));
        press(AlertDialog.BUTTON_POSITIVE);
        Spinner domains = (Spinner) view.findViewById(R.id.viewdomain_spinner);
        // Domains load off the main thread, so the test polls until the spinner holds LAB.
        assertTrue(Fixtures.waitFor(() -> domains.getCount() == 1));
        assertEquals("LAB", domains.getSelectedItem());

        // no password: it is asked for, used for this login only, and the broker entitles a desktop
        touch(view.findViewById(R.id.viewdesktop_spinner));
        ((EditText) dialog().findViewById(R.id.view_password)).setText("pw");
        press(AlertDialog.BUTTON_POSITIVE);
        Spinner desktops = (Spinner) view.findViewById(R.id.viewdesktop_spinner);
        assertTrue(Fixtures.waitFor(() -> desktops.getCount() == 1));
        view.findViewById(R.id.save).performClick();

        ViewConnection saved = ViewDaoFactory.getDefaultDao(context).getAll().get(0);
        assertEquals("LAB", saved.getViewdomain());
        assertEquals("Desktop-alice", saved.getViewdesktop());
        // The password typed into the prompt is not stored with the connection.
        assertEquals(null, saved.getViewpassword());
    }

    @Test
    public void viewEditorAsksASecurIdBrokerForAPasscodeAndTheNextTokenOnReuse() throws Exception {
        // The system property holds only for this test and is cleared in finally so other tests do
        // not see it.
        System.setProperty("wyse.view.securid", "token.corp.example.com");
        try {
            ViewEditActivity view = start(ViewEditActivity.class).get();
            type(view, R.id.address, "token.corp.example.com");
            type(view, R.id.user, "bob");
            ((CompoundButton) view.findViewById(R.id.ssl_connection)).setChecked(false);
            Spinner domains = (Spinner) view.findViewById(R.id.viewdomain_spinner);

            touch(domains);
            // An empty passcode is refused with a toast; 112233 then loads the CORP domain.
            passcode("");
            assertEquals(view.getString(R.string.rsa_pass_required), ShadowToast.getTextOfLatestToast());
            passcode("112233");
            assertTrue(Fixtures.waitFor(() -> domains.getCount() == 1));
            assertEquals("CORP", domains.getSelectedItem());

            // On the second lookup the passcode is followed by the next-token prompt, answered
            // with 445566; the wait ends when the progress dialog has closed.
            touch(domains);
            passcode("112233");
            dialog();
            assertTrue(dialogText().contains(view.getString(R.string.rsa_nexttoken_prompt)));
            passcode("445566");
            assertTrue(Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                    && !ShadowDialog.getLatestDialog().isShowing()));
            assertEquals("CORP", domains.getSelectedItem());

            // the passcode prompt, shown again after the next-token one, reads its own box
            touch(domains);
            passcode("778899");
            assertTrue(Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                    && !ShadowDialog.getLatestDialog().isShowing()));
        } finally {
            System.clearProperty("wyse.view.securid");
        }
    }

    @Test
    public void autoEditorsSaveTheCredentialsOfADiscoveredComputerWithoutHostOrPort() throws Exception {
        // A discovered computer named DESK10 yields two automatic connections, one RDP and one
        // VNC, after the login.
        Fixtures.computer("DESK10", "a.txt", "x");
        JingleWrapper.getInstance().login("screens10@example.com", "pw");
        try {
            assertTrue(Fixtures.waitFor(() -> ConnectionManager.getAutomaticConnections(context).size() == 2));
            ActivityController<ConnectionListActivity> list = start(ConnectionListActivity.class);
            // The two automatic rows have no fixed order, so the RDP row is found by type and the
            // VNC row is the other one.
            int rdpRow = ((Connection) listView(list.get()).getAdapter().getItem(0)).getType().equals("rdp") ? 0 : 1;

            Activity rdp = contextMenu(list.get(), rdpRow, 1);
            assertTrue(rdp instanceof AutoRdpEditActivity);
            assertEquals("DESK10", text(rdp, R.id.description_auto));
            // The discovered name is shown but disabled; only the credentials are edited, and they
            // are saved in the memory stores.
            assertFalse(rdp.findViewById(R.id.description_auto).isEnabled());
            type(rdp, R.id.user_auto, "bob");
            rdp.findViewById(R.id.save_auto).performClick();
            assertEquals("bob", RdpDaoFactory.getMemoryDao(context).getAll().get(0).getUser());

            Activity vnc = contextMenu(list.get(), 1 - rdpRow, 1);
            assertTrue(vnc instanceof AutoVncEditActivity);
            type(vnc, R.id.password, "secret");
            vnc.findViewById(R.id.save).performClick();
            assertEquals("secret", VncDaoFactory.getMemoryDao(context).getAll().get(0).getPassword());
        } finally {
            // Logging out and waiting until the automatic connections are gone leaves later tests
            // with an empty list.
            JingleWrapper.getInstance().logoutJingle(context);
            Fixtures.waitFor(() -> !JingleWrapper.getInstance().isLoggedInOrIsLoggingIn()
                    && ConnectionManager.getAutomaticConnections(context).isEmpty());
        }
    }

    // ---- settings, help, web, EULA ----

    @Test
    public void settingsPersistAcrossARestartOfTheScreenAndSignOutClearsTheAccount() throws Exception {
        ActivityController<SettingsActivity> settings = start(SettingsActivity.class);
        SettingsActivity screen = settings.get();
        // The three toggles are flipped from whatever they start as, so the test holds for either
        // stored value.
        boolean wallpaper = checked(screen, R.id.wallpaper_toggle);
        boolean compact = checked(screen, R.id.tp_compact_mode_toggle);
        boolean statusBar = checked(screen, R.id.status_bar_toggle);
        screen.findViewById(R.id.wallpaper_toggle).performClick();
        screen.findViewById(R.id.tp_compact_mode_toggle).performClick();
        screen.findViewById(R.id.status_bar_toggle).performClick();
        screen.findViewById(R.id.accept_all_certs).performClick();
        ((SeekBar) screen.findViewById(R.id.audioquality)).setProgress(90);
        settings.pause().stop().destroy();

        screen = start(SettingsActivity.class).get();
        assertEquals(!wallpaper, checked(screen, R.id.wallpaper_toggle));
        assertEquals(!compact, checked(screen, R.id.tp_compact_mode_toggle));
        assertEquals(!statusBar, checked(screen, R.id.status_bar_toggle));
        // The status bar toggle also sets Conf.STATUS_BAR_ENABLED, which restore puts back.
        assertEquals(!statusBar, Conf.STATUS_BAR_ENABLED);
        assertTrue(checked(screen, R.id.accept_all_certs));
        assertEquals(screen.getString(R.string.sound_quality_server), text(screen, R.id.audioSliderInfo));

        // The account name is stored encrypted and shown decrypted as the signed-in account.
        CommonDb.setKeyValueString(context, CommonDb.GOOGLE_USERNAME, Crypto.encrypt("carol@example.com"));
        screen = start(SettingsActivity.class).get();
        assertEquals("carol@example.com", text(screen, R.id.google_login_button_info));
        // The first click signs out: the button turns into the login button, and the wait ends
        // when the login is gone and the name key is null; the second click opens the login
        // screen.
        screen.findViewById(R.id.google_login_btn).performClick();
        assertEquals(screen.getString(R.string.jingle_login), text(screen, R.id.google_login_btn));
        assertTrue(Fixtures.waitFor(() -> !JingleWrapper.getInstance().isLoggedIn()
                && CommonDb.getKeyValueString(context, CommonDb.GOOGLE_USERNAME) == null));
        screen.findViewById(R.id.google_login_btn).performClick();
        assertEquals(JingleLoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsEraseAllConnectionsAndAllCertificates() throws Exception {
        saveVnc("Lab", "vnc.example.com", "5900");
        File cert = certificateFile();
        SettingsActivity screen = start(SettingsActivity.class).get();
        screen.findViewById(R.id.delete_all_certificates_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(cert.exists());
        screen.findViewById(R.id.erase_connections_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ConnectionManager.getConnections(context).isEmpty());
    }

    @Test
    public void helpOpensTouchPointerTipsTheWebPageAndTheShareChooser() throws Exception {
        Activity help = start(HelpActivity.class).get();
        help.findViewById(R.id.tp_tips_btn).performClick();
        // Each help button starts its screen; the support button's web page loads the forums
        // address and sharing goes through the system chooser.
        assertTrue(next(help) instanceof TPHelpActivity);
        help.findViewById(R.id.support_center_btn).performClick();
        Activity web = next(help);
        String url = shadowOf((WebView) web.findViewById(R.id.wyse_webview)).getLastLoadedUrl();
        assertEquals("http://support.example/forums", url);
        help.findViewById(R.id.tell_friends_btn).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(help).getNextStartedActivity().getAction());
    }

    @Test
    public void eulaShowsTheAssetTextAndAcceptAnswersSix() throws Exception {
        Activity eula = start(EULAActivity.class).get();
        // The agreement text comes from an asset; the app icon opens the about dialog.
        assertTrue(text(eula, R.id.eula_text).startsWith("END USER LICENSE AGREEMENT"));
        eula.findViewById(R.id.app_icon).performClick();
        assertTrue(dialogText().contains(eula.getString(R.string.app_name)));
        eula.findViewById(R.id.eula_accept_button).performClick();
        // Accepting finishes the screen with result code 6.
        assertEquals(6, shadowOf(eula).getResultCode());
        assertTrue(eula.isFinishing());
    }

    // ---- helpers ----

    private <T extends Activity> ActivityController<T> start(Class<T> cls) {
        return start(cls, new Intent(cls.getName()));
    }

    /**
     * setup runs create through resume, and the idle lets work posted by those steps finish before
     * the caller acts.
     */
    private <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return c;
    }

    /** Starts the screen the way the app sets the device type: ViewUtilities.detectUI on the screen. */
    private <T extends Activity> ActivityController<T> startDetected(Class<T> cls) {
        // Only create runs before detectUI, so the device type is set from the activity's
        // configuration before start, postCreate and resume.
        ActivityController<T> c = Robolectric.buildActivity(cls, new Intent(cls.getName())).create();
        ViewUtilities.detectUI(c.get());
        c.start().postCreate(null).resume().visible();
        idle();
        return c;
    }

    private void tablet() {
        Conf.ANDROID_DEVICE_TYPE = Conf.ANDROID_TABLET;
    }

    /** Starts the activity the screen asked for, as the system resolves its class-name action. */
    private Activity next(Activity from) throws Exception {
        // The class-name action is resolved through the package manager to the declared activity,
        // and the same intent is used to build it so its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        Activity a = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
                .setup().get();
        idle();
        return a;
    }

    private Activity add(Activity list, int type) throws Exception {
        // The add button opens the type chooser, and performItemClick picks the row whose editor
        // next then builds.
        list.findViewById(R.id.add_connection_btn).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(type);
        return next(list);
    }

    /** Long-presses a row and picks a context menu item (0 connect, 1 edit, 2 delete); the screen it opened. */
    private Activity contextMenu(Activity list, int row, int item) throws Exception {
        ListView lv = listView(list);
        // Opens the context menu of the row's child view; rows beyond the visible children have no
        // child.
        lv.showContextMenuForChild(lv.getChildAt(row));
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        idle();
        // peekNextStartedActivity leaves the intent in place for next to take; a delete starts
        // nothing and gives null.
        return shadowOf(list).peekNextStartedActivity() == null ? null : next(list);
    }

    private static ListView listView(Activity list) {
        return (ListView) list.findViewById(android.R.id.list);
    }

    private static List<String> rows(Activity list) {
        // Idling first lets a posted reload reach the adapter before the names are read.
        idle();
        List<String> names = new ArrayList<String>();
        ListView lv = listView(list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            names.add(((Connection) lv.getAdapter().getItem(i)).listName());
        }
        return names;
    }

    private static List<String> names(String... names) {
        // Arrays.asList compares equal to the ArrayList from rows when the same names are in the
        // same order.
        return java.util.Arrays.asList(names);
    }

    private TabletConnectionActivity settingsPane(TabletConnectionActivity tab) {
        tab.getActionBar().getTabAt(1).select();
        idle();
        // Tab 1 and then row 1 of the left settings list bring up the pane with the wallpaper
        // toggle and erase buttons.
        shadowOf((ListView) tab.findViewById(R.id.applicationsettingsleft)).performItemClick(1);
        idle();
        return tab;
    }

    private void saveVnc(String name, String host, String port) throws Exception {
        Activity vnc = start(VncEditActivity.class).get();
        type(vnc, R.id.description, name);
        type(vnc, R.id.address, host);
        type(vnc, R.id.port, port);
        vnc.findViewById(R.id.save).performClick();
    }

    private void saveView(String name, String server) throws Exception {
        Activity view = start(ViewEditActivity.class).get();
        type(view, R.id.description, name);
        type(view, R.id.address, server);
        view.findViewById(R.id.save).performClick();
    }

    private File certificateFile() throws Exception {
        // certificate_1.cer in the files directory; the two bytes only make the file exist for the
        // erase tests.
        File cert = new File(context.getFilesDir(), "certificate_1.cer");
        try (FileOutputStream out = new FileOutputStream(cert)) {
            out.write(new byte[] { 0x30, 0x00 });
        }
        return cert;
    }

    private static void passcode(String code) throws Exception {
        // Waits for the passcode prompt and asserts its box exists, so a prompt of another kind
        // fails here.
        AlertDialog prompt = (AlertDialog) dialog();
        EditText box = (EditText) prompt.findViewById(R.id.rsa_passcode_box);
        assertNotNull(box);
        box.setText(code);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The dialog showing once the app's threads are done, other than a progress dialog. */
    private static Dialog dialog() {
        try {
            // Waits until a dialog is showing that is not a progress dialog; an interrupt becomes
            // an AssertionError, so callers need no throws clause.
            Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText() {
        idle();
        StringBuilder b = new StringBuilder();
        // Collects the text of every TextView in the dialog's window, one per line, for contains
        // checks.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), b);
        return b.toString();
    }

    /**
     * Depth first: a view's own text, then its children in order.
     */
    private static void collect(View v, StringBuilder b) {
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), b);
            }
        }
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    private static void touch(View v) {
        // A down and an up at (1,1) 10 ms apart are a tap inside the view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static void back(Activity a) {
        // Only the key-down is sent, through onKeyDown, which is where the screens handle back.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, without which posted UI work would not run
        // before the asserts.
        ShadowLooper.idleMainLooper();
    }
}
