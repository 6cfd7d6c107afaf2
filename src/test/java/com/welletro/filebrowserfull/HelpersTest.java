package com.welletro.filebrowserfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import com.welletro.filebrowserfull.accounts.MD5Digest;
import com.welletro.filebrowserfull.asynctask.LocalFileSearch;
import com.welletro.filebrowserfull.filebrowser.utils.Constants;
import com.welletro.filebrowserfull.helper.ConnectionFromFile;
import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.ViewUtilities;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.json.JSONFile;
import com.welletro.filebrowserfull.json.JSONFileBrowserHeader;
import com.welletro.filebrowserfull.json.JsonCommand;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.xmpp.XmppMessages;

/** The rules the helpers and protocol types carry, through their callers where there is one. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void defaultScreenIsAPhone() {
        // This starts as the opposite value, so a pass shows that detectUI wrote ANDROID_PHONE
        // itself rather than leaving a value from another test.
        Conf.ANDROID_DEVICE_TYPE = Conf.ANDROID_TABLET;
        ViewUtilities.detectUI(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(Conf.ANDROID_PHONE, Conf.ANDROID_DEVICE_TYPE);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void screenOf600dpIsATablet() {
        // This also starts as the opposite value, so ANDROID_TABLET can only come from the sw600dp
        // qualifier.
        Conf.ANDROID_DEVICE_TYPE = Conf.ANDROID_PHONE;
        ViewUtilities.detectUI(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(Conf.ANDROID_TABLET, Conf.ANDROID_DEVICE_TYPE);
    }

    @Test
    public void downloadHomeIsPocketCloudOnTheCardOrElseInAppData() {
        // The fallback home is built under APP_DATA_FOLDER, so it must be set before storage is
        // reported as removed.
        Conf.APP_DATA_FOLDER = RuntimeEnvironment.getApplication().getFilesDir();
        // With storage mounted, the home is the hidden folder on external storage, and the call
        // creates it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File onCard = IOUtils.getDownloadHome();
        assertEquals(new File(Environment.getExternalStorageDirectory(), ".PocketCloud").getAbsolutePath(),
                onCard.getAbsolutePath());
        assertTrue(onCard.isDirectory());

        // Once storage is removed, the same call gives the folder under APP_DATA_FOLDER and
        // creates that one instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        File inAppData = IOUtils.getDownloadHome();
        assertEquals(new File(Conf.APP_DATA_FOLDER, ".PocketCloud"), inAppData);
        assertTrue(inAppData.isDirectory());
    }

    @Test
    public void localSearchFindsNamesIgnoringCaseInSubfoldersAndStopsWhenCancelled() throws Exception {
        File root = Files.createTempDirectory("localsearch").toFile();
        // Case is ignored, so "Reports", "q1-report.txt", "REPORT.doc" and the folder "reportage"
        // match, which makes 4 hits. "a", "b", "other.txt" and "x.txt" do not contain the tag.
        for (String path : new String[] { "Reports/q1-report.txt", "a/b/REPORT.doc", "other.txt", "reportage/x.txt" }) {
            new File(root, path).getParentFile().mkdirs();
            new File(root, path).createNewFile();
        }

        List<JSONFile> all = IOUtils.searchLocal(search("RePort", Constants.SHOW_ALL, root), root,
                Constants.SHOW_ALL, "RePort", 1, null);
        List<String> paths = new ArrayList<String>();
        for (JSONFile f : all) {
            paths.add(f.getFullPath());
            assertEquals(JSONFile.FOR_SEARCH, f.getType());
        }
        // The order of the results is not part of the contract, so both lists are sorted before
        // they are compared.
        Collections.sort(paths);
        assertEquals(list(root + "/Reports", root + "/Reports/q1-report.txt", root + "/a/b/REPORT.doc",
                root + "/reportage"), paths);

        // With folders only, just "Reports" and "reportage" remain, which is 2.
        List<JSONFile> folders = IOUtils.searchLocal(search("report", Constants.SHOW_FOLDERS_ONLY, root), root,
                Constants.SHOW_FOLDERS_ONLY, "report", 1, null);
        assertEquals(2, folders.size());
        assertTrue(folders.get(0).isFolder() && folders.get(1).isFolder());

        LocalFileSearch cancelled = search("report", Constants.SHOW_ALL, root);
        // The cancel happens after the task is created, and searchLocal then returns an empty list
        // for it.
        LocalFileSearch.cancel();
        assertTrue(IOUtils.searchLocal(cancelled, root, Constants.SHOW_ALL, "report", 1, null).isEmpty());
    }

    @Test
    public void md5HexDigestOfAKnownValue() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Digest.hexDigest("abc"));
    }

    @Test
    public void searchRequestFromXmppMessagesComesBackAsListingTypes() throws Exception {
        // The "docs" folder holds two files, and only report.txt contains "REPORT".
        Fixtures.computer("SEEKPC", "docs/report.txt", "r", "docs/notes.txt", "n");
        Context context = RuntimeEnvironment.getApplication();
        DatabaseManager.getInstance(context);
        Robolectric.buildService(AutoDiscovery.class).create();
        JingleWrapper.getInstance().login("seek@example.com", "pw");
        String uri = "seek@example.com/SEEKPC";
        // The login is ready once the presence map ties the MAC address given in Fixtures.computer
        // to the URI of the user and computer name.
        assertTrue(Fixtures.waitFor(() -> uri.equals(AutoDiscovery.getPresenceMap().getURI("00:11:22:33:44:55"))));
        final List<String> replies = new ArrayList<String>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only replies from this computer's URI are kept, because other results may come
                // through the same broadcast.
                if (uri.equals(intent.getStringExtra(Conf.JINGE_REMOTE_MACHINE_URI))) {
                    replies.add(intent.getStringExtra("FILE_BROWSER_RETUNED_FILES"));
                }
            }
        }, new IntentFilter(AutoDiscovery.FILEBROWSER_RESULT_BROADCAST));

        XmppMessages.searchComputer(uri, "docs", "REPORT", 0);

        assertTrue(Fixtures.waitFor(() -> !replies.isEmpty()));
        JsonCommand reply = new JsonCommand(replies.get(0));
        // The reply carries command id 25 and echoes the last search sequence as its index, which
        // ties it to the request.
        assertEquals(25, reply.getCmdId());
        assertEquals(String.valueOf(XmppMessages.getLastSearchSeq()), reply.getIndex());
        JSONArray page = new JSONArray(reply.getData());
        JSONFileBrowserHeader header = new JSONFileBrowserHeader(page.getJSONObject(0));
        assertEquals("docs", header.getIn().getFolderName());
        // Entry 0 is the header naming the folder searched, and entry 1 is the single match, so
        // notes.txt is left out.
        assertEquals(2, page.length());
        JSONFile found = new JSONFile(page.getJSONObject(1), header, JSONFile.FOR_SEARCH, "00:11:22:33:44:55");
        // The path is relative to the computer's served root and keeps a leading slash.
        assertEquals("/docs/report.txt", found.getFullPath());
    }

    @Test
    public void partnerEmailTakesAValidIpWholeAndAnInvalidOneAsAHostName() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        ConnectionFromFile con = new ConnectionFromFile();
        con.setUser("bob");
        assertEquals("bob@192.168.0.7", splash.extractEmailForPartner(con, partnerUri("192.168.0.7")));
        assertEquals("bob@2.3", splash.extractEmailForPartner(con, partnerUri("300.1.2.3")));
    }

    private static Uri partnerUri(String host) {
        // The conn parameter holds a URL-encoded http link to an .rdp file.
        return Uri.parse("pocketcloud://open?conn=" + Uri.encode("http://" + host + "/desk.rdp"));
    }

    /** A search task as SearchRunnable makes it; searchLocal asks it whether to go on. */
    private static LocalFileSearch search(String tag, int attributes, File root) {
        return LocalFileSearch.Create(null, tag, attributes, root, 0);
    }

    private static List<String> list(String... items) {
        List<String> l = new ArrayList<String>();
        Collections.addAll(l, items);
        // Sorting here matches the sorted result paths, so the comparison ignores order.
        Collections.sort(l);
        return l;
    }
}
