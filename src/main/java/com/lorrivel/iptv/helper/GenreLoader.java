/*
 * Opens a short-lived DatabaseHelper and readable database, returns the list RytecSource.loadAll
 * builds from it, and closes the database and then the helper in finally, even when loading
 * throws.
 */
package com.lorrivel.iptv.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorrivel.iptv.database.DatabaseHelper;
import com.lorrivel.iptv.model.RytecSource;

import java.util.ArrayList;

public class GenreLoader {
    public static ArrayList<RytecSource> loadRytecSources(Context context){
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getReadableDatabase();
            return RytecSource.loadAll(db);
        } finally {
            if (db!=null) {
                db.close();
            }
            if (databaseHelper!=null) {
                databaseHelper.close();
            }
        }
    }
}
