/*
 * Defines the table that maps email addresses to connection ids and types, and hooks it into the
 * base class's versioned schema check under the module name "emailtoconnection" at version 1.
 */
package com.welletro.filebrowserfull.helper;

import android.database.sqlite.SQLiteDatabase;

import com.welletro.filebrowserfull.DatabaseManager;

public class EmailToConnectionImpl extends DatabaseValidatingDao 
{
	private static final String EMAIL_TO_CONNECTIONS_TABLE = "email_to_connections";
	private DatabaseManager dbManager = null;
	
	public EmailToConnectionImpl() throws Exception
	{
		super();
		dbManager = DatabaseManager.getInstance();
	}
	
	public EmailToConnectionImpl( DatabaseManager dbManager )
	{
		super();
		this.dbManager = dbManager;
	}
	
	public DatabaseManager getDatabaseManager()
	{
		return dbManager;
	}

	public String getModuleName() 
	{
		return "emailtoconnection";
	}

	public int getSchemaVersion() 
	{
		return 1;
	}

	/**
	 * openAndValidate calls this only when the stored version is below 1, which in practice means
	 * 0, the case that creates the table. The case has no break, so any cases added after it would
	 * also run.
	 */
	public void updateSchema(SQLiteDatabase db, int currentSchemaVersion) 
	{
		switch (currentSchemaVersion)
		{
		   case 0:
			   db.execSQL("CREATE TABLE " + EMAIL_TO_CONNECTIONS_TABLE + " (id integer primary key autoincrement, email text, connectionid integer,type integer)");
		}	 
	}

	/**
	 * close() sits in finally, so it runs even on the early return after a failed open.
	 */
	public void deleteAll() 
	{
		try 
		{
			SQLiteDatabase db = openAndValidate();
			if(db == null)
			{
				LogWrapper.e("Failed to delete all connections associated with email.");
				return;
			}
			db.delete(EMAIL_TO_CONNECTIONS_TABLE, null, null);
			
		} finally
		{
			close();
		}
	}
}
