/*
 * Follows the app's start under Robolectric. SplashActivity routes a launch to the wizard or the
 * file browser, the wizard signs a user in and registers them, and the browser lists the
 * discovered computers. Robolectric records activities started for a result without running them.
 * So next takes the recorded intent, the test builds the target itself and hands results back with
 * receiveResult. Sign-in, discovery and mail run on other threads, so tests poll with settle,
 * which also advances the main looper's clock for delayed page turns. services() creates the
 * splash's services before each launch, Fixtures announces computers, and launch clears
 * credentials when a new user is wanted.
 */
package com.welletro.filebrowserfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.welletro.filebrowserfull.accounts.RegistrationForm;
import com.welletro.filebrowserfull.accounts.XAuthHeader;
import com.welletro.filebrowserfull.filebrowser.phone.FileBrowserListActivity;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.ConnectionManager;
import com.welletro.filebrowserfull.helper.DataBaseHelper;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.nfc.NfcUtils;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.services.NetworkStatusController;
import com.welletro.standin.WebService;

/** From the launcher through the wizard's sign-in and registration to the file browser. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void newUserSignsInOnTheWizardAndReachesTheBrowserOnceComputersAreFound() throws Exception {
        // nanoTime keeps the address unique, so earlier runs' mail or stored forms can't satisfy
        // the checks.
        String user = "new.user." + System.nanoTime() + "@example.com";
        Fixtures.computer("HOMEPC", "notes.txt", "hello");
        // keepAccount false clears saved credentials, so the splash takes the new-user path to the
        // wizard.
        SplashActivity splash = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), false);
        IntentForResult toWizard = next(splash);
        // The splash addresses screens by action strings equal to activity class names, so the
        // action is compared.
        assertEquals(WizardActivity.class.getName(), toWizard.intent.getAction());

        // Built from a copy of the recorded intent, as the system would launch it.
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, new Intent(toWizard.intent)).setup().get();
        ViewFlipper pages = (ViewFlipper) wizard.findViewById(R.id.wizard_explore_controller);
        wizard.findViewById(R.id.wizard_setup).performClick();
        wizard.findViewById(R.id.wizard_why_google).performClick();
        assertTrue(shows(ShadowDialog.getLatestDialog(), wizard.getString(R.string.why_google_explanation)));
        // Dismissed so the explanation no longer covers the form before typing.
        ShadowDialog.getLatestDialog().dismiss();
        ((TextView) wizard.findViewById(R.id.wizard_username)).setText(user);
        ((TextView) wizard.findViewById(R.id.wizard_password)).setText("secret");
        wizard.findViewById(R.id.wizard_login).performClick();

        // settle advances the looper clock, letting the delayed turn to the instructions page
        // happen after sign-in.
        assertTrue(settle(() -> pages.getDisplayedChild() == WizardActivity.INSTRUCTIONS_VIEW));
        // The registration form now carries the signed-in address.
        assertEquals(user, RegistrationForm.retrieve().email);
        // a token that another app broadcasts is not taken for the user's
        String token = XAuthHeader.retrieve().getValueFor("XAuthToken");
        // Installing a second package gives a context whose broadcast comes from another app.
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        shadowOf(app().getPackageManager()).installPackage(other);
        // The body has the JSON shape of a real token reply. The stored XAuth token must still be
        // the one read above afterwards.
        app().createPackageContext(other.packageName, 0).sendBroadcast(new Intent(AutoDiscovery.XAUTH_HEADER_BROADCAST)
                .putExtra("XAUTH_BODY", "{\"data\":{\"token\":\"forged\",\"expire\":1}}"));
        // Idling delivers the broadcast to any registered receiver before the token is compared.
        ShadowLooper.idleMainLooper();
        assertEquals(token, XAuthHeader.retrieve().getValueFor("XAuthToken"));
        // The registration mail recorded by WebService must name the new user.
        assertTrue(settle(() -> WebService.sentMail().contains(user)));
        wizard.findViewById(R.id.wizard_download_assistance).performClick();
        assertTrue(shows(ShadowDialog.getLatestDialog(), wizard.getString(R.string.download_assistance_text)));
        // The wizard pages on to setup complete by itself, and completing it finishes the wizard
        // with a result code.
        assertTrue(settle(() -> pages.getDisplayedChild() == WizardActivity.SETUP_COMPLETE_VIEW));
        wizard.findViewById(R.id.wizard_completed).performClick();
        assertTrue(wizard.isFinishing());

        // The wizard's result code goes to the splash, which reacts by starting the browser.
        shadowOf(splash).receiveResult(toWizard.intent, shadowOf(wizard).getResultCode(), null);
        IntentForResult toBrowser = next(splash);
        assertEquals(FileBrowserListActivity.class.getName(), toBrowser.intent.getAction());
        Activity browser = Robolectric.buildActivity(FileBrowserListActivity.class, new Intent(toBrowser.intent)).setup().get();
        ListView computers = (ListView) browser.findViewById(android.R.id.list);
        // shows lays the list out first, because an unlaid ListView has no child rows to search.
        assertTrue(settle(() -> shows(computers, "HOMEPC")));
    }

    @Test
    public void emptyPasswordIsRefusedAndARefusedSignInReturnsToTheSignInPage() throws Exception {
        services();
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, new Intent(WizardActivity.class.getName())).setup().get();
        wizard.findViewById(R.id.wizard_setup).performClick();
        TextView password = (TextView) wizard.findViewById(R.id.wizard_password);
        ((TextView) wizard.findViewById(R.id.wizard_username)).setText("someone@example.com");
        // No password typed: the wizard refuses with a toast and opens no dialog, so no sign-in
        // begins.
        wizard.findViewById(R.id.wizard_login).performClick();
        assertEquals(wizard.getString(R.string.password_required), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // an address the sign-in service refuses: the failure is diagnosed (its endpoint can't be reached here)
        ((TextView) wizard.findViewById(R.id.wizard_username)).setText("someone@nodomain");
        password.setText("secret");
        wizard.findViewById(R.id.wizard_login).performClick();
        // A progress dialog shows while the sign-in runs off the main thread.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // After the refusal the progress dialog closes, the password field is re-enabled and
        // emptied, and no address is stored.
        assertTrue(settle(() -> !progress.isShowing() && password.isEnabled()));
        assertEquals("", password.getText().toString());
        assertNull(CommonDb.getKeyValueString(app(), "Google Username"));
    }

    @Test
    public void googleVerdictsOnAFailedSignInShowTheirDialogsOverTheResetSignInPage() throws Exception {
        services();
        // the sign-in failed: nobody is signed in
        JingleWrapper.getInstance().logoutJingle(app());
        assertTrue(settle(() -> JingleWrapper.getInstance().isLoggedOut()));
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, new Intent(WizardActivity.class.getName())).setup().get();
        wizard.findViewById(R.id.wizard_setup).performClick();
        TextView password = (TextView) wizard.findViewById(R.id.wizard_password);
        password.setText("wrong");

        // A body with Error=BadAuthentication must bring the invalid credentials dialog and empty
        // the password field.
        googleAnswers("Error=BadAuthentication");
        assertTrue(settle(() -> shows(ShadowDialog.getLatestDialog(), wizard.getString(R.string.invalid_password_or_username))));
        assertEquals("", password.getText().toString());
        AlertDialog verdict = (AlertDialog) ShadowDialog.getLatestDialog();
        // Closing the verdict leaves the wizard open on the sign-in page.
        verdict.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(verdict.isShowing());
        assertFalse(wizard.isFinishing());

        // another error from Google; Google accepts the address and password but the chat sign-in failed
        googleAnswers("Error=Unknown");
        assertTrue(settle(() -> shows(ShadowDialog.getLatestDialog(), wizard.getString(R.string.connection_error))));
        // A reply with SID, LSID and Auth lines and no Error line counts as accepted credentials,
        // so the chat sign-in failure dialog follows.
        googleAnswers("SID=0123\nLSID=4567\nAuth=89ab");
        assertTrue(settle(() -> shows(ShadowDialog.getLatestDialog(), wizard.getString(R.string.jingle_login_failed))));
    }

    @Test
    public void savedAccountStartsAtTheBrowserOnceComputersAreFoundElseAtTheSignInPage() throws Exception {
        // Leaves a stored account and at least one automatic connection.
        String user = signedInWithComputer();
        SplashActivity splash = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), true);
        IntentForResult toBrowser = next(splash);
        assertEquals(FileBrowserListActivity.class.getName(), toBrowser.intent.getAction());
        // The splash starts the browser for a result with request code 1.
        assertEquals(1, toBrowser.requestCode);

        // With no discovered connections, the saved account alone sends the splash to the wizard.
        // The wizard opens on the sign-in page with the saved address filled in.
        DataBaseHelper.clearAllAutoDicoveryConnections(app());
        Intent toWizard = next(launch(new Intent(Intent.ACTION_MAIN), true)).intent;
        assertEquals(WizardActivity.class.getName(), toWizard.getAction());
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, new Intent(toWizard)).setup().get();
        ViewFlipper pages = (ViewFlipper) wizard.findViewById(R.id.wizard_explore_controller);
        assertEquals(WizardActivity.LOGIN_VIEW, pages.getDisplayedChild());
        assertEquals(user, ((TextView) wizard.findViewById(R.id.wizard_username)).getText().toString());
    }

    @Test
    public void intentsReachingTheSplashAreRoutedToTheBrowserAsCoded() throws Exception {
        signedInWithComputer();

        // A viewed link reaches the browser as the PASTED_VALUE extra.
        IntentForResult view = next(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a.txt")), true));
        assertEquals("https://example.com/a.txt", view.intent.getStringExtra(Conf.PASTED_VALUE));

        SplashActivity picking = launch(new Intent(Intent.ACTION_GET_CONTENT), true);
        IntentForResult pick = next(picking);
        // GET_CONTENT starts the browser in pick mode with request code 8.
        assertEquals(8, pick.requestCode);
        assertTrue(pick.intent.getBooleanExtra(Conf.PICK_AND_RETURN, false));
        Intent picked = new Intent().setData(Uri.parse("file:///sdcard/picked.txt"));
        // Given result code 9 and the picked data from the browser, the splash answers its own
        // caller with RESULT_OK and that data, then finishes.
        shadowOf(picking).receiveResult(pick.intent, 9, picked);
        assertEquals(Activity.RESULT_OK, shadowOf(picking).getResultCode());
        assertEquals(picked.getData(), shadowOf(picking).getResultIntent().getData());
        assertTrue(picking.isFinishing());

        JSONObject payload = new JSONObject().put(NfcUtils.NfcKeys.FILE_NAME.getName(), "beamed.txt");
        // An NDEF message built for this package carries the JSON payload, which must arrive
        // unchanged as NFC_PAYLOAD.
        Intent beam = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new Parcelable[] { NfcUtils.createNdefMessage(app().getPackageName(), payload) });
        IntentForResult beamed = next(launch(beam, true));
        assertEquals(payload.toString(), beamed.intent.getStringExtra("NFC_PAYLOAD"));

        SplashActivity loggingOut = launch(new Intent(Intent.ACTION_MAIN), true);
        IntentForResult browsing = next(loggingOut);
        // With result code 16 from the browser, the splash starts the wizard next.
        shadowOf(loggingOut).receiveResult(browsing.intent, 16, null);
        assertEquals(WizardActivity.class.getName(), next(loggingOut).intent.getAction());

        // a new user picking for another app: the wizard first, then the browser in pick mode
        SplashActivity newUser = launch(new Intent(Intent.ACTION_GET_CONTENT), false);
        IntentForResult wizard = next(newUser);
        assertEquals(WizardActivity.class.getName(), wizard.intent.getAction());
        // The wizard's result, code 1 here, makes the splash go on to the browser in pick mode.
        shadowOf(newUser).receiveResult(wizard.intent, 1, null);
        IntentForResult newPick = next(newUser);
        assertEquals(8, newPick.requestCode);
        assertTrue(newPick.intent.getBooleanExtra(Conf.PICK_AND_RETURN, false));
    }

    @Test
    public void lostNetworkShowsConnectionIssuesUntilTheNetworkIsBack() throws Exception {
        services();
        DataBaseHelper.clearCredentials(app());
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, new Intent(WizardActivity.class.getName())).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored afterwards.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // Clearing the active network, marking it disconnected and broadcasting
        // CONNECTIVITY_ACTION is how the lost network reaches the app's receivers.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(settle(() -> shows(ShadowDialog.getLatestDialog(), wizard.getString(R.string.discovered_connections_network_disabled))));
        Dialog issues = ShadowDialog.getLatestDialog();

        // Restoring both and broadcasting again must close that same dialog instance.
        shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(settle(() -> !issues.isShowing()));
    }

    @Test
    public void signInAndOutOnTheSignInScreen() throws Exception {
        services();
        Fixtures.computer("SIGNINPC");
        String user = "screen." + System.nanoTime() + "@example.com";
        JingleLoginActivity screen = Robolectric.buildActivity(JingleLoginActivity.class, new Intent(JingleLoginActivity.class.getName())).setup().get();
        ((TextView) screen.findViewById(R.id.google_username_box)).setText(user);
        ((TextView) screen.findViewById(R.id.google_password_box)).setText("secret");
        screen.findViewById(R.id.jingle_dologin_btn).performClick();
        // Success shows a dialog whose positive button finishes the screen.
        assertTrue(settle(() -> shows(ShadowDialog.getLatestDialog(), screen.getString(R.string.jingle_login_success))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());

        // Opened while signed in, the screen shows the logout label and the stored address. Its
        // button signs out, clears the address and all automatic connections, and turns back to
        // the login label.
        JingleLoginActivity again = Robolectric.buildActivity(JingleLoginActivity.class, new Intent(JingleLoginActivity.class.getName())).setup().get();
        TextView button = (TextView) again.findViewById(R.id.jingle_dologin_btn);
        assertEquals(again.getString(R.string.jingle_logout), button.getText().toString());
        assertEquals(user, ((TextView) again.findViewById(R.id.google_username_box)).getText().toString());
        button.performClick();
        assertTrue(settle(() -> JingleWrapper.getInstance().isLoggedOut()));
        assertNull(CommonDb.getKeyValueString(app(), "Google Username"));
        assertTrue(ConnectionManager.getAutomaticConnections(app()).isEmpty());
        assertEquals(again.getString(R.string.jingle_login), button.getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    /** JingleFailedLoginChecker reads Google's reply to the credentials and broadcasts its verdict. */
    private static void googleAnswers(String body) throws Exception {
        // Builds a 200 reply with the given body. processResponse is called on it by reflection,
        // so no request is sent, and the checker's credentials are fixed.
        BasicHttpResponse reply = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        reply.setEntity(new StringEntity(body));
        ReflectionHelpers.callInstanceMethod(new JingleFailedLoginChecker(app(), "someone@example.com", "wrong"),
                "processResponse", ReflectionHelpers.ClassParameter.from(HttpResponse.class, reply));
    }

    /** Android creates the services SplashActivity starts; Robolectric only records the request. */
    private static void services() throws Exception {
        // The web service fixture and database are readied before the two services are created.
        // launch and signedInWithComputer call this too.
        Fixtures.webService();
        DatabaseManager.getInstance(app());
        Robolectric.buildService(NetworkStatusController.class).create();
        Robolectric.buildService(AutoDiscovery.class).create();
    }

    /** Starts SplashActivity with the intent; a new user (no saved account) unless keepAccount. */
    private static SplashActivity launch(Intent intent, boolean keepAccount) throws Exception {
        services();
        if (!keepAccount) {
            // Without clearing, an account saved by an earlier test would send the splash down the
            // saved-account path.
            DataBaseHelper.clearCredentials(app());
        }
        // An explicit component makes any action, including VIEW or NDEF, reach SplashActivity.
        intent.setClassName(app(), SplashActivity.class.getName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** The screen the splash (or a result it received) starts next. */
    private static IntentForResult next(Activity activity) throws Exception {
        // Polls until a start is recorded, then takes it. Taking it removes it from the queue, so
        // the next call sees the following start.
        assertTrue(settle(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Signs in a new account with one computer announced; returns the address. */
    private static String signedInWithComputer() throws Exception {
        services();
        Fixtures.computer("OFFICEPC", "a.txt", "a");
        String user = "saved." + System.nanoTime() + "@example.com";
        JingleWrapper.getInstance().login(user, "secret");
        // Waits for the stored address, the signed-in state and at least one automatic connection
        // from OFFICEPC.
        assertTrue(settle(() -> CommonDb.getKeyValueString(app(), "Google Username") != null
                && JingleWrapper.getInstance().isLoggedIn() && ConnectionManager.getAutomaticConnections(app()).size() > 0));
        return user;
    }

    /** Runs the main looper, its clock included (the wizard pages on after a delay), until the condition holds. */
    private static boolean settle(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds, each advancing the looper clock 100 ms and sleeping 50 ms for
        // background threads. That is about 20 s of looper time and 10 s of real sleep before
        // returning false.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static boolean shows(Dialog dialog, String text) {
        // A missing or dismissed dialog never matches.
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // A ListView creates rows only when laid out. Measuring it 480 wide and at most 4000 high,
        // then laying it out, lets the search see its item views.
        if (view instanceof ListView) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, 480, 4000);
        }
        // Only a TextView whose whole text equals the given text matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            // Searches depth first and stops at the first match.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
