/*
 * Loads metadata for a batch of channels off the caller's thread, using the local store first and
 * remote lookups for the rest. execute runs run on a one-thread pool. run resolves each channel
 * from the store and collects the misses, loads the shared genre maps if they are empty, then runs
 * one EpisodeTask per miss on a two-thread pool and waits for all of them. Results travel
 * internally as {Boolean stored, ImdbMedia, Object[] episodes}. deliver saves new remote hits,
 * picks the matching episode and passes each channel's {media, episode} to the callback.
 */
package com.lorrivel.iptv.imdb.loader;

import android.content.Context;

import com.lorrivel.iptv.helper.ChannelUtils;
import com.lorrivel.iptv.helper.ImdbManager;
import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.ImdbMedia;
import com.lorrivel.iptv.model.TvEpisode;
import com.lorrivel.iptv.service.MovieDb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ImdbWorker implements Runnable {

    List<Long> ids;
    Context context;
    ResultCallback callback;
    boolean cancelled = false;
    boolean skipEpisodes = false;
    Exception error;

    public ImdbWorker(Context context, List<Long> items, boolean skipEpisodes) {
        ids = items;
        this.context = context;
        this.skipEpisodes = skipEpisodes;
    }

    public interface ResultCallback {
        void onResult(Exception ex, HashMap<Channel, Object[]> result);
    }

    private List<Channel> fetchItems(List<Long> ids) {
        return ChannelUtils.loadChannels(context, ids);
    }

    private void deliver(HashMap<Channel, Object[]> result) {
        try {
            HashMap<Channel, Object[]> out = new HashMap<>();
            for (Channel chn : result.keySet()) {
                Object[] episodeInfo = chn.parseEpisodeInfo();
                // true means the media came from the local store and false means it came from a
                // remote lookup.
                boolean movieExists = (Boolean) result.get(chn)[0];
                ImdbMedia media = (ImdbMedia) result.get(chn)[1];
                Object[] episodes = (Object[]) result.get(chn)[2];
                TvEpisode episode = null;
                // With skipEpisodes set or no media found, nothing is saved and episode stays
                // null.
                if (media != null && !skipEpisodes) {
                    // A new remote hit is saved together with every episode fetched for it.
                    if (!movieExists)
                        ImdbManager.saveMovieWithEpisodes(context, chn, media, Arrays.asList(episodes));
                    else {
                        // A stored hit that was found by title is saved against this channel
                        // through saveMovie.
                        if (chn.theMovieDbId == null || chn.theMovieDbId == 0)
                            ImdbManager.saveMovie(context, chn, media);
                    }
                    for (Object o : episodes) {
                        TvEpisode itEp = (TvEpisode) o;
                        // Objects.equals also matches when both sides are null. For a title parsed
                        // as season 2, episode 5, this selects the TvEpisode with seasonNumber 2
                        // and episodeNumber 5.
                        if (Objects.equals(itEp.seasonNumber, episodeInfo[1]) && Objects.equals(itEp.episodeNumber, episodeInfo[2])) {
                            episode = itEp;
                            break;
                        }
                    }
                }
                out.put(chn, new Object[]{media, episode});
            }
            callback.onResult(null, out);
        } catch (Exception e) {
            // Any failure while saving or matching replaces the whole result with the error.
            callback.onResult(e, null);
        }
    }

    // Looks the item up in the local store; returns {media, episode or null, has season}
    private Object[] resolveItem(Channel item) {
        Object[] episodeInfo = item.parseEpisodeInfo();
        String title  = (String)episodeInfo[0];
        Object[] result;
        if (item.theMovieDbId == null || item.theMovieDbId == 0)
            result = ImdbManager.loadMovieAndEpisodeByTitle(context, title, (Integer)episodeInfo[1], (Integer)episodeInfo[2]);
        else
            result = ImdbManager.loadMovieAndEpisode(context, item.theMovieDbId, (Integer)episodeInfo[1], (Integer)episodeInfo[2]);
        // The third slot tells whether the title has a season, which run uses to decide if a
        // stored episode is required.
        return result.length == 2 ? new Object[]{result[0], result[1], episodeInfo[1] != null} : new Object[]{result[0], null, episodeInfo[1] != null};
    }



    public void execute(ResultCallback callback) {
        int threadCount = 1;
        ExecutorService exec = null;
        try {
            this.callback = callback;
            error = null;
            // A new one-thread pool per call runs this worker once.
            exec = Executors.newFixedThreadPool(threadCount);
            exec.submit(this);
        } catch (Exception e) {
            callback.onResult(e, null);
        } finally {
            // shutdown lets the submitted run finish; the pool takes no more tasks, and its thread
            // ends after that.
            if (exec != null)
                exec.shutdown();
        }
    }

    // Blocks until the genre callback has fired
    void loadGenres(final boolean tv) throws InterruptedException {

        // A lock and a one-element flag local to this call let the callback, on another thread,
        // wake this thread.
        final Object lock = new Object();
        final boolean[] done = {false};
        MovieDb.getInstance(context).fetchGenresAsync(tv, Locale.getDefault().getLanguage(), new MovieDb.GenresCallback() {
            @Override
            public void onGenres(HashMap<Integer, String> g) {
                try {
                    // Replaces the shared static map that every later EpisodeTask receives.
                    if (!tv)
                        genres = g;
                    else
                        tvGenres = g;
                } catch (Exception e) {
                    error = e;
                } finally {
                    synchronized (lock) {
                        done[0] = true;
                        lock.notify();
                    }
                }
            }

            @Override
            public void onError(String error) {
                // Stored on the worker and checked by run after both genre loads.
                ImdbWorker.this.error = new Exception(error);
                synchronized (lock) {
                    done[0] = true;
                    lock.notify();
                }
            }
        });

        synchronized (lock) {
            // the reply may come before this wait
            while (!done[0])
                lock.wait();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Shared by all workers; a thread that finds them non-empty skips the genre fetch.
     */
    static HashMap<Integer, String> genres = new HashMap<>();
    static HashMap<Integer, String> tvGenres = new HashMap<>();
    static Object genresLock = new Object();

    @Override
    public void run() {
        HashMap<Channel, Object[]> result = new HashMap<>();
        ExecutorService exec = null;
        try {
            List<Channel> items = fetchItems(ids);
            List<Channel> toLoad = new ArrayList<>();
            for (Channel it : items) {
                // Cancellation ends run without calling the callback.
                if (isCancelled()) {
                    return;
                }
                else {
                    Object[] resolved;
                    ImdbMedia info;
                    TvEpisode episode;
                    boolean isEpisode;
                    resolved = resolveItem(it);
                    info = (ImdbMedia) resolved[0];
                    episode = (TvEpisode) resolved[1];
                    isEpisode = (boolean) resolved[2];
                    Object[] value;
                    // A store hit counts only when complete: media, plus the episode when the
                    // title has a season. Anything else goes to the remote lookup.
                    if (isEpisode && info != null && episode != null)
                        value = new Object[]{true, info, new Object[]{episode}};
                    else if (!isEpisode && info != null)
                        value = new Object[]{true, info, new Object[]{}};
                    else {
                        toLoad.add(it);
                        continue;
                    }
                    result.put(it, value);
                }
            }


            // Only the movie map is checked. Holding genresLock with a second check keeps two
            // workers from both fetching.
            if (toLoad.size() > 0 && genres.values().size() == 0) {
                synchronized (genresLock) {
                    if (toLoad.size() > 0 && genres.values().size() == 0) {
                        // Runs TV first, then movie, each blocking until its callback fires.
                        loadGenres(true);
                        loadGenres(false);
                        // An error from either load ends run with one error callback, and no
                        // misses are searched.
                        if (error != null) {
                            callback.onResult(error, null);
                            return;
                        }
                    }
                }
            }

            List<EpisodeTask> epTasks = new ArrayList<>();
            List<Future<?>> futures = new ArrayList<>();
            int threadCount = 2;
            exec = Executors.newFixedThreadPool(threadCount);
            for (Channel it : toLoad) {
                if (isCancelled()) {
                    return;
                }
                else {
                    EpisodeTask t = new EpisodeTask(context, it, genres, tvGenres, skipEpisodes);
                    epTasks.add(t);
                    Future<?> f = exec.submit(t);
                    futures.add(f);
                }
            }

            for (Future<?> f : futures) {
                // Blocks until each task ends. EpisodeTask catches its own exceptions, so a failed
                // lookup shows up below as null info rather than here.
                f.get();
            }


            for (EpisodeTask t : epTasks) {
                // false marks the entry as remote, so deliver saves it.
                result.put(t.item, new Object[]{false, t.info, t.episodes.toArray()});
            }


            deliver(result);


        } catch (Exception e) {
            callback.onResult(e, null);
        }
        finally {
            // Runs after every future has finished or run has left early.
            if (exec != null)
                exec.shutdown();
        }

    }
}
