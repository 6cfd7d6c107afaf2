/*
 * Stores discovered RDP connections in the automatic_rdp_connections table of the
 * DatabaseManager's SQLite database, and keeps a matching sorted_connections row for each one.
 * Every read and write first calls openAndValidate, inherited from DatabaseValidatingDao. When
 * that returns null, the method logs and gives back an empty list, null, or nothing. save inserts
 * a connection whose id is negative, together with its sort row, and updates any other connection
 * in place. createFromRow turns each cursor row back into an RdpConnectionMemoryImpl, including
 * its sort id. Database errors are logged and not rethrown, except where newImpl or the
 * constructors throw.
 */
package com.welletro.filebrowserfull.rdp.data.memory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Rect;

import com.welletro.filebrowserfull.DatabaseManager;
import com.welletro.filebrowserfull.connectionlist.SortedConnectionTable;
import com.welletro.filebrowserfull.helper.DatabaseValidatingDao;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.rdp.AutoRdpTable;
import com.welletro.filebrowserfull.rdp.RdpConnection;
import com.welletro.filebrowserfull.rdp.data.RdpDao;
import com.welletro.filebrowserfull.secure.Crypto;
import com.welletro.filebrowserfull.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps automatic (discovered) RDP connections in the SQLite table automatic_rdp_connections,
 * each mirrored by a sorted_connections row with that connection_id, type 'rdp' and
 * is_automatic 1.
 */
public class RdpDaoMemoryImpl extends DatabaseValidatingDao implements RdpDao {
    /**
     * Supplies the context used for new sort ids, and the database that createFromRow queries
     * directly through getDB.
     */
    private DatabaseManager dbManager;

    /**
     * Throws Exception because DatabaseManager.getInstance is declared to throw it. The other
     * constructor takes an existing manager instead.
     */
    public RdpDaoMemoryImpl(Context context) throws Exception {
        dbManager = DatabaseManager.getInstance(context);
    }

    public RdpDaoMemoryImpl(DatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

    @Override
    public DatabaseManager getDatabaseManager() {
        return dbManager;
    }

    @Override
    public void delete(RdpConnection delete) {
        // Manual connections belong to the other store.
        if (!delete.isAutomatic()) {
            LogWrapper.e("Trying to delete manual rdp connection using automatic rdp template!");
            return;
        }

        // File browser builds delete by id and MAC through deleteAllByMac; other builds delete by
        // id only.
        if (AppUtils.isFileBrowserProduct()) {
            deleteAllByMac(delete.getId(), delete.getMACAddress());
        } else {
            try {
                SQLiteDatabase db = openAndValidate();
                if (db == null) {
                    LogWrapper.e("Failed to delete automatic RDP connection, no active db.");
                    return;
                }
                // Both deletes bind the same id. The sorted_connections delete also requires type
                // 'rdp' and is_automatic 1, so a manual RDP connection or another connection type
                // with the same numeric id keeps its sort row.
                String id = String.valueOf(delete.getId());
                db.delete("automatic_rdp_connections", "id=?", new String[] { id });
                db.delete("sorted_connections",
                        "connection_id=? AND type=? AND is_automatic=?",
                        new String[] { id, "rdp", "1" });
            } catch (Exception e) {
                LogWrapper.e("Failed to delete automatic rdp connection.", e);
            }
        }
    }

    @Override
    public synchronized void deleteAll() {
        try {
            SQLiteDatabase db = openAndValidate();
            if (db == null) {
                LogWrapper.e("Failed to delete all automatic RDP connections.");
                return;
            }
            // A null where clause removes every row of the table. The next delete removes only the
            // automatic RDP sort rows, leaving manual and non-RDP rows in place.
            db.delete("automatic_rdp_connections", null, null);
            db.delete("sorted_connections", "type='rdp' AND is_automatic=1", null);
        } catch (Exception e) {
            LogWrapper.e("Failed to delete all automatic rdp connections.", e);
        }
    }

    @Override
    public List<RdpConnection> getAll() {
        // On a missing database or a query error this list is returned as it stands, holding any
        // rows read before the failure.
        List<RdpConnection> connections = new ArrayList<RdpConnection>();
        SQLiteDatabase db = openAndValidate();
        if (db == null) {
            LogWrapper.e("No database! Returning empty automatic rdp connection list.");
            return connections;
        }
        try {
            Cursor c = db.rawQuery(buildQuery(null), null);
            if (c.moveToFirst()) {
                do {
                    connections.add(createFromRow(c));
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            LogWrapper.e("Failed to get all automatic rdp connections.", e);
        }
        return connections;
    }

    public RdpConnection getByMAC(String mac) {
        // The column is qualified with the table name. The value is bound as the single ? argument
        // in getOneWhere, never concatenated into the SQL.
        return getOneWhere("automatic_rdp_connections.mac=?", mac);
    }

    public RdpConnection getByHost(String host) {
        return getOneWhere("automatic_rdp_connections.host=?", host);
    }

    @Override
    public RdpConnection getById(String id) {
        return getOneWhere("automatic_rdp_connections.id=?", id);
    }

    /**
     * If several rows match, the last one read is returned; none or an error gives null.
     */
    private RdpConnection getOneWhere(String where, String arg) {
        RdpConnection val = null;
        SQLiteDatabase db = openAndValidate();
        if (db == null) {
            LogWrapper.e("No database, returning null automatic rdp connection.");
            return val;
        }
        try {
            // For example, getById("5") selects all columns of the rows whose id is 5 and binds
            // "5" as the only argument.
            Cursor c = db.rawQuery(buildQuery(where), new String[] { arg });
            if (c.moveToFirst()) {
                do {
                    val = createFromRow(c);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            LogWrapper.e("Failed to get automatic rdp connection.", e);
        }
        return val;
    }

    private String buildQuery(String where) {
        SQLiteQueryBuilder rawquery = new SQLiteQueryBuilder();
        rawquery.setTables("automatic_rdp_connections");
        if (where != null) {
            rawquery.appendWhere(where);
        }
        // The null projection selects every column in create-statement order, which the fixed
        // indexes in createFromRow depend on.
        return rawquery.buildQuery(null, null, null, null, null, null, null);
    }

    @Override
    public RdpConnection newImpl() {
        RdpConnection impl = new RdpConnectionMemoryImpl();
        // -1 marks an unsaved connection: save() inserts when the id is negative and updates
        // otherwise.
        impl.setId(-1l);
        return impl;
    }

    @Override
    public void save(RdpConnection conn) {
        if (!conn.isAutomatic()) {
            LogWrapper.e("Trying to save manual connection using automatic template.");
            return;
        }

        try {
            SQLiteDatabase db = openAndValidate();
            if (db == null) {
                LogWrapper.e("No database, unable to save automatic rdp connection.");
                return;
            }

            // The id is never put here. An insert therefore gets the table's autoincrement id, and
            // an update leaves the row's id unchanged.
            ContentValues values = new ContentValues();
            values.put(AutoRdpTable.Columns.Host.name, conn.getAddress());
            values.put(AutoRdpTable.Columns.MAC.name, conn.getMACAddress());
            values.put(AutoRdpTable.Columns.Status.name, conn.getStatus());
            values.put(AutoRdpTable.Columns.Port.name, conn.getPort());
            values.put(AutoRdpTable.Columns.Username.name, conn.getUser());
            values.put(AutoRdpTable.Columns.Domain.name, conn.getDomain());
            Rect r = conn.getResolution();
            // A missing resolution is stored as 0 by 0.
            values.put(AutoRdpTable.Columns.Width.name, r != null ? r.width() : 0);
            values.put(AutoRdpTable.Columns.Height.name, r != null ? r.height() : 0);
            values.put(AutoRdpTable.Columns.Name.name, conn.getName());
            values.put(AutoRdpTable.Columns.Console.name, conn.getConsole());
            values.put(AutoRdpTable.Columns.KbLayout.name, conn.getKbLayout());
            values.put(AutoRdpTable.Columns.Nla.name, conn.getNla());
            values.put(AutoRdpTable.Columns.FileRedirection.name, conn.getFileRedirection());
            values.put(AutoRdpTable.Columns.RdgwHost.name, conn.getRdgwHost());
            values.put(AutoRdpTable.Columns.RdgwUsername.name, conn.getRdgwUsername());
            values.put(AutoRdpTable.Columns.RdgwDomain.name, conn.getRdgwDomain());
            // The boolean is stored as 1 or 0. createFromRow treats only 1 as true.
            values.put(AutoRdpTable.Columns.UseRdpCredentials.name,
                    conn.isUsingRdpCredentials() ? 1 : 0);
            values.put(AutoRdpTable.Columns.Version.name, conn.getVersion());

            // If encryption fails the passwords are left out, so an update keeps the stored ones
            // and an insert leaves them null.
            try {
                values.put(AutoRdpTable.Columns.Password.name, Crypto.encrypt(conn.getPassword()));
                values.put(AutoRdpTable.Columns.RdgwPassword.name,
                        Crypto.encrypt(conn.getRdgwPassword()));
            } catch (Exception e) {
                LogWrapper.exception(e);
            }

            // Any id of 0 or above counts as a saved row. An update writes back the object's own
            // creation date and leaves the sort row untouched.
            if (conn.getId() >= 0) {
                values.put(AutoRdpTable.Columns.CreationDate.name, conn.getCreationDate());
                db.update("automatic_rdp_connections", values, "id=?",
                        new String[] { String.valueOf(conn.getId()) });
            } else {
                long now = System.currentTimeMillis();
                values.put(AutoRdpTable.Columns.CreationDate.name, now);
                // The new row id and the creation time are written back to the object, so saving
                // the same object again takes the update branch.
                long id = db.insert("automatic_rdp_connections", null, values);
                conn.setId(id);
                conn.setCreationDate(now);
                // getNewSortId is inherited. Here conn.isAutomatic() is always true, since
                // non-automatic connections returned early at the top of save.
                int sortId = getNewSortId(dbManager.getContext(), conn.isAutomatic());
                ContentValues cv = new ContentValues();
                cv.put(SortedConnectionTable.Columns.CONNECTION_ID.name, id);
                // These values are exactly the ones that delete, deleteAll and createFromRow
                // filter on: the connection id, is_automatic 1 and type 'rdp'.
                cv.put(SortedConnectionTable.Columns.IS_AUTOMATIC.name, 1);
                cv.put(SortedConnectionTable.Columns.TYPE.name, "rdp");
                cv.put(SortedConnectionTable.Columns.SORTED_ID.name, sortId);
                db.insert("sorted_connections", null, cv);
            }
        } catch (Exception e) {
            LogWrapper.e("Failed to save automatic rdp connection!", e);
        }
    }

    @Override
    public String getModuleName() {
        return "automatic_rdp";
    }

    @Override
    public int getSchemaVersion() {
        // Stays in step with updateSchema, which has a step only for version 0.
        return 1;
    }

    @Override
    public void updateSchema(SQLiteDatabase db, int currentSchemaVersion) {
        // Case 0 falls through to default, which does nothing. A database already at schema 1 is
        // therefore left unchanged.
        switch (currentSchemaVersion) {
        // A new install creates the table with every column, in AutoRdpTable order.
        case 0:
            db.execSQL("CREATE TABLE automatic_rdp_connections"
                    + " (id integer primary key autoincrement, "
                    + "host text, mac text, status text, port text, username text, "
                    + "password text, domain text, width integer, height integer, "
                    + "nickname text, console integer, creationDate long, kb_layout integer, "
                    + "nla integer, file_redirection integer, rdgw_host text, "
                    + "rdgw_username text, rdgw_password text, rdgw_domain text, "
                    + "use_rdp_credentials integer, version text);");
        default:
            break;
        }
    }

    /**
     * Reads by fixed AutoRdpTable indexes, so the cursor must hold every column in table order,
     * as the unprojected queries in this class do.
     */
    public RdpConnection createFromRow(Cursor c) {
        RdpConnection conn = new RdpConnectionMemoryImpl();
        conn.setId(c.getLong(AutoRdpTable.Columns.ID.index));
        conn.setAddress(c.getString(AutoRdpTable.Columns.Host.index));
        conn.setMACAddress(c.getString(AutoRdpTable.Columns.MAC.index));
        conn.setStatus(c.getString(AutoRdpTable.Columns.Status.index));
        conn.setPort(c.getString(AutoRdpTable.Columns.Port.index));
        conn.setUser(c.getString(AutoRdpTable.Columns.Username.index));
        conn.setDomain(c.getString(AutoRdpTable.Columns.Domain.index));
        // Rebuilds the resolution as a rectangle from the origin. For example, width 1280 and
        // height 800 give Rect(0, 0, 1280, 800), whose width() and height() return 1280 and 800
        // again on the next save.
        conn.setResolution(new Rect(0, 0, c.getInt(AutoRdpTable.Columns.Width.index),
                c.getInt(AutoRdpTable.Columns.Height.index)));
        conn.setName(c.getString(AutoRdpTable.Columns.Name.index));
        conn.setConsole(c.getInt(AutoRdpTable.Columns.Console.index));
        conn.setCreationDate(c.getLong(AutoRdpTable.Columns.CreationDate.index));
        conn.setKbLayout(c.getInt(AutoRdpTable.Columns.KbLayout.index));
        conn.setNla(c.getInt(AutoRdpTable.Columns.Nla.index));
        conn.setFileRedirection(c.getInt(AutoRdpTable.Columns.FileRedirection.index));
        conn.setRdgwHost(c.getString(AutoRdpTable.Columns.RdgwHost.index));
        conn.setRdgwUsername(c.getString(AutoRdpTable.Columns.RdgwUsername.index));
        conn.setRdgwDomain(c.getString(AutoRdpTable.Columns.RdgwDomain.index));
        // Any stored value other than 1, including 0 or null, is read as false.
        conn.enableRdpCredentials(c.getInt(AutoRdpTable.Columns.UseRdpCredentials.index) == 1);
        conn.setVersion(c.getString(AutoRdpTable.Columns.Version.index));

        // A password that fails to decrypt becomes null rather than dropping the connection.
        try {
            conn.setPassword(Crypto.decrypt(c.getString(AutoRdpTable.Columns.Password.index)));
        } catch (Exception e) {
            LogWrapper.e("Failed to decrypt password, setting to null.");
            conn.setPassword(null);
        }
        try {
            conn.setRdgwPassword(Crypto.decrypt(
                    c.getString(AutoRdpTable.Columns.RdgwPassword.index)));
        } catch (Exception e) {
            LogWrapper.e("Failed to decrypt gateway password, setting to null.");
            conn.setRdgwPassword(null);
        }

        try {
            // Queries through dbManager.getDB() directly rather than openAndValidate, and catches
            // only SQLiteException. The unprojected query lets the sort id be read at its fixed
            // SORTED_ID index.
            Cursor c2 = dbManager.getDB().query("sorted_connections", null,
                    "connection_id=? AND type=? AND is_automatic=?",
                    new String[] { String.valueOf(conn.getId()), "rdp", "1" },
                    null, null, null);
            // Only the first matching sort row is used. Without one, setSortId is never called on
            // this object.
            if (c2.moveToFirst()) {
                conn.setSortId(c2.getInt(SortedConnectionTable.Columns.SORTED_ID.index));
            }
            c2.close();
        } catch (SQLiteException e) {
            LogWrapper.e("Failed to read sort id of automatic rdp connection.", e);
        }
        return conn;
    }
}
