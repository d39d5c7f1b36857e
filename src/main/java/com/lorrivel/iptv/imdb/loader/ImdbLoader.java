/*
 * Resolves channel metadata in two ways: synchronously for the first channel, or in the background
 * for all channels through an ImdbWorker. loadFirstItem checks the local store first. Only on a
 * miss does it fill the shared genre maps, once, under genresLock, then run a remote search and
 * save any hit. startLoading hands the channel ids to a new ImdbWorker and relays its result or
 * error to the LoadListener.
 */
package com.lorrivel.iptv.imdb.loader;

import android.app.Activity;
import android.content.Context;

import com.lorrivel.iptv.helper.ChannelUtils;
import com.lorrivel.iptv.helper.ImdbManager;
import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.ImdbMedia;
import com.lorrivel.iptv.service.MovieDb;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class ImdbLoader {

    List<Long> itemIds;
    Context context;

    public ImdbLoader(Activity activity, List<Long> channelIds) {
        this.context = activity;
        itemIds = channelIds;
    }

    public ImdbLoader(Context ctx, List<Long> channelIds) {
        context = ctx;
        itemIds = channelIds;
    }

    // Looks the item up in the local store; returns {media, episode or null, flag}
    private Object[] resolveItem(Channel item) {
        Object[] episodeInfo = item.parseEpisodeInfo();
        String title = (String)episodeInfo[0];
        Object[] result;
        // A missing or zero stored id means the channel has no saved match, so the store is
        // searched by title; otherwise it is searched by id.
        if (item.theMovieDbId == null || item.theMovieDbId == 0)
            result = ImdbManager.loadMovieAndEpisodeByTitle(context, title, (Integer) episodeInfo[1], (Integer) episodeInfo[2]);
        else
            result = ImdbManager.loadMovieAndEpisode(context, item.theMovieDbId, (Integer) episodeInfo[1], (Integer) episodeInfo[2]);
        // When the store returns anything but two entries, the episode slot becomes null. The
        // third slot is true whenever parsing returned an array.
        return result.length == 2 ? new Object[]{result[0], result[1], episodeInfo != null} : new Object[]{result[0], null, episodeInfo != null};
    }


    public ImdbMedia loadFirstItem() throws UnsupportedEncodingException, InterruptedException, ParseException, ExecutionException, TimeoutException, JSONException {
        List<Channel> items = ChannelUtils.loadChannels(context, itemIds);
        // An empty id list, or ids with no stored channels, makes get(0) throw
        // IndexOutOfBoundsException to the caller.
        Channel item = items.get(0);
        Object[] result = resolveItem(item);
        ImdbMedia info = (ImdbMedia)result[0];
        if (info == null) {
            // The outer test skips the lock once both maps hold entries. The inner test stops a
            // thread that waited on the lock from fetching again after another thread filled them.
            if (tvGenres.size() == 0 || genres.size() == 0) {
                synchronized (genresLock) {
                    if (tvGenres.size() == 0 || genres.size() == 0) {
                        // The maps are replaced with the fetched ones, not filled in place.
                        genres = MovieDb.getInstance(context).fetchGenres(false, Locale.getDefault().getLanguage());
                        tvGenres = MovieDb.getInstance(context).fetchGenres(true, Locale.getDefault().getLanguage());
                    }
                }
            }

            Object[] episodeInfo = item.parseEpisodeInfo();
            // A non-null season slot makes this a TV search.
            info = queryInfo((String)episodeInfo[0], episodeInfo[1] != null, genres, tvGenres);
            // The hit is saved with an empty episode list, so a later call finds it in the store
            // through resolveItem.
            if (info != null)
                ImdbManager.saveMovieWithEpisodes(context, item, info, new ArrayList<>());
        }

        return info;
    }

    ImdbMedia queryInfo(String title, boolean tv, HashMap<Integer, String> genres, HashMap<Integer, String> tvGenres) throws UnsupportedEncodingException, InterruptedException, ParseException, ExecutionException, TimeoutException, JSONException {
        return MovieDb.getInstance(context).search(title, Locale.getDefault().getLanguage(), tv, genres, tvGenres);
    }

    /**
     * Shared by every ImdbLoader and kept separate from ImdbWorker's own static maps.
     */
    static HashMap<Integer, String> genres = new HashMap<>();
    static HashMap<Integer, String> tvGenres = new HashMap<>();

    final static Object genresLock = new Object();

    /**
     * The listener runs on the worker's pool thread, not on the caller's thread. A worker failure,
     * or any exception thrown by onLoaded, is passed to onError.
     */
    public void startLoading(final boolean skipEpisodes, final LoadListener listener) {
        try {
            this.listener = listener;
            // Each call starts a new worker, which runs on its own pool thread.
            new ImdbWorker(context, itemIds, skipEpisodes).execute(new ImdbWorker.ResultCallback() {
                @Override
                public void onResult(Exception error, HashMap<Channel, Object[]> result) {
                    try {
                        if (error != null)
                            listener.onError(ImdbLoader.class, error);
                        else
                            listener.onLoaded(ImdbLoader.class, result);
                    } catch (Exception e) {
                        // If onError itself throws here, that exception leaves onResult on the
                        // worker thread.
                        listener.onError(ImdbLoader.class, e);
                    }
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown while building or starting the worker; execute reports its
            // own submit failures through the callback.
            listener.onError(this.getClass(), e);
        }
    }

    LoadListener listener;
    dispatch.DispatchQueue queue = new dispatch.DispatchQueue("ImdbLoaderQueue");
    Boolean started = false;
    final Object queueLock = new Object();

}
