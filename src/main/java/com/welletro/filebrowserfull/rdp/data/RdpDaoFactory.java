/*
 * Builds the RDP stores; the default is a combined store that asks the SQLite store first and the
 * memory store second.
 */
package com.welletro.filebrowserfull.rdp.data;

import android.content.Context;

import com.welletro.filebrowserfull.DatabaseManager;
import com.welletro.filebrowserfull.rdp.data.combined.RdpDaoCombinedImpl;
import com.welletro.filebrowserfull.rdp.data.memory.RdpDaoMemoryImpl;
import com.welletro.filebrowserfull.rdp.data.sqlite.RdpDaoSQLiteImpl;

public class RdpDaoFactory {
    private static Object syncObj = new Object();
    /**
     * Volatile so the double-checked locking in getMemoryDao publishes a fully built object; all
     * callers share one memory store, while each getSQLiteDao call builds a new SQLite store.
     */
    private static volatile RdpDaoMemoryImpl memoryDao = null;

    public static RdpDao getDefaultDao(Context context) throws Exception {
        // Order matters: getById and newImpl return the SQLite store's result before the memory
        // store's, and getAll lists SQLite connections first.
        return getCombinedDao(new RdpDao[] {
                getSQLiteDao(context), getMemoryDao(context)
        });
    }

    public static RdpDaoSQLiteImpl getSQLiteDao(Context context)
            throws Exception {
        return new RdpDaoSQLiteImpl(DatabaseManager.getInstance(context));
    }

    public static RdpDaoMemoryImpl getMemoryDao(Context context)
            throws Exception {
        if (memoryDao == null) {
            synchronized (syncObj) {
                if (memoryDao == null) {
                    memoryDao = new RdpDaoMemoryImpl(context);
                }
            }
        }
        return memoryDao;
    }

    public static RdpDaoCombinedImpl getCombinedDao(RdpDao[] daos)
            throws Exception {
        return new RdpDaoCombinedImpl(daos);
    }
}
