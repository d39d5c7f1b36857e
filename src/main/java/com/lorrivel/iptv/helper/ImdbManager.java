/*
 * Static helpers each open their own DatabaseHelper to read or write TMDB media, episodes and
 * channel links, then close the database and the helper in finally. Writes run inside a
 * transaction that commits only if every step finished. The singleton adds loadImdbInfo, which
 * fetches a channel's media on one background thread and posts genre text and poster to the views
 * on the main thread. A per-view request time in requestTimes lets only the newest request for a
 * view update it.
 */
package com.lorrivel.iptv.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lorrivel.iptv.R;
import com.lorrivel.iptv.database.DatabaseHelper;
import com.lorrivel.iptv.imdb.loader.ImdbLoader;
import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.ImdbMedia;
import com.lorrivel.iptv.model.TvEpisode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dispatch.DispatchQueue;
import dispatch.MainQueue;

public class ImdbManager {
    static ImdbManager instance;
    List<Channel> channels = null;
    // Code generale
    DispatchQueue queue = new DispatchQueue("ImdbManagerQueue");
    //Hastable è thread safe
    Hashtable<Long, String> imdbTitles = new Hashtable<>();
    Hashtable<Long, String> imdbPosters = new Hashtable<>();
    final Object cacheLock = new Object();
    final Object titleLock = new Object();
    public HashMap<Integer, String> posterUrls = new HashMap<>();
    public HashMap<Integer, String> posterTitles = new HashMap<>();

    final Object timeLock = new Object();
    final Object viewLock = new Object();
    //Utilizzo l'hash dell'imageview come chiave
    HashMap<Integer, Long> requestTimes = new HashMap<>();


    DispatchQueue[] searchQueues = {new DispatchQueue("Search1"), new DispatchQueue("Search2"),
            new DispatchQueue("Search3")};
    final Object executorLock = new Object();
    ExecutorService executor = null;

    int pendingCount=0;


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ImdbManager getInstance(){

        if (instance==null) {
            instance = new ImdbManager();

        }
        return instance;
    }





    /**
     * Returns whatever TvEpisode.findByEpisode finds for this show id, season and episode. The
     * readable database is closed before its helper, even when the lookup throws.
     */
    public static TvEpisode loadEpisode(Context context, Integer themoviedbId, Integer seasonNumber, Integer episodeNumber){
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getReadableDatabase();

            return TvEpisode.findByEpisode(db, themoviedbId,seasonNumber, episodeNumber);
        } finally {


            if (db!=null) {
                db.close();
            }
            if (databaseHelper != null) {
                databaseHelper.close();
            }
        }
    }

    /**
     * Null media returns before any database is opened. If setTheMovieDbId throws,
     * setTransactionSuccessful is skipped and endTransaction rolls the write back.
     */
    public static void saveMovie(Context context, Channel channel, ImdbMedia media){
        if (media == null){
            return;
        }
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            channel.setTheMovieDbId(db, media.themoviedbId);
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
     * Links the channel to the media only when it has no id yet (null or 0). Saves the media when
     * no row exists for its id in the device language, then saves each episode that is not already
     * stored. Every element of episodes is cast to TvEpisode, and any failure skips
     * setTransactionSuccessful and rolls back all of these writes.
     */
    public static void saveMovieWithEpisodes(Context context, Channel channel, ImdbMedia media, List<Object> episodes){
        if (media == null){
            return;
        }

        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            if (channel.theMovieDbId==null || channel.theMovieDbId==0) {
                channel.setTheMovieDbId(db, media.themoviedbId);
            }

            boolean movieExists = ImdbMedia.exists(db, media.themoviedbId, Locale.getDefault().getLanguage());
            if (!movieExists) {
                media.save(db);
                // Right after a new media row is saved, rows in ZTV carrying the same themoviedb
                // id are removed within the same transaction.
                db.delete("ZTV", "ZTHEMOVIEDB_ID=" + media.themoviedbId, null);
            }

            for (Object object : episodes) {
                TvEpisode episode = (TvEpisode)object;
                // Existence is checked by show id, season and episode, so calling again with the
                // same list adds no duplicate rows.
                boolean episodeExists = TvEpisode.exists(db, media.themoviedbId, episode.seasonNumber,episode.episodeNumber);
                if (!episodeExists) {
                    episode.save(db, media.themoviedbId);
                }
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
     * Builds the URL by formatting the imdb_poster_url string with posterPath.
     * DiskCacheStrategy.ALL keeps both the downloaded and the cropped image on disk, and
     * defaultResource is shown if loading fails.
     */
    public static void loadPoster(Context context, String posterPath, ImageView imageView, int defaultResource){
        Glide.with(context).load(context.getString(R.string.imdb_poster_url,posterPath)).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().error(defaultResource).crossFade().into(imageView);
    }

    /**
     * The last findByTitle argument is true only when both season and episode are given. Returns a
     * two-element array {media, episode}, and either can be null. The episode is looked up only
     * when media was found and both numbers are present, through loadEpisode, which opens its own
     * helper while this one is still open.
     */
    public static Object[] loadMovieAndEpisodeByTitle(Context context, String title, Integer season, Integer episode){
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getReadableDatabase();
            ImdbMedia imdbMedia = ImdbMedia.findByTitle(db, title, Locale.getDefault().getLanguage(),season != null && episode != null);
            TvEpisode tvEpisode = null;
            if (imdbMedia!=null && season != null && episode != null){
                tvEpisode = ImdbManager.loadEpisode(context, imdbMedia.themoviedbId,season,episode);
            }
            return new Object[]{imdbMedia, tvEpisode};
        } finally {


            if (db!=null) {
                db.close();
            }

            if (databaseHelper != null) {
                databaseHelper.close();
            }
        }
    }

    /**
     * Same result shape as loadMovieAndEpisodeByTitle, but the media is matched by TMDB id in the
     * device language.
     */
    public static Object[] loadMovieAndEpisode(Context context, int tmdbId, Integer season, Integer episode){
        DatabaseHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getReadableDatabase();
            ImdbMedia imdbMedia = ImdbMedia.findByTmdbId(db, tmdbId,Locale.getDefault().getLanguage());
            TvEpisode tvEpisode = null;
            if (imdbMedia!=null && season != null && episode != null){
                tvEpisode = ImdbManager.loadEpisode(context, imdbMedia.themoviedbId,season,episode);
            }
            return new Object[]{imdbMedia, tvEpisode};
        } finally {

            if (db!=null) {
                db.close();
            }
            if (databaseHelper!=null) {
                databaseHelper.close();
            }
        }
    }

    public void loadImdbInfo(final Context context, final Channel channel, final int errorImage, final ImageView imageView, final TextView textView){
        try {
            // Double-checked creation of a one-thread pool, so lookups run one at a time in
            // submission order.
            if (executor == null) {
                synchronized (executorLock) {
                    if (executor == null) {
                        executor = Executors.newFixedThreadPool(1);
                    }
                }
            }
            // Example: a view gets a request at 1000 ms and another at 1200 ms. When the first
            // task finishes, the map holds 1200, not 1000, so that task returns without touching
            // the view; only the second task updates the view and removes the entry.
            final Integer key = imageView.hashCode();
            final long requestTime = new Date().getTime();
            synchronized (timeLock) {
                if (requestTimes.containsKey(key)) {
                    requestTimes.remove(key);
                }
                requestTimes.put(imageView.hashCode(), requestTime);
            }

            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each task waits 50 ms before loading, and with a single thread this adds
                        // to the wait of every queued lookup. Any exception inside the task,
                        // including an interrupt, is caught and ignored, leaving the views
                        // unchanged.
                        Thread.sleep(50);


                        // The loader receives a list holding only this channel's key. When it
                        // finds nothing, the task returns and the view's request time stays in
                        // requestTimes.
                        List<Long> list = new ArrayList<>();
                        list.add(channel.primaryKey);
                        ImdbLoader imdbLoader = new ImdbLoader(context, list);
                        ImdbMedia imdbMedia = imdbLoader.loadFirstItem();
                        if (imdbMedia == null) {
                            return;
                        }


                        // The channel's fields are set before the staleness check, so even a
                        // superseded request updates the channel object.
                        channel.theMovieDbId = imdbMedia.themoviedbId;
                        channel.posterPath = imdbMedia.posterPath;
                        channel.genresDescription = imdbMedia.genresDescription;
                        synchronized (timeLock) {
                            long actualTime = requestTimes.get(key);
                            if (actualTime != requestTime) {
                                //Una richiesta più recente per la stessa vista ha la precedenza
                                return;
                            } else {
                                // Removing the entry after the match keeps the map from growing
                                // with finished requests.
                                requestTimes.remove(key);
                            }
                        }
                        // Views may only be changed on the main thread, so the text and poster are
                        // posted there.
                        MainQueue.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (viewLock) {
                                    textView.setText(imdbMedia.genresDescription);
                                    loadPoster(context, imdbMedia.posterPath, imageView, errorImage);
                                }
                            }
                        });

                    } catch (Exception ex) {

                    }

                }
            });


        } catch (Exception ex) {

        }
    }






}
