/*
 * Drives sign-in through JingleWrapper, starting each time from a cleared credential store and a
 * freshly created AutoDiscovery service, then checks what lands in CommonDb. The address is stored
 * in lower case and the password only in encrypted form, and a later sign-in with an address that
 * has no domain clears both along with the automatic connections. A third test works
 * SplashActivity's licence dialog by hand. It registers the dialog in Robolectric's managed-dialog
 * map before handleLicense, so the dialog the test types into is the one the activity shows and
 * prepares. Sign-in finishes off the main thread, so results are polled with Fixtures.waitFor
 * rather than asserted at once.
 */
package com.welletro.filebrowserfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.ConnectionManager;
import com.welletro.filebrowserfull.helper.DataBaseHelper;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.secure.Crypto;
import com.welletro.filebrowserfull.services.AutoDiscovery;

/** Google sign-in through the native stand-in, and the licence-key check that stays in force. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What SplashActivity's start gives the sign-in: the database and the discovery service; nobody signed in. */
    private static void discoveryService() {
        // The database manager is obtained before anything is cleared or read. Clearing
        // credentials and discovered connections means no earlier test's sign-in can satisfy this
        // test's waits.
        DatabaseManager.getInstance(app());
        DataBaseHelper.clearCredentials(app());
        DataBaseHelper.clearAllAutoDicoveryConnections(app());
        // Android would create AutoDiscovery when the splash starts it, but Robolectric only
        // records the request, so the service is created explicitly.
        Robolectric.buildService(AutoDiscovery.class).create();
    }

    private static String stored(String key) {
        try {
            // Reads the raw value and decrypts it with Crypto. Any exception, including one from a
            // value that isn't there yet, yields null, which the polling conditions treat as not
            // saved.
            return Crypto.decrypt(CommonDb.getKeyValueString(app(), key));
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void signInSavesTheGoogleCredentialsEncrypted() throws Exception {
        discoveryService();
        // System.nanoTime makes the address unique, so a value left by another test can't satisfy
        // the wait.
        String user = "sign.in." + System.nanoTime() + "@example.com";

        // Typed in upper case while the wait expects the lower-case address, so the stored
        // username must come out lower-cased.
        JingleWrapper.getInstance().login(user.toUpperCase(), "pass word");

        // Both keys are awaited because the assertions below read each one.
        assertTrue(Fixtures.waitFor(() -> user.equals(stored("Google Username")) && stored("Google Password") != null));
        assertTrue(JingleWrapper.getInstance().isLoggedIn());
        assertEquals("pass word", stored("Google Password"));
        // The raw stored value differs from the password, so it is kept encrypted rather than as
        // typed.
        assertNotEquals("pass word", CommonDb.getKeyValueString(app(), "Google Password"));
    }

    @Test
    public void refusedAddressFailsAndClearsTheCredentialsAndComputers() throws Exception {
        discoveryService();
        // One announced computer becomes two automatic connections, which is why the wait below
        // expects exactly 2.
        Fixtures.computer("REFUSEDPC");
        JingleWrapper.getInstance().login("before." + System.nanoTime() + "@example.com", "secret");
        // both of its connections (VNC, RDP): the presence worker saves them on its own thread, one after the other
        assertTrue(Fixtures.waitFor(() -> CommonDb.getKeyValueString(app(), "Google Username") != null
                && ConnectionManager.getAutomaticConnections(app()).size() == 2));

        // An address with no @ or domain fails. The failure must also remove the address, the
        // password and every connection saved by the first sign-in.
        JingleWrapper.getInstance().login("not-an-address", "secret");

        assertTrue(Fixtures.waitFor(() -> CommonDb.getKeyValueString(app(), "Google Username") == null
                && CommonDb.getKeyValueString(app(), "Google Password") == null
                && ConnectionManager.getAutomaticConnections(app()).isEmpty()));
        // The wrapper must be neither signed in nor still trying.
        assertFalse(JingleWrapper.getInstance().isLoggedInOrIsLoggingIn());
    }

    @Test
    public void splashLicenceDialogRefusesAnyKey() throws Exception {
        DatabaseManager.getInstance(app());
        // Clearing the licence makes the splash treat the app as having no key.
        CommonDb.setKeyValueString(app(), "License", null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).setClassName(app(), SplashActivity.class.getName())).setup().get();
        // Created and registered before handleLicense, so showDialog shows this instance instead
        // of making one whose fields the test can't reach.
        AlertDialog dialog = createdLicenceDialog(splash);

        splash.handleLicense(null); // no key yet: the licence dialog asks for one
        ((EditText) dialog.findViewById(R.id.license_text_one)).setText("ABCDE12345FGHIJ67890KLMNO");
        // The positive button checks the typed key. Idling runs any posted work before the dialog
        // is prepared again, as Android does on a show.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        prepare(splash, dialog);

        // Refusal keeps the dialog up with the key_invalid text and saves no licence.
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.key_invalid),
                ((TextView) dialog.findViewById(R.id.license_error)).getText().toString());
        assertNull(CommonDb.getKeyValueString(app(), "License"));
    }

    /**
     * Android creates a managed dialog (installing its views) before onPrepareDialog and prepares it on
     * every show; Robolectric's showDialog prepares only a new dialog, before creating it. So the licence
     * dialog is created here, and prepared after a show, as Android does.
     */
    private static AlertDialog createdLicenceDialog(SplashActivity splash) {
        // The id under which the splash builds and prepares its licence dialog; prepare passes the
        // same value.
        final int licenceDialog = 2;
        AlertDialog dialog = ReflectionHelpers.callInstanceMethod(splash, "onCreateDialog",
                ReflectionHelpers.ClassParameter.from(int.class, licenceDialog));
        // create() installs the content view, so findViewById can reach the licence fields before
        // the dialog is ever shown.
        dialog.create();
        // dialogForId is the shadow's map of managed dialogs. An entry here makes showDialog for
        // this id reuse the dialog instead of creating a new one.
        Map<Integer, Dialog> managed = ReflectionHelpers.getField(shadowOf(splash), "dialogForId");
        managed.put(licenceDialog, dialog);
        return dialog;
    }

    private static void prepare(SplashActivity splash, Dialog dialog) {
        // Calls onPrepareDialog by reflection with licence id 2, so the dialog is refreshed from
        // the activity's state as Android does before a show.
        ReflectionHelpers.callInstanceMethod(splash, "onPrepareDialog", ReflectionHelpers.ClassParameter.from(int.class, 2),
                ReflectionHelpers.ClassParameter.from(Dialog.class, dialog));
    }
}
