/*
 * Keeps the app's local SQLite database, which holds one Authentication table of login tokens with
 * their active flag, user id, guest flag and expiration. onCreate builds the table, and
 * SQLiteOpenHelper calls onUpgrade when a stored database has a version below 33. Every upgrade
 * ends by dropping the table and rebuilding it through onCreate, so stored rows do not carry
 * across an upgrade.
 */
package com.galsanor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	
	private static final String dbName="GalsaNor";
	private static final String authTable ="Authentication";
	private static final String colID ="AuthID";
	private static final String colToken="Token";
	private static final String colActive="Active";
	private static final String colIsGuestAccount="isGuestAccount";
	private static final String colAccountExpiration="accountExpiration";
 
	public DatabaseHelper(Context context) {
		// Version 33 is compared with the version stored in the file; a higher number here makes
		// the framework run onUpgrade on existing installs.
		super(context, dbName, null, 33);
		
	}
	
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e("database helper", "yes");
    	// Active and UserId are spelled inline rather than through constants, and other screens
    	// query them by exactly these names. IF NOT EXISTS lets onUpgrade call this again safely
    	// after its drop.
    	String createTableUsers ="CREATE TABLE IF NOT EXISTS "
                +authTable+" ("+colID+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "+colToken+" VARCHAR,Active INTEGER, UserId INTEGER, "+colIsGuestAccount+" BOOLEAN, "+colAccountExpiration+" LONG )";
    	db.execSQL(createTableUsers);
    
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		if(newVersion>oldVersion){
		// A table that already has a column would refuse to gain it again.
		Cursor cols = db.rawQuery("SELECT * FROM "+authTable+" LIMIT 0", null);
		// The LIMIT 0 query returns no rows but still carries the column names, and getColumnIndex
		// gives -1 for a name that is absent.
		if(cols.getColumnIndex(colIsGuestAccount)<0)
		db.execSQL("ALTER TABLE "+authTable+" ADD COLUMN "+colIsGuestAccount+" BOOLEAN");
		if(cols.getColumnIndex(colAccountExpiration)<0)
		db.execSQL("ALTER TABLE "+authTable+" ADD COLUMN "+colAccountExpiration+" LONG");
		cols.close();
		}
		
		// This runs after the column checks on every upgrade, so the final schema is always
		// onCreate's.
		db.execSQL("DROP TABLE IF EXISTS " + authTable);
		onCreate(db);
		 
	}
	
	
	public SQLiteDatabase getReadableDB(){
		return super.getReadableDatabase();
	}
	
	public SQLiteDatabase getwrtieableDB(){
		return super.getWritableDatabase();
	}

}
