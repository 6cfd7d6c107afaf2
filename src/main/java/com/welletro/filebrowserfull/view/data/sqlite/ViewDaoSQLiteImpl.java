/*
 * Persists View connections in view_connections and keeps, for each one, a sorted_connections row
 * with type 'view' and is_automatic 0 that save creates only on insert and both delete methods
 * remove. Each of save, getAll, getById, delete and deleteAll first calls openAndValidate and logs
 * and gives up when it returns null. save turns a ViewConnection into column values and either
 * updates by id or inserts; getAll and getById select whole rows and hand each cursor position to
 * createFromRow, which also looks up the sort id. Broker passwords pass through Crypto.encrypt on
 * save and Crypto.decrypt on read.
 */
package com.welletro.filebrowserfull.view.data.sqlite;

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
import com.welletro.filebrowserfull.secure.Crypto;
import com.welletro.filebrowserfull.view.ViewConnection;
import com.welletro.filebrowserfull.view.ViewTable;
import com.welletro.filebrowserfull.view.data.ViewDao;

import java.util.ArrayList;
import java.util.List;

/**
 * View connections in the SQLite table view_connections, each mirrored by a sorted_connections
 * row with that connection_id, type 'view' and is_automatic 0. The broker password is stored
 * encrypted through Crypto.
 */
public class ViewDaoSQLiteImpl extends DatabaseValidatingDao implements ViewDao {
	/**
	 * Supplies the context passed to getNewSortId and, in createFromRow, the database handle used
	 * for the sort-id lookup.
	 */
	private DatabaseManager dbManager;

	public ViewDaoSQLiteImpl(DatabaseManager databaseManager) {
		this.dbManager = databaseManager;
	}

	public DatabaseManager getDatabaseManager() {
		return dbManager;
	}

	public String getModuleName() {
		return "view";
	}

	public int getSchemaVersion() {
		return 1;
	}

	/**
	 * Version 0 means the table does not exist yet, so it is created; case 0 falls through to
	 * default, and any other version, including the current 1, changes nothing.
	 */
	public void updateSchema(SQLiteDatabase db, int currentSchemaVersion) {
		switch (currentSchemaVersion) {
		// A new install creates the table with every column, in ViewTable order.
		case 0:
			db.execSQL("CREATE TABLE view_connections (id integer primary key autoincrement, "
					+ "nickname text, viewserver text, viewport text, viewuser text, "
					+ "viewpassword text, viewdomain text, viewdesktop text, ssl integer, "
					+ "width integer, height integer, kb_layout integer, creationDate long);");
		default:
			break;
		}
	}

	public void deleteAll() {
		try {
			SQLiteDatabase db = this.openAndValidate();
			if (db == null) {
				LogWrapper.e("Failed to delete all View connections, no database.");
			} else {
				// Every View row goes, but only sorted_connections rows typed 'view' with
				// is_automatic 0, so sort entries of other connection types and of automatic ones
				// are kept.
				db.delete("view_connections", null, null);
				db.delete("sorted_connections", "type=? AND is_automatic=?",
						new String[] { "view", "0" });
			}
		} catch (Exception e) {
			LogWrapper.e("Failed to delete all view connections.", e);
		}
	}

	/**
	 * Inserts a connection whose id is -1 (from newImpl) and updates any other.
	 */
	public void save(ViewConnection conn) {
		SQLiteDatabase db = this.openAndValidate();
		if (db == null) {
			LogWrapper.e("Failed to save View connection, no active db.");
			return;
		}

		// Column names come from ViewTable.Columns so they match the create statement; id is never
		// put, so an insert gets an autoincrement id and an update keeps its row.
		ContentValues vals = new ContentValues();
		vals.put(ViewTable.Columns.Name.name, conn.getName());
		vals.put(ViewTable.Columns.Server.name, conn.getViewserver());
		vals.put(ViewTable.Columns.Port.name, conn.getViewport());
		vals.put(ViewTable.Columns.User.name, conn.getViewuser());
		vals.put(ViewTable.Columns.Domain.name, conn.getViewdomain());
		vals.put(ViewTable.Columns.Desktop.name, conn.getViewdesktop());
		vals.put(ViewTable.Columns.Ssl.name, conn.getSsl());
		Rect r = conn.getResolution();
		// A null resolution is stored as 0 x 0, the same size as the default new Rect(); a 1024 x
		// 768 Rect stores width 1024 and height 768.
		vals.put(ViewTable.Columns.Width.name, r != null ? r.width() : 0);
		vals.put(ViewTable.Columns.Height.name, r != null ? r.height() : 0);
		vals.put(ViewTable.Columns.KbLayout.name, conn.getKbLayout());

		// If encryption throws, no password value is put: an update keeps the stored one and an
		// insert leaves the column NULL.
		try {
			vals.put(ViewTable.Columns.Password.name, Crypto.encrypt(conn.getViewpassword()));
		} catch (Exception e) {
			LogWrapper.exception(e);
		}

		// An existing row is updated by id with its own creation date; its sorted_connections row
		// is not touched, so an edit keeps the connection's place in the list.
		if (conn.getId() != -1) {
			vals.put(ViewTable.Columns.CreationDate.name, conn.getCreationDate());
			db.update("view_connections", vals, "id=?",
					new String[] { String.valueOf(conn.getId()) });
		} else {
			// The insert stamps the current time, and the object reads it back from vals so object
			// and row hold the same value.
			vals.put(ViewTable.Columns.CreationDate.name, System.currentTimeMillis());
			// The row id from insert becomes the object's id, so saving the same object again
			// updates that row instead of inserting a second one.
			long id = db.insert("view_connections", null, vals);
			conn.setId(id);
			conn.setCreationDate(vals.getAsLong(ViewTable.Columns.CreationDate.name));

			// The new connection gets its sort id from getNewSortId and a sorted_connections row
			// pointing at the new id, which delete and deleteAll later match on connection_id,
			// type and is_automatic.
			int sortId = getNewSortId(dbManager.getContext(), false);
			conn.setSortId(sortId);

			ContentValues cv = new ContentValues();
			cv.put(SortedConnectionTable.Columns.CONNECTION_ID.name, id);
			cv.put(SortedConnectionTable.Columns.IS_AUTOMATIC.name, 0);
			cv.put(SortedConnectionTable.Columns.TYPE.name, "view");
			cv.put(SortedConnectionTable.Columns.SORTED_ID.name, sortId);
			db.insert("sorted_connections", null, cv);
		}
	}

	public List<ViewConnection> getAll() {
		List<ViewConnection> connections = new ArrayList<ViewConnection>();
		SQLiteDatabase db = this.openAndValidate();
		if (db == null) {
			LogWrapper.e("No database, returning empty list of view connections.");
			return connections;
		}
		SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
		rawquery.setTables("view_connections");
		// With every argument null, buildQuery selects all columns of view_connections in table
		// order, which createFromRow's fixed indexes rely on; no ORDER BY is given.
		String query = rawquery.buildQuery(null, null, null, null, null, null, null);
		try {
			Cursor c = db.rawQuery(query, null);
			// An empty table makes moveToFirst false and the list stays empty; if createFromRow
			// throws partway, the rows already added are still returned.
			if (c.moveToFirst()) {
				do {
					connections.add(createFromRow(c));
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			LogWrapper.e("Failed to get all view connections from the database.", e);
		}
		return connections;
	}

	/**
	 * id is the decimal row id as a string, for example "7"; null comes back when no row matches,
	 * there is no database or the query throws.
	 */
	public ViewConnection getById(String id) {
		ViewConnection conn = null;
		SQLiteDatabase db = this.openAndValidate();
		if (db == null) {
			LogWrapper.e("No database, returning null view connection by id.");
			return conn;
		}
		SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
		rawquery.setTables("view_connections");
		// The ? is bound from the single-element args array passed to rawQuery, so the id text is
		// never spliced into the SQL.
		rawquery.appendWhere("view_connections.id=?");
		String query = rawquery.buildQuery(null, null, null, null, null, null, null);
		try {
			Cursor c = db.rawQuery(query, new String[] { id });
			if (c.moveToFirst()) {
				conn = createFromRow(c);
			}
			c.close();
		} catch (Exception e) {
			LogWrapper.e("Failed to get view connection by id.", e);
		}
		return conn;
	}

	/**
	 * Matches by the object's id, so an object from newImpl that was never saved has id -1 and
	 * deletes nothing.
	 */
	public void delete(ViewConnection delete) {
		try {
			SQLiteDatabase db = openAndValidate();
			if (db == null) {
				LogWrapper.e("No database. unable to delete view connection.");
				return;
			}
			String id = String.valueOf(delete.getId());
			db.delete("view_connections", "id=?", new String[] { id });
			db.delete("sorted_connections", "connection_id=? AND type=? AND is_automatic=?",
					new String[] { id, "view", "0" });
		} catch (Exception e) {
			LogWrapper.e("Failed to delete view connection.", e);
		}
	}

	/**
	 * Reads by fixed ViewTable indexes, so the cursor must hold every column in table order.
	 */
	public ViewConnectionSQLiteImpl createFromRow(Cursor c) {
		ViewConnectionSQLiteImpl conn = new ViewConnectionSQLiteImpl();
		conn.setId(c.getLong(ViewTable.Columns.ID.index));
		conn.setName(c.getString(ViewTable.Columns.Name.index));
		conn.setViewserver(c.getString(ViewTable.Columns.Server.index));
		conn.setViewport(c.getString(ViewTable.Columns.Port.index));
		conn.setViewuser(c.getString(ViewTable.Columns.User.index));
		conn.setViewdomain(c.getString(ViewTable.Columns.Domain.index));
		conn.setViewdesktop(c.getString(ViewTable.Columns.Desktop.index));
		conn.setSsl(c.getInt(ViewTable.Columns.Ssl.index));
		// The Rect spans 0,0 to width,height, so its width() and height() return the stored
		// values; 0 and 0 give the automatic 0 x 0 size.
		conn.setResolution(new Rect(0, 0, c.getInt(ViewTable.Columns.Width.index),
				c.getInt(ViewTable.Columns.Height.index)));
		conn.setKbLayout(c.getInt(ViewTable.Columns.KbLayout.index));
		conn.setCreationDate(c.getLong(ViewTable.Columns.CreationDate.index));

		// A password that fails to decrypt becomes null; the rest of the connection is kept.
		try {
			// Decryption runs after every other column is read, so a bad password only nulls that
			// one field.
			conn.setViewpassword(Crypto.decrypt(c.getString(ViewTable.Columns.Password.index)));
		} catch (Exception e) {
			LogWrapper.e("Failed to decrypt password, setting to null.");
			conn.setViewpassword(null);
		}

		try {
			// Null columns select every sorted_connections column, so SORTED_ID.index lands on the
			// right one; when no row matches, sortId stays null.
			Cursor s = dbManager.getDB().query("sorted_connections", null,
					"connection_id=? AND type=? AND is_automatic=?",
					new String[] { String.valueOf(conn.getId()), "view", "0" },
					null, null, null);
			if (s.moveToFirst()) {
				conn.setSortId(s.getInt(SortedConnectionTable.Columns.SORTED_ID.index));
			}
			s.close();
		} catch (SQLiteException e) {
			LogWrapper.e("Failed to read sort id of view connection.", e);
		}
		return conn;
	}

	public ViewConnection newImpl() {
		ViewConnection rtrn = new ViewConnectionSQLiteImpl();
		// save() checks for -1 to decide between inserting and updating.
		rtrn.setId(-1);
		return rtrn;
	}
}
