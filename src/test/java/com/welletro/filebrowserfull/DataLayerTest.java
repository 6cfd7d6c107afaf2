/*
 * Tests the connection data layer through ConnectionManager, under Robolectric. Manual RDP, VNC
 * and View connections are saved with each type's default DAO, then read back as list adapters,
 * reordered through a ConnectionListAdapter and deleted. Automatic connections are put in through
 * PresenceMap and looked up by MAC address and type. Counters and application settings are written
 * and read back through DatabaseManager. Tests that need an exact list first clear every stored
 * connection, and the settings test restores the values it changed.
 */
package com.welletro.filebrowserfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.welletro.filebrowserfull.adapters.ConnectionListAdapter;
import com.welletro.filebrowserfull.helper.ConnectionManager;
import com.welletro.filebrowserfull.helper.PresenceMap;
import com.welletro.filebrowserfull.rdp.RdpConnection;
import com.welletro.filebrowserfull.rdp.RdpConnectionListAdapter;
import com.welletro.filebrowserfull.rdp.data.RdpDaoFactory;
import com.welletro.filebrowserfull.settings.ApplicationSettings;
import com.welletro.filebrowserfull.stats.Counters;
import com.welletro.filebrowserfull.view.ViewConnection;
import com.welletro.filebrowserfull.view.ViewConnectionListAdapter;
import com.welletro.filebrowserfull.view.data.ViewDaoFactory;
import com.welletro.filebrowserfull.vnc.VncConnection;
import com.welletro.filebrowserfull.vnc.VncConnectionListAdapter;
import com.welletro.filebrowserfull.vnc.data.VncDaoFactory;

/** The connection stores as helper/ConnectionManager joins them, the sort order, counters and settings. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private Context context;

    @Before
    public void openDatabase() {
        // openDB runs before every test, so the no-argument DatabaseManager.getInstance() calls in
        // the tests and in count can reach an open database.
        context = RuntimeEnvironment.getApplication();
        DatabaseManager.getInstance(context).openDB();
    }

    @Test
    public void manualConnectionsOfEveryTypeAreListedWithTheirFieldsAndDeleted() throws Exception {
        // Clearing first leaves only the three connections saved below, so the list comparison can
        // be exact.
        ConnectionManager.deleteAllConnections(context);
        saveRdp("DL office", "10.1.2.3", "rdp-secret");
        saveVnc("DL mac", "10.1.2.4", "vnc-secret");
        saveView("DL broker", "broker.example", "view-secret");

        List<Connection> manual = ConnectionManager.getManualConnections(context);
        // The expected order is the save order, so the casts by index below depend on it: 0 is
        // RDP, 1 is VNC, 2 is View.
        assertEquals(names("DL office", "DL mac", "DL broker"), names(manual));
        // Each list entry wraps its typed connection, and getConnection returns the fields that
        // saveRdp set.
        RdpConnection rdp = ((RdpConnectionListAdapter) manual.get(0)).getConnection();
        assertEquals("10.1.2.3", rdp.getAddress());
        assertEquals("rdp-secret", rdp.getPassword());
        assertEquals("gw.example", rdp.getRdgwHost());
        assertEquals("gw-secret", rdp.getRdgwPassword());
        assertEquals(new Rect(0, 0, 1024, 768), rdp.getResolution());
        assertEquals("vnc-secret", ((VncConnectionListAdapter) manual.get(1)).getConnection().getPassword());
        ViewConnection view = ((ViewConnectionListAdapter) manual.get(2)).getConnection();
        assertEquals("broker.example", view.getViewserver());
        assertEquals("view-secret", view.getViewpassword());
        assertTrue(ConnectionManager.getConnections(context).containsAll(manual));
        // The raw password column must differ from the plaintext, while the DAO above returned the
        // plaintext, so the stored value is transformed on save and reversed on load.
        Cursor c = DatabaseManager.getInstance().getDB().rawQuery("SELECT password FROM rdp_connections", null);
        assertTrue(c.moveToFirst());
        assertNotEquals("rdp-secret", c.getString(0));
        c.close();

        // Removing the VNC entry at index 1 must keep the other two in their relative order.
        ConnectionManager.deleteConnection(context, manual.get(1));
        assertEquals(names("DL office", "DL broker"), names(ConnectionManager.getManualConnections(context)));

        ConnectionManager.deleteAllConnections(context);
        assertTrue(ConnectionManager.getManualConnections(context).isEmpty());
        // deleteAllConnections must also clear the sort rows of manual connections, not only the
        // connection rows.
        assertEquals(0, count("SELECT * FROM sorted_connections WHERE is_automatic=0"));
    }

    @Test
    public void discoveredComputerIsListedGoesOfflineByMacAndIsDeletedWithItsSortEntry() throws Exception {
        // nanoTime varies the last octet between runs, so rows left by earlier runs are unlikely
        // to match; a nanoTime ending in 123 gives 123 % 90 + 10 = 43.
        String mac = "0a:0b:0c:0d:0e:" + (System.nanoTime() % 90 + 10);
        // One presence entry, with both an RDP port and a VNC port, is expected to produce two
        // automatic connections with this MAC.
        new PresenceMap(context).put(new String[] { "online", mac, "DLPC", "3389", "5900", "win-2.1" },
                "dl@example.com/DLPC");
        // The entries may not exist when put returns, so the check waits on Fixtures.waitFor
        // instead of reading once.
        assertTrue(Fixtures.waitFor(() -> automatic(mac, "rdp") != null && automatic(mac, "vnc") != null));
        assertEquals("online", automatic(mac, "rdp").getStatus());

        // automatic re-queries ConnectionManager, so the status read next comes from the stored
        // state rather than a cached object.
        ConnectionManager.SetAutoDescoveredConnectionOfflineByMac(context, mac);
        Connection rdp = automatic(mac, "rdp");
        assertEquals("offline", rdp.getStatus());

        // Deleting only the RDP entry is expected to remove the VNC entry for the same MAC as
        // well, together with the RDP sort row.
        ConnectionManager.deleteConnection(context, rdp);
        assertEquals(null, automatic(mac, "rdp"));
        assertEquals(null, automatic(mac, "vnc"));
        assertEquals(0, count("SELECT * FROM sorted_connections WHERE connection_id=" + rdp.getId()
                + " AND type='rdp' AND is_automatic=1"));
    }

    @Test
    public void sortOrderSavedFromTheListComesBack() throws Exception {
        ConnectionManager.deleteAllConnections(context);
        saveRdp("DL first", "10.1.2.5", "a");
        saveView("DL second", "broker2.example", "b");
        saveVnc("DL third", "10.1.2.6", "c");
        ConnectionListAdapter list = new ConnectionListAdapter(context, new Handler(Looper.getMainLooper()),
                android.R.layout.simple_list_item_1);
        list.addAll(ConnectionManager.getManualConnections(context));
        // The selection follows the moved item: the item selected at position 2 moves to the
        // front, so the selected position becomes 0.
        list.setSelectedPosition(2);
        list.move(2, 0);
        assertEquals(0, list.getSelectedPosition());

        // saveSortedList stores the adapter's current order, and getManualConnections then returns
        // third, first, second.
        ConnectionManager.saveSortedList(list);

        assertEquals(names("DL third", "DL first", "DL second"), names(ConnectionManager.getManualConnections(context)));
        ConnectionManager.deleteAllConnections(context);
    }

    @Test
    public void counterIncrementedTwiceReadsTwo() {
        // A name that differs on each run keeps earlier increments out of the count, so two
        // increments read exactly 2.
        String name = "datalayer.test." + System.nanoTime();
        Counters.increment(name);
        Counters.increment(name);
        assertEquals(Integer.valueOf(2), DatabaseManager.getInstance(context).retrieveCounters().get(name));
    }

    @Test
    public void savedSettingsReadBack() {
        DatabaseManager dbm = DatabaseManager.getInstance(context);
        ApplicationSettings settings = dbm.getSettings();
        // The flags are ints, and for values 0 and 1, 1 - x swaps them; for example, 0 becomes 1.
        int wallpaper = settings.isWallpaperEnabled();
        int swap = settings.isSwapMouseButtonsEnabled();
        try {
            settings.setWallpaperEnabled(1 - wallpaper);
            settings.setSwapMouseButtonsEnabled(1 - swap);
            assertTrue(dbm.saveSettings(settings));
            ApplicationSettings read = dbm.getSettings();
            assertEquals(1 - wallpaper, read.isWallpaperEnabled());
            assertEquals(1 - swap, read.isSwapMouseButtonsEnabled());
            // A field the test did not change must survive the save unchanged.
            assertEquals(settings.isTapSoundEnabled(), read.isTapSoundEnabled());
        } finally {
            // The original flags are saved back in finally, even when an assertion fails, so later
            // tests see the earlier settings.
            settings.setWallpaperEnabled(wallpaper);
            settings.setSwapMouseButtonsEnabled(swap);
            dbm.saveSettings(settings);
        }
    }

    /** As RdpEditActivity saves a new connection. */
    private void saveRdp(String name, String address, String password) throws Exception {
        // The object comes from newImpl and is passed back to save on the same default DAO; the
        // port, user, resolution and gateway are fixed values that the first test checks.
        RdpConnection c = RdpDaoFactory.getDefaultDao(context).newImpl();
        c.setName(name);
        c.setAddress(address);
        c.setPort("3389");
        c.setUser("alice");
        c.setPassword(password);
        c.setResolution(new Rect(0, 0, 1024, 768));
        c.setRdgwHost("gw.example");
        c.setRdgwPassword("gw-secret");
        RdpDaoFactory.getDefaultDao(context).save(c);
    }

    private void saveVnc(String name, String host, String password) throws Exception {
        VncConnection c = VncDaoFactory.getDefaultDao(context).newImpl();
        c.setName(name);
        c.setHost(host);
        c.setPort("5900");
        c.setPassword(password);
        VncDaoFactory.getDefaultDao(context).save(c);
    }

    private void saveView(String name, String server, String password) throws Exception {
        ViewConnection c = ViewDaoFactory.getDefaultDao(context).newImpl();
        c.setName(name);
        c.setViewserver(server);
        c.setViewport("443");
        c.setViewuser("bob");
        c.setViewpassword(password);
        ViewDaoFactory.getDefaultDao(context).save(c);
    }

    /**
     * Scans a fresh list of automatic connections on each call and returns the first match on both
     * MAC and type, or null if nothing matches.
     */
    private Connection automatic(String mac, String type) {
        for (Connection c : ConnectionManager.getAutomaticConnections(context)) {
            if (mac.equals(c.getMACAddress()) && type.equals(c.getType())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Runs the query only to count its rows, and closes the cursor before returning.
     */
    private static int count(String sql) throws Exception {
        Cursor c = DatabaseManager.getInstance().getDB().rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Builds the expected-name list in argument order, for comparison with names(List).
     */
    private static List<String> names(String... names) {
        List<String> list = new ArrayList<String>();
        for (String n : names) {
            list.add(n);
        }
        return list;
    }

    /**
     * Uses listName, the same text the list shows, so it compares equal to the saved names.
     */
    private static List<String> names(List<Connection> connections) {
        List<String> list = new ArrayList<String>();
        for (Connection c : connections) {
            list.add(c.listName());
        }
        return list;
    }
}
