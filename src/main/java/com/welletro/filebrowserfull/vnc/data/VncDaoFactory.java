/*
 * Builds the VNC connection stores callers use. The default store is a combined one that asks a
 * new SQLite-backed store first and the memory store second, so lookups that take the first
 * non-null result prefer SQLite. Each call makes a fresh SQLite store, while a single memory store
 * is shared by the whole process and created on first request.
 */
package com.welletro.filebrowserfull.vnc.data;

import android.content.Context;

import com.welletro.filebrowserfull.DatabaseManager;
import com.welletro.filebrowserfull.vnc.data.combined.VncDaoCombinedImpl;
import com.welletro.filebrowserfull.vnc.data.memory.VncDaoMemoryImpl;
import com.welletro.filebrowserfull.vnc.data.sqlite.VncDaoSQLiteImpl;

public class VncDaoFactory {
    private static Object syncObj = new Object();
    private static volatile VncDaoMemoryImpl memoryDao = null;

    public static VncDao getDefaultDao(Context context) throws Exception {
        return getCombinedDao(new VncDao[] {
                getSQLiteDao(context), getMemoryDao(context)
        });
    }

    public static VncDaoSQLiteImpl getSQLiteDao(Context context)
            throws Exception {
        return new VncDaoSQLiteImpl(DatabaseManager.getInstance(context));
    }

    public static VncDaoMemoryImpl getMemoryDao(Context context)
            throws Exception {
        // Double-checked locking: the volatile field lets the unlocked check see a fully built
        // instance, and the context passed on any later call is ignored.
        if (memoryDao == null) {
            synchronized (syncObj) {
                if (memoryDao == null) {
                    memoryDao = new VncDaoMemoryImpl(context);
                }
            }
        }
        return memoryDao;
    }

    public static VncDaoCombinedImpl getCombinedDao(VncDao[] daos)
            throws Exception {
        return new VncDaoCombinedImpl(daos);
    }
}
