/*
 * Stores manual RDP connections through openAndValidate, which can return null; every public
 * method checks for that, logs, and returns without failing. save inserts or updates a row and, on
 * insert, adds the matching sorted_connections row. delete and deleteAll remove rows from both
 * tables. getAll and getById build objects through createFromRow, which also looks up the sort id.
 * updateSchema creates the table at schema version 1.
 */
package com.welletro.filebrowserfull.rdp.data.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Rect;

import com.welletro.filebrowserfull.DatabaseManager;
import com.welletro.filebrowserfull.connectionlist.SortedConnectionTable;
import com.welletro.filebrowserfull.helper.DatabaseValidatingDao;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.rdp.RdpConnection;
import com.welletro.filebrowserfull.rdp.RdpTable;
import com.welletro.filebrowserfull.rdp.data.RdpDao;
import com.welletro.filebrowserfull.secure.Crypto;

import java.util.ArrayList;
import java.util.List;

/**
 * Manual RDP connections in the SQLite table rdp_connections, each mirrored by a
 * sorted_connections row with that connection_id, type 'rdp' and is_automatic 0. Both passwords
 * are stored encrypted through Crypto.
 */
public class RdpDaoSQLiteImpl extends DatabaseValidatingDao implements RdpDao {
	/**
	 * Supplies the context for getNewSortId and the raw database that createFromRow uses for its
	 * sort-id lookup.
	 */
	private DatabaseManager dbManager;

	public RdpDaoSQLiteImpl(DatabaseManager databaseManager) {
		this.dbManager = databaseManager;
	}

	public DatabaseManager getDatabaseManager() {
		return dbManager;
	}

	public String getModuleName() {
		return "rdp";
	}

	public int getSchemaVersion() {
		return 1;
	}

	/**
	 * case 0 has no break, so it falls through into default. Version 0 creates the table, and any
	 * other version changes nothing.
	 */
	public void updateSchema(SQLiteDatabase db, int currentSchemaVersion) {
		switch (currentSchemaVersion) {
		// A new install creates the table with every column, in RdpTable order.
		case 0:
			// createFromRow reads columns by position, so a new column has to be appended here and
			// in RdpTable together. Inserting a column in the middle would shift every later
			// index.
			db.execSQL("CREATE TABLE rdp_connections (id integer primary key autoincrement, "
					+ "host text, port text, username text, password text, domain text, "
					+ "width integer, height integer, nickname text, console integer, "
					+ "creationDate long, kb_layout integer, nla integer, file_redirection integer, "
					+ "rdgw_host text, rdgw_username text, rdgw_password text, rdgw_domain text, "
					+ "use_rdp_credentials integer);");
		default:
			break;
		}
	}

	public void deleteAll() {
		try {
			// The whole body is inside try, so a database error is logged rather than thrown to
			// the caller.
			SQLiteDatabase db = this.openAndValidate();
			if (db == null) {
				LogWrapper.e("Failed to delete all manual RDP connections, no database.");
			} else {
				db.delete("rdp_connections", null, null);
				// Only manual rdp entries are removed. Automatic rows and rows of other connection
				// types stay in the table.
				db.delete("sorted_connections", "type=? AND is_automatic=?",
						new String[] { "rdp", "0" });
			}
		} catch (Exception e) {
			LogWrapper.e("Failed to delete all manual rdp connections.", e);
		}
	}

	/**
	 * Inserts a connection whose id is -1 (from newImpl) and updates any other. Automatic
	 * connections belong to RdpDaoMemoryImpl and are ignored here.
	 */
	public void save(RdpConnection conn) {
		if (conn.isAutomatic()) {
			return;
		}

		SQLiteDatabase db = this.openAndValidate();
		if (db == null) {
			LogWrapper.e("Failed to save RDP connection, no active db.");
			return;
		}

		ContentValues vals = new ContentValues();
		vals.put(RdpTable.Columns.Host.name, conn.getAddress());
		vals.put(RdpTable.Columns.Port.name, conn.getPort());
		vals.put(RdpTable.Columns.Username.name, conn.getUser());
		vals.put(RdpTable.Columns.Domain.name, conn.getDomain());
		Rect r = conn.getResolution();
		// A null resolution is stored as 0 x 0, which createFromRow reads back as Rect(0, 0, 0,
		// 0).
		vals.put(RdpTable.Columns.Width.name, r != null ? r.width() : 0);
		vals.put(RdpTable.Columns.Height.name, r != null ? r.height() : 0);
		vals.put(RdpTable.Columns.Name.name, conn.getName());
		vals.put(RdpTable.Columns.Console.name, conn.getConsole());
		vals.put(RdpTable.Columns.KbLayout.name, conn.getKbLayout());
		vals.put(RdpTable.Columns.Nla.name, conn.getNla());
		vals.put(RdpTable.Columns.FileRedirection.name, conn.getFileRedirection());
		vals.put(RdpTable.Columns.RdgwHost.name, conn.getRdgwHost());
		vals.put(RdpTable.Columns.RdgwUsername.name, conn.getRdgwUsername());
		vals.put(RdpTable.Columns.RdgwDomain.name, conn.getRdgwDomain());
		vals.put(RdpTable.Columns.UseRdpCredentials.name, conn.isUsingRdpCredentials() ? 1 : 0);

		// If encryption throws, no password value is put: an update keeps the stored one and an
		// insert leaves the column NULL.
		try {
			vals.put(RdpTable.Columns.Password.name, Crypto.encrypt(conn.getPassword()));
			vals.put(RdpTable.Columns.RdgwPassword.name, Crypto.encrypt(conn.getRdgwPassword()));
		} catch (Exception e) {
			LogWrapper.exception(e);
		}

		// Any id other than -1 counts as an existing row. The update keeps the creation date held
		// by the object.
		if (conn.getId() != -1) {
			vals.put(RdpTable.Columns.CreationDate.name, conn.getCreationDate());
			db.update("rdp_connections", vals, "id=?",
					new String[] { String.valueOf(conn.getId()) });
		} else {
			// A new row gets the current time, which is then copied back into the object so it
			// matches the stored value.
			vals.put(RdpTable.Columns.CreationDate.name, System.currentTimeMillis());
			long id = db.insert("rdp_connections", null, vals);
			conn.setId(id);
			conn.setCreationDate(vals.getAsLong(RdpTable.Columns.CreationDate.name));

			// The early return above means isAutomatic is false here, so the sort id is always
			// requested for the manual list.
			int sortId = getNewSortId(dbManager.getContext(), conn.isAutomatic());
			conn.setSortId(sortId);

			ContentValues cv = new ContentValues();
			cv.put(SortedConnectionTable.Columns.CONNECTION_ID.name, id);
			cv.put(SortedConnectionTable.Columns.IS_AUTOMATIC.name, 0);
			cv.put(SortedConnectionTable.Columns.TYPE.name, "rdp");
			cv.put(SortedConnectionTable.Columns.SORTED_ID.name, sortId);
			// connection_id, type and is_automatic are the same three keys that delete and
			// createFromRow match on. Any change to them must be made in all three places.
			db.insert("sorted_connections", null, cv);
		}
	}

	public List<RdpConnection> getAll() {
		List<RdpConnection> connections = new ArrayList<RdpConnection>();
		SQLiteDatabase db = this.openAndValidate();
		if (db == null) {
			LogWrapper.e("No database, returning empty list of manual rdp connections.");
			return connections;
		}
		SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
		rawquery.setTables("rdp_connections");
		// With every argument null, this builds SELECT * FROM rdp_connections. That returns all
		// columns in table order, which is what createFromRow's fixed indexes need.
		String query = rawquery.buildQuery(null, null, null, null, null, null, null);
		try {
			Cursor c = db.rawQuery(query, null);
			// An empty table makes moveToFirst false, and the empty list is returned.
			if (c.moveToFirst()) {
				do {
					connections.add(createFromRow(c));
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			// If a row fails partway through, the connections already built before the failure are
			// still returned.
			LogWrapper.e("Failed to get all manual rdp connections from the database.", e);
		}
		return connections;
	}

	/**
	 * Returns null when there is no database, no matching row, or a query error.
	 */
	public RdpConnection getById(String id) {
		RdpConnection conn = null;
		SQLiteDatabase db = this.openAndValidate();
		if (db == null) {
			LogWrapper.e("No database, returning null manual rdp connection by id.");
			return conn;
		}
		SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
		rawquery.setTables("rdp_connections");
		// The ? is bound to the id argument passed to rawQuery below.
		rawquery.appendWhere("rdp_connections.id=?");
		String query = rawquery.buildQuery(null, null, null, null, null, null, null);
		try {
			Cursor c = db.rawQuery(query, new String[] { id });
			if (c.moveToFirst()) {
				conn = createFromRow(c);
			}
			c.close();
		} catch (Exception e) {
			LogWrapper.e("Failed to get manual rdp connection by id.", e);
		}
		return conn;
	}

	public void delete(RdpConnection delete) {
		// Automatic connections belong to the other store, whose ids may equal these.
		if (delete.isAutomatic()) {
			return;
		}
		try {
			SQLiteDatabase db = openAndValidate();
			if (db == null) {
				LogWrapper.e("No database. unable to delete manual rdp connection.");
				return;
			}
			String id = String.valueOf(delete.getId());
			// Removes the connection row and then its sorted_connections entry, using the same
			// keys that save wrote.
			db.delete("rdp_connections", "id=?", new String[] { id });
			db.delete("sorted_connections", "connection_id=? AND type=? AND is_automatic=?",
					new String[] { id, "rdp", "0" });
		} catch (Exception e) {
			LogWrapper.e("Failed to delete rdp connection.", e);
		}
	}

	/**
	 * Reads by fixed RdpTable indexes, so the cursor must hold every column in table order.
	 */
	public RdpConnectionSQLiteImpl createFromRow(Cursor c) {
		RdpConnectionSQLiteImpl conn = new RdpConnectionSQLiteImpl();
		conn.setId(c.getLong(RdpTable.Columns.ID.index));
		conn.setAddress(c.getString(RdpTable.Columns.Host.index));
		conn.setPort(c.getString(RdpTable.Columns.Port.index));
		conn.setUser(c.getString(RdpTable.Columns.Username.index));
		conn.setDomain(c.getString(RdpTable.Columns.Domain.index));
		conn.setResolution(new Rect(0, 0, c.getInt(RdpTable.Columns.Width.index),
				c.getInt(RdpTable.Columns.Height.index)));
		conn.setName(c.getString(RdpTable.Columns.Name.index));
		conn.setConsole(c.getInt(RdpTable.Columns.Console.index));
		conn.setCreationDate(c.getLong(RdpTable.Columns.CreationDate.index));
		conn.setKbLayout(c.getInt(RdpTable.Columns.KbLayout.index));
		conn.setNla(c.getInt(RdpTable.Columns.Nla.index));
		conn.setFileRedirection(c.getInt(RdpTable.Columns.FileRedirection.index));
		conn.setRdgwHost(c.getString(RdpTable.Columns.RdgwHost.index));
		conn.setRdgwUsername(c.getString(RdpTable.Columns.RdgwUsername.index));
		conn.setRdgwDomain(c.getString(RdpTable.Columns.RdgwDomain.index));
		// Any stored value other than 1 reads as false.
		conn.enableRdpCredentials(c.getInt(RdpTable.Columns.UseRdpCredentials.index) == 1);

		// A password that fails to decrypt becomes null; the rest of the connection is kept.
		try {
			conn.setPassword(Crypto.decrypt(c.getString(RdpTable.Columns.Password.index)));
		} catch (Exception e) {
			LogWrapper.e("Failed to decrypt password, setting to null.");
			conn.setPassword(null);
		}
		try {
			conn.setRdgwPassword(Crypto.decrypt(c.getString(RdpTable.Columns.RdgwPassword.index)));
		} catch (Exception e) {
			LogWrapper.e("Failed to decrypt gateway password, setting to null.");
			conn.setRdgwPassword(null);
		}

		try {
			// Uses dbManager.getDB() directly instead of openAndValidate. If no row matches,
			// sortId stays null, and a query error here is only logged.
			Cursor s = dbManager.getDB().query("sorted_connections", null,
					"connection_id=? AND type=? AND is_automatic=?",
					new String[] { String.valueOf(conn.getId()), "rdp", "0" },
					null, null, null);
			if (s.moveToFirst()) {
				// The column list is null, so the cursor holds every sorted_connections column and
				// the fixed SORTED_ID index applies.
				conn.setSortId(s.getInt(SortedConnectionTable.Columns.SORTED_ID.index));
			}
			s.close();
		} catch (SQLiteException e) {
			LogWrapper.e("Failed to read sort id of manual rdp connection.", e);
		}
		return conn;
	}

	public RdpConnection newImpl() {
		RdpConnection rtrn = new RdpConnectionSQLiteImpl();
		// save() checks for -1 to decide between inserting and updating.
		rtrn.setId(-1);
		return rtrn;
	}
}
