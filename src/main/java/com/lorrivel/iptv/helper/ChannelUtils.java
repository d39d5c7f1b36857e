/*
 * Static channel operations for the screens, each doing a single load or write on a database it
 * opens itself. Loads go through Channel.loadById, and flag changes go through the Channel's own
 * setters with the open database. Deletes and reordering write the ZCHANNEL table directly by
 * Z_PK. loadDrawable maps a stored icon value to a cached drawable.
 */
package com.lorrivel.iptv.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.database.DatabaseHelper;
import com.lorrivel.iptv.model.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel reads and changes for the screens. Like PlaylistRepository, each call opens its own
 * connection and closes the db and the helper in finally.
 */
public class ChannelUtils {

    public static Channel loadChannel(Context context, long channelKey) {
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getReadableDatabase();
            // The return value is computed before finally runs, so the database closes only after
            // the load has finished.
            return Channel.loadById(db, channelKey);
        } finally {
            // db stays null if the helper constructor or getReadableDatabase throws, hence the
            // separate null checks.
            if (db!=null) {
                db.close();
            }
            if (databaseHelper!=null) {
                databaseHelper.close();
            }
        }
    }

    /**
     * Channels in the order of the keys; keys with no stored channel are left out.
     */
    public static List<Channel> loadChannels(Context context, List<Long> channelKeys) {
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getReadableDatabase();
            List<Channel> channels = new ArrayList<>();
            // All lookups share one open database; for example, keys [5, 9, 2] with no row for 9
            // give the channels for 5 and 2, in that order.
            for (Long key : channelKeys) {
                Channel channel = Channel.loadById(db, key);
                if (channel != null) {
                    channels.add(channel);
                }
            }
            return channels;
        } finally {
            if (db!=null) {
                db.close();
            }
            if (databaseHelper!=null) {
                databaseHelper.close();
            }
        }
    }

    public static void setFavourite(Context context, Channel channel, boolean isFavourite) {
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getWritableDatabase();
            // The Channel updates its own row, so it needs the writable database rather than a
            // readable one.
            channel.setFavourite(db, isFavourite);
        } finally {
            if (db!=null) {
                db.close();
            }
            if (databaseHelper!=null) {
                databaseHelper.close();
            }
        }
    }

    public static void setParentalControl(Context context, Channel channel, boolean enableParental) {
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getWritableDatabase();
            channel.setParentalControl(db, enableParental);
        } finally {
            if (db!=null) {
                db.close();
            }
            if (databaseHelper!=null) {
                databaseHelper.close();
            }
        }
    }

    public static void deleteChannel(Context context, Long channelKey) {
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getWritableDatabase();
            // Deletes by primary key; a key with no row deletes nothing and does not throw.
            db.delete("ZCHANNEL", "Z_PK=?", new String[]{String.valueOf(channelKey)});
        } finally {
            if (db!=null) {
                db.close();
            }
            if (databaseHelper!=null) {
                databaseHelper.close();
            }
        }
    }

    /**
     * Called after the channel was moved to toPos in the list: stores every channel's list
     * position as its display order, in one transaction.
     */
    public static void moveChannel(Context context, int toPos, List<Channel> channels) {
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getWritableDatabase();
            // The position updates commit together or not at all: without
            // setTransactionSuccessful, endTransaction in finally rolls them back.
            db.beginTransaction();
            for (int pos = 0; pos < channels.size(); pos++) {
                Channel channel = channels.get(pos);
                ContentValues cv = new ContentValues();
                cv.put("ZDISPLAYORDER", pos);
                // Every row is rewritten, not only the moved one; for example, moving D from 3 to
                // 0 gives [D, A, B, C], which stores D=0, A=1, B=2, C=3.
                db.update("ZCHANNEL", cv, "Z_PK=?", new String[]{String.valueOf(channel.primaryKey)});
                // The in-memory channels are updated too, so the list matches the stored order
                // without a reload.
                channel.displayOrder = pos;
            }
            db.setTransactionSuccessful();
        } finally {
            if (db!=null) {
                // endTransaction must run before close; it commits when the transaction was marked
                // successful and rolls back otherwise.
                db.endTransaction();
            }
            if (db!=null) {
                db.close();
            }
            if (databaseHelper!=null) {
                databaseHelper.close();
            }
        }
    }

    /**
     * The channel icon as stored in ZICON: a drawable id, or "-1" (or nothing) for the default logo.
     */
    public static Drawable loadDrawable(Context context, String icon) {
        int resId = R.drawable.pic_1_0_1_0_0_0_0_0_0_0;
        try {
            // A null icon throws here and an unparsable one throws in parseInt; both are swallowed
            // and leave the default logo.
            if (!icon.equals("-1")) {
                resId = Integer.parseInt(icon);
            }
        } catch (Exception ex) {
        }
        return DrawableCache.getInstance().get(resId);
    }
}
