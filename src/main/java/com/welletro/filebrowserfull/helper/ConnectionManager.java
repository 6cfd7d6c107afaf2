/*
 * Acts as a static registry that sends connection operations to a per-type handler keyed by "rdp",
 * "view" and "vnc", and merges their results into sorted lists. The list builders gather each
 * handler's connections and order them by sort id, falling back to creation date when either sort
 * id is null. For the file-browser product a local-device entry is added to the automatic lists,
 * and stripSameConnection drops a VNC entry that shares a MAC with an RDP entry. Icons are cached
 * per OS/status tag through soft references, one ViewConnection can be parked in a static field,
 * and saveSortedList writes list positions back to the sorted_connections table.
 */
package com.welletro.filebrowserfull.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welletro.filebrowserfull.Connection;
import com.welletro.filebrowserfull.DatabaseManager;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.adapters.ConnectionListAdapter;
import com.welletro.filebrowserfull.connectionlist.SortedConnectionTable;
import com.welletro.filebrowserfull.filebrowser.utils.PhoneConnectionListAdapter;
import com.welletro.filebrowserfull.helper.connectionTypes.RdpConnectionType;
import com.welletro.filebrowserfull.helper.connectionTypes.ViewConnectionType;
import com.welletro.filebrowserfull.helper.connectionTypes.VncConnectionType;
import com.welletro.filebrowserfull.rdp.RdpConnection;
import com.welletro.filebrowserfull.rdp.RdpConnectionListAdapter;
import com.welletro.filebrowserfull.rdp.data.RdpDaoFactory;
import com.welletro.filebrowserfull.rdp.data.memory.RdpDaoMemoryImpl;
import com.welletro.filebrowserfull.stats.Counters;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.utils.StringUtils;
import com.welletro.filebrowserfull.view.ViewConnection;
import com.welletro.filebrowserfull.vnc.VncConnection;
import com.welletro.filebrowserfull.vnc.VncConnectionListAdapter;
import com.welletro.filebrowserfull.vnc.data.VncDaoFactory;
import com.welletro.filebrowserfull.vnc.data.memory.VncDaoMemoryImpl;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectionManager {	
	/**
	 * Single ViewConnection shared by all callers, set by cacheViewConnection and read back by
	 * getCachedViewConnection.
	 */
	private static ViewConnection cached = null;
	/**
	 * Filled in the static block; every lookup by type string goes through it, so a type string
	 * that was not registered yields null and the call on it fails.
	 */
	private static Map<String, ConnectionType> connectionTypes = new HashMap<String, ConnectionType>();
	/**
	 * Icon cache keyed by the tag constants below, or by -1; soft references let bitmaps be
	 * reclaimed under memory pressure, which hasCachedBitmap checks for.
	 */
	private static Map<Integer, SoftReference<Bitmap>> cache = new HashMap<Integer, SoftReference<Bitmap>>();
	
	/**
	 * Tag values used as icon cache keys, so one bitmap is kept per OS/status pair rather than per
	 * connection.
	 */
	private static final int MY_DEVICE = 0;
	private static final int MAC_OFFLINE = 1;
	private static final int MAC_ONLINE = 2;
	private static final int WIN_OFFLINE = 3;
	private static final int WIN_ONLINE = 4;
	
	static {
		connectionTypes.put("rdp", new RdpConnectionType());
		connectionTypes.put("view", new ViewConnectionType());
		connectionTypes.put("vnc", new VncConnectionType());
        }
	 /**
	  * Marks the in-memory connection with this MAC as offline, checking the RDP memory DAO first
	  * and the VNC one only when RDP has no match. Any exception is swallowed, so a failed lookup
	  * leaves everything unchanged.
	  */
	 public static void SetAutoDescoveredConnectionOfflineByMac(Context con, String mac){
		    try {
		        RdpDaoMemoryImpl rdpdMemory = RdpDaoFactory.getMemoryDao(con);
		        RdpConnection rdpConn = rdpdMemory.getByMAC(mac);
		        if (rdpConn != null) {
		        	rdpConn.setStatus("offline");
		        	rdpdMemory.save(rdpConn);
		        }
		        
		        else
		        {
		        	VncDaoMemoryImpl vncdMemory = VncDaoFactory.getMemoryDao(con);
			        VncConnection vncConn = vncdMemory.getByMAC(mac);
			        if (vncConn != null) {
			        	LogWrapper.e("foundObject : " + vncConn.getVersion());
			        	vncConn.setStatus("offline");
			        	vncdMemory.save(vncConn);
			        }
		        }
		        
		    } catch (Exception e) {

		    }
	 }
	 
	 public static Set<String> getConnectionTypes() {
		 return connectionTypes.keySet();
	 }
	 
	 /**
	  * Chooses a tag from OS and status: OS 0 maps to the WIN tags, 1 to the MAC tags and 3 to
	  * MY_DEVICE. Any other OS, or a status other than "offline" or "online", leaves the tag at
	  * -1, so all such connections share one cache slot. Example: OS 1 with status "online" gives
	  * tag 2, and once loaded that bitmap is returned for every later online connection with OS 1.
	  */
	 public static Bitmap getIcon(Context context, Connection connection) {
		 Bitmap iconId = null;
		 int tag = -1;
		
		 switch(connection.getOS()){
		 	case 0 :
		 		if("offline".equals(connection.getStatus()))
		 		{
		 			tag = WIN_OFFLINE;
		 		}
		 		else if("online".equals(connection.getStatus()))
		 		{
		 			tag = WIN_ONLINE;
		 		}
		 		break;
		 	case 1 : 
		 		if("offline".equals(connection.getStatus()))
		 		{
		 			tag = MAC_OFFLINE;
		 		}
		 		else if("online".equals(connection.getStatus()))
		 		{
		 			tag = MAC_ONLINE;
		 		}
		 		break;
		 	case 3:
		 		tag = MY_DEVICE;
		 		break;
		 	default: LogWrapper.w("No cached icon, re-loading!");     
		} 
		
	    
        // On a miss the bitmap is built fresh, from the phone drawable for OS 3 or from the type
        // handler otherwise, and the result replaces whatever was stored under the tag.
        if (hasCachedBitmap(tag)) {
        	iconId = cache.get(tag).get();
        } else {        	
        	if(connection.getOS() == 3)
        	{
        		iconId = BitmapFactory.decodeResource(context.getResources(), R.drawable.fb_phone);
        	}
        	else
        	{
        		iconId = connectionTypes.get(connection.getType()).getIcon(context, connection);
        	}
        	
            cache.put(tag, new SoftReference<Bitmap>(iconId));
        }
        
        return iconId;    
    }
	 
	 private static boolean hasCachedBitmap(int tag) {
        // Needs the key, a non-null reference and an uncleared referent; the last check catches a
        // bitmap reclaimed after it was cached.
        return cache.containsKey(tag) && cache.get(tag) != null && cache.get(tag).get() != null;
    }
	 
	 /**
	  * This and the two methods below delegate to the handler registered for type; connect and
	  * edit also pass whether the connection is automatic.
	  */
	 public static String getConnectActivityName(String type, boolean isAutomatic) {
	    return connectionTypes.get(type).getConnectActivityName(isAutomatic);
	 }
	 
	 public static String getCreateActivityName(String type) {
	    return connectionTypes.get(type).getCreateActivityName();
	 }
	 
	 public static String getEditActivityName(String type, boolean isAutomatic) {
	     return connectionTypes.get(type).getEditActivityName(isAutomatic);
	 }
	 
	 public static void cacheViewConnection(ViewConnection conn) {
	     cached = conn;
	 }
	 
	 public static ViewConnection getCachedViewConnection() {
	     return cached;
	 }
	 
	 /**
	  * Each handler is cleared on its own; a failure in one is logged and the loop moves on to the
	  * next.
	  */
	 public static void deleteAllConnections(Context context) {
		for (String type : ConnectionManager.getConnectionTypes()) {
			try {
				connectionTypes.get(type).deleteAllConnections(context);
			} catch (Exception e) { 
			    LogWrapper.i("Deleting all connection types.", e);
			}
		}		
	 }
	 
	 /**
	  * The counter name is the type plus ".connections.delete", e.g. "rdp.connections.delete"; it
	  * is incremented before the delete, so a handler that throws is still counted.
	  */
	 public static void deleteConnection(Context context, Connection connection) throws Exception {
		   Counters.increment(connection.getType() + ".connections.delete");
		   connectionTypes.get(connection.getType()).deleteConnection(context, connection);
	 }
	 
    /**
     * Rebuilds and re-sorts the full list on every call, so index refers to the merged order
     * produced by getConnections.
     */
    public static Connection getConnection(Context context, int index) {
        return getConnections(context).get(index);
    }
    
	/**
	 * Counts the entries whose isAutomatic is false across all registered types.
	 */
	public static int getCountManual(Context context) {
		int numManual = 0;
		for (Connection connection : getConnections(context)) {
		    numManual += (connection.isAutomatic()) ? 0 : 1;
		}
		return numManual;
	}	
	
	/**
	 * Looks only at the first index entries and stops at the first automatic one. Example: with
	 * manual, automatic, manual and index 2, position 1 is automatic and true is returned; with
	 * index 1 the loop ends first and false is returned.
	 */
	public static boolean hasAutomaticBefore(Context context, int index) {
		boolean hasAutomatic = false;
		int currentIndex = 0;
		for (Connection connection : getConnections(context)) {
			if (currentIndex >= index) {
				break;
			}
			hasAutomatic = connection.isAutomatic();
			if (hasAutomatic == true) {
				break;
			}
			++currentIndex;
		}
		return hasAutomatic;
	}
	
	/**
	 * Builds the sorted automatic list plus the local-device entry, then returns the first entry
	 * whose MAC equals mac; returns null when nothing matches or anything throws.
	 */
	public static Connection getAutomaticConnectionForMac(Context context, String mac) {
        List<Connection> connections = new ArrayList<Connection>();
        try {
            for (String type : ConnectionManager.getConnectionTypes()) {
                connections.addAll(connectionTypes.get(type).getAllAutomaticConnections(context));
            }
			if(AppUtils.isFileBrowserProduct())
			{
				Connection fbConnection = new PhoneConnectionListAdapter();
				// The local device's sort id comes from the database so it sorts among the stored
				// connections.
				int sortId = DatabaseValidatingDao.findSortId(context, fbConnection, 1);
				((PhoneConnectionListAdapter)fbConnection).setSortId(sortId);
				connections.add(fbConnection);
			}
            Collections.sort(connections, new Comparator<Connection>() {
                public int compare(Connection object1, Connection object2) {
                    // Sort ids decide only when both are non-null; in any other pair the creation
                    // dates decide.
                    return ((object1.getSortId()!=null) && (object2.getSortId()!=null))?object1.getSortId().compareTo(object2.getSortId()):object1.getCreationDate().compareTo(object2.getCreationDate());
                }
            });
            Iterator<Connection> conns = connections.iterator();
            Connection c = null;
            while (conns.hasNext()) {
                c = conns.next();
                // A null mac simply never matches here, while an entry with a null MAC throws and
                // ends in the catch below.
                if (c.getMACAddress().equals(mac))
                    return c;
            }
        } catch (Exception e) {
            LogWrapper.e("Failed to create merged automatic connection list.", e);
        }
        return null;
    }
	
	/**
	 * Merges automatic connections from every handler and sorts them; after a failure, whatever
	 * was gathered so far is returned.
	 */
	public static List<Connection> getAutomaticConnections(Context context) {
        List<Connection> connections = new ArrayList<Connection>();
        try {
            for (String type : ConnectionManager.getConnectionTypes()) {
                connections.addAll(connectionTypes.get(type).getAllAutomaticConnections(context));
            }
            Collections.sort(connections, new Comparator<Connection>() {
                public int compare(Connection object1, Connection object2) {
                    return ((object1.getSortId()!=null) && (object2.getSortId()!=null))?object1.getSortId().compareTo(object2.getSortId()):object1.getCreationDate().compareTo(object2.getCreationDate());
                }
            });
        } catch (Exception e) {
            LogWrapper.e("Failed to create merged automatic connection list.", e);
        }
        return connections;
    }
	
	/**
	 * Returns the sorted automatic list, cut down to the single connection whose address equals
	 * uri when one exists, with the local-device entry inserted for the file-browser product.
	 */
	public static List<Connection> getAutomaticConnectionsWithLocalDevice(Context context,  String uri) {
        List<Connection> connections = new ArrayList<Connection>();
        try {
           	connections = getAutomaticConnections(context);
            Connection con = null;
            //如果给定了 uri，只保留地址与之匹配的那一个连接。
            if (uri!=null)
            {
            	for (Connection connection : connections) {
				    if (StringUtils.isNotEmptyOrNull(connection.getAddress())&&connection.getAddress().equals(uri)) {
				        con = connection;
				        break;
				    }
				}            	
            }
            // When uri is null or matches nothing, the full list is kept.
            if (con!=null)
            {
        	    connections.clear();
        	    connections.add(con);
            }
    		if(AppUtils.isFileBrowserProduct())
    		{
    			Connection fbConnection = new PhoneConnectionListAdapter();
    			int sortId = DatabaseValidatingDao.findSortId(context, fbConnection, 1);
    			((PhoneConnectionListAdapter)fbConnection).setSortId(sortId);
    			String name = context.getResources().getString(R.string.my_device);
    			((PhoneConnectionListAdapter)fbConnection).setName(name);
                // Sort ids are 1-based positions (saveSortedList writes i+1), so sortId-1 is the
                // target index. Example: sortId 3 with 5 entries inserts at index 2; sortId 7 with
                // 5 entries appends.
                if (connections.size() == 0){
                    connections.add(fbConnection);
                }
                else if(sortId-1>=connections.size()) {
                   	connections.add(fbConnection);
                }
                else{
                   	connections.add(sortId-1,fbConnection);
                }
    		}
        } catch (Exception e) {
            LogWrapper.e("Failed to get automatic connections with uir.", e);
        }
        return connections;
    }

    /**
     * True only for an rdp/vnc pair sharing a MAC, so the argument order matters.
     */
    private static boolean isDuplicate(final Connection rdpCon, final Connection vncCon) {
        return (rdpCon.getMACAddress().equals(vncCon.getMACAddress()) &&
                rdpCon.getType().equals("rdp") &&
                vncCon.getType().equals("vnc"));
    }
    
    /**
     * Collects MACs of online entries among the first N deduplicated connections, N being the
     * app's connection limit; a negative limit or a shorter list means every entry is checked.
     */
    public static List<String> getAllOnlineMacs(Context context) {
        List<String> onlineList = new ArrayList<String>();
        final List<Connection> connections = stripSameConnection(context, null);

        int size = AppUtils.getConnectionLimit();
        if (size < 0 || connections.size() < AppUtils.getConnectionLimit()) {
            size = connections.size();
        }

        for (int i = 0; i < size; i++) {
            if (connections.get(i).getStatus().equals("online")) {
                onlineList.add(connections.get(i).getMACAddress());
            }
        }
        return onlineList;
    }
    
    /**
     * For each RDP entry, removes the first entry in the copy that is a VNC connection with the
     * same MAC. The original list is iterated while only the copy is edited, which avoids
     * modifying the list being looped over.
     */
    public static synchronized List<Connection> stripSameConnection(Context context,  String uri) {
        final List<Connection> connections = getAutomaticConnectionsWithLocalDevice(context, uri);
        List<Connection> temp = new ArrayList<Connection>();
        temp.addAll(connections);

        for (final Connection c : connections) {
            if (c.getType().equals("rdp")) {
                for (int i = 0; i < temp.size(); i++) {
                    if (isDuplicate(c, temp.get(i))) {
                        temp.remove(i);
                        break;
                    }
                }
            }
        }
        return temp;
    }
    
	/**
	 * Same merge and sort as the automatic list, using each handler's manual connections.
	 */
	public static List<Connection> getManualConnections(Context context) {
		List<Connection> connections = new ArrayList<Connection>();
		try {
			for (String type : ConnectionManager.getConnectionTypes()) {
				connections.addAll(connectionTypes.get(type).getAllManualConnections(context));
			}
			Collections.sort(connections, new Comparator<Connection>(){
				public int compare(Connection object1, Connection object2) {
				    return ((object1.getSortId()!=null) && (object2.getSortId()!=null))?object1.getSortId().compareTo(object2.getSortId()):object1.getCreationDate().compareTo(object2.getCreationDate());
				}
			});
		} catch (Exception e) { 
		    LogWrapper.e("Failed to create merged manual connection list.", e);
		}
		return connections;
	}
	
	/**
	 * Merged list of every connection, which getConnection, getCountManual and hasAutomaticBefore
	 * index into.
	 */
	public static List<Connection> getConnections(Context context) {
		List<Connection> connections = new ArrayList<Connection>();
		try {
			for (String type : ConnectionManager.getConnectionTypes()) {
				connections.addAll(connectionTypes.get(type).getAllConnections(context));
			}
			Collections.sort(connections, new Comparator<Connection>(){
				public int compare(Connection object1, Connection object2) {
				    return ((object1.getSortId()!=null) && (object2.getSortId()!=null))?object1.getSortId().compareTo(object2.getSortId()):object1.getCreationDate().compareTo(object2.getCreationDate());
				}
			});
		} catch (Exception e) { 
		    LogWrapper.e("Failed to get all connections.", e);
		}
		return connections;
	}
	
	/**
	 * Stores the adapter order so that item i gets sorted id i+1, updating the row matched by
	 * connection id, type and automatic flag ("1" or "0"). Nothing happens when the list or the
	 * database is null.
	 */
	public static void saveSortedList(ConnectionListAdapter list)
	{
		if( list != null)
		{
			try {
				SQLiteDatabase sqLdb = DatabaseManager.getInstance().getDB();
				if(sqLdb != null)
				{	
					for(int i=0; i < list.getCount(); i++)
					{
                        ContentValues cv = new ContentValues();
                        cv.put(SortedConnectionTable.Columns.SORTED_ID.name,i+1);
                        int rows = sqLdb.update("sorted_connections", cv, "connection_id=? AND type=? AND is_automatic=?", new String[]{String.valueOf(list.getItem(i).getId()), list.getItem(i).getType(), list.getItem(i).isAutomatic()?"1":"0"});
						// No existing row for this connection: insert one.
						if (rows == 0) {
							// The key columns go into the same ContentValues that already holds
							// the sorted id, so the inserted row carries all four.
							cv.put(SortedConnectionTable.Columns.CONNECTION_ID.name,list.getItem(i).getId());
							cv.put(SortedConnectionTable.Columns.TYPE.name,list.getItem(i).getType());
							cv.put(SortedConnectionTable.Columns.IS_AUTOMATIC.name,list.getItem(i).isAutomatic());
							sqLdb.insert("sorted_connections", null, cv);
						}
					}
				}
			} catch (Exception e){
					LogWrapper.e("Failed to save sorted list.", e);
				}
		}
	}
	/**
	 * An RDP connection with this MAC is preferred; otherwise the VNC lookup result is wrapped.
	 */
	public static Connection getPreferredConnection(Context context, String deviceMac){
		Connection preferredCon = null;
		try {
            RdpConnection rdpConnection = RdpDaoFactory.getMemoryDao(context).getByMAC(deviceMac);
            VncConnection vncConnection = VncDaoFactory.getMemoryDao(context).getByMAC(deviceMac);
            preferredCon = (rdpConnection != null) ? new RdpConnectionListAdapter(rdpConnection) : new VncConnectionListAdapter(vncConnection);
		} catch (Exception e) { 
		    LogWrapper.e("Failed to get connection.", e);
		}
		return preferredCon;
	}

}
