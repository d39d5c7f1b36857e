/*
 * Maps rows of the ZPLAYLIST table to playlist objects and writes them back, together with their
 * channels in ZCHANNEL. loadAll reads every row in display order, insert adds a new row and then
 * its channels, and update rewrites the row, deletes all channel rows of the playlist and inserts
 * the in-memory channels again. Both write paths pass the playlist key to Channel.insert and
 * renumber display order from 0, so the key must be set before channels are written. Passing an
 * instance through a Parcel keeps only the key and six text fields, so the other fields come back
 * at their defaults and the channel list comes back empty.
 */
package com.lorrivel.iptv.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class ZPlayList implements Parcelable {
    // primary key on SQLITE
    public Long primaryKey = null;
    // entity id (Z_ENT column)
    public Integer entityId = null;
    // Z_OPT column
    public Integer options = null;

    /**
     * These defaults give a playlist built in code non-null values to insert; loadAll overwrites
     * them with the column values, which may be null text.
     */
    public Integer displayOrder = 0;
    public Integer favourite = 0;
    public Integer channelsFavouriteSelected = 0;
    public Integer channelsSplitted = 0;
    public Integer parentalControl = 0;
    public Integer type = 0;
    public String  countryCode = "";
    public String  name = "";
    public String  password = "";
    public String  pastedM3u8 = "";
    public String  serverUrl = "";

    public String  url = "";
    public String  username = "";

    /**
     * Only loadAll fills this; insert and update write the current time to ZREFRESH_TIME but leave
     * this field unchanged.
     */
    public Long refreshTime;

    /**
     * Channels held in memory for insert and update; loadAll does not fill this list.
     */
    public ArrayList<Channel> channels = new ArrayList<>();

    public enum PLAYLIST_TYPE {
        AUTO, MANUAL, XSTREAM, COPYPASTE;
    }

    /**
     * Load all playlists from database, sorted by display order
     *
     * @param db
     *  sqlite database instance
     * @return
     *  the playlist array
     */
    public static ArrayList<ZPlayList> loadAll(SQLiteDatabase db) {
        // The column order here fixes the cursor indexes 0 to 16 read below, so adding or moving a
        // column means shifting every later index.
        Cursor cursor = db.rawQuery("SELECT  Z_PK,Z_ENT,Z_OPT,ZDISPLAYORDER,ZFAVOURITE,ZISCHANNELSFAVOURITESELECTED,ZISCHANNELSSPLITTED,ZPARENTALCONTROL," +
                "ZTYPE,ZCOUNTRYCODE,ZNAME,ZPASSWORD,ZPASTEM3U8,ZSERVERURL," +
                "ZURL,ZUSERNAME,ZREFRESH_TIME FROM ZPLAYLIST order by ZDISPLAYORDER ASC" , null);

        ArrayList<ZPlayList> playlists = new ArrayList<ZPlayList>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    ZPlayList list = new ZPlayList();
                    list.primaryKey = cursor.getLong(0);
                    list.entityId = cursor.getInt(1);
                    list.options = cursor.getInt(2);
                    list.displayOrder = cursor.getInt(3);
                    list.favourite = cursor.getInt(4);
                    list.channelsFavouriteSelected = cursor.getInt(5);
                    list.channelsSplitted = cursor.getInt(6);
                    list.parentalControl = cursor.getInt(7);
                    list.type = cursor.getInt(8);
                    list.countryCode = cursor.getString(9);
                    list.name = cursor.getString(10);
                    list.password = cursor.getString(11);
                    list.pastedM3u8 = cursor.getString(12);
                    list.serverUrl = cursor.getString(13);
                    list.url = cursor.getString(14);
                    list.username = cursor.getString(15);
                    list.refreshTime = cursor.getLong(16);
                    playlists.add(list);
                } while (cursor.moveToNext());
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            cursor.close();
        }

        return playlists;
    }

    /**
     * Insert the playlist and its channels into the DB
     *
     * @param db
     *  sqlite database instance
     */
    public void insert(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("ZDISPLAYORDER", displayOrder);
        values.put("ZFAVOURITE", favourite);
        values.put("ZISCHANNELSFAVOURITESELECTED", channelsFavouriteSelected);
        values.put("ZISCHANNELSSPLITTED", channelsSplitted);
        values.put("ZPARENTALCONTROL", parentalControl);
        values.put("ZTYPE", type);
        values.put("ZCOUNTRYCODE", countryCode);
        values.put("ZNAME", name);
        values.put("ZPASSWORD", password);
        values.put("ZPASTEM3U8", pastedM3u8);
        values.put("ZSERVERURL", serverUrl);
        values.put("ZURL", url);
        values.put("ZUSERNAME", username);
        // Milliseconds since the epoch at the moment of writing, not a value taken from the
        // object.
        values.put("ZREFRESH_TIME", new Date().getTime());

        // The new row id is stored before the channel loop so each channel row points at this
        // playlist; if the insert throws, no channel is written.
        primaryKey = db.insertOrThrow("ZPLAYLIST", null, values);

        // Any display order already on a channel is replaced by its position in the list, e.g. the
        // third channel gets 2.
        int chPos = 0;
        for (Channel channel : channels) {
            channel.displayOrder = chPos;
            channel.insert(db, primaryKey);
            chPos++;
        }
    }
    /**
     * Stores whether the playlist shows its favourite channels only, updating the database
     *
     * @param db
     *  sqlite database instance
     */
    public void setFavourite(SQLiteDatabase db, boolean isFavourite) {
        // With a null key the clause becomes Z_PK=null, which matches no row, yet the in-memory
        // flag below still changes.
        String where = "Z_PK=" + primaryKey;
        ContentValues cv = new ContentValues();
        cv.put("ZFAVOURITE", isFavourite ? 1 : 0);
        db.update("ZPLAYLIST", cv, where, null);
        this.favourite = isFavourite ? 1 : 0;
    }

    /**
     * Edit playlist on database
     *
     * @param db
     *  sqlite database instance
     */
    public void update(SQLiteDatabase db) {
        String where = "Z_PK=" + primaryKey;
        ContentValues values = new ContentValues();
        values.put("ZDISPLAYORDER", displayOrder);
        values.put("ZFAVOURITE", favourite);
        values.put("ZISCHANNELSFAVOURITESELECTED", channelsFavouriteSelected);
        values.put("ZISCHANNELSSPLITTED", channelsSplitted);
        values.put("ZPARENTALCONTROL", parentalControl);
        values.put("ZTYPE", type);
        values.put("ZCOUNTRYCODE", countryCode);
        values.put("ZNAME", name);
        values.put("ZPASSWORD", password);
        values.put("ZPASTEM3U8", pastedM3u8);
        values.put("ZSERVERURL", serverUrl);
        values.put("ZURL", url);
        values.put("ZUSERNAME", username);
        values.put("ZREFRESH_TIME", new Date().getTime());
        db.update("ZPLAYLIST", values, where, null);
        // remove current channels for this playlist
        db.delete("ZCHANNEL", "ZPLAYLIST=" + primaryKey, null);
        // insert channels
        int chPos = 0;
        // curPos counts only inserted channels, so skipped entries leave no gaps in display order.
        int curPos = 0;
        while (chPos < channels.size()) {
            Channel channel = channels.get(chPos);
            chPos++;
            // skip an entry whose name equals its url when the next entry is alike
            if (chPos < channels.size() && channel.isNameEqualToUrl() && channels.get(chPos).isNameEqualToUrl()) {
                continue;
            }
            channel.displayOrder = curPos;
            channel.insert(db, primaryKey);
            curPos++;
        }
    }
    /**
     * Count all channels of this playlist in the database
     *
     * @param db
     *  sqlite database instance
     * @return
     *  the number of channels
     */
    public long countChannels(SQLiteDatabase db) {
        // Counts the rows stored in ZCHANNEL, not the in-memory channels list, so it differs from
        // channels.size() until insert or update has run.
        return DatabaseUtils.queryNumEntries(db, "ZCHANNEL", "ZPLAYLIST=?", new String[]{String.valueOf(primaryKey)});
    }
    //
    // Parcelable methods and creator
    //
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are needed.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Log.d("PlayListListItem", "writeToParcel.begin");
        // a missing key is written as -1, read back as null
        parcel.writeLong(this.primaryKey != null ? this.primaryKey : -1L);
        // The write order must match the read order in readPlaylist exactly, because a Parcel has
        // no field names.
        parcel.writeString(this.name);
        parcel.writeString(this.password);
        parcel.writeString(this.url);
        parcel.writeString(this.username);
        parcel.writeString(this.countryCode);
        parcel.writeString(this.pastedM3u8);
        Log.d("PlayListListItem", "writeToParcel.end");
    }

    public static final Parcelable.Creator<ZPlayList> CREATOR = new Parcelable.Creator() {
        public ZPlayList createFromParcel(Parcel in) {
            return readPlaylist(in);
        }
        public ZPlayList[] newArray(int size) {
            return newPlaylistArray(size);
        }
        // Fields not read here, such as type, serverUrl and channels, keep their constructor
        // defaults.
        protected ZPlayList readPlaylist(Parcel in) {
            Log.d("PlayListListItem", "createFromParcel.begin");
            ZPlayList pl = new ZPlayList();
            pl.primaryKey = in.readLong();
            // The -1 written for a missing key turns back into null, and any other negative value
            // is treated the same way.
            if (pl.primaryKey < 0) pl.primaryKey = null;
            pl.name = in.readString();
            pl.password = in.readString();
            pl.url = in.readString();
            pl.username = in.readString();
            pl.countryCode = in.readString();
            pl.pastedM3u8 = in.readString();
            Log.d("PlayListListItem", "createFromParcel.end");
            return pl;
        }
        public ZPlayList[] newPlaylistArray(int size) {
            return new ZPlayList[size];
        }
    };
}
