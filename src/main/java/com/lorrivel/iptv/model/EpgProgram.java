/*
 * Maps rows of the ZEPG table to program objects and back, and lets a program travel between
 * Android components as a Parcelable. The static finders pick rows on one channel by time,
 * comparing ZSTART and ZSTOP with string arguments. The instance finders step to neighbouring rows
 * on the same channel by primary key. save inserts one row. The channel id is lower-cased both
 * when saved and when queried, so lookups ignore the caller's case. The finders fill only
 * primaryKey, start, stop, channelId, description, subtitle and title, leaving entityType, version
 * and channel null.
 */
package com.lorrivel.iptv.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EpgProgram implements Parcelable {

    public EpgProgram(){
    }

    /**
     * Row key Z_PK. save writes it as given, and findNext and findPrevious compare other keys
     * against it.
     */
    public Long primaryKey;

    public Integer entityType;

    public Integer version;

    public Integer channel;

    public Long start;

    public Long stop;

    /**
     * Every method that touches the database lower-cases this value, so a null channelId makes
     * each of them throw NullPointerException.
     */
    public String channelId;

    public String description;

    public String subtitle;

    public String title;

    // Program on the channel whose time span contains the given moment
    public static EpgProgram findAiring(SQLiteDatabase db , String channelId , String now){
        EpgProgram result = null;
        Cursor cursor = null;
        try{
            // Both bounds are inclusive. A program with ZSTART 100 and ZSTOP 200 matches now
            // values 100 through 200. If two programs touch at 200, there is no ORDER BY, so the
            // first row the cursor returns wins.
            String sql = "SELECT Z_PK,ZSTART,ZSTOP,ZCHANNELID,ZDESC,ZSUBTITLE,ZTITLE FROM ZEPG WHERE ZCHANNELID=? and ZSTART<=? and ZSTOP>=?";
            // now is bound twice, once for each placeholder.
            cursor = db.rawQuery(sql , new String[]{channelId.toLowerCase() , now , now});
            if(cursor.moveToFirst()){
                result = new EpgProgram();
                result.primaryKey = cursor.getLong(0);
                result.start = cursor.getLong(1);
                result.stop = cursor.getLong(2);
                result.channelId = cursor.getString(3);
                result.description = cursor.getString(4);
                result.subtitle = cursor.getString(5);
                result.title = cursor.getString(6);
            }
        } finally {
            // Closing in finally frees the cursor even when reading a column throws.
            if (cursor != null){
                cursor.close();
            }
        }
        return result;
    }

    // Programs on the channel that lie entirely inside the given range
    public static List<EpgProgram> findInRange(SQLiteDatabase db , String channelId , String past , String future){
        // An empty list, not null, is returned when nothing matches.
        List<EpgProgram> result = new ArrayList<EpgProgram>();
        Cursor cursor = null;
        try{
            // With past 100 and future 300, programs 100–200 and 200–300 qualify. A program 50–150
            // does not, because it starts before past.
            String sql = "SELECT Z_PK,ZSTART,ZSTOP,ZCHANNELID,ZDESC,ZSUBTITLE,ZTITLE FROM ZEPG WHERE ZCHANNELID=? and ZSTART>=? and ZSTOP<=?";
            cursor = db.rawQuery(sql , new String[]{channelId.toLowerCase() , past , future});
            // moveToFirst guards the do-while, so an empty cursor adds nothing.
            if(cursor.moveToFirst()){
                do {
                    EpgProgram p = new EpgProgram();
                    p.primaryKey = cursor.getLong(0);
                    p.start = cursor.getLong(1);
                    p.stop = cursor.getLong(2);
                    p.channelId = cursor.getString(3);
                    p.description = cursor.getString(4);
                    p.subtitle = cursor.getString(5);
                    p.title = cursor.getString(6);
                    result.add(p);
                }while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Writes every field, including primaryKey. insertOrThrow raises android.database.SQLException
     * on failure instead of returning -1.
     */
    public void save(SQLiteDatabase db){
        ContentValues cv = new ContentValues();
        cv.put("Z_PK" , primaryKey);
        cv.put("Z_ENT" , entityType);
        cv.put("Z_OPT" , version);
        cv.put("ZCHANNEL" , channel);
        cv.put("ZSTART" , start);
        cv.put("ZSTOP" , stop);
        cv.put("ZCHANNELID" , channelId.toLowerCase());
        cv.put("ZDESC" , description);
        cv.put("ZSUBTITLE" , subtitle);
        cv.put("ZTITLE" , title);
        db.insertOrThrow("ZEPG",null ,cv);
    }

    // Following program on the same channel, ordered by primary key
    public EpgProgram findNext(SQLiteDatabase db){
        EpgProgram nextProgram = null;
        Cursor cursor = null;
        try{
            // The neighbour is found by key order, not by start time. With keys 5, 9 and 12 on a
            // channel, the next of 9 is 12 and null follows 12.
            cursor = db.rawQuery("SELECT Z_PK,ZSTART,ZSTOP,ZCHANNELID,ZDESC,ZSUBTITLE,ZTITLE FROM ZEPG WHERE ZCHANNELID=? and Z_PK>? order by Z_PK asc" , new String[]{this.channelId.toLowerCase() , String.valueOf(primaryKey)});
            if(cursor.moveToFirst()){
                nextProgram = new EpgProgram();
                nextProgram.primaryKey = cursor.getLong(0);
                nextProgram.start = cursor.getLong(1);
                nextProgram.stop = cursor.getLong(2);
                nextProgram.channelId = cursor.getString(3);
                nextProgram.description = cursor.getString(4);
                nextProgram.subtitle = cursor.getString(5);
                nextProgram.title = cursor.getString(6);
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return nextProgram;
    }

    // Preceding program on the same channel, ordered by primary key
    public EpgProgram findPrevious(SQLiteDatabase db){
        EpgProgram previousProgram = null;
        Cursor cursor = null;
        try{
            // Descending order puts the largest smaller key first. The previous of 9 is 5, and the
            // result is null before 5.
            cursor = db.rawQuery("SELECT Z_PK,ZSTART,ZSTOP,ZCHANNELID,ZDESC,ZSUBTITLE,ZTITLE FROM ZEPG WHERE ZCHANNELID=? and Z_PK<? order by Z_PK desc" , new String[]{this.channelId.toLowerCase() , String.valueOf(primaryKey)});
            if(cursor.moveToFirst()){
                previousProgram = new EpgProgram();
                previousProgram.primaryKey = cursor.getLong(0);
                previousProgram.start = cursor.getLong(1);
                previousProgram.stop = cursor.getLong(2);
                previousProgram.channelId = cursor.getString(3);
                previousProgram.description = cursor.getString(4);
                previousProgram.subtitle = cursor.getString(5);
                previousProgram.title = cursor.getString(6);
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return previousProgram;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Field order must match createFromParcel. primaryKey, start and stop are unboxed, so each must
     * be non-null here; channel, which the find methods don't read, may be null. entityType and
     * version are not written and come back null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(primaryKey);
        // writeValue records a type tag, so a null channel survives the round trip, which
        // writeLong could not do.
        dest.writeValue(channel);
        dest.writeLong(start);
        dest.writeLong(stop);
        dest.writeString(channelId);
        dest.writeString(description);
        dest.writeString(subtitle);
        dest.writeString(title);
    }

    /**
     * Android uses this to rebuild objects written by writeToParcel.
     */
    public static final Parcelable.Creator<EpgProgram> CREATOR = new Parcelable.Creator<EpgProgram>() {
        @Override
        public EpgProgram createFromParcel(Parcel data) {
            EpgProgram p = new EpgProgram();
            p.primaryKey = data.readLong();
            // readValue with the Integer class loader gives back the boxed value, or null if null
            // was written.
            p.channel = (Integer) data.readValue(Integer.class.getClassLoader());
            p.start = data.readLong();
            p.stop = data.readLong();
            p.channelId = data.readString();
            p.description = data.readString();
            p.subtitle = data.readString();
            p.title = data.readString();
            return p;
        }

        @Override
        public EpgProgram[] newArray(int size) {
            return new EpgProgram[size];
        }
    };
}
