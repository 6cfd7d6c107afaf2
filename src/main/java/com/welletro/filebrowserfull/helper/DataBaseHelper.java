/*
 * Static helpers over the in-memory RDP and VNC connection stores and the shared key-value store:
 * they clear stored credentials, list hosts, delete discovered connections and mark every
 * connection offline. The helpers that change data run inside one shared lock, while getAllUris
 * reads without it.
 */
package com.welletro.filebrowserfull.helper;

import android.content.Context;

import com.welletro.filebrowserfull.rdp.RdpConnection;
import com.welletro.filebrowserfull.rdp.data.RdpDaoFactory;
import com.welletro.filebrowserfull.rdp.data.memory.RdpDaoMemoryImpl;
import com.welletro.filebrowserfull.vnc.VncConnection;
import com.welletro.filebrowserfull.vnc.data.VncDaoFactory;
import com.welletro.filebrowserfull.vnc.data.memory.VncDaoMemoryImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBaseHelper {
	
	static Object lock = new Object();

	/**
	 * Writes null to both credential keys inside a single locked block.
	 */
	public static void clearCredentials(Context con) {
		synchronized (lock) 
		{
			CommonDb.setKeyValueString(con, "Google Username", null);
			CommonDb.setKeyValueString(con, "Google Password", null);
		}
	}
	
	
	/**
	 * Adds VNC hosts first, then RDP addresses, and keeps duplicates. Each store is read in its
	 * own try, so a failure in one still returns the other's entries, and a failure in both
	 * returns an empty list.
	 */
	public static List<String> getAllUris(Context context) {
		List<String> uris = new ArrayList<String>();
		
		try {
			VncDaoMemoryImpl vncDao = VncDaoFactory.getMemoryDao(context);
			List<VncConnection> allvnc = vncDao.getAll();
			for (VncConnection con:allvnc) {
				uris.add(con.getHost());
			}
		}catch (Exception e) {
			LogWrapper.e("Error on getting VNC memort daos in");
		}

		try {
			RdpDaoMemoryImpl rdpDao = RdpDaoFactory.getMemoryDao(context);
			List<RdpConnection> allrdp = rdpDao.getAll();
			for (RdpConnection con:allrdp) {
				uris.add(con.getAddress());
			}
		}catch (Exception e) {
			LogWrapper.e("Error on getting VNC memort daos in");
		}

		return uris;
	}
	
	/**
	 * Both deletes share one try, so if the RDP delete throws, the VNC store is left as it was.
	 */
	public static void clearAllAutoDicoveryConnections(Context con) {
		synchronized (lock) 
		{
			try 
			{
				RdpDaoMemoryImpl rdpDao = RdpDaoFactory.getMemoryDao(con);
				rdpDao.deleteAll();
				VncDaoMemoryImpl vncDao = VncDaoFactory.getMemoryDao(con);
				vncDao.deleteAll();
			} 
			catch (Exception e) 
			{
				LogWrapper.e("Unable to delete auto discovered connections.", e);
			}
		}
	}
	
	/**
	 * Each connection is saved back after its status changes. An exception in the RDP loop also
	 * skips the VNC loop, and only its message is logged.
	 */
	public static void setOfflineAllComputers(Context con) {
		synchronized (lock) 
		{
			try 
			{
				RdpDaoMemoryImpl rdpDao = RdpDaoFactory.getMemoryDao(con);
				for(RdpConnection con_rdp : rdpDao.getAll())
				{
					con_rdp.setStatus("offline");
					rdpDao.save(con_rdp);
				}
				
				VncDaoMemoryImpl vncDao = VncDaoFactory.getMemoryDao(con);
				for(VncConnection con_vnc : vncDao.getAll())
				{
					con_vnc.setStatus("offline");
					vncDao.save(con_vnc);
				}
			} 
			catch (Exception e) 
			{
				LogWrapper.e(e.getMessage());
			}
		}
	}
}
