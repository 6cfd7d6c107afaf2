package com.welletro.filebrowserfull.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.filebrowser.utils.Utils;
import com.welletro.filebrowserfull.keyboard.KeyboardLocale;
import com.welletro.filebrowserfull.rdp.RdpConnection;
import com.welletro.filebrowserfull.rdp.data.RdpDaoFactory;
import com.welletro.filebrowserfull.rdp.data.memory.RdpDaoMemoryImpl;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.StringUtils;
import com.welletro.filebrowserfull.vnc.VncConnection;
import com.welletro.filebrowserfull.vnc.data.VncDaoFactory;
import com.welletro.filebrowserfull.vnc.data.memory.VncDaoMemoryImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds entries in both directions, uid -> uri and uri -> uid, plus a fixed "local" -> "local"
 * entry. Per-uid AutoConnection state lives in table. Map methods here synchronize on this
 * instance.
 */
public class PresenceMap extends HashMap<String, String> {

	private static final long serialVersionUID = 5967675708865168755L;
	public static final String PRESENCE_BROADCAST = "com.welletro.filebrowserfull.services.jingleservice.presence";
	/**
	 * Positions in a presence array, e.g. {status, mac, name, rdpPort, vncPort, os}. The os field
	 * is expected as "<kind>-<version>".
	 */
	public static final int STATUS = 0, MAC = 1, NAME = 2, RDP_PORT = 3,
			VNC_PORT = 4, OS = 5; // presence data indices
	/**
	 * Held by the online worker for its whole run and by getConnectionName, so a name lookup waits
	 * for a running presence update.
	 */
	private ReentrantLock operation = new ReentrantLock();
	private HashMap<String, AutoConnection> table = new HashMap<String, AutoConnection>();
	private final Context serviceContext;

	public PresenceMap(Context context) {
		serviceContext = context;
		// clear() puts this entry back, so it is present after every reset.
		put("local", "local");
	}

	private class AutoConnection {
		public String name = "unknown";
		public boolean isConnected = false;
		public String companionVersion = "unknown";
		public int OS = 0;
		public AutoConnection connected(boolean val) {
			isConnected = val;
			return this;
		}
		public AutoConnection name(String name) {
			this.name = name;
			return this;
		}
		public AutoConnection companionVersion(String version) {
			companionVersion = version;
			return this;
		}
		public AutoConnection OS(int os) {
			OS = os;
			return this;
		}
		@Override
		public String toString() {
			return "{ name=" + name + ", companionVersion=" + companionVersion
					+ ", isConnected=" + isConnected + "}";
		}
	}
	
	/**
	 * A null key always answers false here, though HashMap itself accepts a null key.
	 */
	public synchronized boolean containsKey(Object obj) {
		return (obj == null) ? false : super.containsKey(obj);
	}

	public synchronized void clear() {
		super.clear();
		table.clear();
		put("local", "local");
	}

	/**
	 * Looks up the uid mapped to a uri.
	 */
	public synchronized String getMAC(String uri) {
		return (uri == null) ? null : get(uri);
	}

	/**
	 * Looks up the uri mapped to a uid.
	 */
	public synchronized String getURI(String mac) {
		return (mac == null) ? null : get(mac);
	}

	/**
	 * Records the presence data of a uri in both directions (uid -> uri and
	 * uri -> uid) and starts a worker thread to deploy the presence.
	 * 
	 * @param info
	 *            presence data fields
	 * @param uri
	 * @return the uid previously mapped to the uri, or null
	 */
	public synchronized String put(String[] info, String uri) {

		// normalize data range
		String uid = (info.length > MAC) ? info[MAC] : "";
		String name = (info.length > NAME) ? info[NAME] : "";
		// Example: "mac-2.1" gives os 1 and cver "2.1". "win" or "a-b-c" does not split into
		// exactly two parts, so cver stays "unknown" and os stays 0.
		String[] version = (info.length <= OS) ? new String[]{} : info[OS].split("-");
		String cver = "unknown";
		int os = 0;
		if (version != null && version.length == 2) {
			if (version[0].contains("mac"))
				os = 1;
			cver = version[1];
		} else {
			LogWrapper.w("Old companion detected!");
		}
			
		
		// we need a name
		if (name.equals("")) {
			LogWrapper.e("Ignoring malformed presence data: "
					+ getString(info));
			return null;
		}
		
		if (containsKey(uid)) {
			// this can happen under normal conditions
			String oldUri = get(uid);
			LogWrapper.w("Updating value '" + oldUri + "' -> '" + uri + "'");
		}
		else {
			LogWrapper.i("Adding new key-value entry: " + uid + "->" + uri);
		}
		super.put(uid, uri); // <map uid -> uri>
		
		// An existing entry keeps its first OS value; only connection state, version and name are
		// refreshed.
		if (table.containsKey(uid)) {
			table.get(uid).isConnected = true;
			table.get(uid).companionVersion = cver;
			table.get(uid).name = name;
		} else {
			AutoConnection ac = new AutoConnection().name(name).connected(true).companionVersion(cver).OS(os);
			table.put(uid, ac);
		}
		
		// A conflict is only logged; the uri is remapped to the new uid below regardless.
		if (containsKey(uri) && (!uid.equals(get(uri)))) {
			String oldMac = get(uri);
			LogWrapper.e("UID (mac) conflict! 'previous uid'='" + oldMac
					+ "', 'new uid'='" + uid + "'");
		}
		String val = super.put(uri, uid); // <map uri -> uid>
		// The worker runs outside this monitor and takes the operation lock. Both maps are already
		// updated when it starts.
		new OnlineConnectionWorker(info, uri).start();
		return val;
	}

	/**
	 * Treats key as a uri and removes only the uri -> uid entry; the uid -> uri entry stays. The
	 * offline worker starts even when no uid was mapped, with uid null.
	 */
	public synchronized String removeUID(String key) {
		String uri = key;
		String uid = super.remove(uri);
		LogWrapper.v("Removed entry {'" + uri + "', '" + uid + "'}");
		if (table.containsKey(uid)) {
			LogWrapper.v(table.get(uid).name + " set to 'offline'.");
			table.get(uid).isConnected = false;
		}
		new OfflineConnectionWorker(uri, uid).start(); // private thread to
														// update db
		return uid;
	}

	/**
	 * Removes only the entry whose key equals key and returns its value from before removal, or
	 * null.
	 */
	public synchronized String removeEntry(String key) {
		dumpLookupMap();
		String val = get(key);
		for (Iterator<Map.Entry<String, String>> iter = this.entrySet()
				.iterator(); iter.hasNext();) {
			Map.Entry<String, String> entry = iter.next();
			if (entry.getKey().equals(key)) {
				LogWrapper.i("Removing entry {" + entry.getKey() + ", "
						+ entry.getValue() + "}");
				iter.remove();
			}
		}
		dumpLookupMap();
		return val;
	}

	/**
	 * Roughly a reverse associative lookup - a linear (slow) search through the
	 * hash table's entire value set. The matching entry is removed.
	 * 
	 * @param uri
	 * @return the mapped uid, or null if none was found
	 */
	public synchronized String findMAC(String uri) {
		// find the "value"
		String key = null;
		// Returns the first key whose value equals uri; with the two-way layout that is the uid
		// key. HashMap order decides the winner if several keys match. A null uri matches nothing.
		Iterator<String> it = this.keySet().iterator();
		String val;
		boolean foundKey = false;
		while (it.hasNext()) {
			val = it.next();
			// Skipping null values keeps equals from being called on null.
			if (get(val) == null) {
				continue;
			}
			if (get(val).equals(uri)) {
				key = val;
				foundKey = true;
				break;
			}
		}
		if (foundKey) {
			LogWrapper.i("Removing stale key-value entry {" + key + ", "
					+ get(key) + "}");
			// Removal happens after the loop has ended, so the iterator is never used on a changed
			// map.
			removeEntry(key);
		} else {
			LogWrapper.w("No mac associated with uri " + uri);
			dumpLookupMap();
		}
		return key;
	}

	private class OnlineConnectionWorker extends Thread {

		private final String[] presenceInfo;
		private final String uri;

		public OnlineConnectionWorker(String[] info, String uri) {
			super("OnlineConnectionWorker");
			this.uri = uri;
			presenceInfo = info;
		}

		public void run() {
			Intent presenceBroadcast = new Intent(
					PresenceMap.PRESENCE_BROADCAST);
			// lock() is called before try, so finally only releases a lock this thread holds.
			operation.lock();
			try {
				// With fewer than four fields, no connection is saved and no broadcast is sent;
				// finally still unlocks.
				if (presenceInfo.length < 4) {
					LogWrapper.e("Upgrade compaion!");
					return;
				}
				
				// presence information update implies to us that the companion
				// is online and well
				if (presenceInfo.length > VNC_PORT && !StringUtils.isEmptyOrNull(presenceInfo[VNC_PORT])) {
					addVncConnection(uri, presenceInfo);
				}
				if (!StringUtils.isEmptyOrNull(presenceInfo[RDP_PORT])) {
					addRdpConnection(uri, presenceInfo);
				}
				
				// send out a broadcast to signal that the presence database has been updated
				presenceBroadcast.putExtra(Conf.URI, uri);
				
				// Other products receive only the URI extra.
				if (AppUtils.isFileBrowserProduct()) {
					if (presenceInfo.length > MAC) {
						presenceBroadcast.putExtra(Conf.MAC, presenceInfo[MAC]);
					}
					presenceBroadcast.putExtra(Conf.STATUS, "online");
				}
				serviceContext.sendBroadcast(presenceBroadcast);
			} catch (Exception ex) {
				LogWrapper.e("Unable to obtain lock?", ex);
			} finally {
				operation.unlock();
			}
		}
	}

	/**
	 * Marks matching RDP and VNC connections offline. Unlike the online worker, it does not take
	 * the operation lock.
	 */
	private class OfflineConnectionWorker extends Thread {

		private final String uri; // do not change after calling super
		private final String uid; // do not change after calling super

		/**
		 * just updates the database, we can't guarantee that presenceList info
		 * is accurate under the generic constructor
		 * 
		 * @param uri
		 * @param uid
		 */
		public OfflineConnectionWorker(String uri, String uid) {
			super("OfflineConnectionWorker");
			this.uri = uri;
			this.uid = uid;
		}

		@Override
		public void run() {
			Intent presenceBroadcast = new Intent(
					PresenceMap.PRESENCE_BROADCAST);
			try {
				boolean foundObject = false;
				// update database for RDP connections
				RdpDaoMemoryImpl rdpDao = RdpDaoFactory
						.getMemoryDao(serviceContext);
				// Looks up by host first and by MAC only if the host is unknown; at most one
				// connection per type is updated.
				RdpConnection rdpConn = rdpDao.getByHost(uri);
				if (rdpConn != null) {
					foundObject = true;
				}
				if (!foundObject) {
					rdpConn = rdpDao.getByMAC(uid);
					if (rdpConn != null) {
						foundObject = true;
					}
				}
				if (foundObject) {
					rdpConn.setStatus("offline");
					rdpDao.save(rdpConn);
				}

				// update database for VNC connections
				foundObject = false;
				VncDaoMemoryImpl vncDao = VncDaoFactory
						.getMemoryDao(serviceContext);
				VncConnection vncConn = vncDao.getByHost(uri);
				if (vncConn != null) {
					foundObject = true;
				}
				if (!foundObject) {
					vncConn = vncDao.getByMAC(uid);
					if (vncConn != null) {
						foundObject = true;
					}
				}
				if (foundObject) {
					LogWrapper.i("Setting " + vncConn.getName() + " offline.");
					vncConn.setStatus("offline");
					vncDao.save(vncConn);
				}

				// The offline broadcast is sent only when at least one RDP or VNC connection
				// matched.
				if ((rdpConn == null && vncConn == null)) {
					LogWrapper.e("No connection matched {uri=" + uri
							+ ", uid=" + uid + "}");
				} else {
					// send out a broadcast to signal that the presence database has been updated
					presenceBroadcast.putExtra(Conf.URI, uri);
					if (AppUtils.isFileBrowserProduct()) {
						presenceBroadcast.putExtra(Conf.STATUS, "offline");
					}
					LogWrapper.i("Sending offline presence message.");
					serviceContext.sendBroadcast(presenceBroadcast);
				}
			} catch (Exception e) {
				LogWrapper.e("Error while updating presence database info.", e);
			} 
		}
	}

	/**
	 * Creates or updates the automatic RDP connection matching the presence
	 * data's MAC address and saves it.
	 * 
	 * @param uri
	 * @param presenceInfo
	 * @return whether the connection was saved
	 */
	private synchronized boolean addRdpConnection(String uri,
			String[] presenceInfo) {
		// Any exception is logged and yields false.
		boolean result = true;
		boolean foundObject = false;
		try {
			RdpDaoMemoryImpl rdpDao = RdpDaoFactory
					.getMemoryDao(serviceContext);
			RdpConnection conn = rdpDao.getByMAC(presenceInfo[MAC]);
			if (conn != null) {
				foundObject = true;
			}

			// Defaults for a new connection only: empty credentials and domain, console 0,
			// zero-size resolution, US keyboard, NLA 0. A found connection keeps its own values
			// for these.
			if (!foundObject) {
				conn = rdpDao.newImpl();
				conn.setUser("");
				conn.setPassword("");
				conn.setDomain("");
				conn.setConsole(0);
				conn.setResolution(new Rect(0, 0, 0, 0));
				conn.setKbLayout(KeyboardLocale.US.id);
				conn.setDomain("");
				conn.setNla(0);
			}

			conn.setMACAddress(presenceInfo[MAC]);
			conn.setAddress(uri);
			conn.setPort(presenceInfo[RDP_PORT]);
			conn.setName(presenceInfo[NAME]);
			conn.setStatus(presenceInfo[STATUS]);
			
			// Example: "win-3.0" stores version "3.0". Anything not splitting into two parts
			// stores "unknown".
			String[] version = (presenceInfo.length <= OS) ? new String[]{} : presenceInfo[OS].split("-");
			if (version != null && version.length == 2) {
				conn.setVersion(version[1]);
			} else {
				LogWrapper.e("Unknown operating system.");
				conn.setVersion("unknown");
			}

			rdpDao.save(conn);
		} catch (Exception e) {
			LogWrapper.e(
					"(autodiscovery) Failed to save automatic rdp connection.",
					e);
			result = false;
		}
		return result;
	}

	private synchronized boolean addVncConnection(String uri,
			String[] presenceInfo) {
		boolean result = true;
		boolean foundObject = false;
		try {
			VncDaoMemoryImpl vncDao = VncDaoFactory
					.getMemoryDao(serviceContext);
			VncConnection conn = vncDao.getByMAC(presenceInfo[MAC]);
			if (conn != null) {
				foundObject = true;
			}
			if (!foundObject) {
				conn = vncDao.newImpl();
				conn.setPassword("");
			} else {
				LogWrapper.v("(vnc) updating " + conn.getName());
			}

			conn.setMACAddress(presenceInfo[MAC]);
			conn.setHost(uri);
			conn.setPort(presenceInfo[VNC_PORT]);
			conn.setName(presenceInfo[NAME]);
			conn.setStatus(presenceInfo[STATUS]);
			// OS is 1 when the field contains "mac" anywhere and 0 otherwise, the same rule put()
			// uses.
			conn.setOs(presenceInfo.length > OS && presenceInfo[OS].contains("mac") ? 1 : 0);
			
			String[] version = (presenceInfo.length <= OS) ? new String[]{} : presenceInfo[OS].split("-");
			if (version != null && version.length == 2) {
				conn.setVersion(version[1]);
			} else {
				LogWrapper.w("Unknown operating system!");
				conn.setVersion("unknown");
			}
	
			// and finally create and save
			vncDao.save(conn);
		} catch (Exception e) {
			LogWrapper
					.e("(autodiscovery) Failed to save automatic vnc connection.",
							e);
			result = false;
		}
		return result;
	}

	/**
	 * Returns a new list of uids that are connected and whose companion needs an upgrade for its
	 * OS and version.
	 */
	public List<String> getUnsupportedDevices() {
		synchronized(this) {
			ArrayList<String> dated = new ArrayList<String>(); 
			for (Iterator<String> i = table.keySet().iterator(); i.hasNext();) {
				final String uid = i.next();
				final AutoConnection c = table.get(uid);
				if (c.isConnected && Utils.companionNeedsUpgrade(c.OS, c.companionVersion)) {
					dated.add(uid);
				}
			}
			return dated;
		}
	}
	
	public List<String> getUnsupportedDeviceNames() {
		List<String> names = new ArrayList<String>();
		synchronized(this) {
			for (Iterator<String> i = table.keySet().iterator(); i.hasNext();) {
				final String uid = i.next();
				final AutoConnection c = table.get(uid);
				if (c.isConnected && Utils.companionNeedsUpgrade(c.OS, c.companionVersion)) {
					names.add(c.name);
				}
			}
			return names;
		}
	}

	/**
	 * Takes the operation lock, then this monitor. "local" returns the my_device string. An
	 * unknown or null uid ends in the caught NullPointerException and returns null.
	 */
	public String getConnectionName(String uid) {
		operation.lock(); // get lock, (presence updates)
		try {
			if (uid.equals("local")) {
				return serviceContext.getResources().getString(R.string.my_device);					
			} else {
				synchronized (this) {
					return table.get(uid).name;
				}
			}
		} catch (NullPointerException e) {
			LogWrapper.e("Unable to get name for uid " + uid);
			return null;
		} finally {
			operation.unlock(); // free lock
		}
	}

	public synchronized void dumpLookupMap() {
		LogWrapper.v("--------- Key-Map Table (Begin) ---------");
		for (Iterator<String> it = this.keySet().iterator(); it.hasNext();) {
			String val = it.next();
			LogWrapper.v("Presence Table [" + val + ", " + get(val) + "]");
		}
		LogWrapper.v("--------- Key-Map Table (End) -----------");
	}

	public void dumpPresenceTable() {
		synchronized (this) {
			LogWrapper.v("--------- PresenceTable Dump (Begin) ---------");
			for (Iterator<String> i = table.keySet().iterator(); i.hasNext();) {
				final String uid = i.next();
				LogWrapper.v("Presence Table [" + uid + " -> "
						+ table.get(uid).toString() + "]");
			}
			LogWrapper.v("--------- PresenceTable Dump (End) -----------");
		}
	}

	// just convert the presenceInfo to a string
	private String getString(String[] info) {
		// Every field is followed by a comma: {"a", "b"} gives "a,b,".
		String val = new String();
		for (String s : info) {
			val += s;
			val += ",";
		}
		return val;
	}
}
