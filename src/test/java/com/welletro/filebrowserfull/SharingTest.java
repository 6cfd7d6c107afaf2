/*
 * Tests sharing, the shared-file list, the settings screen, premium purchases, the video preview
 * and the files list's HTTP error handling, each driven from a sign-in through the real splash and
 * wizard screens. signIn starts the web service from Fixtures, walks splash to wizard to browser,
 * and keeps the browser's controller in the static field browsing. Most actions go through the
 * app's own list dialogs: rowOf lays out a ListView by hand so that its child rows exist, tapRow
 * and longPressRow act on a row found by its text, and choose picks an entry of the latest dialog.
 * Links come from the mail intents and are fetched over HTTP to check their bytes and status.
 */
package com.welletro.filebrowserfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.android.vending.billing.Consts;
import com.welletro.filebrowserfull.accounts.RegistrationForm;
import com.welletro.filebrowserfull.accounts.XAuthHeader;
import com.welletro.filebrowserfull.cloud.AuthTracker;
import com.welletro.filebrowserfull.cloud.PocketCloudSession;
import com.welletro.filebrowserfull.cloud.SharedFile;
import com.welletro.filebrowserfull.dialogs.OpenFilePrompt;
import com.welletro.filebrowserfull.filebrowser.fragments.FilesList;
import com.welletro.filebrowserfull.filebrowser.phone.FileBrowserListActivity;
import com.welletro.filebrowserfull.filebrowser.phone.FileBrowserSettingsActivity;
import com.welletro.filebrowserfull.fileoperations.ActiveFile;
import com.welletro.filebrowserfull.fileoperations.queues.QueueManager;
import com.welletro.filebrowserfull.helper.DataBaseHelper;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.json.JSONFile;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.utils.AppUtils;

/** Sharing, the shared files, the browser's settings, premium and the video preview. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * Shares a computer's file, finds it in the shared list under the mailed link, and downloads
     * it again through that list.
     */
    @Test
    public void sharedFileShowsInSharedListAndItsLinkDownloadsTheSameBytes() throws Exception {
        // Fixtures.computer returns the computer's folder, which is used below to delete the
        // source file.
        File computer = Fixtures.computer("SHAREPC", "report.txt", "quarterly numbers 42\n");
        FileBrowserListActivity browser = signIn();

        Intent mail = share(browser, "SHAREPC", "report.txt", R.string.share_link_computer);
        // The link is the end of the mail body, as linkIn reads it.
        String link = linkIn(mail);

        ListView shared = sharedList(browser);
        // The shared list loads in the background, so the row is polled for.
        assertTrue(Fixtures.waitFor(() -> rowOf(shared, "report.txt") >= 0));
        assertEquals(link, ((SharedFile) shared.getItemAtPosition(rowOf(shared, "report.txt"))).getUrl());

        File saved = new File(IOUtils.getDownloadHome(), "report.txt");
        // Deletes any earlier copy, so that the bytes checked below come from this download.
        saved.delete();
        longPressRow(shared, "report.txt");
        choose(browser.getString(R.string.download));
        // The open-file prompt shows once the download has finished.
        assertTrue(Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() instanceof OpenFilePrompt));
        assertEquals("quarterly numbers 42\n", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

        // once the file is gone from the computer, its download is not reported as done
        Dialog done = ShadowDialog.getLatestDialog();
        done.dismiss();
        new File(computer, "report.txt").delete();
        saved.delete();
        longPressRow(shared, "report.txt");
        choose(browser.getString(R.string.download));
        // With the source gone, a later dialog appears but is not showing, and no file is written.
        assertTrue(Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() != done && !ShadowDialog.getLatestDialog().isShowing()));
        assertFalse(saved.exists());
    }

    @Test
    public void stopSharingRemovesTheFileFromTheListAndItsLink() throws Exception {
        // Two files on one computer: one stays shared and the other is unshared, to check that
        // only the one chosen goes.
        Fixtures.computer("STOPPC", "keep.txt", "kept", "drop.txt", "dropped");
        FileBrowserListActivity browser = signIn();
        share(browser, "STOPPC", "keep.txt", R.string.share_link_computer);
        // Back to the computer list so that share() can tap the computer again.
        browser.onBackPressed();
        Intent mail = share(browser, "STOPPC", "drop.txt", R.string.share_link_computer);
        String link = linkIn(mail);
        // The link answers 200 while the file is shared; status() returns -1 when the request
        // fails.
        assertEquals(200, status(link));

        ListView shared = sharedList(browser);
        assertTrue(Fixtures.waitFor(() -> rowOf(shared, "drop.txt") >= 0));
        longPressRow(shared, "drop.txt");
        choose(browser.getString(R.string.stop_sharing));
        // The row leaves the list at once, while the link's 404 is polled for.
        assertTrue(rowOf(shared, "drop.txt") < 0);
        assertTrue(Fixtures.waitFor(() -> status(link) == 404));

        browser.onBackPressed();
        // Reopening the shared list loads it again, and only the kept file must be there.
        ListView again = sharedList(browser);
        assertTrue(Fixtures.waitFor(() -> rowOf(again, "keep.txt") >= 0));
        assertTrue(rowOf(again, "drop.txt") < 0);
    }

    /**
     * A file of the device shared as a cloud copy is uploaded by the app; the settings show the
     * share of the account's storage it takes, as the service counts it, with the account's state.
     * Logging out there goes back to the wizard.
     */
    @Test
    public void settingsShowTheStorageTheAccountUsesAndLogOutToTheWizard() throws Exception {
        Fixtures.computer("STOREPC");
        // A fresh user, so the storage shown counts only this test's upload.
        String user = newUser();
        // A one-slot array through which signIn hands back the splash screen; the logout step at
        // the end needs it.
        SplashActivity[] splash = new SplashActivity[1];
        FileBrowserListActivity browser = signIn(user, splash);
        // 12,345,678 random bytes from seed 9, so the content is the same in every run.
        byte[] bytes = new byte[12345678];
        new java.util.Random(9).nextBytes(bytes);
        File local = new File(IOUtils.getDownloadHome(), "backup.bin");
        Files.write(local.toPath(), bytes);

        // Sharing from the device as a cloud copy uploads the file; the link then serves the
        // uploaded bytes.
        Intent mail = share(browser, browser.getString(R.string.my_device), "backup.bin", R.string.cloud_copy);
        String link = linkIn(mail);
        // fetch() returns null until the link serves data, so the comparison is polled.
        assertTrue(Fixtures.waitFor(() -> java.util.Arrays.equals(bytes, fetch(link))));

        shadowOf(browser).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult toSettings = shadowOf(browser).getNextStartedActivityForResult();
        FileBrowserSettingsActivity settings = Robolectric.buildActivity(FileBrowserSettingsActivity.class, toSettings.intent).setup().get();
        // 12,345,678 / 1e9 * 100 = 1.2345678, formatted as "1.23", so the text expected is "1.23%
        // / 1.0 GB".
        String expected = new DecimalFormat("###.##").format(bytes.length / 1e9 * 100) + "% / 1.0 GB";
        TextView storage = (TextView) settings.findViewById(R.id.cloudbin_usage_stats);
        TextView name = (TextView) settings.findViewById(R.id.google_username_box);
        assertTrue(Fixtures.waitFor(() -> expected.equals(storage.getText().toString()) && user.equals(name.getText().toString())));
        assertTrue(((TextView) settings.findViewById(R.id.version_info)).getText().toString().startsWith(settings.getString(R.string.version)));
        assertEquals(settings.getString(R.string.go_premium), ((TextView) settings.findViewById(R.id.go_premium_btn)).getText().toString());
        // The premium expiry date is hidden for an unpaid account.
        assertFalse(settings.findViewById(R.id.premium_expiration_date).isShown());

        settings.findViewById(R.id.jingle_dologin_btn).performClick();
        assertTrue(settings.isFinishing());
        // The settings result goes back to the browser, which then finishes as well.
        shadowOf(browser).callOnActivityResult(toSettings.requestCode, shadowOf(settings).getResultCode(), null);
        assertTrue(browser.isFinishing());
        // The browser's result goes to the splash screen under request code 1, and the splash
        // screen then starts the wizard.
        shadowOf(splash[0]).callOnActivityResult(1, shadowOf(browser).getResultCode(), null);
        assertEquals(WizardActivity.class.getName(), shadowOf(splash[0]).getNextStartedActivity().getAction());
        assertTrue(Fixtures.waitFor(() -> JingleWrapper.getInstance().isLoggedOut()));
    }

    /**
     * The store stand-in answers that billing is unavailable; even a purchase the test itself
     * reports only reloads the account, which the service keeps unpaid.
     */
    @Test
    public void premiumButtonsEndUnpaid() throws Exception {
        Fixtures.computer("PREMIUMPC");
        String user = newUser();
        // The splash screen is not needed here, so a throwaway array is passed.
        FileBrowserListActivity browser = signIn(user, new SplashActivity[1]);
        shadowOf(browser).clickMenuItem(R.id.action_settings);
        FileBrowserSettingsActivity settings = Robolectric.buildActivity(FileBrowserSettingsActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.go_premium_btn).performClick();
        ShadowLooper.idleMainLooper();
        View buy3 = settings.findViewById(R.id.go_premium_3mo_btn);
        View buy12 = settings.findViewById(R.id.go_premium_12mo_btn);
        assertTrue(buy3.isShown());
        assertEquals(settings.getString(R.string.go3month_label), ((TextView) buy3).getText().toString());

        // Both purchase buttons end with the same billing-unavailable toast; the toast record is
        // reset each time so the check reads this click's toast.
        for (View button : new View[] { buy3, buy12 }) {
            ShadowToast.reset();
            button.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(browser.getString(R.string.cannot_connect_billing_message), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(AppUtils.isSubscribed());
        assertEquals(settings.getString(R.string.go12month_label), ((TextView) buy12).getText().toString());

        // Changes the stored display name locally so a reload from the service can be seen.
        RegistrationForm stale = RegistrationForm.retrieve();
        stale.displayName = "before the purchase";
        stale.persist();
        browser.onPurchaseStateChange(Consts.PurchaseState.PURCHASED, "fb_sub_01_3months", 1, System.currentTimeMillis(), null);
        // The purchase callback reloads the account, whose display name is the user's e-mail, so
        // the local change is replaced.
        assertTrue(Fixtures.waitFor(() -> user.equals(RegistrationForm.retrieve().displayName)));
        assertFalse(AppUtils.isSubscribed());
    }

    /**
     * The video of an unsubscribed user stops after 30 s with the upsell dialog; leaving it
     * restarts the transfers the "play" path put aside.
     */
    @Test
    public void videoStopsAtTheTrialLimitAndLeavingRestartsPausedTransfers() throws Exception {
        File pc = Fixtures.computer("VIDEOPC", "clip.txt", "paused download");
        FileBrowserListActivity browser = signIn();
        // Opens the computer so that its file list, and the JSONFile of clip.txt, can be read.
        tapRow((ListView) browser.findViewById(android.R.id.list), "VIDEOPC");
        assertTrue(Fixtures.waitFor(() -> rowOf(filesOf(browser), "clip.txt") >= 0));
        JSONFile clip = (JSONFile) filesOf(browser).getItemAtPosition(rowOf(filesOf(browser), "clip.txt"));
        File saved = new File(IOUtils.getDownloadHome(), "clip.txt");
        saved.delete();
        QueueManager queues = QueueManager.getInstance();
        // Empties every queue, so the download added next is the only transfer.
        queues.clearAllQueues();
        // A high-priority download of clip.txt into the download folder, added through the
        // browser's handler.
        queues.addFile(new ActiveFile(clip.getFN(), clip.getII(), new Date(), saved.getAbsolutePath(), clip.getFullPath(),
                browser.getHandler(), null, null, ActiveFile.Operation.DOWNLOAD, null, ActiveFile.Priority.HIGH,
                R.string.action_downloading, clip.getMAC()));
        // Moves the queued download aside, as the play path does, so nothing is written while the
        // video runs.
        queues.transferAllFilesToOfflineQueue();

        int proxyPort = 8554;
        // The video URL points at the local proxy on this port.
        browser.startVideoBoost(proxyPort, "movie.mp4");
        Intent play = shadowOf(browser).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getAction());
        // Start time, used to check that the preview lasted at least 30 s before it stopped.
        long started = System.currentTimeMillis();
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, play).setup();
        assertEquals("http://127.0.0.1:" + proxyPort + "/movie.mp4",
                shadowOf((VideoView) video.get().findViewById(R.id.videoview)).getVideoURIString());
        assertEquals(browser.getString(R.string.video_preview), ShadowToast.getTextOfLatestToast());
        assertFalse(video.get().isFinishing());
        // Retries the wait up to four times, because one waitFor may not cover the 30 s limit.
        for (int i = 0; i < 4 && !video.get().isFinishing(); i++) {
            Fixtures.waitFor(() -> video.get().isFinishing());
        }
        assertTrue(video.get().isFinishing());
        // The preview must not end before 30,000 ms.
        assertTrue(System.currentTimeMillis() - started >= 30000);
        Dialog upsell = ShadowDialog.getLatestDialog();
        assertTrue(upsell.isShowing());
        assertEquals(browser.getString(R.string.upgrade_premium_video), messageOf(upsell));

        // Nothing is downloaded while the video screen is open.
        assertFalse(saved.exists());
        video.pause().stop().destroy();
        // Destroying the video screen restarts the paused transfer; the file is done once its size
        // matches the source.
        assertTrue(Fixtures.waitFor(() -> saved.isFile() && saved.length() == new File(pc, "clip.txt").length()));
        assertEquals("paused download", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    /** What the files list makes of the cloud's HTTP errors (SessionListener.onHTTPError). */
    @Test
    public void httpErrorsOfTheCloudShowTheirMessagesAndRetryTheSession() throws Exception {
        // Opens a computer so that the files-list fragment is showing before its error handler is
        // called.
        Fixtures.computer("ERRORPC", "a.txt", "a");
        FileBrowserListActivity browser = signIn();
        tapRow((ListView) browser.findViewById(android.R.id.list), "ERRORPC");
        assertTrue(Fixtures.waitFor(() -> rowOf(filesOf(browser), "a.txt") >= 0));
        FilesList files = browser.getFilesListFragment();

        // Each pair is an HTTP code and the message resource it must show; -1 has its own message.
        int[][] shown = { { -1, R.string.err_http_exception }, { 404, R.string.file_not_found }, { 500, R.string.no_google_server },
                { 503, R.string.err_file_size_limit }, { 507, R.string.err_exceeds_cloudbin_quota },
                { 570, R.string.err_unknown_companion } };
        for (int[] error : shown) {
            files.onHTTPError(error[0]);
            assertEquals("HTTP " + error[0], browser.getString(error[1]), sharedDialogMessage(browser));
        }
        // A code not in the table shows the unknown-code message, built here with the argument 0.
        files.onHTTPError(418);
        assertEquals(String.format(browser.getString(R.string.err_unknown_http_code), 0), sharedDialogMessage(browser));

        // These codes show no dialog at all.
        for (int quiet : new int[] { 400, 405 }) {
            files.onHTTPError(quiet);
            assertNull("HTTP " + quiet, sharedDialogMessage(browser));
        }

        // A refused token is retried five times, then the user is told. (Back on the computer
        // list, the session's new tokens no longer reach the hidden files list, which would
        // clear the count.)
        browser.onBackPressed();
        // The hidden files list no longer gets new tokens, so the attempt count is not reset
        // during the loop.
        ShadowLooper.idleMainLooper();
        AuthTracker.clearAttempts();
        // The first five 403s only count attempts and show nothing.
        for (int attempt = 1; attempt <= 5; attempt++) {
            files.onHTTPError(403);
            assertEquals(attempt, AuthTracker.getAttempts());
            assertNull(sharedDialogMessage(browser));
        }
        // The sixth 403 shows the authentication error and the count stays at 5.
        files.onHTTPError(403);
        assertEquals(5, AuthTracker.getAttempts());
        assertEquals(browser.getString(R.string.err_auth), sharedDialogMessage(browser));

        // An expired token starts a new session, which gets a new one.
        assertTrue(Fixtures.waitFor(() -> PocketCloudSession.getInstance().isAuthorized()));
        // The token before the 401; the wait below needs a session authorised with a different
        // one.
        String expired = XAuthHeader.retrieve().getValueFor("XAuthToken");
        files.onHTTPError(401);
        assertEquals(browser.getString(R.string.err_auth), sharedDialogMessage(browser));
        assertTrue(Fixtures.waitFor(() -> PocketCloudSession.getInstance().isAuthorized()
                && !expired.equals(XAuthHeader.retrieve().getValueFor("XAuthToken"))));

        // a message showing when the screen is made again is shown again
        files.onHTTPError(404);
        // Lets the 404 dialog show before the activity is recreated.
        ShadowLooper.idleMainLooper();
        // Recreates the activity through the controller signIn stored, and the dialog must show
        // again on the new instance.
        FileBrowserListActivity again = browsing.recreate().get();
        assertEquals(browser.getString(R.string.file_not_found), sharedDialogMessage(again));
    }

    // ================================================== helpers

    private static ActivityController<FileBrowserListActivity> browsing;

    /**
     * A new address on each call, from nanoTime, so every test signs in as a new user.
     */
    private static String newUser() {
        return "share." + System.nanoTime() + "@example.com";
    }

    private static FileBrowserListActivity signIn() throws Exception {
        return signIn(newUser(), new SplashActivity[1]);
    }

    /**
     * A new user's start: the splash screen opens the wizard, the user signs in there, the wizard
     * ends and the splash screen opens the browser.
     */
    private static FileBrowserListActivity signIn(String user, SplashActivity[] splashOut) throws Exception {
        // Starts the web service the wizard signs in against, then clears stored credentials and
        // discovered connections, so the splash screen sends the user to the wizard.
        Fixtures.webService();
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.getInstance(app);
        DataBaseHelper.clearCredentials(app);
        DataBaseHelper.clearAllAutoDicoveryConnections(app);
        // Creates the discovery service, which fills the computer list once the user is signed in.
        Robolectric.buildService(AutoDiscovery.class).create();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        splashOut[0] = splash;
        // The splash screen opens the wizard for a result, possibly after a delay, so the start is
        // polled.
        assertTrue(Fixtures.waitFor(() -> shadowOf(splash).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult wizardStart = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(WizardActivity.class.getName(), wizardStart.intent.getAction());
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, wizardStart.intent).setup().get();
        wizard.findViewById(R.id.wizard_setup).performClick();
        ((TextView) wizard.findViewById(R.id.wizard_username)).setText(user);
        ((TextView) wizard.findViewById(R.id.wizard_password)).setText("secret");
        wizard.findViewById(R.id.wizard_login).performClick();
        View done = wizard.findViewById(R.id.wizard_completed);
        // The wizard moves on after pauses of its own (postDelayed): the clock moves with the wait.
        assertTrue(Fixtures.waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return done.isShown() && PocketCloudSession.getInstance().isAuthorized();
        }));
        done.performClick();
        // The wizard's result goes to the splash screen, which then starts the browser.
        shadowOf(splash).callOnActivityResult(wizardStart.requestCode, shadowOf(wizard).getResultCode(), null);
        Intent toBrowser = shadowOf(splash).getNextStartedActivity();
        assertEquals(FileBrowserListActivity.class.getName(), toBrowser.getAction());
        // Throws away any further intents the splash screen started, so later reads of started
        // activities see only new ones.
        while (shadowOf(splash).getNextStartedActivity() != null) {
            // the screens opened so far are followed above
        }
        browsing = Robolectric.buildActivity(FileBrowserListActivity.class, toBrowser).setup();
        FileBrowserListActivity browser = browsing.get();
        ListView computers = (ListView) browser.findViewById(android.R.id.list);
        // More than one row means at least one discovered computer has been listed besides the
        // first entry.
        assertTrue(Fixtures.waitFor(() -> computers.getCount() > 1));
        return browser;
    }

    /** Long-press on a file of a computer (or of the device), share, and the given way; returns the mail. */
    private static Intent share(FileBrowserListActivity browser, String computer, String file, int how) throws Exception {
        // Opens the computer, long-presses the file, and picks Share and then the given way from
        // the app's dialogs.
        tapRow((ListView) browser.findViewById(android.R.id.list), computer);
        assertTrue(Fixtures.waitFor(() -> rowOf(filesOf(browser), file) >= 0));
        longPressRow(filesOf(browser), file);
        choose(browser.getString(R.string.share));
        choose(browser.getString(how));
        // The mail intent is started after the share completes, so it is polled for.
        assertTrue(Fixtures.waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null));
        return shadowOf(browser).getNextStartedActivity();
    }

    private static ListView filesOf(FileBrowserListActivity browser) {
        // The files-list fragment's list inside the browser.
        return (ListView) browser.getFilesListFragment().getView().findViewById(R.id.file_browser_fileslist_id);
    }

    private static ListView sharedList(FileBrowserListActivity browser) {
        // The menu item switches to the shared-files fragment, whose list has the same view id as
        // the files list.
        shadowOf(browser).clickMenuItem(R.id.thecloud);
        View view = browser.getSupportFragmentManager().findFragmentById(R.id.fragment_shared_list).getView();
        return (ListView) view.findViewById(R.id.file_browser_fileslist_id);
    }

    /** The address an e-mail of a link carries (EmailHelper: the body ends with it). */
    private static String linkIn(Intent mail) {
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        return body.substring(body.indexOf("https://")).trim();
    }

    /** The message of the shared-files dialog shown now, or null. */
    private static String sharedDialogMessage(FileBrowserListActivity browser) {
        // Returns the message of the dialog fragment tagged "dialog", then dismisses it, so the
        // next call sees only a dialog shown after it.
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("dialog");
        String message = (fragment == null || fragment.getDialog() == null) ? null : messageOf(fragment.getDialog());
        browser.dismissDialogFragment();
        ShadowLooper.idleMainLooper();
        return message;
    }

    private static String messageOf(Dialog dialog) {
        // Reads the platform message view of an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The response code of a request to the link, or -1 when the request throws an IOException.
     */
    private static int status(String link) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            try {
                return connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    /** The bytes at the link, or null while it has none. */
    private static byte[] fetch(String link) {
        // Reads the whole body; transferTo needs Java 9 or later.
        try (InputStream in = new URL(link).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * Lays the list out at 480x4000 so that its rows exist as child views; the index returned
     * counts children, not adapter positions.
     */
    private static int rowOf(ListView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches the view tree depth-first for a TextView whose text equals the given text exactly.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void tapRow(ListView list, String text) {
        int row = rowOf(list, text);
        assertTrue(text, row >= 0);
        // Adds the first visible position to turn the child index into the adapter position that
        // performItemClick expects.
        list.performItemClick(list.getChildAt(row), list.getFirstVisiblePosition() + row, row);
        ShadowLooper.idleMainLooper();
    }

    private static void longPressRow(ListView list, String text) {
        int row = rowOf(list, text);
        assertTrue(text, row >= 0);
        // The app shows its own dialog from onCreateContextMenu, so no platform menu opens.
        list.showContextMenuForChild(list.getChildAt(row));
        ShadowLooper.idleMainLooper();
    }

    /** Picks the entry of the latest dialog's list that reads text. */
    private static void choose(String text) {
        // Runs the looper first so that the dialog the last action opened is the latest.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Finds the dialog's list in its window and taps the row with that text; tapRow fails if
        // there is none.
        tapRow(findList(dialog.getWindow().getDecorView()), text);
    }

    /**
     * Returns the first ListView found depth-first, or null if the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
