package com.lorrivel.iptv.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorrivel.iptv.database.DatabaseHelper;
import com.lorrivel.iptv.model.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel helpers that open and close their own database connection per call.
 */
public class ChannelUtils {

    /**
     * Ids with no stored channel are skipped, so the list can be shorter than ids.
     */
    public static List<Channel> loadChannels(Context context, List<Long> ids) {
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getReadableDatabase();
            List<Channel> channels = new ArrayList<>();
            for (Long id : ids) {
                Channel channel = Channel.loadById(db, id);
                if (channel != null) {
                    channels.add(channel);
                }
            }
            return channels;
        } finally {
            if (db != null) {
                db.close();
            }
            if (databaseHelper != null) {
                databaseHelper.close();
            }
        }
    }
}
