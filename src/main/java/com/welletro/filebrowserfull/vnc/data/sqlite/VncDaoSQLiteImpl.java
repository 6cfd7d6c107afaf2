package com.welletro.filebrowserfull.vnc.data.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.welletro.filebrowserfull.DatabaseManager;
import com.welletro.filebrowserfull.connectionlist.SortedConnectionTable;
import com.welletro.filebrowserfull.helper.DatabaseValidatingDao;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.secure.Crypto;
import com.welletro.filebrowserfull.vnc.VncConnection;
import com.welletro.filebrowserfull.vnc.VncTable;
import com.welletro.filebrowserfull.vnc.data.VncDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which implements access to manual VNC records via the SQLite db.
 * 
 */
public class VncDaoSQLiteImpl extends DatabaseValidatingDao implements VncDao {
	private DatabaseManager dbManager;

	/**
	 * Default constructor, uses the singleton instance of the database manager.
	 * 
	 * @throws Exception If there is a problem getting the DatabaseManager
	 *             singleton instance.
	 */
	public VncDaoSQLiteImpl() throws Exception {
		this.dbManager = DatabaseManager.getInstance();
	}

	/**
	 * Constructor.
	 * 
	 * @param databaseManager
	 *            The DatabaseManger to use.
	 */
	public VncDaoSQLiteImpl(DatabaseManager databaseManager) {
		this.dbManager = databaseManager;
	}

	/**
	 * Get the database manager handle.
	 */
	public DatabaseManager getDatabaseManager() {
		return dbManager;
	}

	/**
	 * Return the name of this module, used for logging purposes.
	 * 
	 * @return The module name
	 */
	public String getModuleName() {
		return "vnc";
	}

	/**
	 * Returns the schema version of the source database.
	 */
	public int getSchemaVersion() {
		// 0 means we are a brand new install.
		return 3;
	}

	/**
	 * Method which is called to update the schema from the given version to the
	 * current version.
	 * 
	 * @param db
	 *            The database instance.
	 * @param currentSchemaVersion
	 *            The version of the installed schema.
	 */
	public void updateSchema(SQLiteDatabase db, int currentSchemaVersion) {
		// Each case falls through to apply all later upgrades as well.
		switch (currentSchemaVersion) {
		// A new install enters here and falls through every later step. The CREATE must therefore
		// list only the first five columns, and each later column must come from exactly one ALTER
		// below.
		case 0:
			db.execSQL("CREATE TABLE vnc_connections (id integer primary key autoincrement, host text, port text, username text, password text);");
		case 1:
			db.execSQL("ALTER TABLE vnc_connections ADD creationDate long");
			db.execSQL("ALTER TABLE vnc_connections ADD nickname text");
		case 2:
			db.execSQL("ALTER TABLE vnc_connections ADD os integer default (0)");
			// Must run after the os column is added, because getColumns() selects os and the query
			// would fail on a table without it.
			this.obfuscatePasswordFields(db, "vnc_connections");

			break;
		default:
			// Ignore unknown versions.
			break;
		}
	}

	/**
	 * Deletes all manual VNC connections from the database.
	 */
	public void deleteAll() {
		try {
			SQLiteDatabase db = this.openAndValidate();
			if (db == null) {
				LogWrapper
						.e("Failed to delete all manual VNC connections, no database.");
			} else {
				// Only rows of type vnc with is_automatic 0 are removed from sorted_connections;
				// other types and automatic rows stay. If the first delete throws, the second is
				// skipped.
				db.delete("vnc_connections", null, null);

				// Also have to delete the sorted_connections table value
				db.delete("sorted_connections", "type=? AND is_automatic=?",
						new String[] { "vnc", "0" });
			}
		} catch (Exception e) {
			LogWrapper.e("Failed to delete all manual vnc connections.");
		}
	}

	/**
	 * Saves the manual VNC connection to the database, either replacing an
	 * existing, or creating a new record, depending on if the connection
	 * already has an associated record.
	 * <p>
	 * Automatic connections do not get persisted to the database, and calling
	 * this method with an automatic connection will result in ignoring the
	 * connection.
	 * 
	 * @param conn
	 *            The VNC connection to be persisted to the database.
	 */
	public void save(VncConnection conn) {
		// Only manual connections get persisted to the database, ignore the
		// rest.
		if (conn.isAutomatic()) {
			return;
		}

		// The finally block closes the database even when update or insert throws; those
		// exceptions are not caught here and still reach the caller.
		try {
			SQLiteDatabase db = this.openAndValidate();
			if (db == null) {
				LogWrapper.e("Failed to save VNC connection, no active db.");
			} else {
				ContentValues vals = new ContentValues();

				vals.put("host", conn.getHost());
				vals.put("port", conn.getPort());
				vals.put("username", conn.getUsername());

				try {
					// If encryption throws, no password value is put. An update then leaves the
					// stored password as it was, and an insert leaves the column NULL.
					vals.put("password", Crypto.encrypt(conn.getPassword()));
				} catch (Exception e) {
					LogWrapper.exception(e);
				}

				vals.put("nickname", conn.getName());
				vals.put("os", conn.getOs());

				// -1 marks a connection that has never been saved, as set by newImpl(). The update
				// path leaves the sorted_connections row alone, so the connection keeps its
				// position.
				if (conn.getId() != -1) {
					String whereClause = "id=?";
					String[] args = { String.valueOf(conn.getId()) };

					// Keep the existing creation date.
					vals.put("creationDate", conn.getCreationDate());

					// Just updating existing, where clause sent.
					db.update("vnc_connections", vals, whereClause, args);
				} else {
					// Creation time is stored in epoch milliseconds.
					vals.put("creationDate", System.currentTimeMillis());
					// Creating new record, no where clause.
					long id = db.insert("vnc_connections", null, vals);
					conn.setId(id);
					conn.setCreationDate(vals.getAsLong("creationDate"));

					// Set the sort_id to the next available sort id in the
					// database.
					int sortId = getNewSortId(dbManager.getContext(),
							conn.isAutomatic());
					// isAutomatic() is always false here, because automatic connections returned
					// early above.
					conn.setSortId(sortId);

					// Make an entry into the sorted_connections table
					ContentValues cv = new ContentValues();
					cv.put(SortedConnectionTable.Columns.CONNECTION_ID.name, id);
					// The type "vnc" and is_automatic 0 must match the filters in delete,
					// deleteAll and createFromRow, or this row would never be found or removed.
					cv.put(SortedConnectionTable.Columns.IS_AUTOMATIC.name, 0);
					cv.put(SortedConnectionTable.Columns.TYPE.name, "vnc");
					cv.put(SortedConnectionTable.Columns.SORTED_ID.name,
							conn.getSortId());
					db.insert("sorted_connections", null, cv);
				}
			}
		} finally {
			this.close();
		}
	}

	/**
	 * Gets all manual VNC connection from the database.
	 * 
	 * @return an empty list if no manual VNC connections are available or they
	 *         cannot be retrieved, a list populated with VNC connections from
	 *         the DB otherwise.
	 */
	public List<VncConnection> getAll() {
		// If reading fails partway through, the rows already read are still returned.
		SQLiteDatabase db = this.openAndValidate();
		List<VncConnection> connections = new ArrayList<VncConnection>();
		if (db == null) {
			LogWrapper
					.e("No database, returning empty list of manual vnc connections.");
		} else {
			SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();

			rawquery.setTables("vnc_connections");
			// buildQuery with all nulls selects every column in table order: id, host, port,
			// username, password, creationDate, nickname, os (the CREATE columns, then the ALTERs
			// in order). createFromRow reads by fixed VncTable index, so those indices must follow
			// this order.
			String query = rawquery.buildQuery(null, null, null, null, null,
					null, null);
			try {
				Cursor c = db.rawQuery(query, null);
				if (c.moveToFirst()) {
					do {
						connections.add(createFromRow(c));
					} while (c.moveToNext());
				}
				c.close();
			} catch (Exception e) {
				LogWrapper.e(
						"Failed to get all manual vnc connections from the database.",
						e);
			}
		}

		// Return the connections we found.
		return connections;
	}

	/**
	 * Gets the manual VNC connection identified by the specified id.
	 * 
	 * @param id
	 *            The id of the VNC connection to return.
	 * @return The VNC connection identified by the id, or null if it could not
	 *         be found.
	 */
	public VncConnection getById(String id) {
		VncConnection conn = null;
		SQLiteDatabase db = this.openAndValidate();
		if (db == null) {
			LogWrapper
					.e("No database, returning null manual vnc connection by id.");
		} else {
			SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();

			rawquery.setTables("vnc_connections");
			// The ? is bound to the id argument in rawQuery below.
			rawquery.appendWhere("vnc_connections.id=?");

			String query = rawquery.buildQuery(null, null, null, null, null,
					null, null);
			try {
				Cursor c = db.rawQuery(query, new String[] { id });
				// id is the primary key, so at most one row matches. If several were returned, the
				// last one would win.
				if (c.moveToFirst()) {
					do {
						conn = createFromRow(c);
					} while (c.moveToNext());
				}
				c.close();
			} catch (Exception e) {
				LogWrapper.e("Failed to get manual vnc connection by id.", e);
			}
		}
		return conn;
	}

	/**
	 * Deletes the given manual VNC connection from the database.
	 * 
	 * @param delete
	 *            The VNC connection to delete.
	 */
	public void delete(VncConnection delete) {
		// Automatic connections belong to VncDaoMemoryImpl, whose ids may equal these.
		if (delete.isAutomatic()) {
			return;
		}
		try {
			SQLiteDatabase db = openAndValidate();
			if (db == null) {
				LogWrapper
						.e("No database. unable to delete manual vnc connection.");
			} else {

				// Delete the connection from the vnc_connection table
				String whereClause = "id=?";
				// An unsaved connection has id -1, which matches no row, so both deletes remove
				// nothing.
				String[] whereArgs = { String.valueOf(delete.getId()) };

				db.delete("vnc_connections", whereClause, whereArgs);

				// Since we've deleted the connection from the DB, we now need
				// to find an entry in the sorted_connections table that
				// contains the same id as the deleted item, and then remove
				// that entry
				db.delete("sorted_connections",
						"connection_id=? AND type=? AND is_automatic=?",
						new String[] { String.valueOf(delete.getId()), "vnc",
								"0" });
			}
		} catch (Exception e) {
			LogWrapper.e("Failed to delete vnc connection.", e);
		}
	}

	/**
	 * Return the list of columns in the VncConnection DB.
	 * 
	 * @deprecated Password obfuscation.
	 * @return A list of column names.
	 */
	@Deprecated
	private String[] getColumns() {
		// Index order matters: the password-encrypting upgrade reads the id at index 0 and the
		// password at index 4.
		String[] rtrn = { "id", "host", "port", "username", "password",
				"creationDate", "nickname", "os" };
		return rtrn;
	}

	/**
	 * Creates a persistent VncConnection object from the data in the current
	 * cursor position.
	 * 
	 * @param c
	 *            The cursor to read the data from in order to create a VNC
	 *            connection.
	 * @return The newly created vnc connection
	 */
	public VncConnectionSQLiteImpl createFromRow(Cursor c) {
		VncConnectionSQLiteImpl conn = new VncConnectionSQLiteImpl();

		// Populate the data
		conn.setId(c.getLong(VncTable.Columns.ID.index));
		conn.setHost(c.getString(VncTable.Columns.Host.index));
		conn.setPort(c.getString(VncTable.Columns.Port.index));
		conn.setUsername(c.getString(VncTable.Columns.Username.index));

		// A password that cannot be decrypted becomes null, but the rest of the connection is
		// still built and returned.
		try {
			conn.setPassword(Crypto.decrypt(c
					.getString(VncTable.Columns.Password.index)));
		} catch (Exception e) {
			LogWrapper.e("Failed to decrypt password, setting to null.");
			conn.setPassword(null);
			LogWrapper.exception(e);
		}
		conn.setCreationDate(c
				.getLong(VncTable.Columns.CreationDate.index));
		conn.setName(c.getString(VncTable.Columns.Name.index));
		conn.setOs(c.getInt(VncTable.Columns.OperatingSystem.index));

		// Set the sort id for this entry
		Cursor s;

		try {
			String whereClause = "connection_id=? AND type=? AND is_automatic=?";
			String[] whereArgs = { String.valueOf(conn.getId()), "vnc", "0" };

			// If no sorted_connections row matches, the sort id is left unset.
			s = dbManager.getDB().query("sorted_connections", null,
					whereClause, whereArgs, null, null, null);

			if (s.moveToFirst()) {
				conn.setSortId(s
						.getInt(SortedConnectionTable.Columns.SORTED_ID.index));
			}
			s.close();
		} catch (SQLiteException e) {
			// A failure naming sorted_connections is treated as the table not existing yet during
			// an upgrade, and is only logged at info level. The connection is still returned, with
			// no sort id set.
			if (e.getMessage() != null
					&& e.getMessage().contains("sorted_connections")) {
				LogWrapper.i("Database migrating connections.");
			} else {
				LogWrapper.e(
						"Unhandled exception while querying auto rdp connection.",
						e);
			}
		}

		return conn;
	}

	/**
	 * Create a new implementation of the DAO object.
	 * 
	 * @return A new implementation of VncConnectionSQLiteImpl DAO object
	 */
	public VncConnection newImpl() {
		VncConnection rtrn = new VncConnectionSQLiteImpl();
		// save() checks for -1 to decide between inserting and updating.
		rtrn.setId(-1);
		return rtrn;
	}

	/**
	 * Encrypts all passwords using the {@link Crypto#encrypt(String)} method for the specified table.
	 * 
	 * @param db The database to obfuscate with.
	 * @param tableName The name of the table to obfuscate passwords (primary key must be named id).
	 * 
	 */
	private void obfuscatePasswordFields(SQLiteDatabase db, String tableName) {
		// Get all columns from the specified table.
		Cursor cursor = db.query(tableName, getColumns(), null, null, null,
				null, null);
		// Each row is updated on its own. A row whose password fails to encrypt is stored as NULL,
		// and the remaining rows are still processed.
		if (cursor.moveToFirst()) {
			do {
				ContentValues passwordUpdate = new ContentValues();
				try {
					// Column 4 is the password in getColumns().
					passwordUpdate.put("password",
							Crypto.encrypt(cursor.getString(4)));
				} catch (Exception e) {
					LogWrapper
							.e("Failed to encrypt password, setting to null value.");
					passwordUpdate.putNull("password");
					LogWrapper.exception(e);
				}
				String whereClause = "id=?";
				// Index 0 is the id, following getColumns().
				String[] whereArgs = { String.valueOf(cursor.getLong(0)) };
				db.update(tableName, passwordUpdate, whereClause, whereArgs);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
}
