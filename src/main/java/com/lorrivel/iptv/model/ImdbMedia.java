/*
 * Maps rows of the ZIMDB table, which hold movie or series metadata per language, to objects. The
 * two finders run SELECT * and copy the first matching row into every field by column name. exists
 * only checks whether a row is present, and save inserts a new row. Title matching depends on save
 * lower-casing the title, while the language is stored and compared exactly as given. save leaves
 * Z_PK, Z_ENT and Z_OPT to the database.
 */
package com.lorrivel.iptv.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ImdbMedia {

    public ImdbMedia() {
    }

    /**
     * primaryKey, entityType and version are filled by the finders, but save never writes them.
     */
    public Long primaryKey;

    public Integer entityType;

    public Integer version;

    public String title;

    public Integer adult;

    public String backdropPath;

    public String currentLanguage;

    public Integer imdbId;

    public String mediaType;

    public String originalLanguage;

    public String originalTitle;

    public String overview;

    public String posterPath;

    public Long releaseDate;

    public Double popularity;

    public Integer themoviedbId;

    public Double voteAverage;

    public Integer voteCount;

    public Long channel;

    public Integer genre;

    public String genresDescription;

    /**
     * title must be non-null, because it is lower-cased before binding.
     */
    public static ImdbMedia findByTitle(SQLiteDatabase db, String title, String language, boolean existontv) {
        ImdbMedia result = null;
        Cursor cursor = null;
        try {
            // The title is lower-cased, as save() stores it; the language is compared as given, as
            // save() stores currentLanguage. With existontv set, only rows whose media type is
            // 'tv' qualify. With no ORDER BY, the first returned row wins, and the result is null
            // when none match.
            String query = "SELECT * FROM ZIMDB WHERE ZTITLE=? AND ZCURRENT_LANGUAGE=? ";
            if (existontv) {
                // Only the literal 'tv' is inlined; the title and language stay bound parameters.
                query += " AND ZMEDIA_TYPE='tv'";
            }
            cursor = db.rawQuery(query, new String[]{title.toLowerCase(), language});
            if (cursor.moveToFirst()) {
                result = new ImdbMedia();
                // Columns are looked up by name because SELECT * fixes no order. getInt, getLong
                // and getDouble give 0 for a NULL column, so these numeric fields come back as 0
                // rather than null.
                result.primaryKey = cursor.getLong(cursor.getColumnIndex("Z_PK"));
                result.entityType = cursor.getInt(cursor.getColumnIndex("Z_ENT"));
                result.version = cursor.getInt(cursor.getColumnIndex("Z_OPT"));
                result.title = cursor.getString(cursor.getColumnIndex("ZTITLE"));
                result.adult = cursor.getInt(cursor.getColumnIndex("ZADULT"));
                result.backdropPath = cursor.getString(cursor.getColumnIndex("ZBACKDROP_PATH"));
                result.currentLanguage = cursor.getString(cursor.getColumnIndex("ZCURRENT_LANGUAGE"));
                result.imdbId = cursor.getInt(cursor.getColumnIndex("ZIMDB_ID"));
                result.mediaType = cursor.getString(cursor.getColumnIndex("ZMEDIA_TYPE"));
                result.originalLanguage = cursor.getString(cursor.getColumnIndex("ZORIGINAL_LANGUAGE"));
                result.originalTitle = cursor.getString(cursor.getColumnIndex("ZORIGINAL_TITLE"));
                result.overview = cursor.getString(cursor.getColumnIndex("ZOVERVIEW"));
                result.posterPath = cursor.getString(cursor.getColumnIndex("ZPOSTER_PATH"));
                result.releaseDate = cursor.getLong(cursor.getColumnIndex("ZRELEASE_DATE"));
                result.popularity = cursor.getDouble(cursor.getColumnIndex("ZPOPULARITY"));
                result.themoviedbId = cursor.getInt(cursor.getColumnIndex("ZTHEMOVIEDB_ID"));
                result.voteAverage = cursor.getDouble(cursor.getColumnIndex("ZVOTE_AVERAGE"));
                result.voteCount = cursor.getInt(cursor.getColumnIndex("ZVOTE_COUNT"));
                result.channel = cursor.getLong(cursor.getColumnIndex("ZCHANNEL"));
                result.genre = cursor.getInt(cursor.getColumnIndex("ZGENRE"));
                result.genresDescription = cursor.getString(cursor.getColumnIndex("ZGENRES_DESC"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Selects only Z_PK, because the caller needs only the fact that a row exists.
     */
    public static boolean exists(SQLiteDatabase db, int id, String language) {
        String[] columns = new String[]{"Z_PK"};
        Cursor cursor = null;
        try {
            // As in findByTitle, language is compared exactly as passed.
            // Returns true when at least one row matches.
            cursor = db.query("ZIMDB", columns, " ZTHEMOVIEDB_ID = ? AND ZCURRENT_LANGUAGE=? ", new String[]{String.valueOf(id), language}, null, null, null, null);
            return cursor.moveToFirst();
        } finally {
            // The finally block closes the cursor even though the try block returns directly.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same mapping as findByTitle, but it matches on the themoviedb id and the language with no
     * media-type filter. The first row wins, and the result is null when nothing matches.
     */
    public static ImdbMedia findByTmdbId(SQLiteDatabase db, int tmdbid, String language) {
        ImdbMedia result = null;
        Cursor cursor = null;
        try {
            // The id is bound as text, for example 603 becomes "603".
            cursor = db.rawQuery("SELECT * FROM ZIMDB WHERE ZTHEMOVIEDB_ID=? AND ZCURRENT_LANGUAGE=?", new String[]{String.valueOf(tmdbid), language});
            if (cursor.moveToFirst()) {
                result = new ImdbMedia();
                result.primaryKey = cursor.getLong(cursor.getColumnIndex("Z_PK"));
                result.entityType = cursor.getInt(cursor.getColumnIndex("Z_ENT"));
                result.version = cursor.getInt(cursor.getColumnIndex("Z_OPT"));
                result.title = cursor.getString(cursor.getColumnIndex("ZTITLE"));
                result.adult = cursor.getInt(cursor.getColumnIndex("ZADULT"));
                result.backdropPath = cursor.getString(cursor.getColumnIndex("ZBACKDROP_PATH"));
                result.currentLanguage = cursor.getString(cursor.getColumnIndex("ZCURRENT_LANGUAGE"));
                result.imdbId = cursor.getInt(cursor.getColumnIndex("ZIMDB_ID"));
                result.mediaType = cursor.getString(cursor.getColumnIndex("ZMEDIA_TYPE"));
                result.originalLanguage = cursor.getString(cursor.getColumnIndex("ZORIGINAL_LANGUAGE"));
                result.originalTitle = cursor.getString(cursor.getColumnIndex("ZORIGINAL_TITLE"));
                result.overview = cursor.getString(cursor.getColumnIndex("ZOVERVIEW"));
                result.posterPath = cursor.getString(cursor.getColumnIndex("ZPOSTER_PATH"));
                result.releaseDate = cursor.getLong(cursor.getColumnIndex("ZRELEASE_DATE"));
                result.popularity = cursor.getDouble(cursor.getColumnIndex("ZPOPULARITY"));
                result.themoviedbId = cursor.getInt(cursor.getColumnIndex("ZTHEMOVIEDB_ID"));
                result.voteAverage = cursor.getDouble(cursor.getColumnIndex("ZVOTE_AVERAGE"));
                result.voteCount = cursor.getInt(cursor.getColumnIndex("ZVOTE_COUNT"));
                result.channel = cursor.getLong(cursor.getColumnIndex("ZCHANNEL"));
                result.genre = cursor.getInt(cursor.getColumnIndex("ZGENRE"));
                result.genresDescription = cursor.getString(cursor.getColumnIndex("ZGENRES_DESC"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * title, originalLanguage and originalTitle are lower-cased, so each must be non-null. The
     * other fields may be null and are stored as NULL.
     */
    public void save(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        // "The Matrix" is stored as "the matrix", which is what findByTitle compares after
        // lower-casing its own argument.
        cv.put("ZTITLE", title.toLowerCase());
        cv.put("ZADULT", adult);
        cv.put("ZBACKDROP_PATH", backdropPath);
        // Unlike the title, the language is kept as given, so lookups must pass the same spelling
        // and case.
        cv.put("ZCURRENT_LANGUAGE", currentLanguage);
        cv.put("ZIMDB_ID", imdbId);
        cv.put("ZMEDIA_TYPE", mediaType);
        cv.put("ZORIGINAL_LANGUAGE", originalLanguage.toLowerCase());
        cv.put("ZORIGINAL_TITLE", originalTitle.toLowerCase());
        cv.put("ZOVERVIEW", overview);
        cv.put("ZPOSTER_PATH", posterPath);
        cv.put("ZRELEASE_DATE", releaseDate);
        cv.put("ZPOPULARITY", popularity);
        cv.put("ZTHEMOVIEDB_ID", themoviedbId);
        cv.put("ZVOTE_AVERAGE", voteAverage);
        cv.put("ZVOTE_COUNT", voteCount);
        cv.put("ZCHANNEL", channel);
        cv.put("ZGENRE", genre);
        cv.put("ZGENRES_DESC", genresDescription);

        // Inserts without checking for an existing row. exists and findByTmdbId are the lookups
        // for the same id and language. A failed insert throws android.database.SQLException.
        db.insertOrThrow("ZIMDB", null, cv);
    }
}
