package com.welletro.filebrowserfull.view.data;

import android.content.Context;

import com.welletro.filebrowserfull.DatabaseManager;
import com.welletro.filebrowserfull.view.data.sqlite.ViewDaoSQLiteImpl;

public class ViewDaoFactory {

    /**
     * View connections are never discovered, so the SQLite store is the only one.
     */
    public static ViewDao getDefaultDao(Context context) throws Exception {
        return getSQLiteDao(context);
    }

    public static ViewDaoSQLiteImpl getSQLiteDao(Context context)
            throws Exception {
        return new ViewDaoSQLiteImpl(DatabaseManager.getInstance(context));
    }
}
