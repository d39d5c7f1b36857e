/*
 * Maps rows of the ZTV table, one per episode, identified by a themoviedb id plus season and
 * episode numbers. exists checks whether a row is present, findByEpisode copies the first matching
 * row into an object by column name, and save inserts a row under a given id.
 */
package com.lorrivel.iptv.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TvEpisode {
    public TvEpisode(){
    }

    public Long primaryKey;

    public Integer entityType;

    public Integer version;

    public Integer themoviedbId;

    public Integer episodeNumber;

    public String name;

    public String overview;

    /**
     * Read from and written to the ZID column.
     */
    public Integer externalId;

    public String productionCode;

    public Integer seasonNumber;

    public String stillPath;

    public Double voteAverage;

    public Integer voteCount;

    public Long airDate;


    /**
     * All three numbers are bound as text. The result is true when at least one row matches.
     */
    public static boolean exists(SQLiteDatabase db , int tmdbId , int seas ,int ep){
        String[] columns = new String[] { "Z_PK"};
        Cursor cursor = null;
        try{
            cursor = db.query("ZTV",columns," ZTHEMOVIEDB_ID = ? AND ZSEASON_NUMBER=? AND ZEPISODE_NUMBER=?",new String[]{String.valueOf(tmdbId) , String.valueOf(seas) , String.valueOf(ep)},null,null,null,null);
            return cursor.moveToFirst();
        } finally {
            // Closing in finally frees the cursor on the direct return too.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static TvEpisode findByEpisode(SQLiteDatabase db , int tmdbId , int seas ,int ep){
        TvEpisode result = null;
        Cursor cursor = null;
        try{
            // There is no ORDER BY, so if duplicates exist the first row returned wins. The result
            // is null when none match.
            cursor = db.rawQuery("SELECT * FROM ZTV WHERE ZTHEMOVIEDB_ID=? AND ZSEASON_NUMBER=? AND ZEPISODE_NUMBER=?", new String[]{String.valueOf(tmdbId) , String.valueOf(seas) , String.valueOf(ep)});
            if(cursor.moveToFirst()){
                result = new TvEpisode();
                // Numeric getters give 0 for a NULL column, so an unset episodeNumber or airDate
                // reads back as 0, not null.
                result.primaryKey = cursor.getLong(cursor.getColumnIndex("Z_PK"));
                result.entityType = cursor.getInt(cursor.getColumnIndex("Z_ENT"));
                result.version = cursor.getInt(cursor.getColumnIndex("Z_OPT"));
                result.themoviedbId = cursor.getInt(cursor.getColumnIndex("ZTHEMOVIEDB_ID"));
                result.episodeNumber = cursor.getInt(cursor.getColumnIndex("ZEPISODE_NUMBER"));
                result.name = cursor.getString(cursor.getColumnIndex("ZNAME"));
                result.overview = cursor.getString(cursor.getColumnIndex("ZOVERVIEW"));
                result.externalId = cursor.getInt(cursor.getColumnIndex("ZID"));
                result.productionCode = cursor.getString(cursor.getColumnIndex("ZPRODUCTION_CODE"));
                result.seasonNumber = cursor.getInt(cursor.getColumnIndex("ZSEASON_NUMBER"));
                result.stillPath = cursor.getString(cursor.getColumnIndex("ZSTILL_PATH"));
                result.voteAverage = cursor.getDouble(cursor.getColumnIndex("ZVOTE_AVERAGE"));
                result.voteCount = cursor.getInt(cursor.getColumnIndex("ZVOTE_COUNT"));
                result.airDate = cursor.getLong(cursor.getColumnIndex("ZAIR_DATE"));
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return result;
    }

    /**
     * The tmdbId argument replaces the field, which is updated too so the object matches the
     * stored row. Z_PK, Z_ENT and Z_OPT are not written.
     */
    public void save(SQLiteDatabase db , int tmdbId){
        ContentValues cv = new ContentValues();
        this.themoviedbId = tmdbId;
        cv.put("ZTHEMOVIEDB_ID" , tmdbId);
        cv.put("ZEPISODE_NUMBER", episodeNumber);
        cv.put("ZNAME", name);
        cv.put("ZOVERVIEW", overview);
        cv.put("ZID", externalId);
        cv.put("ZPRODUCTION_CODE", productionCode);
        cv.put("ZSEASON_NUMBER", seasonNumber);
        cv.put("ZSTILL_PATH", stillPath);
        cv.put("ZVOTE_AVERAGE", voteAverage);
        cv.put("ZVOTE_COUNT", voteCount);
        cv.put("ZAIR_DATE", airDate);

        // Inserts without checking for duplicates. exists with the same three values detects a
        // prior row. A failed insert throws android.database.SQLException.
        db.insertOrThrow("ZTV",null ,cv);
    }
}
