/*
 * Loads, stores and queries EPG programs in the ZEPG table, and keeps two process-wide maps under
 * the class lock: channel names awaiting EPG data and name-to-EPG-id mappings learned from fetched
 * data. The refresh methods check the EPG subscription, then queueEpgLoads marks channels pending
 * and queues AwsEpgLoaderJobs in batches. storeEpg fetches from EpgService, links channels to EPG
 * ids, replaces their programs and clears the pending marks. Each query method opens and closes
 * its own DatabaseHelper and database, so returned programs hold no open connection.
 */
package com.lorrivel.iptv.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.g.Callbacks;
import com.lorrivel.iptv.g.ImportListener;
import com.lorrivel.iptv.g.Placeholder;
import com.lorrivel.iptv.jobs.AwsEpgLoaderJob;
import com.lorrivel.iptv.jobs.EpgCleanerJob;
import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.EpgProgram;
import com.lorrivel.iptv.model.ZPlayList;
import com.lorrivel.iptv.purchase.PurchaseManager;
import com.lorrivel.iptv.service.EpgService;
import com.lorrivel.iptv.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EpgManager {

    /**
     * Receives a count for each program saved by replaceAllPrograms.
     */
    public static interface EpgProgressListener {
        public void onProgress(int count);
    }

    static HashMap<String, String> mappings = new HashMap<String, String>();
    /**
     * Lowercased channel name mapped to the epoch millis at which it was marked pending.
     */
    static HashMap<String, Long> pendingChannels = new HashMap<String, Long>();


    public static EpgProgram findPreviousProgram(Context context, EpgProgram one) {

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;

        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();

            return one.findPrevious(db);
        } finally {

            if (db != null)
                db.close();
            if (dbHelper != null)
                dbHelper.close();
        }

    }

    public static EpgProgram findNextProgram(Context context, EpgProgram one) {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;

        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();

            return one.findNext(db);
        } finally {
            if (db != null)
                db.close();
            if (dbHelper != null)
                dbHelper.close();
        }

    }

    public static EpgProgram findProgram(Context context, String channelId, long tsEpoch) {

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();

            return EpgProgram.findAiring(db, channelId, String.valueOf(tsEpoch));
        } finally {

            if (db != null)
                db.close();
            if (dbHelper != null)
                dbHelper.close();
        }
    }

    /**
     * Marks are keyed by lowercased name, so "ABC" and "abc" share one entry; marking again only
     * refreshes the time.
     */
    static void markPending(String channel) {
        synchronized (EpgManager.class) {
            pendingChannels.put(channel.toLowerCase(), new Date().getTime());
        }
    }

    public static void unmarkPending(String channel) {
        if (channel == null)
            return;

        synchronized (EpgManager.class) {
            pendingChannels.remove(channel.toLowerCase());
        }
    }

    /**
     * A null name counts as not pending, while markPending needs a non-null name.
     */
    public static boolean isPending(String channel) {
        if (channel == null)
            return false;

        synchronized (EpgManager.class) {
            return pendingChannels.containsKey(channel.toLowerCase());
        }
    }


    static void putChannelMapping(String channelName, String channelId) {
        synchronized (EpgManager.class) {
            // Both name and id are lowercased, so getMappedChannelId returns ids in lowercase.
            mappings.put(channelName.toLowerCase(), channelId.toLowerCase());
        }
    }

    /**
     * Returns null for an unmapped name; channelName must not be null.
     */
    public static String getMappedChannelId(String channelName) {
        synchronized (EpgManager.class) {
            channelName = channelName.toLowerCase();

            if (!mappings.containsKey(channelName))
                return null;
            else
                return mappings.get(channelName);
        }
    }

    public static List<EpgProgram> loadPrograms(Context context, final String channelId, long start, long hoursHalf) {

        // Example: start T with hoursHalf 2 queries programs between T - 7,200,000 and T +
        // 7,200,000 ms; the long hoursHalf keeps the product in long arithmetic.
        long millisBefore = start - (hoursHalf * 3600 * 1000);
        long millisAfter = start + (hoursHalf * 3600 * 1000);

        SQLiteDatabase db = null;
        DatabaseHelper dbHelper = null;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();

            return EpgProgram.findInRange(db, channelId, String.valueOf(millisBefore), String.valueOf(millisAfter));
        } finally {

            if (db != null)
                db.close();
            if (dbHelper != null)
                dbHelper.close();

        }

    }

    static public void clearMappings() {
        synchronized (EpgManager.class) {
            mappings.clear();
        }
    }

    public static void refreshAllEpg(Context context, int hours, int priority, int nLimit, boolean reloadExisting) {

        // Without an EPG subscription nothing is queued and the cleaner is not scheduled.
        if (!PurchaseManager.getInstance(context).isEpgSubscribed(context))
            return;

        for (ZPlayList z : PlaylistRepository.getPlaylists(context)) {
            // The window runs from one hour ago to hours ahead; hours * 3600 * 1000 is computed in
            // int, so values above 596 hours overflow.
            queueEpgLoads(context, z, null, nLimit, reloadExisting, priority, Locale.getDefault().getLanguage(), new Date().getTime() - (1 * 3600 * 1000), (new Date().getTime()) + (hours * 3600 * 1000));
        }

        // Forced, so the cleaner job is queued whatever the last cleaning time; the loads above
        // run on their own threads and may still be queuing.
        scheduleEpgCleaner(context, true);
    }

    public static void deleteEndedPrograms(Context context, long startTime) {

        SQLiteDatabase dbRw = null;
        DatabaseHelper dbHelper = null;

        try {
            dbHelper = new DatabaseHelper(context);
            dbRw = dbHelper.getWritableDatabase();

            dbRw.delete("ZEPG", "ZSTOP<=?", new String[]{String.valueOf(startTime)});
        } finally {

            if (dbRw != null)
                dbRw.close();

            if (dbHelper != null)
                dbHelper.close();
        }

    }

    public static void refreshPlaylistEpg(Context context, ZPlayList playlist, int hours, int priority, int nLimit, boolean reloadExisting) {

        if (!PurchaseManager.getInstance(context).isEpgSubscribed(context))
            return;

        queueEpgLoads(context, playlist, null, nLimit, reloadExisting, priority, Locale.getDefault().getLanguage(), new Date().getTime() - (1 * 3600 * 1000), (new Date().getTime()) + (hours * 3600 * 1000));
    }


    public static void refreshPlaylistEpgNow(Context context, ZPlayList playlist, int priority, int nLimit, boolean reloadExisting) {

        if (!PurchaseManager.getInstance(context).isEpgSubscribed(context))
            return;

        // This window ends 100 * 3600 = 360,000 ms, six minutes, after now, unlike the hour-based
        // windows of the other refresh methods.
        queueEpgLoads(context, playlist, null, nLimit, reloadExisting, priority, Locale.getDefault().getLanguage(), new Date().getTime(), (new Date().getTime()) + (100 * 3600));
    }

    /**
     * Runs on a new thread so the channel query and job queueing stay off the caller's thread; any
     * exception there is dropped. When one is given its channels are loaded, otherwise many is
     * used.
     */
    private static void queueEpgLoads(final Context context, final ZPlayList one, final List<Channel> many, final int nLimit, final boolean reloadExisting, final int priority, final String lang, final long tsFrom, final long tsTo) {

        /*
         * Creates a worker thread to load all Channel from DB and queues many AwsEpgLoaderJobs
         */
        new Thread(new Runnable() {
            @Override
            public void run() {

                List<Channel> channelsToLoad = many;
                // nLimit caps how many eligible channels are queued; the loop stops only when this
                // reaches exactly 0, so an nLimit of 0 or less queues them all.
                int channelsRemaining = nLimit;


                try {
                    if (one != null) {
                        channelsToLoad = PlaylistRepository.getChannels(context, one.primaryKey);
                    }

                    if (channelsToLoad == null || channelsToLoad.size() == 0)
                        return;

                    // All jobs from one call share an owner id built from the first channel's
                    // playlist id.
                    String ownerId = "AwsEpgLoaderJob_" + channelsToLoad.get(0).playlistId;

                    ArrayList<Channel> batch = new ArrayList<Channel>();
                    int batchCounter = 0;

                    for (Channel c : channelsToLoad) {

                        // Channels for which isVideoFile, hasTheMovieDbId or isNameEqualToUrl
                        // holds are skipped and do not count against nLimit.
                        if (c.isVideoFile() || c.hasTheMovieDbId() || c.isNameEqualToUrl())
                            continue;

                        channelsRemaining--;

                        batch.add(c);
                        batchCounter++;
                        markPending(c.name);

                        // queue a job for every full batch of 15 channels
                        if (batchCounter >= 15) {
                            JobManagerHolder.getJobManager().addJobInBackground(
                                    new AwsEpgLoaderJob(batch, ownerId, priority, tsFrom, tsTo, Locale.getDefault().getLanguage(), reloadExisting)
                            );

                            // A new list rather than a cleared one, so the list handed to the job
                            // is not changed afterwards.
                            batch = new ArrayList<>();
                            batchCounter = 0;
                        }

                        if (channelsRemaining == 0)
                            break;
                    }

                    // Example: 40 eligible channels with nLimit 100 give jobs of 15 and 15 in the
                    // loop and a last job of 10 here.
                    if (batchCounter > 0) {
                        JobManagerHolder.getJobManager().addJobInBackground(
                                new AwsEpgLoaderJob(batch, ownerId, priority, tsFrom, tsTo, Locale.getDefault().getLanguage(), reloadExisting)
                        );
                    }

                } catch (Exception ex) {
                }

            }
        }).start();
    }

    /*
     * Performs fetching and storing of Programs for a list of channels
     */
    public static void storeEpg(final Context context, final ArrayList<Channel> channels, final String lang, final long tsFrom, final long tsTo, final Callbacks.CompletionListener completeListener) {

        // Both outcomes are reported on this background thread, not the main thread;
        // completeListener must not be null.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    storeEpg(context, channels, lang, tsFrom, tsTo);
                    completeListener.onDone();
                } catch (Exception ex) {
                    completeListener.onFailure(ex);
                }
            }
        }).start();

    }

    public static void storeEpg(Context context, ArrayList<Channel> channels, String lang, long tsFrom, long tsTo) throws Exception {

        DatabaseHelper dbHelper = null;
        SQLiteDatabase dbRw = null;

        try {

            List<EpgService.EpgChannel> epgChannels = EpgService.getInstance(context).fetchEpg(channels, lang, tsFrom, tsTo);

            HashMap<String, Channel> mapChannels = new HashMap<String, Channel>();

            for (Channel c : channels) {
                // Channels are keyed by lowercased name, or by EPG id when the name is empty.
                String key = c.name != null && c.name.length() > 0 ? c.name : c.channelId;
                mapChannels.put(key.toLowerCase(), c);
                // The EPG id finds the channel too, unless a name holds that key.
                if (c.channelId != null && c.channelId.length() > 0 && !mapChannels.containsKey(c.channelId.toLowerCase()))
                    mapChannels.put(c.channelId.toLowerCase(), c);
            }


            dbHelper = new DatabaseHelper(context);
            dbRw = dbHelper.getWritableDatabase();

            for (EpgService.EpgChannel epgChannel : epgChannels) {
                // Each EPG channel is committed in its own transaction, so channels stored before
                // a failure stay stored; the finally block ends any open one without marking it
                // successful, rolling it back.
                dbRw.beginTransaction();

                Channel c = null;
                if (epgChannel.channelId != null && epgChannel.channelId.length() > 0) {


                    // The alias is tried first, then the EPG id; an EPG channel with no id gets no
                    // lookup, but its events are still stored.
                    if (epgChannel.alias != null && epgChannel.alias.length() > 0) {
                        c = mapChannels.get(epgChannel.alias.toLowerCase());
                    }

                    if (c == null)
                        c = mapChannels.get(epgChannel.channelId.toLowerCase());


                    // map when something has been found for NAME or ID
                    if (c != null && epgChannel.events.size() > 0)
                        putChannelMapping(epgChannel.alias != null && epgChannel.alias.length() > 0 ? epgChannel.alias : epgChannel.channelId, epgChannel.channelId);

                    // Saves the EPG id onto the channel, in lowercase, when the channel has none
                    // or it differs ignoring case.
                    if (c != null && (c.channelId == null || c.channelId.length() == 0 || !c.channelId.toLowerCase().equals(epgChannel.channelId.toLowerCase()))) {
                        c.setChannelId(dbRw, epgChannel.channelId.toLowerCase());
                    }

                }


                // Pending was marked by channel name: cleared by the name of the channel found,
                // else by alias.
                unmarkPending(c != null ? c.name : epgChannel.alias);
                storeChannelPrograms(dbRw, tsFrom, epgChannel.events);

                dbRw.setTransactionSuccessful();
                dbRw.endTransaction();
            }

        } finally {

            if (dbRw != null && dbRw.inTransaction())
                dbRw.endTransaction();

            if (dbRw != null)
                dbRw.close();

            if (dbHelper != null)
                dbHelper.close();
        }

    }

    public static void storeChannelPrograms(SQLiteDatabase dbRw, long tsFrom, List<EpgProgram> programs) {

        // Deletes that channel's programs from the first program's start onward, then saves the
        // new ones; the first program's channel id and start stand for the whole list, and an
        // empty list deletes nothing.
        if (programs.size() > 0)
            deleteChannelPrograms(dbRw, programs.get(0).channelId, programs.get(0).start);

        for (EpgProgram p : programs)
            p.save(dbRw);

    }

    public static void deleteChannelPrograms(SQLiteDatabase dbRw, String channelId, long tsStart) {
        dbRw.delete("ZEPG", "ZCHANNELID=? AND ZSTART>=?", new String[]{channelId.toLowerCase(), String.valueOf(tsStart)});
    }

    public static void replaceAllPrograms(Context context, List<EpgProgram> epgPrograms, EpgProgressListener epgProgressListener) {

        SQLiteDatabase dbRw = null;
        DatabaseHelper dbHelper = null;
        int step = 1;

        try {
            dbHelper = new DatabaseHelper(context);
            dbRw = dbHelper.getWritableDatabase();

            // Delete and inserts share one transaction: any exception skips
            // setTransactionSuccessful, so endTransaction rolls back and the old programs stay.
            dbRw.beginTransaction();

            EpgManager.deleteAllPrograms(context, dbRw);

            for (EpgProgram epg : epgPrograms) {

                epg.save(dbRw);

                // The listener gets the constant step 1 once per saved program, so it must add
                // them up itself.
                if (epgProgressListener != null)
                    epgProgressListener.onProgress(step);
            }

            dbRw.setTransactionSuccessful();
        } finally {

            if (dbRw != null)
                dbRw.endTransaction();

            if (dbRw != null)
                dbRw.close();

            if (dbHelper != null)
                dbHelper.close();
        }
    }

    public static void deleteAllPrograms(Context context, SQLiteDatabase dbRw) {
        // context is not used; dbRw must be writable and may be inside the caller's transaction.
        dbRw.delete("ZEPG", null, null);
    }

    /**
     * Replaces the EPG source list (ZRYTEC_SOURCES) with the rows of R.array.epg_sources, each
     * "description|url|url..." with up to four mirror urls, then reports Placeholder to the
     * listener on the main thread.
     */
    public static void loadEpgSources(final Context context, final ImportListener listener) {
        // AsyncTask runs the import on a background thread and onPostExecute on the main thread.
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                DatabaseHelper dbHelper = null;
                SQLiteDatabase dbRw = null;
                try {
                    dbHelper = new DatabaseHelper(context);
                    dbRw = dbHelper.getWritableDatabase();
                    dbRw.beginTransaction();
                    dbRw.delete("ZRYTEC_SOURCES", null, null);
                    String[] columns = {"ZDESCRIPTION", "ZURL", "ZURL_1", "ZURL_2", "ZURL_3"};
                    for (String row : context.getResources().getStringArray(R.array.epg_sources)) {
                        // The bar is escaped because split takes a regex; fields beyond the fifth
                        // are ignored, and missing trailing fields leave their columns unset.
                        String[] fields = row.split("\\|");
                        ContentValues cv = new ContentValues();
                        for (int i = 0; i < fields.length && i < columns.length; i++)
                            cv.put(columns[i], fields[i]);
                        dbRw.insertOrThrow("ZRYTEC_SOURCES", null, cv);
                    }
                    dbRw.setTransactionSuccessful();
                    return null;
                } catch (Exception ex) {
                    // Returning the exception rather than throwing lets onPostExecute report it on
                    // the main thread; the old rows remain since the transaction was not marked
                    // successful.
                    return ex;
                } finally {
                    if (dbRw != null && dbRw.inTransaction())
                        dbRw.endTransaction();
                    if (dbRw != null)
                        dbRw.close();
                    if (dbHelper != null)
                        dbHelper.close();
                }
            }

            @Override
            protected void onPostExecute(Exception exception) {
                if (exception == null)
                    listener.onSuccess(Placeholder.class);
                else
                    listener.onError(Placeholder.class, context.getString(R.string.SOMETHING_WENT_WRONG));
            }
        }.execute();
    }

    public static void scheduleEpgCleaner(Context context, boolean force) {
        // A missing preference reads as 0, so the first unforced call always queues the cleaner;
        // this method does not write the preference.
        long lastEpgCleaning = PrefsHelper.getPreferences().getLong("EPG_CLEANER_TIME", 0);

        // runs at most once a day unless forced
        if (force || lastEpgCleaning + DateUtils.DAY_IN_MILLIS <= new Date().getTime())
            JobManagerHolder.getJobManager().addJobInBackground(new EpgCleanerJob(EpgCleanerJob.EpgCleanerRetryConfig.retryCount));
    }

}
