package com.welletro.filebrowserfull.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welletro.filebrowserfull.Connection;
import com.welletro.filebrowserfull.DatabaseManager;
import com.welletro.filebrowserfull.connectionlist.SortedConnectionTable;
import com.welletro.filebrowserfull.utils.AppUtils;

/**
 * Provides methods for validating that a database has been correctly updated to support the current version of a table.
 * Derived classes should not attempt to validate the include versions before using the methods provided by this class,
 * as it will be done by default.
 * 
 * Derived classes must implement the following methods:
 * 
 * 		{@link com.welletro.filebrowserfull.helper.DatabaseValidatingDao.getSchemaVersion getSchemaVersion} - Returns the int
 * 		version of the current schema.
 * 
 * 		{@link com.welletro.filebrowserfull.helper.DatabaseValidatingDao.updateSchema updateSchema} - Updates the schema of the database
 * 		based on the current schema version.
 * 
 * 		{@link com.welletro.filebrowserfull.helper.DatabaseValidatingDao.getModuleName getModuleName} - Returns the module name of the
 * 		of the module, typically this will describe the table which it represents.
 * 
 * 		{@link com.welletro.filebrowserfull.helper.DatabaseValidatingDao.getDatabaseManager getDatabaseManager} - Returns a database manager
 * 		which can be used to interact with the database.
 *
 */
public abstract class DatabaseValidatingDao
{
	/**
	 * Shared by every module. Keys are stored as moduleName + "_" + key so that modules do not
	 * collide.
	 */
	public static final String TABLE_KEYVALUE_PAIRS = "key_value_pairs";
	public static final String TABLE_MODULE_VERSIONS = "module_versions";
	
	public static final String CHECK_KEYVALUE_TABLE_EXISTS = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + TABLE_KEYVALUE_PAIRS + "'";
	public static final String CHECK_VERSION_TABLE_EXISTS = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + TABLE_MODULE_VERSIONS + "'";
	
	public static final String CREATE_KEYVALUE_TABLE = "CREATE TABLE " + TABLE_KEYVALUE_PAIRS + " (id integer primary key autoincrement, key_name text, key_value text)";
	public static final String CREATE_VERSION_TABLE = "CREATE TABLE " + TABLE_MODULE_VERSIONS + " (id integer primary key autoincrement, module_name text, module_version integer)";
	
	/**
	 * These flags are per instance. Once schemaValidated is true, openAndValidate skips every
	 * check and returns getDB() even if the database has since closed.
	 */
	private boolean keyValueTableValidated = false;
	private boolean versionTableValidated = false;
	
	private boolean schemaValidated = false;
	
	public void close()
	{
		// No-op by default; derived classes may override.
	}
	
	// Classes derived must implement the following.
	
	/**
	 * Return the current schema version for this part of the database.
	 * @return
	 */
	public abstract int getSchemaVersion();
	/**
	 * Update the schema of the database given its current version, which will always be lower than the
	 * value returned by {@link com.welletro.filebrowserfull.helper.DatabaseValidatingDao.getSchemaVersion getSchemaVersion}
	 * when this method is called.
	 * @param db
	 * @param currentSchemaVersion
	 */
	public abstract void updateSchema(SQLiteDatabase db, int currentSchemaVersion);
	/**
	 * Return the current module name of this dao.
	 * @return
	 */
	public abstract String getModuleName();
	/**
	 * Return the current database manager for this part of the database.
	 * @return
	 */
	public abstract DatabaseManager getDatabaseManager();
	
	public void closeOnFinish()
	{
		if (getDatabaseManager().getDB() != null)
		{
			getDatabaseManager().getDB().close();
		}
	}
	
	
	/**
	 * Get the value associated to the unique key provided.
	 * @param key
	 * @return Will return null if the key provided does not have a value or if an error occurs.
	 */
	public String getKeyValue(String key)
	{
		// A key "foo" in module "emailtoconnection" is stored as "emailtoconnection_foo".
		String val = null;
		SQLiteDatabase db = openAndValidate();
		if (db == null)
		{
			LogWrapper.e("Get key value failed, returning 'null' for key : " + key);
		}
		else
		{
			String[] whereArgs = {getModuleName() + "_" + key};
			Cursor c = db.query(TABLE_KEYVALUE_PAIRS, null, "key_name=?", whereArgs, null, null, null);
			
			if (c.moveToFirst())
			{
				// Column 2 is key_value in the (id, key_name, key_value) layout of
				// CREATE_KEYVALUE_TABLE. Only the first matching row is read.
				val = c.getString(2);
			}
			c.close();
			close();
		}
		return val;
	}
	/**
	 * Set a key value pair, setting a key with a null value is the same as removing that key.
	 * @param key
	 * @param value
	 */
	public void setKeyValue(String key, String value)
	{
		SQLiteDatabase db = openAndValidate();
		if (db == null)
		{
			LogWrapper.e("Set key value { " + key + " : " + value + " } failed, database was null.");
		}
		else
		{	
			ContentValues values = new ContentValues();
			values.put("key_name", getModuleName() + "_" + key);
			if (value == null)
				values.putNull("key_value");
			else
				values.put("key_value", value);
			
			String[] whereArgs = {getModuleName() + "_" + key};
			Cursor c = db.query(TABLE_KEYVALUE_PAIRS, null, "key_name=?", whereArgs, null, null, null);
			
			if (c.moveToFirst())
			{
				db.update(TABLE_KEYVALUE_PAIRS, values, "key_name=?", whereArgs);
			}
			else
			{
				if (db.insert(TABLE_KEYVALUE_PAIRS, null, values) == -1)
				{
					LogWrapper.e("Failed to insert values '" + values.toString() + "' into " + TABLE_KEYVALUE_PAIRS + " table.");
				}
			}
			c.close();
			close();
		}
	}
	
	/**
	 * The order matters. The version table must exist before the module version is looked up, and
	 * the module version is recorded only after updateSchema returns.
	 */
	public synchronized SQLiteDatabase openAndValidate()
	{
		SQLiteDatabase retVal = null;
		DatabaseManager mgr = getDatabaseManager();
		if (schemaValidated)
		{
			retVal = mgr.getDB();
		}
		else if (mgr.getDB() != null && mgr.getDB().isOpen())
		{
			if (!versionTableValidated)
			{
				Cursor d = mgr.getDB().rawQuery(CHECK_VERSION_TABLE_EXISTS, null);
				// A count of zero means sqlite_master has no table with that name, so it is
				// created.
				if (d.getCount() == 0)
				{
					try
					{
						mgr.getDB().execSQL(CREATE_VERSION_TABLE);
						versionTableValidated = true;
					}
					catch (Exception e)
					{
						LogWrapper.e("Failed to create version table with error: " + e.getMessage());
						LogWrapper.exception(e);
						versionTableValidated = false;
					}
				}
				else
					versionTableValidated = true;
				d.close();
			}
			
			if (!keyValueTableValidated)
			{
				Cursor d = mgr.getDB().rawQuery(CHECK_KEYVALUE_TABLE_EXISTS, null);
				if (d.getCount() == 0)
				{
					try
					{
						mgr.getDB().execSQL(CREATE_KEYVALUE_TABLE);
						keyValueTableValidated = true;
					}
					catch (Exception e)
					{
						LogWrapper.e("Failed to create key_value_pair table with error: " + e.getMessage());
						LogWrapper.exception(e);
						keyValueTableValidated = false;
					}
				}
				else
					keyValueTableValidated = true;
				d.close();
			}

			int currentVersion = 0;
			ContentValues values = new ContentValues();
			String[] whereArgs = {getModuleName()};
			Cursor c = mgr.getDB().query(TABLE_MODULE_VERSIONS, null, "module_name=?", whereArgs, null, null, null);
			if (c.moveToFirst())
				currentVersion = c.getInt(2);
			c.close();
			
			// If updateSchema throws, no version is recorded and schemaValidated stays false, so
			// the next call tries again from the same version.
			if (currentVersion < getSchemaVersion())
			{
				updateSchema(mgr.getDB(), currentVersion);
				// If we get to here, the version was upgraded without an exception, now we need to update the version.
				
				values = new ContentValues();
				values.put("module_version", getSchemaVersion());
				// Version 0 means no row exists, so a row is inserted; otherwise the existing row
				// is updated. For example, stored 1 and schema 2 runs updateSchema(db, 1) and then
				// writes 2.
				if (currentVersion == 0)
				{
					values.put("module_name", getModuleName());
					mgr.getDB().insert(TABLE_MODULE_VERSIONS, null, values);
				}
				else
				{
					mgr.getDB().update(TABLE_MODULE_VERSIONS, values, "module_name=?", whereArgs);
				}
			}
			
			// This is set even when no upgrade was needed.
			schemaValidated = true;
			retVal = mgr.getDB();
		}
		else
		{
			// This branch is reached when the manager has no database or it is closed, and the
			// method then returns null.
			LogWrapper.e("Failed to open and validate database! Returning null instance.");
		}
		
		return retVal;
	}
	
	/**
	 * Places a new connection at the end of the list. Automatic connections go after existing
	 * automatic ones, and manual ones after automatic plus manual. For example, with 3 automatic
	 * and 2 manual, a new automatic connection gets 3 and a new manual one gets 5.
	 */
	protected int getNewSortId(Context context, boolean isAutomatic)
	{
		LogWrapper.i("Getting sorted id for " + (isAutomatic ? "automatic" : "manual") + " connection");

		int sortId = 0;
		if (AppUtils.isPocketCloudProduct()) {
			sortId = ConnectionManager.getAutomaticConnections(context).size();
		} else {
			sortId = ConnectionManager.getAutomaticConnectionsWithLocalDevice(context, null).size();
		}
		if( !isAutomatic )
			sortId += ConnectionManager.getManualConnections(context).size();
		return sortId;
	}
	
	/**
	 * Matches on connection_id, type and is_automatic stored as "1" or "0". Returns defaultValue
	 * when no row matches or any exception occurs.
	 */
	public static int findSortId(Context context, Connection connection, int defaultValue) 
	{
		int sortId = defaultValue;

		String where = "connection_id=? AND type=? AND is_automatic=?";
		String[] args = new String[]{String.valueOf(connection.getId()), connection.getType(), connection.isAutomatic() ? "1" : "0"};

		try
		{

			DatabaseManager mgr = DatabaseManager.getInstance();
			Cursor c = mgr.getDB().query("sorted_connections", null, where, args, null, null, null);
			if (c.moveToFirst())
			{
				sortId = c.getInt(SortedConnectionTable.Columns.SORTED_ID.index);
			}
			c.close();
		}
		catch (Exception e)
		{
			LogWrapper.e("Failed to find sort id for connection: " + connection.toString());
		}

		return sortId;
	}
	
	/**
	 * Does nothing for the PocketCloud product. Otherwise it deletes automatic rows with this mac
	 * from both tables, then the automatic sorted entries for cid under both "rdp" and "vnc".
	 */
	public void deleteAllByMac(long cid, String mac) 
	{
		if(AppUtils.isPocketCloudProduct())
			return ;
		
		String id = String.valueOf(cid);
		String rdp = "rdp";
		String vnc = "vnc";
		SQLiteDatabase db = openAndValidate();
		if (db != null)
		{
			String[] args = { mac};
			db.delete("automatic_vnc_connections", "mac=?", args);
			db.delete("automatic_rdp_connections", "mac=?", args);
			
			String where = "connection_id=? AND type=? AND is_automatic='1'";
			String where2 = "connection_id=? AND type=? AND is_automatic='1'";
			String[] args1 = { id, rdp};
			String[] args2 = { id, vnc};
			db.delete("sorted_connections", where, args1);
			db.delete("sorted_connections", where2, args2);
		}	
	}
}
