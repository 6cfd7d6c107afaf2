/*
 * Keeps automatic VNC connections in the SQLite table automatic_vnc_connections, reached through a
 * DatabaseManager and opened with openAndValidate, where a null database makes reads return an
 * empty list or null and writes log and return. Each inserted row is paired with a
 * sorted_connections entry, keyed by connection id, type vnc and automatic flag 1, that holds its
 * sort position: save creates both, the id-based delete removes both, and createFromRow reads the
 * position back. Passwords are encrypted with Crypto on write and decrypted on read. The table
 * layout is built and migrated through the overridden schema hooks getModuleName, getSchemaVersion
 * and updateSchema.
 */
package com.welletro.filebrowserfull.vnc.data.memory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.welletro.filebrowserfull.DatabaseManager;
import com.welletro.filebrowserfull.connectionlist.SortedConnectionTable;
import com.welletro.filebrowserfull.helper.DatabaseValidatingDao;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.secure.Crypto;
import com.welletro.filebrowserfull.utils.AppUtils;
import com.welletro.filebrowserfull.vnc.AutoVncTable;
import com.welletro.filebrowserfull.vnc.VncConnection;
import com.welletro.filebrowserfull.vnc.data.VncDao;

import java.util.ArrayList;
import java.util.List;

public class VncDaoMemoryImpl extends DatabaseValidatingDao implements VncDao {
    /**
     * Returned by getDatabaseManager; createFromRow also reads the database from it directly, and
     * save takes its context when picking a sort id.
     */
    private DatabaseManager dbManager;

    public VncDaoMemoryImpl(Context context) throws Exception {
        dbManager = DatabaseManager.getInstance(context);
    }

    public VncDaoMemoryImpl(DatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

    @Override
    public DatabaseManager getDatabaseManager() {
        return dbManager;
    }

    @Override
    public void delete(VncConnection delete) {
        // Manual connections are refused, since only connections flagged automatic are stored in
        // this table.
        if (!delete.isAutomatic()) {
            LogWrapper
                    .e("Trying to delete manual vnc connection using automatic vnc template!");
            return;
        }

        // In the file-browser product, removal goes to deleteAllByMac with both the id and the
        // MAC, instead of the id-only deletes below.
        if (AppUtils.isFileBrowserProduct()) {
            deleteAllByMac(delete.getId(), delete.getMACAddress());
        } else {
            try {
                SQLiteDatabase db = openAndValidate();
                if (db == null) {
                    LogWrapper
                            .e("Failed to delete automatic VNC connection, no active db.");
                    return;
                }

                String[] args = new String[] {
                    String.valueOf(delete.getId())
                };
                // Removes the connection row and then its ordering entry; the three arguments
                // match the key that save writes: the connection id, type vnc and automatic flag
                // 1.
                db.delete("automatic_vnc_connections", "id=?", args);

                String[] args2 = new String[] {
                        String.valueOf(delete.getId()), "vnc", "1"
                };

                db.delete("sorted_connections",
                        "connection_id=? AND type=? AND is_automatic=?", args2);
            } catch (Exception e) {
                LogWrapper
                        .e("Failed to delete automatic vnc connection.", e);
            }
        }
    }

    @Override
    public synchronized void deleteAll() {
        try {
            SQLiteDatabase db = openAndValidate();
            if (db == null) {
                LogWrapper.e("Failed to delete all automatic VNC connections.");
                return;
            }

            // Clears every automatic row and every vnc ordering entry marked automatic, and leaves
            // entries of other types and of manual connections.
            db.delete("automatic_vnc_connections", null, null);

            db.delete("sorted_connections",
                    "type='vnc' AND is_automatic=1", null);
        } catch (Exception e) {
            LogWrapper.e("Failed to delete all automatic vnc connections.", e);
            LogWrapper.exception(e);
        }
    }

    @Override
    public List<VncConnection> getAll() {
        List<VncConnection> connections = new ArrayList<VncConnection>();
        // With no database this returns an empty list rather than null, so callers can iterate
        // without checking.
        SQLiteDatabase db = openAndValidate();
        if (db == null) {
            LogWrapper
                    .e("No database! Returning empty automatic vnc connection list.");
            return connections;
        }

        SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
        rawquery.setTables("automatic_vnc_connections");
        // All-null arguments build a plain SELECT of every column, which createFromRow needs
        // because it reads columns by fixed index.
        String query = rawquery.buildQuery(null, null, null, null, null, null,
                null);
        Cursor c;
        try {
            c = db.rawQuery(query, null);
            // If a row fails partway through, the connections read before it are still returned
            // and the error is only logged.
            if (c.moveToFirst()) {
                do {
                    connections.add(createFromRow(c));
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            LogWrapper.e("Failed to get all automatic vnc connections.", e);
        }

        return connections;
    }

    /**
     * Returns the row whose mac matches, or null when nothing matches, there is no database or the
     * query fails; when several rows share a MAC, the last one read is returned.
     */
    public VncConnection getByMAC(String mac) {
        VncConnection val = null;
        SQLiteDatabase db = openAndValidate();
        if (db == null) {
            LogWrapper
                    .e("No database, returning null automatic vnc connection by mac.");
            return val;
        }
        SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
        rawquery.setTables("automatic_vnc_connections");
        rawquery.appendWhere("automatic_vnc_connections.mac=?");
        String query = rawquery.buildQuery(null, null, null, null, null, null,
                null);
        Cursor c;
        try {
            c = db.rawQuery(query, new String[] {
                mac
            });
            if (c.moveToFirst()) {
                do {
                    val = createFromRow(c);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            LogWrapper.e("Failed to get automatic vnc connection by mac.", e);
        }

        return val;
    }

    /**
     * The same lookup as getByMAC but on the host column, so again the last matching row wins.
     */
    public VncConnection getByHost(String host) {
        VncConnection val = null;
        SQLiteDatabase db = openAndValidate();
        if (db == null) {
            LogWrapper
                    .e("No database, returning null automatic vnc connection by host.");
            return val;
        }
        SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
        rawquery.setTables("automatic_vnc_connections");
        rawquery.appendWhere("automatic_vnc_connections.host=?");
        String query = rawquery.buildQuery(null, null, null, null, null, null,
                null);
        Cursor c;
        try {
            c = db.rawQuery(query, new String[] {
                host
            });
            if (c.moveToFirst()) {
                do {
                    val = createFromRow(c);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            LogWrapper.e("Failed to get automatic vnc connection by host.", e);
        }

        return val;
    }

    /**
     * A single-row lookup on the id column; it gives null when nothing matches, there is no
     * database or the query fails.
     */
    @Override
    public VncConnection getById(String id) {
        VncConnection val = null;
        SQLiteDatabase db = openAndValidate();
        if (db == null) {
            LogWrapper
                    .e("No database, returning null automatic vnc connection by id.");
            return val;
        }
        SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
        rawquery.setTables("automatic_vnc_connections");
        rawquery.appendWhere("automatic_vnc_connections.id=?");
        String query = rawquery.buildQuery(null, null, null, null, null, null,
                null);
        Cursor c;
        try {
            c = db.rawQuery(query, new String[] {
                id
            });
            if (c.moveToFirst()) {
                do {
                    val = createFromRow(c);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            LogWrapper.e("Failed to get automatic vnc connection by id.", e);
        }

        return val;
    }

    @Override
    public VncConnection newImpl() {
        // An id of -1 marks the connection as unsaved, which sends save down the insert branch
        // instead of the update branch.
        VncConnection impl = new VncConnectionMemoryImpl();
        impl.setId(-1l);
        return impl;
    }

    @Override
    public void save(VncConnection conn) {
        // Manual connections are rejected here and are not stored.
        if (!conn.isAutomatic()) {
            LogWrapper
                    .e("Trying to save manual connection using automatic template.");
            return;
        }

        try {
            SQLiteDatabase db = openAndValidate();
            if (db == null) {
                LogWrapper
                        .e("No database, unable to save automatic vnc connection.");
                return;
            }

            ContentValues values = new ContentValues();
            values.put(AutoVncTable.Columns.Host.name, conn.getHost());
            values.put(AutoVncTable.Columns.MAC.name, conn.getMACAddress());
            values.put(AutoVncTable.Columns.Status.name, conn.getStatus());
            values.put(AutoVncTable.Columns.Port.name, conn.getPort());
            values.put(AutoVncTable.Columns.Username.name, conn.getUsername());
            values.put(AutoVncTable.Columns.Version.name, conn.getVersion());

            // If encryption fails, the password column is left out of values, so an update keeps
            // the stored password and an insert stores none.
            try {
                values.put(AutoVncTable.Columns.Password.name,
                        Crypto.encrypt(conn.getPassword()));
            } catch (Exception e) {
                LogWrapper.exception(e);
            }

            values.put(AutoVncTable.Columns.Name.name, conn.getName());
            values.put(AutoVncTable.Columns.OperatingSystem.name,
                    conn.getOs());

            // An id of 0 or more is treated as an existing row and updated in place, keeping the
            // connection's own creation date; the -1 from newImpl takes the insert branch instead.
            if (conn.getId() >= 0) {
                String whereClause = "id=?";
                String[] whereArgs = new String[] {
                    String.valueOf(conn.getId())
                };
                values.put(AutoVncTable.Columns.CreationDate.name,
                        conn.getCreationDate());
                db.update("automatic_vnc_connections", values, whereClause,
                        whereArgs);
            } else {
                values.put(AutoVncTable.Columns.CreationDate.name,
                        System.currentTimeMillis());
                // The row id from insert is written back into the connection, along with the
                // creation date just stored, so the object matches its row.
                long id = db.insert("automatic_vnc_connections", null, values);
                conn.setId(id);
                conn.setCreationDate(values.getAsLong(AutoVncTable.Columns.CreationDate.name));
                // Only a new connection gets an ordering entry, placed at the sort id that
                // getNewSortId returns; updates leave its position as it was.
                int sortId = getNewSortId(
                        dbManager.getContext(), conn.isAutomatic());
                ContentValues cv = new ContentValues();
                cv.put(SortedConnectionTable.Columns.CONNECTION_ID.name, id);
                cv.put(SortedConnectionTable.Columns.IS_AUTOMATIC.name, 1);
                cv.put(SortedConnectionTable.Columns.TYPE.name, "vnc");
                cv.put(SortedConnectionTable.Columns.SORTED_ID.name, sortId);
                db.insert("sorted_connections", null, cv);
            }

        } catch (Exception e) {
            LogWrapper.e("Failed to save automatic vnc connection!", e);
        }
    }

    @Override
    public String getModuleName() {
        return "automatic_vnc";
    }

    @Override
    public int getSchemaVersion() {
        return 3;
    }

    /**
     * Example: a database at version 1 skips table creation, adds os, encrypts the stored
     * passwords and adds version, ending at 3 as getSchemaVersion reports; at version 3 nothing
     * runs, and at 0 every step runs.
     */
    @Override
    public void updateSchema(SQLiteDatabase db, int currentSchemaVersion) {
        // cases fall through so every later migration step is applied
        switch (currentSchemaVersion) {
        case 0:
            db.execSQL("CREATE TABLE automatic_vnc_connections"
                    + " (id integer primary key autoincrement, "
                    + "host text, "
                    + "mac text, "
                    + "status text, "
                    + "port text, "
                    + "username text, "
                    + "password text, "
                    + "creationDate long, "
                    + "nickname text);");
        case 1:
            db.execSQL("ALTER TABLE automatic_vnc_connections"
                    + " ADD os integer default (0)");
            // Rows created before this step hold unencrypted passwords; this pass encrypts them in
            // place to match what save writes and createFromRow decrypts.
            obfuscatePasswordFields(db, "automatic_vnc_connections");
        case 2:
            db.execSQL("ALTER TABLE automatic_vnc_connections"
                    + " ADD version text ");
        default:
            break;
        }
    }

    /**
     * This fixed list matches the table as it stands when the migration pass reads it, after os is
     * added and before version, with id at index 0 and password at index 6.
     */
    @Deprecated
    private String[] getColumns() {
        String[] columns = new String[] {
                "id", "host", "mac", "status", "port", "username",
                "password", "creationDate", "nickname", "os"
        };
        return columns;
    }

    /**
     * Builds a connection from the current cursor row by fixed column indexes, so the cursor must
     * hold every table column in table order. A password that fails to decrypt becomes null and
     * the rest of the row is kept.
     */
    public VncConnection createFromRow(Cursor c) {
        VncConnection conn = new VncConnectionMemoryImpl();
        conn.setId(c.getLong(AutoVncTable.Columns.ID.index));
        conn.setHost(c.getString(AutoVncTable.Columns.Host.index));
        conn.setMACAddress(c.getString(AutoVncTable.Columns.MAC.index));
        conn.setStatus(c.getString(AutoVncTable.Columns.Status.index));
        conn.setPort(c.getString(AutoVncTable.Columns.Port.index));
        conn.setUsername(c.getString(AutoVncTable.Columns.Username.index));
        conn.setVersion(c.getString(AutoVncTable.Columns.Version.index));
        try {
            conn.setPassword(Crypto.decrypt(c
                    .getString(AutoVncTable.Columns.Password.index)));
        } catch (Exception e) {
            LogWrapper.e("Failed to decrypt password, setting to null.");
            conn.setPassword(null);
            LogWrapper.exception(e);
        }
        conn.setCreationDate(c
                .getLong(AutoVncTable.Columns.CreationDate.index));
        conn.setName(c.getString(AutoVncTable.Columns.Name.index));
        conn.setOs(c.getInt(AutoVncTable.Columns.OperatingSystem.index));

        String[] args = new String[] {
                String.valueOf(conn.getId()), "vnc", "1"
        };
        // Reads the sort position from sorted_connections with the same three-part key that save
        // writes; with no matching entry, the sort id stays as the new object has it.
        try {
            Cursor c2 = dbManager.getDB().query(
                    "sorted_connections", null,
                    "connection_id=? AND type=? AND is_automatic=?",
                    args,
                    null, null, null);
            if (c2.moveToFirst()) {
                conn.setSortId(c2
                        .getInt(SortedConnectionTable.Columns.SORTED_ID.index));
            }
            c2.close();
        } catch (SQLiteException e) {
            // An error whose message names sorted_connections is logged at info level as part of a
            // migration, and the connection is still returned without a sort id; other SQLite
            // errors are logged as errors, and exceptions of other types are not caught here.
            if (e.getMessage() != null
                    && e.getMessage().contains("sorted_connections")) {
                LogWrapper.i(
                        "Database migrating connections.");
            } else {
                LogWrapper
                        .e("Unhandled exception while querying auto vnc connection.", e);
            }
        }

        return conn;
    }

    /**
     * Rewrites each row's password through Crypto.encrypt, one update per id, and stores null for
     * a row whose password fails to encrypt; it runs only inside the version 1 migration step.
     */
    private void obfuscatePasswordFields(SQLiteDatabase db, String table) {
        // we have to read the passwords
        Cursor c = db.query(table, getColumns(), null, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                try {
                    values.put(
                            "password",
                            Crypto.encrypt(c.getString(6)));
                } catch (Exception e) {
                    LogWrapper.e("Failed to encryp VNC password, using null value.");
                    LogWrapper.exception(e);
                    values.putNull("password");
                }

                String whereClause = "id=?";
                String[] whereArgs = new String[] {
                    String.valueOf(c.getLong(0))
                };
                db.update(table, values, whereClause, whereArgs);
            } while (c.moveToNext());
        }
        c.close();
    }
}
