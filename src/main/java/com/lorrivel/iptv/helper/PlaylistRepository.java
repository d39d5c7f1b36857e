/*
 * Static database operations for playlists and their channels. Each call creates its own
 * DatabaseHelper, opens a readable or writable database, and closes the database and then the
 * helper before returning. Writes run in a transaction that commits only if every statement
 * finished, so a throw leaves the tables as they were. Importing parses the playlist text, then
 * stores the playlist and, when needed, fresh channel mappings in one transaction;
 * importPlaylistAsync runs this on a new thread and reports the outcome to a Handler.
 */
package com.lorrivel.iptv.helper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.database.DatabaseHelper;
import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.ZPlayList;
import com.lorrivel.iptv.parser.ParserFactory;
import com.lorrivel.iptv.purchase.PurchaseManager;
import com.lorrivel.iptv.service.XmlChannelParser;

import java.util.ArrayList;
import java.util.List;

public class PlaylistRepository {

    /**
     * Delegates the count to the playlist itself on a readable database.
     */
    public static long countItems(Context context, ZPlayList selectedPlayList) {
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getReadableDatabase();
            return selectedPlayList.countChannels(db);
        } finally {


            if (db!=null) {
                db.close();
            }
            if (databaseHelper!=null) {
                databaseHelper.close();
            }
        }
    }

    public static ArrayList<Channel> getChannels(Context context, long playlistId) {
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getReadableDatabase();

            // The EPG subscription flag from PurchaseManager is passed through, so the loaded
            // channels can differ between subscribed and unsubscribed users.
            ArrayList<Channel>  items = Channel.loadByPlaylist(db, playlistId, PurchaseManager.getInstance(context).isEpgSubscribed(context));
            return items;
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
     * Runs importPlaylist on a new thread, then sends the handler one message whose Bundle holds
     * SUCCESS. The flag is true if the import returned normally and false if it threw anything;
     * the exception itself is not passed on.
     */
    public static void importPlaylistAsync(final Context context, final Handler handler, final ZPlayList playlist, final ZPlayList.PLAYLIST_TYPE playListType, final List<XmlChannelParser.Channel> tvgchannels, final String content){
        class ImportTask implements Runnable {

            List<XmlChannelParser.Channel> tvgchannels;


            public ImportTask(List<XmlChannelParser.Channel> tvgchannels){
                this.tvgchannels = tvgchannels;

            }


            public void run() {
                // The message is taken from the handler up front, so a reply is sent on both the
                // success and the failure path.
                Message message = handler.obtainMessage();
                boolean success = false;
                try {
                    importPlaylist(context, playlist, playListType, tvgchannels, content);
                    success = true;
                }catch (Exception ex){
                }
                Bundle data = new Bundle();
                data.putBoolean("SUCCESS", success);
                message.setData(data);
                handler.sendMessage(message);
            }
        }
        ImportTask task = new ImportTask(tvgchannels);
        new Thread(task).start();
    }

    /**
     * Parsing happens before the database is opened, so content the parser rejects throws without
     * writing anything. The parser is picked by playlist type.
     */
    static void importPlaylist(Context context, ZPlayList playlist, ZPlayList.PLAYLIST_TYPE playListType, List<XmlChannelParser.Channel> tvgchannels, String content) {
        //Parsing del file
        playlist.channels = ParserFactory.createParser(playListType).parse(content);

        // The type is stored as the enum ordinal, so reordering PLAYLIST_TYPE constants would
        // change what stored values mean.
        playlist.type = playListType.ordinal();
        //Pasted URL - Prima di salvare sul DB riporto l'url alla playlist
        if (playListType == ZPlayList.PLAYLIST_TYPE.COPYPASTE){
            // Only pasted playlists keep the raw content on the playlist object before it is
            // saved.
            playlist.pastedM3u8=content;
        }

        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getWritableDatabase();
            // Mappings are replaced only when a channel list was supplied and the cache reports
            // itself stale. After that, a playlist whose key is neither null nor -1 is updated,
            // and any other is inserted.
            db.beginTransaction();

            if (tvgchannels!=null && ChannelServiceCache.getInstance().isStale()){
                ChannelServiceCache.getInstance().replaceMappings(db, tvgchannels);
            }

            //insert o update playlist?
            if (playlist.primaryKey!=null && playlist.primaryKey!=-1) {
                //Update
                playlist.update(db);
            } else {
                //Insert
                playlist.insert(db);
            }

            // This is reached only if the mapping replacement and the save both returned, so both
            // commit together; a throw from either makes endTransaction roll back all of it.
            db.setTransactionSuccessful();
        } finally {

            if (db!=null) {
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
     * Sets the favourites-only flag inside a transaction. The helper and database are opened
     * before the try, so the finally block assumes both exist.
     */
    public static void saveFavouritesOnly(Context context, ZPlayList playlist, boolean favouritesOnly){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            playlist.setFavourite(db, favouritesOnly);
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
            db.close();
            databaseHelper.close();
        }
    }

    /**
     * Channels are deleted before their playlist within one transaction, so either both go or
     * neither does. The id is concatenated into the clause, and a null id gives Z_PK=null, which
     * matches no row, so nothing is deleted.
     */
    public static void deletePlaylist(Context context, Long playListId){
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            db.delete("ZCHANNEL", "ZPLAYLIST=" + playListId,null);
            db.delete("ZPLAYLIST", "Z_PK=" + playListId,null);
            db.setTransactionSuccessful();
        } finally {

            if (db!=null) {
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
     * Stores each playlist's list position as its display order, in one transaction, so that
     * loadAll gives the list back in this order.
     */
    public static void savePlaylistOrder(Context context, List<ZPlayList> playlists){
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            // Example: playlists [A, B, C] store 0, 1 and 2 as ZDISPLAYORDER. Each object's
            // displayOrder is set to match, so callers holding the list see the new order without
            // reloading.
            for (int pos = 0; pos < playlists.size(); pos++) {
                ZPlayList playlist = playlists.get(pos);
                ContentValues values = new ContentValues();
                values.put("ZDISPLAYORDER", pos);
                db.update("ZPLAYLIST", values, "Z_PK=?", new String[]{String.valueOf(playlist.primaryKey)});
                playlist.displayOrder = pos;
            }
            db.setTransactionSuccessful();
        } finally {

            if (db!=null) {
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
     * Without an EPG subscription at most two playlists are allowed: with 2 or more stored, this
     * shows the buy dialog and returns false, and with 1 it returns true. Subscribed users always
     * get true, and countPlaylists is not called for them.
     */
    public static boolean canAddPlaylist(Activity activity, android.support.v4.app.FragmentManager fragmentManager){
        if (!PurchaseManager.getInstance(activity).isEpgSubscribed(activity) && countPlaylists(activity) >= 2L){
            Utility.showBuyDialog(activity, fragmentManager, R.string.PLAYLIST_TITLE, R.string.PLAYLIST_SUBTITLE);
            return false;
        }
        return true;
    }

    public static boolean hasPlaylists(Context context) {
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getReadableDatabase();


            // Any row means true. The cursor is closed before the database and the helper.
            cursor = db.rawQuery("SELECT Z_PK FROM ZPLAYLIST",null);

            return (cursor.getCount()>0);
        } finally {
            if (cursor!=null) {
                cursor.close();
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
     * Returns whatever ZPlayList.loadAll reads, in its order.
     */
    public static ArrayList<ZPlayList> getPlaylists(Context context) {
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getReadableDatabase();

            return ZPlayList.loadAll(db);
        } finally {

            if (db!=null) {
                db.close();
            }
            if (databaseHelper!=null) {
                databaseHelper.close();
            }
        }
    }

    public static long countPlaylists(Context context){
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getReadableDatabase();
            // A null selection counts every playlist row.
            return  DatabaseUtils.queryNumEntries(db, "ZPLAYLIST", null, null);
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
