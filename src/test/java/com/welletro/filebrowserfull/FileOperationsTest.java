/*
 * Robolectric tests of the browser's file operations: rename, delete, copy, move, new folder,
 * print, search, and the names and sizes that are refused. Each test calls open, which gives it a
 * new computer named OPS plus a counter, clears the computers found before, signs in and builds
 * the browser on the computer list. The user's steps (longPress, pick, type, ok, transfer,
 * dropInto) act on the latest dialog and on laid-out rows. rows, text and child read what the
 * lists show by building adapter views. The fields are set by open and transfer and read by the
 * helpers after them, and signOut runs after each test so the next one starts without the
 * computers found.
 */
package com.welletro.filebrowserfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.welletro.filebrowserfull.dialogs.FileOperationError;
import com.welletro.filebrowserfull.dialogs.FileOptionsMenuDialog;
import com.welletro.filebrowserfull.dialogs.PrintersDialog;
import com.welletro.filebrowserfull.filebrowser.phone.FileBrowserListActivity;
import com.welletro.filebrowserfull.helper.DataBaseHelper;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.services.AutoDiscovery;

/**
 * File operations of the browser as a user does them: long-press a file, pick from the file menu,
 * type in the dialog. The computer is a companion folder (stubs: Companion); the device is the
 * app's download folder. After each operation the folder on disk and the list agree.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {

    /**
     * Every test's computer has the same MAC, so open tells the current computer apart by the name
     * at the end of its URI.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Static, so it keeps counting across the test instances JUnit creates, giving names such as
     * OPS1 and OPS2.
     */
    private static int computers;

    private File folder;
    /**
     * Kept to pause the browser while a picker is in front and to resume it afterwards.
     */
    private ActivityController<FileBrowserListActivity> controller;
    private FileBrowserListActivity browser;
    /**
     * The browser's files list, read by rows and clicked by longPress and click.
     */
    private ListView files;
    /**
     * Request code of the picker started by transfer; dropInto passes it back to onActivityResult.
     */
    private int requestCode;
    private ActivityController<FileBrowserListActivity> picker;

    /** Signs out: the app forgets the computers it found, for the tests that come next. */
    @After
    public void signOut() throws Exception {
        // Logs out and waits until the logout is complete.
        JingleWrapper.getInstance().logoutJingle(RuntimeEnvironment.getApplication());
        assertTrue(Fixtures.waitFor(() -> JingleWrapper.getInstance().isLoggedOut()));
    }

    @Test
    public void renameOnComputerAndDevice() throws Exception {
        // The computer holds the folder docs and the file notes.txt.
        open("docs/report.txt", "hello", "notes.txt", "n");
        browseComputer();
        // a folder's menu first: the file's menu that follows is its own
        longPress("docs");
        ShadowDialog.getLatestDialog().dismiss();
        longPress("notes.txt");
        // A file's menu offers Edit, Transfer and Share.
        assertEquals(Arrays.asList(s(R.string.edit), s(R.string.transfer), s(R.string.share)), rows(dialogList()));
        pick(R.string.edit);
        pick(R.string.rename);
        type("renamed.txt");
        ok();
        waitForRow("renamed.txt");
        // Compared as sets because File.list gives no order.
        assertEquals(new TreeSet<>(Arrays.asList("docs", "renamed.txt")), new TreeSet<>(Arrays.asList(folder.list())));
        // The "new folder" row comes after the entries.
        assertEquals(Arrays.asList("docs", "renamed.txt", s(R.string.new_folder)), rows(files));

        File home = IOUtils.getDownloadHome();
        write(new File(home, "photo.jpg"), "jpg");
        browseDevice();
        longPress("photo.jpg");
        pick(R.string.edit);
        pick(R.string.rename);
        // The rename dialog starts with the current name.
        assertEquals("photo.jpg", find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).getText().toString());
        type("holiday.jpg");
        ok();
        waitForRow("holiday.jpg");
        assertTrue(new File(home, "holiday.jpg").isFile());
        assertTrue(!new File(home, "photo.jpg").exists());
    }

    @Test
    public void deleteOnComputerAndDevice() throws Exception {
        open("docs/report.txt", "hello", "notes.txt", "n");
        browseComputer();
        longPress("docs");
        // A folder's menu offers only Edit.
        assertEquals(Arrays.asList(s(R.string.edit)), rows(dialogList()));
        pick(R.string.edit);
        pick(R.string.delete);
        // ok confirms the delete; the wait then sees docs gone from the list.
        ok();
        assertTrue(Fixtures.waitFor(() -> rows(files).equals(Arrays.asList("notes.txt", s(R.string.new_folder)))));
        assertEquals(Arrays.asList("notes.txt"), Arrays.asList(folder.list()));

        File home = IOUtils.getDownloadHome();
        write(new File(home, "old.txt"), "old");
        browseDevice();
        longPress("old.txt");
        pick(R.string.edit);
        pick(R.string.delete);
        // On the device the confirmation names the file and ends with "?".
        assertEquals(s(R.string.about_to_delete) + " old.txt?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ok();
        assertTrue(Fixtures.waitFor(() -> !rows(files).contains("old.txt")));
        assertTrue(!new File(home, "old.txt").exists());
    }

    @Test
    public void copyOnTheComputer() throws Exception {
        open("docs/report.txt", "hello", "notes.txt", "n");
        browseComputer();
        FileBrowserListActivity copyTo = transfer("notes.txt", R.string.copy_to);
        // Computer rows are named by getConnectionName for the MAC.
        dropInto(copyTo, AutoDiscovery.getPresenceMap().getConnectionName(MAC), "docs");
        assertTrue(Fixtures.waitFor(() -> new File(folder, "docs/notes.txt").isFile()));
        // Copying leaves the source in place.
        assertTrue(new File(folder, "notes.txt").isFile());
        waitForRow("docs");
        // See settle: the icon requests of the current listing must be done before docs is opened.
        settle();
        click(files, rows(files).indexOf("docs"));
        waitForRow("notes.txt");
        assertEquals(Arrays.asList("notes.txt", "report.txt", s(R.string.new_folder)), rows(files));
    }

    @Test
    public void moveOnTheComputer() throws Exception {
        open("docs/report.txt", "hello", "notes.txt", "n");
        browseComputer();
        FileBrowserListActivity moveTo = transfer("notes.txt", R.string.move_to);
        dropInto(moveTo, AutoDiscovery.getPresenceMap().getConnectionName(MAC), "docs");
        // After the move only docs and the "new folder" row remain.
        assertTrue(Fixtures.waitFor(() -> rows(files).equals(Arrays.asList("docs", s(R.string.new_folder)))));
        assertEquals(Arrays.asList("docs"), Arrays.asList(folder.list()));
        assertEquals(new TreeSet<>(Arrays.asList("notes.txt", "report.txt")), new TreeSet<>(Arrays.asList(new File(folder, "docs").list())));
    }

    @Test
    public void moveFromComputerToDeviceAndBack() throws Exception {
        open("notes.txt", "from the computer");
        File home = IOUtils.getDownloadHome();
        browseComputer();
        FileBrowserListActivity moveTo = transfer("notes.txt", R.string.move_to);
        // No folder names, so the file is dropped at the device's top level.
        dropInto(moveTo, s(R.string.my_device));
        // downloaded, then deleted on the computer
        assertTrue(Fixtures.waitFor(() -> "from the computer".equals(read(new File(home, "notes.txt")))
                && !new File(folder, "notes.txt").exists()));
        // Only the "new folder" row is left in the computer's listing.
        assertTrue(Fixtures.waitFor(() -> rows(files).equals(Arrays.asList(s(R.string.new_folder)))));

        browseDevice();
        moveTo = transfer("notes.txt", R.string.move_to);
        // Back the other way, to the computer's top level.
        dropInto(moveTo, AutoDiscovery.getPresenceMap().getConnectionName(MAC));
        // uploaded, then deleted on the device
        assertTrue(Fixtures.waitFor(() -> "from the computer".equals(read(new File(folder, "notes.txt")))
                && !new File(home, "notes.txt").exists()));
        assertTrue(Fixtures.waitFor(() -> !rows(files).contains("notes.txt")));
    }

    @Test
    public void newFolderOnComputerAndDevice() throws Exception {
        open("notes.txt", "n");
        browseComputer();
        // On the computer a new folder is made through the list's "new folder" row; on the device
        // through the menu action.
        click(files, rows(files).indexOf(s(R.string.new_folder)));
        assertTrue(Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        type("Projects");
        ok();
        waitForRow("Projects");
        assertTrue(new File(folder, "Projects").isDirectory());
        assertEquals(Arrays.asList("Projects", "notes.txt", s(R.string.new_folder)), rows(files));

        browseDevice();
        shadowOf(browser).clickMenuItem(R.id.action_newfolder);
        assertTrue(Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        type("Scans");
        ok();
        waitForRow("Scans");
        assertTrue(new File(IOUtils.getDownloadHome(), "Scans").isDirectory());
    }

    @Test
    public void printRecordsTheFileOnTheChosenPrinter() throws Exception {
        open("notes.txt", "print me");
        // Printers are folders in a sibling of the computer's folder whose name adds ".printers";
        // the dialog lists them.
        File printers = new File(folder.getPath() + ".printers");
        new File(printers, "LaserJet").mkdirs();
        new File(printers, "Photo").mkdirs();
        browseComputer();
        longPress("notes.txt");
        // This build's menu lists no Print; its print branch is run as the menu would run it.
        Method clicked = FileOptionsMenuDialog.class.getDeclaredMethod("onResourceClicked", int.class);
        clicked.setAccessible(true);
        // Invoked on the file menu that the long-press opened.
        clicked.invoke(ShadowDialog.getLatestDialog(), R.string.print);
        assertTrue(Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PrintersDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.printerslist_id);
        assertEquals(Arrays.asList("LaserJet", "Photo"), rows(list));
        click(list, 0);
        // Printing puts a copy of the file into the chosen printer's folder; the other folder
        // stays empty.
        assertTrue(Fixtures.waitFor(() -> new File(printers, "LaserJet/notes.txt").isFile()));
        assertEquals(Arrays.asList("notes.txt"), Arrays.asList(new File(printers, "LaserJet").list()));
        assertEquals(0, new File(printers, "Photo").list().length);
    }

    @Test
    public void searchFindsByPartOfTheNameOnComputerAndDevice() throws Exception {
        // 22 reports under docs and import.csv at the top level: 23 path and contents pairs, hence
        // 46 slots.
        String[] content = new String[46];
        for (int i = 0; i < 22; i++) {
            content[2 * i] = String.format("docs/report-%02d.txt", i + 1);
            content[2 * i + 1] = "r";
        }
        content[44] = "import.csv";
        content[45] = "a,b";
        open(content);
        // The one device file that matches "PORT".
        write(new File(IOUtils.getDownloadHome(), "passport.pdf"), "p");
        // the action bar's search: tap it, type, submit
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        browser.getWindow().getDecorView().findViewById(R.id.action_search).performClick();
        settle();
        find(browser.getWindow().getDecorView(), SearchView.class).setQuery("PORT", true);
        ListView results = (ListView) browser.findViewById(R.id.file_browser_searchresult_files_list_id);
        String computer = AutoDiscovery.getPresenceMap().getConnectionName(MAC);
        // The wait's result is ignored; the assertEquals that follows reports any difference.
        Fixtures.waitFor(() -> rows(results).size() == 2);
        // One row per source with its count in brackets: the computer shows 20, its first page of
        // 23 matches, and the device shows 1.
        assertEquals(new TreeSet<>(Arrays.asList(computer + " (20)", s(R.string.my_device) + " (1)")), new TreeSet<>(rows(results)));

        // Opening a source shows its matches.
        click(results, rows(results).indexOf(s(R.string.my_device) + " (1)"));
        assertEquals(Arrays.asList("passport.pdf"), rows(results));
        // Back returns to the per-source rows.
        browser.onBackPressed();
        click(results, rows(results).indexOf(computer + " (20)"));
        // the end of the first page asks for the next
        assertTrue(Fixtures.waitFor(() -> child(results, 0) != null && rows(results).size() == 23));
        assertEquals("report-01.txt", rows(results).get(0));
        // The 22 reports come first, then import.csv as the 23rd row.
        assertEquals("import.csv", rows(results).get(22));

        // back to the computers that answered, then out of the search (which ends it)
        browser.onBackPressed();
        assertEquals(2, rows(results).size());
        browser.onBackPressed();
        assertEquals(FileBrowserListActivity.SHOWING_COMPUTERS, browser.getLastShowing());
    }

    @Test
    public void renameRefusesEmptyInvalidAndExistingNames() throws Exception {
        open("notes.txt", "n", "todo.txt", "t");
        File home = IOUtils.getDownloadHome();
        write(new File(home, "a.txt"), "a");
        write(new File(home, "b.txt"), "b");
        write(new File(home, "A.txt"), "A");
        browseDevice();
        // Each pair is a typed name and the toast expected for it.
        String[][] refused = { { " ", s(R.string.invalid_file_name) }, { "b.txt", s(R.string.file_already_exists) },
                { "A.txt", s(R.string.file_already_exists) }, { "sub/a.txt", s(R.string.rename_file_failed) } };
        for (String[] name : refused) {
            longPress("a.txt");
            pick(R.string.edit);
            pick(R.string.rename);
            Dialog rename = ShadowDialog.getLatestDialog();
            type(name[0]);
            ok();
            // The rename dialog stays open after a refusal.
            assertTrue(Fixtures.waitFor(() -> rename.isShowing()));
            assertEquals(name[1], ShadowToast.getTextOfLatestToast());
            rename.dismiss();
        }
        // None of the refused renames changed any file.
        assertEquals("a", read(new File(home, "a.txt")));
        assertEquals("b", read(new File(home, "b.txt")));
        assertEquals("A", read(new File(home, "A.txt")));

        browseComputer();
        longPress("notes.txt");
        pick(R.string.edit);
        pick(R.string.rename);
        type("todo.txt");
        ok();
        // The computer refuses a taken name with its own reason, shown in an error dialog.
        assertError("already exists");
        assertEquals("n", read(new File(folder, "notes.txt")));
        assertEquals("t", read(new File(folder, "todo.txt")));
    }

    @Test
    public void newFolderRefusesEmptyAndExistingNames() throws Exception {
        open("docs/report.txt", "r");
        new File(IOUtils.getDownloadHome(), "Scans").mkdirs();
        browseDevice();
        // Each pair is a typed name and the toast expected for it.
        for (String[] name : new String[][] { { "", s(R.string.invalid_folder_name) }, { "Scans", s(R.string.folder_already_exists) } }) {
            shadowOf(browser).clickMenuItem(R.id.action_newfolder);
            assertTrue(Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            type(name[0]);
            ok();
            assertEquals(name[1], ShadowToast.getTextOfLatestToast());
        }
        browseComputer();
        click(files, rows(files).indexOf(s(R.string.new_folder)));
        assertTrue(Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        type("docs");
        ok();
        assertError("already exists");
        // The refused folder left the existing docs unchanged.
        assertEquals(Arrays.asList("report.txt"), Arrays.asList(new File(folder, "docs").list()));
    }

    @Test
    public void fileMenuRefusesTooBigFilesButForEdit() throws Exception {
        open("notes.txt", "n");
        try (RandomAccessFile big = new RandomAccessFile(new File(folder, "movie.avi"), "rw")) {
            // Sized so that Transfer and Share are refused for it.
            big.setLength(26214401);
        }
        browseComputer();
        longPress("movie.avi");
        pick(R.string.transfer);
        assertEquals(s(R.string.file_too_big_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        ShadowDialog.getLatestDialog().dismiss();
        longPress("movie.avi");
        pick(R.string.share);
        assertEquals(s(R.string.file_too_big_share_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();
        longPress("movie.avi");
        pick(R.string.edit);
        // Edit still offers Rename and Delete.
        assertEquals(Arrays.asList(s(R.string.rename), s(R.string.delete)), rows(dialogList()));
    }

    // ------------------------------------------------------------------ the user's steps

    /**
     * The app starts, the user signs in and a new computer holding the given files comes online;
     * the browser opens on the computer list.
     */
    private void open(String... pathsAndContents) throws Exception {
        // Pre-increment, so the first test's computer is OPS1.
        String name = "OPS" + (++computers);
        folder = Fixtures.computer(name, pathsAndContents);
        // A companion new enough for the browser (Utils.companionNeedsUpgrade asks 2.2.22 of Windows).
        System.setProperty("wyse.computers", name + "|win-2.2.22|" + MAC + "|" + folder);
        // create only; no start or resume.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).create();
        // The start marks every computer offline on a thread of its own; the sign-in comes after.
        assertTrue(Fixtures.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("DatabaseStartupWorker"))));
        // Only this test's computer (the computer count of an unpaid account is limited).
        DataBaseHelper.clearAllAutoDicoveryConnections(RuntimeEnvironment.getApplication());
        // Discovery starts and then the login; the wait below needs the presence entry for this
        // MAC to end with this test's name.
        Robolectric.buildService(AutoDiscovery.class).create();
        JingleWrapper.getInstance().login("fileops@example.com", "secret");
        assertTrue(Fixtures.waitFor(() -> AutoDiscovery.getPresenceMap().getURI(MAC) != null
                && AutoDiscovery.getPresenceMap().getURI(MAC).endsWith("/" + name)));
        // Uses the class name as the action, as the splash's request does in FileBrowserTest.
        controller = Robolectric.buildActivity(FileBrowserListActivity.class,
                new Intent(FileBrowserListActivity.class.getName())).setup();
        browser = controller.get();
        files = (ListView) browser.findViewById(R.id.file_browser_fileslist_id);
        ListView list = browser.getComputerList().getListView();
        // Waits until this test's row is in the list and shows "online".
        assertTrue(Fixtures.waitFor(() -> rows(list).contains(name)
                && "online".equals(browser.getComputerList().getListAdapter().getItem(rows(list).indexOf(name)).getStatus())));
    }

    private void browseComputer() throws Exception {
        ListView list = browser.getComputerList().getListView();
        click(list, rows(list).indexOf(AutoDiscovery.getPresenceMap().getConnectionName(MAC)));
        // The "new folder" row shows that the computer's listing has arrived.
        assertTrue(Fixtures.waitFor(() -> rows(files).contains(s(R.string.new_folder))));
    }

    private void browseDevice() throws Exception {
        // From a files list, back returns to the computer list first.
        if (browser.getLastShowing() == FileBrowserListActivity.SHOWING_FILES) {
            browser.onBackPressed();
        }
        ListView list = browser.getComputerList().getListView();
        assertTrue(Fixtures.waitFor(() -> rows(list).contains(s(R.string.my_device))));
        click(list, rows(list).indexOf(s(R.string.my_device)));
        // "local" is the current MAC once the device is open.
        assertTrue(Fixtures.waitFor(() -> "local".equals(browser.getCurrentMac())
                && browser.getLastShowing() == FileBrowserListActivity.SHOWING_FILES));
    }

    /** Long-press, Transfer, Copy to or Move to: the browser that picks the destination. */
    private FileBrowserListActivity transfer(String row, int copyOrMove) throws Exception {
        longPress(row);
        pick(R.string.transfer);
        // pickLast rather than pick, because Copy to and Move to start an activity, not a dialog.
        pickLast(copyOrMove);
        IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        requestCode = started.requestCode;
        // Paused while the picker is in front, as the system would do.
        controller.pause();
        picker = Robolectric.buildActivity(FileBrowserListActivity.class, started.intent).setup();
        return picker.get();
    }

    /** In the destination browser: opens the computer (or the device), then the folders named, and drops there. */
    private void dropInto(FileBrowserListActivity destination, String computer, String... path) throws Exception {
        ListView list = destination.getComputerList().getListView();
        assertTrue(Fixtures.waitFor(() -> rows(list).contains(computer)));
        click(list, rows(list).indexOf(computer));
        // The picker's folders live in the view of its files fragment.
        ListView folders = (ListView) destination.getFilesListFragment().getView().findViewById(R.id.file_browser_fileslist_id);
        for (String name : path) {
            assertTrue(Fixtures.waitFor(() -> rows(folders).contains(name)));
            settle();
            click(folders, rows(folders).indexOf(name));
            // the folder's listing is in once its "new folder" row is
            assertTrue(Fixtures.waitFor(() -> rows(folders).contains(s(R.string.new_folder))));
        }
        View drop = destination.getFilesListFragment().getView().findViewById(R.id.drop_here_button);
        // The drop button is shown and enabled once a destination is open.
        assertTrue(Fixtures.waitFor(() -> drop.isShown() && drop.isEnabled()));
        drop.performClick();
        assertTrue(destination.isFinishing());
        // The picker's result stays readable from its shadow after destroy.
        picker.pause().stop().destroy();
        // Back in the first browser. It gets the result once resumed here: the computer's answers,
        // quicker than a network's, must find it listening.
        controller.resume();
        Method result = FileBrowserListActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        // Called through reflection with the saved request code and the picker's result code and
        // intent.
        result.invoke(browser, requestCode, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
    }

    /**
     * Lets the browser finish with a listing before the next tap: it asks the computer for the
     * icons of what it lists, and a request sent after the next folder's makes the browser drop
     * that folder's listing (XmppMessages.sendIconRequest records its id as the last sent).
     */
    private static void settle() throws Exception {
        // Ten rounds of idling the main looper with 30 ms sleeps, about 300 ms in all, for the
        // icon requests to finish.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
    }

    private void longPress(String row) throws Exception {
        int position = rows(files).indexOf(row);
        assertTrue(row + " not in " + rows(files), position >= 0);
        // child lays the list out first, so the row view exists for the context menu.
        files.showContextMenuForChild(child(files, position));
        assertTrue(Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FileOptionsMenuDialog
                && ShadowDialog.getLatestDialog().isShowing()));
    }

    /** Picks an item of the option dialog shown; the next dialog opens. */
    private void pick(int item) throws Exception {
        Dialog shown = pickLast(item);
        // Waits for a different dialog than the one picked from to be showing.
        assertTrue(Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().isShowing()));
    }

    private Dialog pickLast(int item) throws Exception {
        Dialog shown = ShadowDialog.getLatestDialog();
        ListView list = dialogList();
        assertTrue("no list in " + shown, list != null);
        // Finds the row whose text is the string, then waits for the dialog to close.
        click(list, rows(list).indexOf(s(item)));
        assertTrue(Fixtures.waitFor(() -> !shown.isShowing()));
        return shown;
    }

    private void type(String text) {
        // Types into the first EditText of the latest dialog.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(text);
    }

    /**
     * Presses the positive button and lets the result settle.
     */
    private void ok() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The computer refused: its reason is shown in an error dialog. */
    private void assertError(String reason) throws Exception {
        assertTrue(Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FileOperationError
                && ShadowDialog.getLatestDialog().isShowing()));
        // The message is the computer's reason text itself.
        assertEquals(reason, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    private void waitForRow(String row) throws Exception {
        assertTrue(row + " not in " + rows(files), Fixtures.waitFor(() -> rows(files).contains(row)));
    }

    // ------------------------------------------------------------------ reading the screen

    private String s(int id) {
        // Resolves a string resource through the browser.
        return browser.getString(id);
    }

    private static ListView dialogList() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    }

    /**
     * Depth-first; returns the first view of the type, or null.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** A row's text: the first text shown in it. */
    private static String text(View v) {
        // A hidden TextView yields "", and so does a visible one with empty text, so the search
        // goes on to the next child.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            return ((TextView) v).getText().toString();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = text(((ViewGroup) v).getChildAt(i));
                if (t.length() > 0) {
                    return t;
                }
            }
        }
        return "";
    }

    /**
     * Builds each row's view from the adapter, so rows that are not laid out count too; with no
     * adapter the list is empty.
     */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(text(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    private static View child(ListView list, int position) {
        // 480 by 8000 pixels, tall enough for many rows to be laid out; a position off screen
        // still gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Clicks with the row's view, its position and its id, as a real tap would.
     */
    private static void click(ListView list, int position) {
        assertTrue(position >= 0);
        list.performItemClick(child(list, position), position, list.getAdapter().getItemId(position));
    }

    /**
     * Returns null when the file is missing, so the waits that compare it with equals just keep
     * polling.
     */
    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    private static void write(File f, String content) throws Exception {
        // Parent folders are created first.
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(content);
        }
    }
}
