package com.welletro.filebrowserfull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.secure.Crypto;
import com.welletro.filebrowserfull.settings.ApplicationSettings;
import com.welletro.filebrowserfull.settings.SettingsTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide holder for the app's SQLite database. One instance is built by
 * getInstance(Context), and every later caller shares it and its single handle.
 */
public class DatabaseManager
{
    public static final String DATABASE_NAME = "wyse.db";
    public static final int SCHEMA_VERSION = 3;

    public static final String TABLE_COUNTERS = "counters";
    public static final String CREATE_TABLE_COUNTERS = "create table " + TABLE_COUNTERS + " (id integer primary key autoincrement, title text, val integer)";
    public static final String DROP_TABLE_COUNTERS = "drop table if exists " + TABLE_COUNTERS;
    public static final String CHECK_TABLE_COUNTERS = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + TABLE_COUNTERS + "'";

    public static final String TABLE_VALUES = "stat_values";
    public static final String CREATE_TABLE_VALUES = "create table " + TABLE_VALUES + " (id integer primary key autoincrement, title text, val text)";
    public static final String DROP_TABLE_VALUES = "drop table if exists " + TABLE_VALUES;
    public static final String CHECK_TABLE_VALUES = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + TABLE_VALUES + "'";

    public static final String TABLE_SORTED_CONNECTIONS = "sorted_connections";
    public static final String CREATE_TABLE_SORTED_CONNECTIONS = "create table " + TABLE_SORTED_CONNECTIONS + " (id integer primary key autoincrement, connection_id integer, type text, is_automatic integer, sort_id integer)";
    public static final String CHECK_TABLE_SORTED_CONNECTIONS = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + TABLE_SORTED_CONNECTIONS + "'";
	private DatabaseHelper dbHelper;
    private static volatile DatabaseManager INSTANCE = null;
    private final Context context;
    private static Object LOCK_OBJ = new Object();
    private boolean closeOnExit = false;
    private SQLiteDatabase db = null;
    private static final int OPEN_TRIES = 50;

    private DatabaseManager(Context ctx) {
        context = ctx;
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Creation is checked twice, the second time under LOCK_OBJ, so only one instance is built
     * even when several threads call first. The context from the first call is kept for good, and
     * contexts passed later are ignored.
     */
    public static DatabaseManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (LOCK_OBJ) {
                if (INSTANCE == null) {
                    INSTANCE = new DatabaseManager(context);
                    // The Crypto call runs once, together with the first creation of the manager.
                    Crypto.getObfuscatorInstance(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * @return the context
     */
    public synchronized Context getContext() {
        return context;
    }

    /**
     * Throws rather than returning null, so code that runs before any getInstance(Context) call
     * fails at once.
     */
    public static synchronized DatabaseManager getInstance() throws Exception {
        if (INSTANCE == null) {
            throw new Exception("Database must be initialized with a context first");
        }
        return INSTANCE;
    }

	/**
	 * Only reopens when the handle is missing or closed; an open handle is left as it is.
	 */
	public void openDB() {
        if (db == null || !db.isOpen()) {
		    LogWrapper.e("The database was null and did not open properly.");
            openOnStart();
        }
    }

    /**
     * Opens the database, retrying up to OPEN_TRIES times; when every try fails, db is left
     * unopened.
     */
    public void openOnStart()
    {
        // The calling thread stays here, 100 ms per try, until getWritableDatabase succeeds or the
        // tries run out. The sleep also runs after a successful open, so every call costs at least
        // 100 ms.
        int tries = 0;
        // This is the same lock that getDB and closeOnFinish take, so a close cannot interleave
        // with an open.
        synchronized (LOCK_OBJ) {
            while (tries < OPEN_TRIES) {
                tries++;
                try {
                    db = dbHelper.getWritableDatabase();
                    LogWrapper.i("The database is now open.");
                } catch (Exception ex) {
                    LogWrapper.e("Failed to open database on attempt #" + tries);
                    LogWrapper.exception(ex);
                }

                LogWrapper.w("Sleeping main thread, waiting for open instance of database.");
                SystemClock.sleep(100);
                if (db != null && db.isOpen()) {
                    break;
                }
            }
        }

        // Wakes one thread waiting on this manager's monitor for the open to finish.
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Closes the database and blocks further calls to it.
     */
    public void closeOnFinish() {
        // closeOnExit is set before closing and is never cleared, so from then on getDB returns
        // null instead of reopening.
        synchronized (LOCK_OBJ) {
            if (dbHelper != null) {
                closeOnExit = true;
                dbHelper.close();
            }
        }
    }

    /**
     * Returns either an open database or null. It gives null only after closeOnFinish; otherwise a
     * closed handle is reopened first, and is returned as it is (null or closed) when every try to
     * open it fails.
     */
    public SQLiteDatabase getDB() {
        SQLiteDatabase retval = null;
        synchronized (LOCK_OBJ) {
            if(db == null || !db.isOpen()) {
                if (closeOnExit) {
                    LogWrapper.w("Blocking calls to database, application is exiting.");
                } else {
                    // Re-open the database and return what we have
                    LogWrapper.e("The database was not open! Attempting to re-open it.");
                    openOnStart();
                    retval = db;
                }
            } else {
                retval = db;
            }
        }
        return retval;
    }

    /**
     * Reads only the first row, which onCreate seeds; with no rows the defaults of a new
     * ApplicationSettings come back. This uses the db field directly, so the database must already
     * be open. Columns are read by SettingsTable index, which must follow the column order of the
     * create statement.
     */
    public ApplicationSettings getSettings()
    {
		ApplicationSettings settings = new ApplicationSettings();

		Cursor curs = db.query("settings",null,null,null,null,null,null);

		if (curs.moveToFirst() == true)
		{
			settings.setId((int)curs.getInt(SettingsTable.Columns.ID.index));

			settings.setWallpaperEnabled(curs.getInt(SettingsTable.Columns.EnableWallpaper.index));

			settings.setWindowDraggingEnabled(curs.getInt(SettingsTable.Columns.EnableWindowDragging.index));

			settings.setMenuAnimationsEnabled(curs.getInt(SettingsTable.Columns.EnableMenuAnimation.index));

			settings.setThemesEnabled(curs.getInt(SettingsTable.Columns.EnableThemes.index));

			settings.setHQFontsEnabled(curs.getInt(SettingsTable.Columns.EnableHQFonts.index));

			settings.setTapSoundEnabled(curs.getInt(SettingsTable.Columns.EnableTapSound.index));

			settings.setAutoKeyboardEnabled(curs.getInt(SettingsTable.Columns.EnableAutoKeyboard.index));

			settings.setInvertScrollingEnabled(curs.getInt(SettingsTable.Columns.EnableInvertScrolling.index));

			settings.setSwapMouseButtonsEnabled(curs.getInt(SettingsTable.Columns.EnableSwapMouseButtons.index));
		}
        curs.close();

		return settings;
	}

	/**
	 * Only updates the row with the id loaded by getSettings; when no row matches it returns false
	 * and inserts nothing.
	 */
	public boolean saveSettings(ApplicationSettings settings)
	{
		int affected = -1;
		ContentValues values = new ContentValues();
		String id[] = {String.valueOf(settings.getId())};

		values.put(SettingsTable.Columns.EnableAutoKeyboard.name, settings.isAutoKeyboardEnabled());
		values.put(SettingsTable.Columns.EnableHQFonts.name, settings.isHQFontsEnabled());
		values.put(SettingsTable.Columns.EnableMenuAnimation.name, settings.isMenuAnimationsEnabled());
		values.put(SettingsTable.Columns.EnableTapSound.name, settings.isTapSoundEnabled());
		values.put(SettingsTable.Columns.EnableThemes.name, settings.isThemesEnabled());
		values.put(SettingsTable.Columns.EnableWallpaper.name, settings.isWallpaperEnabled());
		values.put(SettingsTable.Columns.EnableWindowDragging.name, settings.isWindowDraggingEnabled());
		values.put(SettingsTable.Columns.EnableInvertScrolling.name, settings.isInvertScrollingEnabled());
		values.put(SettingsTable.Columns.EnableSwapMouseButtons.name, settings.isSwapMouseButtonsEnabled());

		LogWrapper.d("id = " + id[0] + ", values: " + values.toString());
		affected = db.update("settings", values, "id=?", id);
		if (affected > 0)
		{
			return true;
		}
		return false;
	}
    
    /**
     * Increases the saved value of a piece of stats
     * by a certain amount
     * 
     * @param name - The name of the counter
     * @param add - The amount to add
     */
    public void incrementCounter(final String name, final int add)
    {
        // An unknown name creates the counter with add as its first value. For example, add 3 on a
        // new name stores 3, then add 2 stores 5.
        ContentValues values = new ContentValues();
        values.put("title", name);
        String[] id = {name};
        // query the database for a row with this id
        Cursor c = db.query(TABLE_COUNTERS, null, "title=?", id, null, null, null);
        // check if there's a row
        if (c.moveToFirst())
        {
            values.put("val", c.getInt(c.getColumnIndex("val")) + add);
            db.update(TABLE_COUNTERS, values, "title=?", id);
        }
        else
        {
            values.put("val", add);
            db.insert(TABLE_COUNTERS, null, values);
        }
        
        c.close();
    }
    
    /**
     * Generates a Map at containing the names
     * of all counters and their values.
     * 
     * @return - The map generated.
     */
    public Map<String, Integer> retrieveCounters()
    {
        // Order is not kept, and an empty table gives an empty map. If a title occurs in several
        // rows, the last row read wins.
        Map<String, Integer> counters = new HashMap<String, Integer>();
        
        // Query the counters
        String[] cols = {"title", "val"};
        Cursor curs = db.query(TABLE_COUNTERS, cols, null, 
            null, null, null, null);
        
        if(curs.moveToFirst()) {
            do  {
                // Each row is a value
                counters.put(curs.getString(0),(int) curs.getInt(1));
            } while(curs.moveToNext());
        }
        
        curs.close();
        
        return counters;
    }
    
    /**
     * Drops all rows from the counters table, causing all
     * counters to be reset.
     */
    public void resetCounters()
    {
        // Deletes rows only; the table itself stays.
        db.delete(TABLE_COUNTERS, null, null);
    }
    
    /**
     * Sets a value in the database. The key
     * used can be overwritten.
     * 
     * @param name - The name of value
     * @param val - The contents of the value
     */
    public void setValue(String name, String val)
    {
        // Create some ContentValues to
        // manipulate the contents of the database
        ContentValues values = new ContentValues();
        // Same lookup-then-write as incrementCounter. The update also rewrites title, but with the
        // same value.
        values.put("title",name);
        values.put("val", val);
        String[] id = {name};
        String[] cols = {"val"};
        
        // Query the database for a row
        // with the name
        Cursor c = db.query(TABLE_VALUES, cols, "title=?",
            id, null, null, null);
        // If there is a value, then update it
        if(c.moveToFirst())
        {
            db.update(TABLE_VALUES, values, "title=?", id);
        }
        // Otherwise, insert a new value
        else
        {
            db.insert(TABLE_VALUES, null, values);
        }
        // Close the cursor
        c.close();
    }
    
    /**
     * Generates a Map at containing a list of all
     * the values in a table and their values.
     * 
     * @return - The list of values and their names
     */
    public Map<String, String> retrieveValues()
    {
        // A stored null val comes back as a null map value.
        Map<String, String> values = new HashMap<String, String>();
        
        // Query the values
        String[] cols = {"title", "val"};
        Cursor curs = db.query(TABLE_VALUES, cols,
            null, null, null, null, null);
        
        // For every row (every value) add the value
        if(curs.moveToFirst()){
            do {
                values.put(curs.getString(0),curs.getString(1));
            } while(curs.moveToNext());
        }
        
        // Close the cursor
        curs.close();
        
        return values;
    }
    
    /**
     * Drops all rows from the values table, causing
     * all values to be lost
     */
    public void resetValues()
    {
        db.delete(TABLE_VALUES, null, null);
    }
	
	public void log(String text) {
	}
	
	public List<String> retrieveLogs() {
		List<String> result = new ArrayList<String>();
		
		return result;
	}
	
	public void resetLogs() {
	}

    /**
     * Resets the "Show New Features" flag through CommonDb, not in this database.
     */
    public synchronized void upgradeBaseDB() {
        CommonDb.setKeyValueInt(context, "Show New Features", 0);
    }

    /**
     * SCHEMA_VERSION goes to SQLiteOpenHelper; raising it makes existing installs run onUpgrade on
     * their next open.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, SCHEMA_VERSION);
		}
		
		/**
		 * Runs only for a new database file. The settings table is created with every column
		 * onUpgrade adds, so new installs never need upgrading. The seed row has tap_sound and
		 * auto_keyboard on (1) and all else off.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
            //Configure the database
            final String createSettings =
                    "create table settings (id integer primary key autoincrement, wallpaper integer, " +
    				"win_drag integer, menu_anim integer, themes integer, hq_fonts integer, tap_sound " +
    				"integer, auto_keyboard integer, invert_scrolling integer, swap_mouse_buttons)";
            final String insertSettings =
                    "insert into settings (wallpaper, win_drag, menu_anim, themes, hq_fonts, tap_sound, " +
    				"auto_keyboard, invert_scrolling, swap_mouse_buttons) values (0, 0, 0, 0, 0, 1, 1, 0, 0)";
            final String checkSettings = "SELECT name FROM sqlite_master WHERE type='table' AND name='settings'";
            createAndPopulateIfNotExists(db, checkSettings, createSettings, insertSettings);

            createAndPopulateIfNotExists(db, CHECK_TABLE_COUNTERS, CREATE_TABLE_COUNTERS, null);
            createAndPopulateIfNotExists(db, CHECK_TABLE_VALUES, CREATE_TABLE_VALUES, null);
            createAndPopulateIfNotExists(db, CHECK_TABLE_SORTED_CONNECTIONS, CREATE_TABLE_SORTED_CONNECTIONS, null);
		}

        // Helper method to create a table, with create and
        // populate statements, only when the table does not exist.
        // The create and populate statements are checked with exceptions
        // to ensure that the database doesn't crash.
        private synchronized void createAndPopulateIfNotExists(SQLiteDatabase db, String checkQuery,
                                                     String createQuery, String populateQuery) {
            try {
                // Get a cursor with the checkQuery
                Cursor curse = db.rawQuery(checkQuery, null);
                // No row from sqlite_master means the table is absent. Only then does the populate
                // statement run, so the seed row is inserted once.
                if (curse.getCount() == 0) {
                    // There is nothing in the cursor
                    // Create and populate the table
                    // with the set statemens
                    if (createQuery != null) {
                        // Failures are logged and swallowed, so one bad table does not stop the
                        // others from being created.
                        try {
                            db.execSQL(createQuery);
                        } catch (Exception e) {
                            LogWrapper.e("Failed to execute '" + createQuery + "' with error : " + e.getMessage());
                            LogWrapper.exception(e);
                        }
                    }
                    if(populateQuery != null) {
                        try {
                            db.execSQL(populateQuery);
                        } catch (Exception e) {
                            LogWrapper.e("Failed to execute '" + populateQuery + "' with error : " + e.getMessage());
                            LogWrapper.exception(e);
                        }
                    }
                }
                // Close the cursor
                curse.close();
            } catch (Exception e) {
                LogWrapper.e("Failed to run checkQuery ('" + checkQuery + "') with error: " + e.getMessage());
                LogWrapper.exception(e);
            }
        }
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Cases fall through so each old version gets every later step: version 1 gets both
			// columns, version 2 only swap_mouse_buttons. A new version needs its own case here
			// and the same column in onCreate.
			switch (oldVersion) {
				case 1:
					db.execSQL("ALTER TABLE settings ADD invert_scrolling integer NOT NULL default (0)");
					//Fall through to the next case
				case 2:
					db.execSQL("ALTER TABLE settings ADD swap_mouse_buttons integer NOT NULL default (0)");
                    break;
				default:
					break;
			}
			
			LogWrapper.i("DatabaseManager onUpgrade finished");
		}
	}
}
