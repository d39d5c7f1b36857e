/*
 * Opens the IPTVDB database at schema version 4 and leaves all DDL to DatabaseSchema: creation
 * runs the full version 0 lists, while an upgrade runs only the lists for the stored old version.
 */
package com.lorrivel.iptv.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	DatabaseSchema schema = null;

	public DatabaseHelper(Context context) {
		super(context, "IPTVDB", null, 4);
		this.schema = DatabaseSchema.create();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		for (String table : schema.getTableStatements(0)) {
			db.execSQL(table);
		}

		for (String index : schema.getIndexStatements(0)) {
			db.execSQL(index);
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Tables and added columns go first because the index statements refer to them.
		for (String table : schema.getTableStatements(oldVersion)) {
			db.execSQL(table);
		}

		for (String index : schema.getIndexStatements(oldVersion)) {
			db.execSQL(index);
		}
	}

}
