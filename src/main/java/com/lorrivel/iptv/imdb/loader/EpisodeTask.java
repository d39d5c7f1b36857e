/*
 * Looks up one channel's title on the movie database and, for a title with a season, that season's
 * episode list, leaving the outcome in fields for the submitting thread. The constructor parses
 * the title once into episodeInfo: slot 0 is the search title and slot 1 is the season number or
 * null. run uses that array for both requests. An exception from either request is stored in error
 * instead of being thrown out of run.
 */
package com.lorrivel.iptv.imdb.loader;

import android.content.Context;

import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.ImdbMedia;
import com.lorrivel.iptv.model.TvEpisode;
import com.lorrivel.iptv.service.MovieDb;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

/**
 * Runs one remote lookup for one channel on the worker pool. The caller reads item, info and
 * episodes from the fields after this task's Future completes.
 */
public class EpisodeTask implements Runnable {

    Channel item;
    Object[] episodeInfo;
    Context context;
    HashMap<Integer, String> genres;
    HashMap<Integer, String> tvGenres;
    ImdbMedia info;
    ArrayList<TvEpisode> episodes;
    Exception error;
    boolean skipEpisodes;

    public EpisodeTask(Context context, Channel channel, HashMap<Integer, String> genres, HashMap<Integer, String> tvGenres, boolean skipEpisodes) {
        // Starts empty so the list is non-null when no episodes are fetched; ImdbWorker calls
        // toArray on it either way.
        episodes = new ArrayList<>();
        this.context = context;
        item = channel;
        // Parsed here, on the thread that builds the task, so run and the caller both use the same
        // array.
        episodeInfo = item.parseEpisodeInfo();
        this.genres = genres;
        this.tvGenres = tvGenres;
        this.skipEpisodes = skipEpisodes;
    }


    ImdbMedia fetchInfo(Object[] episodeInfo) throws UnsupportedEncodingException, InterruptedException, ParseException, ExecutionException, TimeoutException, JSONException {
        // A non-null season slot turns this into a TV search. The language is the device's default
        // locale language code, such as "en".
        return MovieDb.getInstance(context).search((String) episodeInfo[0], Locale.getDefault().getLanguage(), episodeInfo[1] != null, genres, tvGenres);
    }

    ArrayList<TvEpisode> fetchEpisodes(int themoviedbId, int seasonNumber) throws InterruptedException, ParseException, ExecutionException, TimeoutException, JSONException {
        return MovieDb.getInstance(context).fetchEpisodes(themoviedbId, Locale.getDefault().getLanguage(), seasonNumber);
    }


    @Override
    public void run() {
        try {
            info = fetchInfo(episodeInfo);
            // Episodes are fetched only when they are not skipped, the search found a match and
            // the title carried a season; otherwise episodes keeps its empty list.
            if (!skipEpisodes && info != null && episodeInfo[1] != null) {
                episodes = fetchEpisodes(info.themoviedbId, (Integer) episodeInfo[1]);
            }
        } catch (Exception e) {
            // info keeps whatever was assigned before the failure, so a failed search leaves it
            // null.
            error = e;
        }

    }
}
