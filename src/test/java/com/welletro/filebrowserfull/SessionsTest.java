/*
 * Runs RDP, VNC and View sessions started the way the connection list starts them, and checks what
 * each remote desktop received by reading the text that its engine draws into the session bitmap.
 * Each test saves a connection through the DAOs, starts the session activity with the list's
 * intent extras and answers the certificate, password or credentials dialogs through ShadowDialog.
 * desktop() then decodes the first three text lines of the bitmap. The licence test refuses a
 * typed key and drops a stored licence once the checker service receives a refusal. Every activity
 * built through start() or track() is kept in a list so that tearDown can destroy it.
 */
package com.welletro.filebrowserfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.json.license.JsonLicenseCommand;
import com.welletro.filebrowserfull.json.license.LicenseCommands;
import com.welletro.filebrowserfull.rdp.RdpConnection;
import com.welletro.filebrowserfull.rdp.data.RdpDaoFactory;
import com.welletro.filebrowserfull.secure.Crypto;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.services.LicenseCheckerService;
import com.welletro.filebrowserfull.session.AbstractSessionActivity;
import com.welletro.filebrowserfull.view.ViewConnection;
import com.welletro.filebrowserfull.view.data.ViewDaoFactory;
import com.welletro.filebrowserfull.vnc.VncConnection;
import com.welletro.filebrowserfull.vnc.data.VncDaoFactory;

/**
 * The remote sessions as the connection list starts them (RDP, VNC, View), against the native
 * stand-in's desktops, whose text box (what the engine last received) is read back from the
 * session bitmap; and the enterprise licence checks, which stay closed.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {

    /**
     * The application context of Robolectric, shared by the DAOs, CommonDb and the string lookups.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The controllers of the activities built through track(), so that tearDown can pause, stop
     * and destroy every one of them.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Holds the device type from before the test so that tearDown can put back the global that
     * setUp overwrites.
     */
    private int deviceType;

    /**
     * Runs before each test and resets the static configuration, so state left by an earlier test
     * does not carry over.
     */
    @Before
    public void setUp() {
        // The value is kept first because the next line replaces it for the length of the test.
        deviceType = Conf.ANDROID_DEVICE_TYPE;
        Conf.ANDROID_DEVICE_TYPE = Conf.ANDROID_PHONE;
        // Clears any connection left in the static field by an earlier test.
        Conf.Connection = null;
        // Opens the database first, so the CommonDb and DAO calls below and in the tests have one
        // to use.
        DatabaseManager.getInstance(context);
        // Resets the stored certificate choice to 0 before each test; accept() and the refusal
        // test wait for the certificate dialog and click its buttons.
        CommonDb.setKeyValueInt(context, CommonDb.SSL_CERT_ACCEPT, 0);
    }

    /**
     * Destroys the session activities the test started and puts back the device type.
     */
    @After
    public void tearDown() {
        for (ActivityController<?> c : started) {
            // Skips activities that are already destroyed; the back-key test destroys its own
            // controller before tearDown runs.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        Conf.ANDROID_DEVICE_TYPE = deviceType;
    }

    // ---- RDP ----

    @Test
    public void savedRdpConnectionDrawsADesktopOfItsSizeOnceItsCertificateIsAccepted() throws Exception {
        RdpSessionActivity session = rdp("Office", "office.example", "alice", 800, 600);
        assertTrue(Fixtures.waitFor(() -> "RDP ALICE@OFFICE.EXAMPLE".equals(desktop(session)[0])));
        assertEquals(800, session.getBitmap().getWidth());
        assertEquals(600, session.getBitmap().getHeight());
        // The pointer starts at the centre of the desktop: 800/2 = 400 and 600/2 = 300.
        assertEquals("PTR 400,300", desktop(session)[1]);
    }

    /**
     * Without accept(), the certificate dialog stays up and the test can refuse it.
     */
    @Test
    public void untrustedCertificateOpensTheDialogAndRefusingItEndsTheSession() throws Exception {
        // Uses start() directly and not rdp(), because rdp() would accept the certificate.
        RdpSessionActivity session = start(RdpSessionActivity.class, rdpId("Lab", "lab.example", "bob", 640, 480), false, "rdp");
        assertTrue(Fixtures.waitFor(() -> latest() != null && latest().isShowing()));
        // The certificate dialog's message names the host being connected to.
        String message = shadowOf((AlertDialog) latest()).getMessage().toString();
        assertTrue(message, message.contains("Host: lab.example"));

        ((AlertDialog) latest()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // Runs the looper so that the click's effects, including finishing, happen before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertTrue(session.isFinishing());
        assertEquals("", desktop(session)[0]);
    }

    /**
     * Child 1 of the zoom controls is the zoom-in button.
     */
    @Test
    public void tapAfterZoomingInReachesTheDesktopWhereItIsShown() throws Exception {
        // Maps a screen tap back to desktop coordinates: (100 + 80) / 1.2 = 150 and (150 + 60) /
        // 1.2 = 175, which is the point the engine must report.
        RdpSessionActivity session = rdp("Zoom", "zoom.example", "alice", 800, 600);
        // zoom in 20% about the desktop's centre: 1.2x, then shifted by (-80, -60)
        session.getZoomControls().getChildAt(1).performClick();
        // tap() sends a down and an up from a touchscreen device, so the engine's last pointer
        // line ends with UP.
        tap(session.getRdpView(), 100, 150);
        assertTrue(Fixtures.waitFor(() -> "PTR 150,175 UP".equals(desktop(session)[1])));
    }

    /**
     * Checks that hardware keys, the on-screen function keys and the extra-key chords all reach
     * the engine as scancodes.
     */
    @Test
    public void keysReachTheEngineAsScancodes() throws Exception {
        RdpSessionActivity session = rdp("Keys", "keys.example", "alice", 800, 600);
        long t = SystemClock.uptimeMillis();
        session.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 1, 30));
        assertTrue(Fixtures.waitFor(() -> desktop(session)[2].startsWith("KEY 1E")));
        // right Ctrl is let go with its own scancode
        int ctrl = KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_RIGHT_ON;
        // The down event carries the right-Ctrl meta flags with scancode 97, which is 0x61, the
        // value the release line must show.
        session.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_RIGHT, 0, ctrl, 1, 97));
        session.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_RIGHT, 0, 0, 1, 97));
        assertTrue(Fixtures.waitFor(() -> "KEY 61 UP".equals(desktop(session)[2])));

        // Menu item 3 shows the function-key keyboard.
        shadowOf(session).clickMenuItem(3); // Windows keys
        ShadowLooper.idleMainLooper();
        KeyboardView winKeys = session.getWinKeyboardView();
        assertEquals(View.VISIBLE, winKeys.getVisibility());
        // Key 1 of that keyboard is expected to be F1; its label is checked before the test taps
        // the key's centre.
        Keyboard.Key f1 = winKeys.getKeyboard().getKeys().get(1);
        assertEquals("F1", f1.label.toString());
        tap(winKeys, f1.x + f1.width / 2, f1.y + f1.height / 2);
        assertTrue(Fixtures.waitFor(() -> "KEY 3B UP".equals(desktop(session)[2])));

        // the extra keys above them: Ctrl+Alt+Del is pressed as one chord, released last with Alt
        KeyboardView extraKeys = session.getExtraKeys();
        // Key 4 of the extra-keys keyboard; its label is checked so that a layout change fails
        // here and not in the scancode wait.
        Keyboard.Key ctrlAltDel = extraKeys.getKeyboard().getKeys().get(4);
        assertEquals("Ctrl+Alt+Del", ctrlAltDel.label.toString());
        tap(extraKeys, ctrlAltDel.x + ctrlAltDel.width / 2, ctrlAltDel.y + ctrlAltDel.height / 2);
        assertTrue(Fixtures.waitFor(() -> "KEY 38 UP".equals(desktop(session)[2])));
    }

    /**
     * The back key opens a confirmation; confirming it ends the engine thread and frees the
     * session bitmap.
     */
    @Test
    public void backAsksThenDisconnectEndsTheEngineAndFreesTheSession() throws Exception {
        RdpSessionActivity session = rdp("Back", "back.example", "alice", 640, 480);
        session.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        // The latest dialog must be the disconnect confirmation, checked by its title.
        assertEquals(context.getString(R.string.really_disconnect_dialog_title), shadowOf((AlertDialog) latest()).getTitle());
        ((AlertDialog) latest()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the disconnect follows a second later

        assertTrue(session.isFinishing());
        // engineRunning() looks for a live thread named "RDP"; the wait succeeds once that thread
        // has ended.
        assertTrue(Fixtures.waitFor(() -> !engineRunning()));
        // Destroys the activity here so that its bitmap is released before the null check;
        // tearDown then skips this controller.
        started.get(0).pause().stop().destroy();
        assertNull(session.getBitmap());
    }

    /**
     * A computer found by auto-discovery is reached through the tunnel, and its server asks for
     * NLA credentials before the desktop opens.
     */
    @Test
    public void discoveredComputerConnectsThroughTheTunnelAndAsksForCredentials() throws Exception {
        // Builds the discovery service and registers its binder, so an app bindService to
        // AutoDiscovery gets this instance.
        ServiceController<AutoDiscovery> discovery = Robolectric.buildService(AutoDiscovery.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AutoDiscovery.class), discovery.get().onBind(new Intent()));
        Fixtures.computer("DESK11", "a.txt", "x");
        // Logging in starts the discovery that adds DESK11 to the in-memory connections.
        JingleWrapper.getInstance().login("sessions11@example.com", "pw");
        try {
            // Discovered connections are read from the memory DAO, not from SQLite, so the test
            // polls until DESK11 appears there.
            assertTrue(Fixtures.waitFor(() -> automaticRdp("DESK11") != null));
            // The extra automatic = true marks the id as one of the in-memory discovered
            // connections.
            RdpSessionActivity session = start(RdpSessionActivity.class, String.valueOf(automaticRdp("DESK11").getId()), true, "rdp");
            accept();
            assertTrue(Fixtures.waitFor(() -> latest() != null && latest().isShowing()));
            // After the certificate comes the credentials dialog, identified by its title.
            assertEquals(context.getString(R.string.nla_creds_req), shadowOf((AlertDialog) latest()).getTitle());
            ((EditText) latest().findViewById(R.id.username)).setText("carol");
            ((EditText) latest().findViewById(R.id.password)).setText("pw");
            ((AlertDialog) latest()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            Fixtures.waitFor(() -> "RDP CAROL@DESK11".equals(desktop(session)[0]));
            assertEquals("RDP CAROL@DESK11", desktop(session)[0]);
        } finally {
            // Logs out even when an assertion fails, so later tests do not start with a live
            // session.
            JingleWrapper.getInstance().logoutJingle(context);
        }
    }

    // ---- VNC ----

    @Test
    public void wrongVncPasswordOpensThePasswordPrompt() throws Exception {
        // The saved connection has no password, so the session opens with the missing-password
        // prompt.
        VncSessionActivity session = start(VncSessionActivity.class, vncId(newVnc("Mac11", "mac.example")), false, "vnc");
        // start() has already waited for a showing dialog, so latest() is the prompt.
        assertEquals(context.getString(R.string.vnc_password_missing), shadowOf((AlertDialog) latest()).getTitle());
        ((AlertDialog) latest()).getButton(Dialog.BUTTON_POSITIVE).performClick(); // an empty password
        // Submitting the empty password gets back a prompt titled as a wrong password.
        assertTrue(Fixtures.waitFor(() -> context.getString(R.string.vnc_password_wrong).equals(
                shadowOf((AlertDialog) latest()).getTitle())));

        ((EditText) latest().findViewById(R.id.password)).setText("secret");
        ((AlertDialog) latest()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // With the password set, the VNC text line names the host in capitals.
        assertTrue(Fixtures.waitFor(() -> "VNC MAC.EXAMPLE".equals(desktop(session)[0])));
        // The saved connection sets no resolution, so the 1024-pixel width is the size the server
        // sends.
        assertEquals(1024, session.getBitmap().getWidth());
    }

    @Test
    public void touchPointersRightClickOnAMacIsACtrlClickThatLetsTheButtonGo() throws Exception {
        // A saved VNC connection with credentials, so no password prompt opens.
        VncConnection saved = newVnc("MacPointer", "pointer.example");
        saved.setUsername("alice");
        saved.setPassword("secret");
        saved.setOs(1);
        // Keeps the stored compact-pointer setting, which is written back at the end of the test.
        int compact = CommonDb.getKeyValueInt(context, "TP Compact");
        CommonDb.setKeyValueInt(context, "TP Compact", 0); // the full pointer, always awake
        VncSessionActivity session = start(VncSessionActivity.class, vncId(saved), false, "vnc");
        assertTrue(Fixtures.waitFor(() -> "VNC POINTER.EXAMPLE".equals(desktop(session)[0])));
        shadowOf(session).clickMenuItem(1); // touch pointer
        View pointer = session.getTouchPointerView();
        // The pointer view's private fields give its box size and origin; RCLKX and RCLKY are
        // offsets added to that origin.
        int box = ReflectionHelpers.getField(pointer, "tpBox");
        // Aims at the centre of the box at that offset: the origin plus the offset plus half the
        // box size.
        int x = (int) ReflectionHelpers.getField(pointer, "x") + (int) ReflectionHelpers.getField(pointer, "RCLKX") + box / 2;
        int y = (int) ReflectionHelpers.getField(pointer, "y") + (int) ReflectionHelpers.getField(pointer, "RCLKY") + box / 2;
        long t = SystemClock.uptimeMillis();
        pointer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The engine must see the key FFE3 released, and a pointer line ending in MASK 0, meaning
        // no button is left down.
        assertTrue(Fixtures.waitFor(() -> "KEY FFE3 UP".equals(desktop(session)[2]) && desktop(session)[1].endsWith("MASK 0")));
        CommonDb.setKeyValueInt(context, "TP Compact", compact);
    }

    // ---- View ----

    @Test
    public void viewLoginReachesAnRdpSessionOfTheEntitledDesktop() throws Exception {
        // Saves a View broker connection, then checks that the broker screen passes on to an RDP
        // session of the named desktop.
        ViewConnection saved = ViewDaoFactory.getSQLiteDao(context).newImpl();
        saved.setName("Corp11");
        saved.setViewserver("view.corp.example.com");
        saved.setViewport("443");
        saved.setSsl(1);
        saved.setViewuser("bob");
        saved.setViewpassword("pw");
        saved.setViewdomain("CORP");
        saved.setViewdesktop("Desktop-bob");
        saved.setResolution(new Rect(0, 0, 1024, 768));
        saved.setKbLayout(1033);
        ViewDaoFactory.getSQLiteDao(context).save(saved);
        // Looks the id up by name after saving; if several rows share the name, the last one found
        // wins.
        long id = -1;
        for (ViewConnection c : ViewDaoFactory.getSQLiteDao(context).getAll()) {
            if ("Corp11".equals(c.getName())) {
                id = c.getId();
            }
        }
        // The extra type "view" sends the id to the View DAO.
        ViewConnectActivity broker = start(ViewConnectActivity.class, String.valueOf(id), false, "view");
        accept(); // the broker's certificate
        // The broker screen finishes once it has logged in and chosen the desktop.
        assertTrue(Fixtures.waitFor(broker::isFinishing));

        // The broker's next intent is read from its shadow and built by hand, because Robolectric
        // does not start it.
        Intent next = shadowOf(broker).getNextStartedActivity();
        // Session screens are started with the class name as the action.
        assertEquals(RdpSessionActivity.class.getName(), next.getAction());
        assertEquals("view", next.getStringExtra("com.welletro.filebrowserfull.cloud.type"));
        // Tracked so that tearDown destroys this session as well.
        RdpSessionActivity session = (RdpSessionActivity) track(Robolectric.buildActivity(RdpSessionActivity.class, next).setup());
        assertTrue(Fixtures.waitFor(() -> "RDP BOB@VIEW.CORP.EXAMPLE.COM".equals(desktop(session)[0])));
        // The 1024-pixel width matches the resolution saved on the View connection.
        assertEquals(1024, session.getBitmap().getWidth());
    }

    // ---- enterprise licence ----

    @Test
    public void everyLicenceKeyIsRefusedAndAServerRefusalWipesTheLicenceAndClosesTheApp() throws Exception {
        // the licence dialog's OK (its layout, as SplashActivity builds it)
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Builds the licence form from its layout, as the splash screen does, and fills in a key.
        View form = LayoutInflater.from(splash).inflate(R.layout.license_dialog, null);
        EditText key = (EditText) form.findViewById(R.id.license_text_one);
        key.setText("ABCDE12345FGHIJ67890KLMNO");
        // Clears the service record so the later null check sees only services the click starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The listener is an inner class of SplashActivity, so it is created on that instance; the
        // dialog argument is null.
        splash.new LicenseButtonListener(splash, form, "uid11", key, (EditText) form.findViewById(R.id.email_text))
                .onClick(null, Dialog.BUTTON_POSITIVE);
        splash.finish(); // it would show the dialog again with the refusal
        // A refused key leaves no licence stored.
        assertNull(CommonDb.getKeyValueString(context, "License", null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // a licence held from before, refused by the licence server when the service checks it
        CommonDb.setKeyValueString(context, "License", Crypto.encrypt("ABCDE-12345-FGHIJ-67890-KLMNO"));
        // Stores a licence and token so the refusal below has something to wipe; the licence is
        // kept encrypted with Crypto.
        CommonDb.setKeyValueString(context, "License Token", "token11");
        RdpSessionActivity session = rdp("Licence", "licence.example", "alice", 640, 480);
        // Passes a CHECK_LICENSE response straight to the handler; its data field is a nested JSON
        // string carrying an error value.
        Robolectric.buildService(LicenseCheckerService.class).get().handleLicenseResponse(new JsonLicenseCommand(
                LicenseCommands.CHECK_LICENSE, "{\"status\":0,\"data\":\"{\\\"error\\\":-1}\"}"));
        assertNull(CommonDb.getKeyValueString(context, "License", null));
        assertNull(CommonDb.getKeyValueString(context, "License Token", null));
        // The verification-failed dialog appears over the running session.
        assertTrue(Fixtures.waitFor(() -> context.getString(R.string.license_varification_failed).equals(
                String.valueOf(shadowOf((AlertDialog) latest()).getMessage()))));
        ((AlertDialog) latest()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        // The neutral button closes the app, and the session is left finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(session.isFinishing());
    }

    // ---- helpers ----

    /** Saves an RDP connection as the editor does, starts its session and accepts the server's certificate. */
    private RdpSessionActivity rdp(String name, String host, String user, int width, int height) throws Exception {
        // Opens a session, accepts its certificate and waits for the desktop's first line to begin
        // with RDP.
        RdpSessionActivity session = start(RdpSessionActivity.class, rdpId(name, host, user, width, height), false, "rdp");
        accept();
        assertTrue(Fixtures.waitFor(() -> desktop(session)[0].startsWith("RDP")));
        return session;
    }

    /**
     * Saves an RDP connection on port 3389 with the given size and US layout 1033, and returns its
     * database id as a string.
     */
    private String rdpId(String name, String host, String user, int width, int height) throws Exception {
        RdpConnection c = RdpDaoFactory.getSQLiteDao(context).newImpl();
        c.setName(name);
        c.setAddress(host);
        c.setPort("3389");
        c.setUser(user);
        c.setPassword("pw");
        c.setResolution(new Rect(0, 0, width, height));
        c.setKbLayout(1033);
        RdpDaoFactory.getSQLiteDao(context).save(c);
        // The DAO gives back no id on save, so the row is found by name; each test uses its own
        // name so the first match is the right one.
        for (RdpConnection saved : RdpDaoFactory.getSQLiteDao(context).getAll()) {
            if (name.equals(saved.getName())) {
                return String.valueOf(saved.getId());
            }
        }
        // Fails the test if the saved row cannot be found.
        throw new AssertionError("not saved: " + name);
    }

    /** A new VNC connection on the usual port. */
    private VncConnection newVnc(String name, String host) throws Exception {
        // The connection is not saved here; the caller can set more fields and then pass it to
        // vncId.
        VncConnection c = VncDaoFactory.getSQLiteDao(context).newImpl();
        c.setName(name);
        c.setHost(host);
        c.setPort("5900");
        return c;
    }

    /** Saves a VNC connection as the editor does and gives its id. */
    private String vncId(VncConnection c) throws Exception {
        // As with RDP, the id is found by matching names after the save.
        VncDaoFactory.getSQLiteDao(context).save(c);
        for (VncConnection saved : VncDaoFactory.getSQLiteDao(context).getAll()) {
            if (c.getName().equals(saved.getName())) {
                return String.valueOf(saved.getId());
            }
        }
        throw new AssertionError("not saved: " + c.getName());
    }

    /** The discovered computer's RDP connection, as the connection list shows it. */
    private RdpConnection automaticRdp(String name) {
        // Reads the in-memory DAO that holds discovered computers, and returns null while the
        // named one is not there yet, so callers can poll.
        try {
            for (RdpConnection c : RdpDaoFactory.getMemoryDao(context).getAll()) {
                if (name.equals(c.getName())) {
                    return c;
                }
            }
            return null;
        } catch (Exception e) {
            // Turns the DAO's checked exceptions into a test failure, which the lambdas passed to
            // waitFor can throw.
            throw new AssertionError(e);
        }
    }

    /** Starts a session activity as the connection list does (class-name intent and its extras). */
    private <T extends Activity> T start(Class<T> type, String id, boolean automatic, String connectionType) throws Exception {
        // The intent carries the class name as its action and the three cloud extras: id,
        // automatic flag and type.
        Intent intent = new Intent(type.getName())
                .putExtra("com.welletro.filebrowserfull.cloud.id", id)
                .putExtra("com.welletro.filebrowserfull.cloud.automatic", automatic)
                .putExtra("com.welletro.filebrowserfull.cloud.type", connectionType);
        T activity = type.cast(track(Robolectric.buildActivity(type, intent).setup()));
        // Gives the first dialog time to appear, without asserting it, because some sessions start
        // without one.
        Fixtures.waitFor(() -> latest() != null && latest().isShowing());
        return activity;
    }

    /**
     * Records the controller for tearDown and returns its activity.
     */
    private Activity track(ActivityController<?> controller) {
        started.add(controller);
        return (Activity) controller.get();
    }

    /**
     * Clicks the positive button of the certificate dialog, which it tells apart from other
     * dialogs by that button's text.
     */
    private void accept() throws InterruptedException {
        assertTrue(Fixtures.waitFor(() -> latest() != null && latest().isShowing()
                && context.getString(R.string.ssl_accept_cert).contentEquals(((AlertDialog) latest()).getButton(Dialog.BUTTON_POSITIVE).getText())));
        ((AlertDialog) latest()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The dialog shown most recently in the Robolectric environment, or null if there is none.
     */
    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Scans every live thread for one named RDP, which is how the tests see whether the engine is
     * still running.
     */
    private static boolean engineRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("RDP".equals(t.getName()) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** A finger's tap from the touch screen. */
    private static void tap(View view, float x, float y) {
        // Marks both events as coming from a touchscreen device, so the views handle them as
        // finger taps.
        InputDevice screen = ShadowInputDevice.makeInputDeviceNamed("touchscreen");
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // ACTION_DOWN is 0 and ACTION_UP is 1, so the down event is at time t and the up event
            // at t + 50 ms.
            MotionEvent e = MotionEvent.obtain(t, t + 50 * action, action, x, y, 0);
            ((ShadowInputEvent) Shadow.extract(e)).setDevice(screen);
            view.dispatchTouchEvent(e);
        }
        // Lets the handlers posted by the tap run before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    /** The stand-in's 3x5 font (stubs/native/fb.c): characters and their rows, bit 4 = left column. */
    private static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ :,.-@/_=?\\()";
    /**
     * One 15-bit pattern for each character of GLYPHS, in the same order: bits 14-12 hold the top
     * row and bits 2-0 the bottom row, with the higher bit of each group on the left.
     */
    private static final int[] ROWS = {
        075557, 026227, 071747, 071317, 055711, 074717, 074757, 071111, 075757, 075717,
        025755, 065656, 074447, 065556, 074647, 074644, 074557, 055755, 072227, 011157,
        055655, 044447, 057755, 065555, 025552, 065644, 025563, 065655, 034216, 072222,
        055557, 055552, 055775, 055255, 055222, 071247, 0, 002020, 000024, 000002,
        000700, 075747, 011244, 000007, 007070, 071302, 044211, 024442, 021112,
    };

    /** The first three lines of the engine's text box, read from the session bitmap ("" where none is drawn). */
    static String[] desktop(AbstractSessionActivity session) {
        // Each text line is 12 pixels high, starting at y = 12, and each character is 8 pixels
        // wide, starting at x = 12; each of the glyph's 3x5 cells is sampled every 2 pixels.
        Bitmap b = session.getBitmap();
        String[] lines = new String[3];
        for (int line = 0; line < 3; line++) {
            StringBuilder text = new StringBuilder();
            // A null bitmap skips the loop, so every line is "". For an 800-pixel bitmap the loop
            // reads cells at x = 12, 20, ... 780, which is 97 characters.
            for (int x = 12; b != null && x + 6 < b.getWidth() - 8; x += 8) {
                int code = 0;
                for (int r = 0; r < 5; r++) {
                    for (int col = 0; col < 3; col++) {
                        if ((b.getPixel(x + col * 2, 12 + line * 12 + r * 2) & 0xFF) > 0x80) {
                            // Row 0, column 0 sets bit 14 and row 4, column 2 sets bit 0, so the
                            // code is built in the same layout as the ROWS table.
                            code |= 1 << ((4 - r) * 3 + (2 - col));
                        }
                    }
                }
                int glyph = 0;
                // A linear search over the table; a pattern it does not match becomes '?'.
                while (glyph < ROWS.length && ROWS[glyph] != code) {
                    glyph++;
                }
                text.append(glyph < ROWS.length ? GLYPHS.charAt(glyph) : '?');
            }
            // Trimming removes the empty cells at both ends of the line.
            lines[line] = text.toString().trim();
        }
        return lines;
    }
}
