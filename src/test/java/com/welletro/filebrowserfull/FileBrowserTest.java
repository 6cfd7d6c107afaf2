/*
 * Robolectric tests that drive the browser end to end, as a returning user would. Each test first
 * calls serve, which builds a folder through Fixtures.computer and publishes it in the
 * "wyse.computers" system property, and then calls start. start signs in through JingleWrapper,
 * runs SplashActivity, captures the intent the splash starts for a result and builds
 * FileBrowserListActivity from it. The tests act through helpers that read the files adapter, the
 * list views and the latest dialog, and they poll for asynchronous outcomes with Fixtures.waitFor.
 * The Hold class queues requests of the test's own on the channel to Companion, so the computer's
 * in-order answers can be paused at a chosen point.
 */
package com.welletro.filebrowserfull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.welletro.filebrowserfull.accounts.RegistrationForm;
import com.welletro.filebrowserfull.dialogs.FileDownloadProgressDialog;
import com.welletro.filebrowserfull.dialogs.RequestShareDialog;
import com.welletro.filebrowserfull.filebrowser.phone.FileBrowserListActivity;
import com.welletro.filebrowserfull.fileoperations.ActiveFile;
import com.welletro.filebrowserfull.fileoperations.queues.QueueManager;
import com.welletro.filebrowserfull.helper.ConnectionManager;
import com.welletro.filebrowserfull.helper.DataBaseHelper;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.json.JSONFile;
import com.welletro.filebrowserfull.nfc.NfcUtils;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannels;
import com.welletro.standin.Companion;

/**
 * The file browser's jobs as a returning user does them: SplashActivity opens
 * FileBrowserListActivity, the user taps through the computer list, the files list, the menus
 * and the transfers list, with a computer served by the companion stand-in from a folder made
 * here.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    /**
     * Name of the served computer: it is matched against computer rows and the first path-bar tab,
     * and it forms the resource part of the beam payload's JID.
     */
    private static final String PC = "BROWSERPC";
    /**
     * Identifies this class's computer in online(), in the system property written by serve, and
     * in the beam payload.
     */
    private static final String MAC = "0a:1b:2c:3d:4e:5f";
    /**
     * Account that signIn logs into; the beam payload's JID is built from it.
     */
    private static final String USER = "browser.tester@example.com";

    /**
     * Root of the served computer's files, set by serve; tests write into it afterwards to check
     * refresh, upload and download results.
     */
    private File folder;
    /**
     * Kept so a test can take the splash through pause, stop and destroy after the browser has
     * returned.
     */
    private ActivityController<SplashActivity> launched;
    private Activity splash;
    /**
     * The request the splash started for the browser; its intent builds the browser and routes the
     * browser's result back to the splash.
     */
    private IntentForResult splashRequest;

    @Test
    public void browsesAComputerWithThePathBarBackAndRefresh() throws Exception {
        // Two nested levels, so the path bar grows to three tabs: the computer, docs and sub.
        serve("docs/sub/deep.txt", "d", "docs/a.txt", "a", "readme.txt", "r");
        FileBrowserListActivity browser = start(Intent.ACTION_MAIN);
        List<String> computers = new ArrayList<String>();
        ListView list = browser.getComputerList().getListView();
        // Rows hold Connection objects; the names are gathered so that a failure message shows the
        // whole list.
        for (int i = 0; i < list.getCount(); i++) {
            computers.add(((Connection) list.getItemAtPosition(i)).getName());
        }
        assertTrue(computers.toString(), computers.contains(browser.getString(R.string.my_device)) && computers.contains(PC));

        tapComputer(browser, PC);
        assertListing(browser, "docs", "readme.txt");
        tap(browser, "docs");
        assertListing(browser, "sub", "a.txt");
        tap(browser, "sub");
        assertListing(browser, "deep.txt");
        assertEquals(Arrays.asList(PC, "docs", "sub"), pathBar(browser));

        // Back climbs one level, from sub to docs, and shows docs' listing again.
        browser.onBackPressed();
        assertListing(browser, "sub", "a.txt");
        // Tab 0 is the computer's root, so tapping it jumps two levels at once and shortens the
        // path bar to one tab.
        pathTab(browser, 0).performClick();
        assertListing(browser, "docs", "readme.txt");
        assertEquals(Arrays.asList(PC), pathBar(browser));

        // The file is added on disk after the listing was fetched; the refresh action asks again
        // and the new name shows between docs and readme.txt.
        new File(folder, "later.txt").createNewFile();
        shadowOf(browser).clickMenuItem(R.id.action_refresh);
        assertListing(browser, "docs", "later.txt", "readme.txt");
    }

    @Test
    public void scrollingToTheEndOfALongFolderBringsItsNextPage() throws Exception {
        List<String> spec = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        // 25 files named f00.txt to f24.txt, each holding "x"; spec alternates path and contents,
        // the order serve expects.
        for (int i = 0; i < 25; i++) {
            names.add(String.format("f%02d.txt", i));
            spec.add("many/" + names.get(i));
            spec.add("x");
        }
        serve(spec.toArray(new String[0]));
        FileBrowserListActivity browser = start(Intent.ACTION_MAIN);
        tapComputer(browser, PC);
        assertListing(browser, "many");
        tap(browser, "many");
        // Only the first 20 show, so the folder arrives in pages of 20.
        assertListing(browser, names.subList(0, 20).toArray(new String[0]));

        ListView files = (ListView) browser.findViewById(R.id.file_browser_fileslist_id);
        int count = files.getCount();
        // Reports a scroll whose first visible item is 0 and whose visible count equals the total,
        // i.e. the end of the list is on screen; the browser then fetches the other 5.
        shadowOf(files).getOnScrollListener().onScroll(files, 0, count, count);
        assertListing(browser, names.toArray(new String[0]));
    }

    @Test
    public void opensAFolderOfTheDevice() throws Exception {
        // No files, but the computer must still exist: start's sign-in waits until this class's
        // computer is online.
        serve();
        FileBrowserListActivity browser = start(Intent.ACTION_MAIN);
        // Created after start, in the download home that the device's entry lists.
        File pictures = new File(IOUtils.getDownloadHome(), "Pictures");
        pictures.mkdirs();
        File cat = new File(pictures, "cat.jpg");
        Files.write(cat.toPath(), new byte[] { 1, 2, 3 });

        tapComputer(browser, browser.getString(R.string.my_device));
        assertTrue(names(browser).contains("Pictures"));
        tap(browser, "Pictures");
        assertListing(browser, "cat.jpg");
        tap(browser, "cat.jpg");

        // A device file opens straight away: an ACTION_VIEW intent with its file URI and the MIME
        // type of the .jpg extension, with no download.
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("file://" + cat.getAbsolutePath()), view.getData());
        assertEquals("image/jpeg", view.getType());
    }

    @Test
    public void tappingARemoteFileDownloadsItThroughTheQueueAndOpensIt() throws Exception {
        // 120000 bytes; the Random is seeded with the size, so the data is the same on every run.
        byte[] data = random(120000);
        // serve takes text contents, so the file is created empty and then overwritten with the
        // binary data.
        serve("docs/notes.txt", "");
        Files.write(new File(folder, "docs/notes.txt").toPath(), data);
        FileBrowserListActivity browser = start(Intent.ACTION_MAIN);
        tapComputer(browser, PC);
        assertListing(browser, "docs");
        tap(browser, "docs");
        assertListing(browser, "notes.txt");

        tap(browser, "notes.txt");
        assertTrue(ShadowDialog.getLatestDialog() instanceof FileDownloadProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The UI queue is refreshed before it is read, so index 0 is the transfer the tap just
        // queued.
        QueueManager.getInstance().updateUIQueue();
        final ActiveFile transfer = QueueManager.getInstance().getUIQueue().getQueue().get(0);
        // Waits for both completion and the view intent, since the file is opened only after the
        // download ends.
        assertTrue(Fixtures.waitFor(() -> transfer.getStatus() == ActiveFile.Status.COMPLETED
                && shadowOf(browser).peekNextStartedActivity() != null));

        File local = new File(IOUtils.getDownloadHome(), "notes.txt");
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
        assertEquals(100.0, transfer.getDownloadPercentage(), 0.0);
        // The progress dialog is closed once the download completes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("file://" + local.getAbsolutePath()), view.getData());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void downloadsOneAfterAnotherOverTheOpenChannelAllComplete() throws Exception {
        serve("docs/a.txt", "a");
        FileBrowserListActivity browser = start(Intent.ACTION_MAIN);
        tapComputer(browser, PC);
        assertListing(browser, "docs");
        tap(browser, "docs");
        for (int i = 0; i < 20; i++) {
            assertListing(browser, "a.txt");
            tap(browser, "a.txt");
            QueueManager.getInstance().updateUIQueue();
            List<ActiveFile> transfers = QueueManager.getInstance().getUIQueue().getQueue();
            // Earlier completed transfers stay in the queue, so the newest is taken from the end.
            final ActiveFile transfer = transfers.get(transfers.size() - 1);
            assertTrue("download " + i, Fixtures.waitFor(() -> transfer.getStatus() == ActiveFile.Status.COMPLETED));
        }
    }

    @Test
    public void uploadingALocalFilePutsItInTheFolderShown() throws Exception {
        serve("inbox/old.txt", "old");
        FileBrowserListActivity browser = start(Intent.ACTION_MAIN);
        byte[] data = random(150000);
        // Placed in the download home, which the picker browser lists as the device.
        Files.write(new File(IOUtils.getDownloadHome(), "upload-me.bin").toPath(), data);
        tapComputer(browser, PC);
        assertListing(browser, "inbox");
        tap(browser, "inbox");
        assertListing(browser, "old.txt");

        shadowOf(browser).clickMenuItem(R.id.action_upload);
        // Item 2 of the upload chooser opens a browser started for a result, which acts as the
        // file picker.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        IntentForResult pick = shadowOf(browser).getNextStartedActivityForResult();
        // The picker is built from the very intent the browser started, as the system would do.
        FileBrowserListActivity picker = Robolectric.buildActivity(FileBrowserListActivity.class, new Intent(pick.intent))
                .setup().get();
        assertTrue(names(picker).contains("upload-me.bin"));
        // Tapping a file in the picker finishes it with a result rather than opening the file.
        tap(picker, "upload-me.bin");
        assertTrue(picker.isFinishing());
        // Delivering the picker's result makes the browser upload the file into the folder it
        // shows, inbox.
        shadowOf(browser).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        File landed = new File(folder, "inbox/upload-me.bin");
        // Polls on the length because the file grows while the upload writes it; the bytes are
        // compared only after it is full.
        assertTrue(Fixtures.waitFor(() -> landed.length() == data.length));
        assertArrayEquals(data, Files.readAllBytes(landed.toPath()));
        // The listing is refreshed after the upload and shows the new file.
        assertListing(browser, "old.txt", "upload-me.bin");
    }

    @Test
    public void theTransfersListOpensAFinishedFileAndRemovesItFromTheList() throws Exception {
        serve("docs/notes.txt", "some notes");
        FileBrowserListActivity browser = start(Intent.ACTION_MAIN);
        tapComputer(browser, PC);
        assertListing(browser, "docs");
        tap(browser, "docs");
        assertListing(browser, "notes.txt");
        tap(browser, "notes.txt");
        // getNextStartedActivity consumes the view intent, so the one checked after the
        // transfers-list tap is new.
        assertTrue(Fixtures.waitFor(() -> shadowOf(browser).getNextStartedActivity() != null));
        File local = new File(IOUtils.getDownloadHome(), "notes.txt");

        // The downloads menu item shows the transfers list fragment.
        shadowOf(browser).clickMenuItem(R.id.downloadid);
        ListView transfers = (ListView) browser.findViewById(R.id.fragment_transaction_list);
        assertTrue(Fixtures.waitFor(() -> transfers.getCount() == 1));
        assertEquals("notes.txt", ((ActiveFile) transfers.getItemAtPosition(0)).getFileName());
        // Tapping a finished transfer opens its local file once more.
        shadowOf(transfers).performItemClick(0);
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("file://" + local.getAbsolutePath()), view.getData());

        // Waits for the row view to be laid out, because the long-press needs a child view.
        assertTrue(Fixtures.waitFor(() -> transfers.getChildCount() == 1));
        transfers.getChildAt(0).performLongClick();
        // Removing the entry clears it from the list only; the downloaded file stays on disk.
        clickDialogItem(ShadowDialog.getLatestDialog(), R.string.remove_from_list);
        assertTrue(Fixtures.waitFor(() -> transfers.getCount() == 0));
        assertTrue(local.isFile());
    }

    @Test
    public void theProgressDialogShowsEachDownloadAndItsCancelLeavesNoPartialFile() throws Exception {
        serve("docs/a.txt", "a", "docs/big.bin", "");
        // setLength gives a 20,000,000-byte file without writing its contents, large enough that
        // the download is still running when it is cancelled.
        try (RandomAccessFile big = new RandomAccessFile(new File(folder, "docs/big.bin"), "rw")) {
            big.setLength(20000000);
        }
        FileBrowserListActivity browser = start(Intent.ACTION_MAIN);
        tapComputer(browser, PC);
        assertListing(browser, "docs");
        tap(browser, "docs");
        assertListing(browser, "a.txt", "big.bin");
        // A first, small download shows the progress dialog naming a.txt; the wait that follows
        // lets it finish before big.bin starts.
        tap(browser, "a.txt");
        assertEquals("a.txt", downloading());
        assertTrue(Fixtures.waitFor(() -> shadowOf(browser).getNextStartedActivity() != null));
        assertListing(browser, "a.txt", "big.bin");

        // The computer answers in turn; requests of the test's own hold the answers behind them,
        // so the download stops after its first chunks while the user cancels it.
        Hold busy = Hold.queue();
        // busy was queued before the tap, so the requests the tap sends wait behind it; info is
        // queued after them.
        tap(browser, "big.bin");
        Hold info = Hold.queue();
        // Lets the computer answer busy and then the tap's requests, up to info.
        busy.pass();
        info.reach();
        // Queued while info still holds, so it lands after what the browser asks next; releasing
        // info then lets those first chunk requests be answered until firstChunks is reached.
        Hold firstChunks = Hold.queue();
        info.release();
        firstChunks.reach();
        ActiveFile transfer = QueueManager.getInstance().peakSelectedFile();
        // The partial download already holds bytes while the computer is held.
        File partial = new File(transfer.getFixedNameForIO());
        assertTrue(partial.length() > 0);
        assertEquals(ActiveFile.Status.DOWNLOADING, transfer.getStatus());
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("big.bin", downloading());

        // the transfers list: the running download's menu cancels, the finished one's removes
        shadowOf(browser).clickMenuItem(R.id.downloadid);
        ListView transfers = (ListView) browser.findViewById(R.id.fragment_transaction_list);
        assertTrue(Fixtures.waitFor(() -> transfers.getChildCount() == 2));
        // Pass 1 long-presses the running transfer's row and pass 0 the finished one's;
        // getFirstVisiblePosition + i maps a child index to an adapter position.
        for (int running = 1; running >= 0; running--) {
            for (int i = 0; i < transfers.getChildCount(); i++) {
                if ((transfers.getItemAtPosition(transfers.getFirstVisiblePosition() + i) == transfer) == (running == 1)) {
                    transfers.getChildAt(i).performLongClick();
                }
            }
            Dialog menu = ShadowDialog.getLatestDialog();
            ListView items = findList(menu.getWindow().getDecorView());
            // Menu items are string resource ids; the last one is Cancel for the running transfer
            // and Remove from list for the finished one.
            assertEquals(Integer.valueOf(running == 1 ? R.string.cancel : R.string.remove_from_list),
                    items.getItemAtPosition(items.getCount() - 1));
            menu.dismiss();
        }

        // The progress dialog's positive button cancels the download; idling the main looper lets
        // the cancel run before the computer resumes.
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // rest is queued before firstChunks is released, so rest.pass returns only once the chunk
        // requests still pending have been answered.
        Hold rest = Hold.queue();
        firstChunks.release();
        rest.pass();
        assertEquals(ActiveFile.Status.CANCELED, transfer.getStatus());
        // The cancel deletes the partial file and clears the selected transfer.
        assertFalse(partial.exists());
        assertNull(QueueManager.getInstance().peakSelectedFile());
    }

    @Test
    public void fileTypeIconsComeFromTheComputer() throws Exception {
        serve("docs/plan.fbdiagram", "p");
        FileBrowserListActivity browser = start(Intent.ACTION_MAIN);
        tapComputer(browser, PC);
        assertListing(browser, "docs");
        tap(browser, "docs");
        assertListing(browser, "plan.fbdiagram");
        // The only row in docs, so adapter item 0 is the plan file.
        final JSONFile plan = browser.getFilesAdapter().getItem(0);
        ListView files = (ListView) browser.findViewById(R.id.file_browser_fileslist_id);

        // The icon is stored under the file's getII value; this waits until IOUtils has it.
        assertTrue(Fixtures.waitFor(() -> IOUtils.hasIcon("" + plan.getII())));
        assertTrue(Fixtures.waitFor(() -> {
            // getView with a null convertView builds a new row on every poll, so each poll sees
            // the current icon.
            ImageView icon = (ImageView) browser.getFilesAdapter().getView(0, null, files).findViewById(R.id.file_icon);
            // the icon the computer sent, read back from where the browser stored it
            return icon.getDrawable() instanceof BitmapDrawable && ("" + shadowOf(((BitmapDrawable) icon.getDrawable())
                    .getBitmap()).getCreatedFromPath()).endsWith(File.separator + plan.getII());
        }));
    }

    @Test
    public void pickAndReturnHandsTheDownloadedFileBackToTheCaller() throws Exception {
        byte[] data = random(70000);
        serve("docs/photo.jpg", "");
        Files.write(new File(folder, "docs/photo.jpg").toPath(), data);
        // ACTION_PICK makes the browser pick and return instead of opening files.
        FileBrowserListActivity browser = start(Intent.ACTION_PICK);
        assertTrue(browser.isPickAndReturn());
        tapComputer(browser, PC);
        assertListing(browser, "docs");
        tap(browser, "docs");
        assertListing(browser, "photo.jpg");

        // The tap downloads the file and then finishes the browser with PICK_AND_RETURN_RESULT and
        // the local file's URI; no view intent is started.
        tap(browser, "photo.jpg");
        assertTrue(Fixtures.waitFor(() -> browser.isFinishing()));
        assertEquals(Conf.PICK_AND_RETURN_RESULT, shadowOf(browser).getResultCode());
        Intent picked = shadowOf(browser).getResultIntent();
        assertArrayEquals(data, Files.readAllBytes(new File(picked.getData().getPath()).toPath()));
        assertNull(shadowOf(browser).getNextStartedActivity());

        // Forwarded to the splash that started the browser; the splash finishes with RESULT_OK and
        // passes the same URI on.
        shadowOf(splash).receiveResult(splashRequest.intent, shadowOf(browser).getResultCode(), picked);
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
        assertEquals(picked.getData(), shadowOf(splash).getResultIntent().getData());
        // leaving the app stops its services and signs out
        launched.pause().stop().destroy();
        assertTrue(Fixtures.waitFor(() -> JingleWrapper.getInstance().isLoggedOut()));
        // and closes the database, which the next start opens again
        DatabaseManager.getInstance().openDB();
    }

    @Test
    public void aComputerPastTheAccountsCountOffersAnUpgradeUntilTheUserSubscribes() throws Exception {
        serve("docs/a.txt", "a");
        FileBrowserListActivity browser = start(Intent.ACTION_MAIN);
        ListView list = browser.getComputerList().getListView();
        // Row of PC in the computer list; fail stops the test if it is absent.
        int position = position(list, PC);
        RegistrationForm account = RegistrationForm.retrieve();
        account.subscribed = false;
        // Set to one less than PC's row index, so PC's row lies past the unsubscribed account's
        // allowance; for row 2, for instance, the count is 1.
        account.computerCount = position - 1;
        account.persist();

        shadowOf(list).performItemClick(position);
        assertEquals(browser.getString(R.string.upgrade_subscription_t), title(ShadowDialog.getLatestDialog()));
        // The tap shows the upgrade dialog and leaves the computer list on screen.
        assertEquals(FileBrowserListActivity.SHOWING_COMPUTERS, browser.getLastShowing());

        ShadowDialog.getLatestDialog().dismiss();
        // With a subscription the same tap opens the computer.
        account.subscribed = true;
        account.persist();
        shadowOf(list).performItemClick(position);
        assertListing(browser, "docs");
    }

    @Test
    public void aFileOverTheUploadSizeShowsTheTooBigDialogAndIsNotDownloaded() throws Exception {
        serve("docs/movie.iso", "");
        try (RandomAccessFile movie = new RandomAccessFile(new File(folder, "docs/movie.iso"), "rw")) {
            // One byte over DEFAULT_UPLOAD_SIZE, the upload size that the account is given after
            // start.
            movie.setLength(RegistrationForm.DEFAULT_UPLOAD_SIZE + 1);
        }
        FileBrowserListActivity browser = start(Intent.ACTION_MAIN);
        RegistrationForm account = RegistrationForm.retrieve();
        account.subscribed = false;
        account.uploadSize = RegistrationForm.DEFAULT_UPLOAD_SIZE;
        account.persist();
        tapComputer(browser, PC);
        assertListing(browser, "docs");
        tap(browser, "docs");
        assertListing(browser, "movie.iso");

        tap(browser, "movie.iso");
        assertEquals(browser.getString(R.string.file_too_big_title), title(ShadowDialog.getLatestDialog()));
        // No transfer is selected and nothing reaches the download home.
        assertNull(QueueManager.getInstance().peakSelectedFile());
        assertFalse(new File(IOUtils.getDownloadHome(), "movie.iso").exists());
    }


    @Test
    public void aFileBeamedFromAnotherDeviceIsDownloadedIntoTheDownloadFolder() throws Exception {
        serve("beam/beamed.txt", "beamed");
        // The payload names the computer by USER/PC and by MAC, gives the file's full path, and
        // gives a file name with a "../" prefix.
        JSONObject payload = new JSONObject().put(NfcUtils.NfcKeys.JID.getName(), USER + "/" + PC)
                .put(NfcUtils.NfcKeys.FULL_PATH.getName(), "/beam/beamed.txt")
                .put(NfcUtils.NfcKeys.FILE_NAME.getName(), "../beamed.txt").put(NfcUtils.NfcKeys.MAC_ADDRESS.getName(), MAC);
        // Used as the launch intent, so the splash receives the beam; the NDEF message is built
        // with the app's package name.
        Intent beam = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new Parcelable[] { NfcUtils.createNdefMessage(RuntimeEnvironment.getApplication().getPackageName(), payload) });
        start(beam);
        File inside = new File(IOUtils.getDownloadHome(), "beamed.txt");
        File outside = new File(IOUtils.getDownloadHome().getParentFile(), "beamed.txt");
        // Both possible targets are deleted so the checks below see only this download.
        inside.delete();
        outside.delete();

        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // the request to accept the file (the app may also ask to be rated)
            if (shown instanceof RequestShareDialog) {
                ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        // Six bytes, the length of "beamed".
        assertTrue(Fixtures.waitFor(() -> inside.length() == 6));
        assertEquals("beamed", new String(Files.readAllBytes(inside.toPath()), "UTF-8"));
        // The "../" in the name does not put the file one folder above the download home.
        assertFalse(outside.exists());
    }

    // ============================== helpers ==============================

    /** The computer PC, served from a new folder holding the given files (path, contents, ...). */
    private void serve(String... pathsAndContents) throws Exception {
        // Each call replaces folder; the layout is paths and contents taken in pairs.
        folder = Fixtures.computer(PC, pathsAndContents);
        // At a MAC of this class's own, apart from the computers other tests leave in the list.
        System.setProperty("wyse.computers", PC + "|win-2.2.22|" + MAC + "|" + folder.getAbsolutePath());
    }

    /**
     * Signs in, then starts the app with the given action as a returning user does: the splash
     * screen opens the browser, and the computers announce themselves again.
     */
    private FileBrowserListActivity start(String action) throws Exception {
        // Wraps the action in an Intent for the other overload.
        return start(new Intent(action));
    }

    private FileBrowserListActivity start(Intent launch) throws Exception {
        // Fixtures.webService runs first, before the database and discovery are set up.
        Fixtures.webService();
        // The manager is created with the application context before DataBaseHelper uses it.
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        // Every computer goes offline, so signIn's wait on online() needs a fresh announcement
        // from this class's computer.
        DataBaseHelper.setOfflineAllComputers(RuntimeEnvironment.getApplication());
        Robolectric.buildService(AutoDiscovery.class).create();
        signIn();
        // setup() takes the splash through create, start and resume.
        launched = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        splash = launched.get();
        // waits for the splash's own request: a start left over from an earlier test is no answer
        assertTrue(Fixtures.waitFor(() -> (splashRequest = shadowOf(splash).getNextStartedActivityForResult()) != null));
        // The splash asks for the browser by an action equal to the browser's class name.
        assertEquals(FileBrowserListActivity.class.getName(), splashRequest.intent.getAction());
        // Drains every other start of the splash, so none is mistaken later for a start made by
        // the browser.
        while (shadowOf(splash).getNextStartedActivity() != null) {
            // only the browser is started
        }
        // The splash screen marks every computer offline.
        Fixtures.waitFor(() -> !online());
        // A second sign-in brings this computer back online after the splash's reset, before the
        // browser is built.
        signIn();
        // The browser gets a copy of the splash's intent, so the request kept in splashRequest is
        // not changed.
        return Robolectric.buildActivity(FileBrowserListActivity.class, new Intent(splashRequest.intent)).setup().get();
    }

    private void signIn() throws InterruptedException {
        // Logs in and then waits both for the login and for this class's computer to be online.
        JingleWrapper.getInstance().login(USER, "secret");
        assertTrue(Fixtures.waitFor(() -> JingleWrapper.getInstance().isLoggedIn() && online()));
    }

    private static boolean online() {
        // True only for an automatic connection with this class's MAC and the status "online".
        for (Connection c : ConnectionManager.getAutomaticConnections(RuntimeEnvironment.getApplication())) {
            if (MAC.equals(c.getMACAddress()) && "online".equals(c.getStatus())) {
                return true;
            }
        }
        return false;
    }

    private static int position(ListView computers, String name) {
        for (int i = 0; i < computers.getCount(); i++) {
            if (name.equals(((Connection) computers.getItemAtPosition(i)).getName())) {
                return i;
            }
        }
        // fail throws, so the -1 is never returned.
        fail("No computer " + name);
        return -1;
    }

    private static void tapComputer(FileBrowserListActivity browser, String name) {
        ListView computers = browser.getComputerList().getListView();
        shadowOf(computers).performItemClick(position(computers, name));
    }

    /** Taps the file or folder of that name in the files list. */
    private static void tap(FileBrowserListActivity browser, String name) {
        // Rows are matched by getFN on adapter items and clicked at the same position in the files
        // list.
        ListView files = (ListView) browser.findViewById(R.id.file_browser_fileslist_id);
        for (int i = 0; i < browser.getFilesAdapter().getCount(); i++) {
            if (name.equals(browser.getFilesAdapter().getItem(i).getFN())) {
                shadowOf(files).performItemClick(i);
                return;
            }
        }
        // Lists the names shown, so a failure says what was there instead.
        fail("No " + name + " in " + names(browser));
    }

    /** The names the files list shows, less the "new folder" row. */
    private static List<String> names(FileBrowserListActivity browser) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < browser.getFilesAdapter().getCount(); i++) {
            JSONFile file = browser.getFilesAdapter().getItem(i);
            // The "new folder" row is an adapter item too and is left out.
            if (!file.isNewFolderItem()) {
                names.add(file.getFN());
            }
        }
        return names;
    }

    private static void assertListing(FileBrowserListActivity browser, String... expected) throws InterruptedException {
        // The wait's result is ignored; the assertEquals that follows reports any difference with
        // both lists.
        Fixtures.waitFor(() -> names(browser).equals(Arrays.asList(expected)));
        assertEquals(Arrays.asList(expected), names(browser));
        // Also checks that the files list, not the computer list, is on screen.
        assertEquals(FileBrowserListActivity.SHOWING_FILES, browser.getLastShowing());
    }

    private static LinearLayout pathLayout(FileBrowserListActivity browser) {
        return (LinearLayout) browser.findViewById(R.id.path_layout_id);
    }

    private static List<String> pathBar(FileBrowserListActivity browser) {
        List<String> tabs = new ArrayList<String>();
        LinearLayout path = pathLayout(browser);
        // A hidden path bar yields an empty list; each tab's name comes from its foldername view.
        for (int i = 0; path.getVisibility() == View.VISIBLE && i < path.getChildCount(); i++) {
            tabs.add(((TextView) path.getChildAt(i).findViewById(R.id.foldername)).getText().toString());
        }
        return tabs;
    }

    private static View pathTab(FileBrowserListActivity browser, int index) {
        // The tab's clickable view, which the test clicks to jump to that level.
        return pathLayout(browser).getChildAt(index).findViewById(R.id.path_click_id);
    }

    /** The file the download progress dialog shows. */
    private static String downloading() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is the showing download progress dialog.
        assertTrue(dialog instanceof FileDownloadProgressDialog && dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.filedownload_message)).getText().toString();
    }

    private static String title(Dialog dialog) {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Taps the item with that text in a list dialog. */
    private static void clickDialogItem(Dialog dialog, int item) {
        ListView list = findList(dialog.getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            // The dialog's items are Integer string ids, so the id is boxed for equals.
            if (Integer.valueOf(item).equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        fail("No such item in the dialog");
    }

    /**
     * Depth-first search; returns the first ListView found, or null.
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

    private static byte[] random(int size) {
        byte[] data = new byte[size];
        // Seeded with the size, so equal sizes give equal bytes.
        new Random(size).nextBytes(data);
        return data;
    }

    /**
     * A request of the test's own to the computer the channel is open to. The computer answers in
     * turn: the answers asked for after this one wait until it has passed.
     */
    private static final class Hold {
        /**
         * reached opens when the computer's answer arrives; release holds that answer until the
         * test lets it go.
         */
        private final CountDownLatch reached = new CountDownLatch(1);
        private final CountDownLatch release = new CountDownLatch(1);

        /**
         * Sends a printers request on the channel with this Hold as the receiver of the answer.
         */
        static Hold queue() {
            Hold hold = new Hold();
            Companion.onChannel(hold, VirtualChannels.CLIENT_GETPRINTERS, null, 0);
            return hold;
        }

        /** Waits until the computer has answered everything asked before this. */
        void reach() throws InterruptedException {
            // Fails if the answer takes more than 10 seconds.
            assertTrue(reached.await(10, TimeUnit.SECONDS));
        }

        /** Lets the computer go on. */
        void release() {
            release.countDown();
        }

        /**
         * Waits for this Hold's turn and then lets the computer go on at once.
         */
        void pass() throws InterruptedException {
            reach();
            release();
        }

        /** The computer's answer. */
        @SuppressWarnings("unused")
        void receivePrinters(String printers) throws InterruptedException {
            // Marks the answer as arrived and then blocks until release, so the answers queued
            // after this one wait too.
            reached.countDown();
            release.await();
        }
    }
}
