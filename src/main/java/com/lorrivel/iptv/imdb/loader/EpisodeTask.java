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
 * Runs one remote lookup for one channel on the worker pool. The caller reads info, episodes and
 * error from the fields after this task's Future completes.
 */
public class EpisodeTask implements Runnable {

    Channel item;
    Object[] args;
    Context context;
    HashMap<Integer, String> genres;
    HashMap<Integer, String> tvGenres;
    ImdbMedia info;
    ArrayList<TvEpisode> episodes;
    Exception error;
    boolean skipEpisodes;

    public EpisodeTask(Context ctx, Channel ch, HashMap<Integer, String> g, HashMap<Integer, String> tgg, boolean skipEp) {
        episodes = new ArrayList<>();
        item = null;
        context = ctx;
        item = ch;
        // Parsed once here: slot 0 is the title, slot 1 the season or null, slot 2 the episode
        // number.
        args = item.parseEpisodeInfo();
        genres = g;
        tvGenres = tgg;
        skipEpisodes = skipEp;
    }


    ImdbMedia fetchInfo(Object[] args) throws UnsupportedEncodingException, InterruptedException, ParseException, ExecutionException, TimeoutException, JSONException {
        ImdbMedia info = MovieDb.getInstance(context).search((String) args[0], Locale.getDefault().getLanguage(), args[1] != null, genres, tvGenres);

        return info;
    }

    ArrayList<TvEpisode> fetchEpisodes(int themoviedbId, int seasonNumber) throws InterruptedException, ParseException, ExecutionException, TimeoutException, JSONException {
        ArrayList<TvEpisode> episodes = MovieDb.getInstance(context).fetchEpisodes(themoviedbId, Locale.getDefault().getLanguage(), seasonNumber);
        return episodes;
    }


    @Override
    public void run() {
        try {
            info = fetchInfo(args);
            // Episodes are fetched only for a found TV item with a parsed season. Otherwise the
            // empty list set in the constructor stays, so callers can call toArray without a null
            // check.
            if (!skipEpisodes && info != null && args[1] != null) {
                episodes = fetchEpisodes(info.themoviedbId, (Integer) args[1]);
            }
        } catch (Exception e) {
            // The exception is kept instead of rethrown, so Future.get returns normally and info
            // stays null.
            error = e;
        }

    }
}
