/*
 * Robolectric tests of the media-details lookup. setUp starts TestHost's HTTP server and stores a
 * four-channel playlist parsed from M3U text. Each test runs ImdbLoader for one channel and checks
 * the ImdbMedia and TvEpisode it yields. The load helper waits for the listener, rethrows onError
 * and returns the result pair, with the media first and the episode second. Some tests stop the
 * server first, to show that results come from the database cache, or that a failed genre fetch
 * calls onError exactly once.
 */
package com.lorrivel.iptv;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.lorrivel.iptv.database.DatabaseHelper;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.imdb.loader.ImdbLoader;
import com.lorrivel.iptv.imdb.loader.ImdbWorker;
import com.lorrivel.iptv.imdb.loader.LoadListener;
import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.ImdbMedia;
import com.lorrivel.iptv.model.TvEpisode;
import com.lorrivel.iptv.model.ZPlayList;
import com.lorrivel.iptv.parser.ParserFactory;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImdbTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private List<Channel> channels;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        // Gives Utility the app's resources before the parser and the loader run.
        Utility.setResources(ctx.getResources());
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        ZPlayList playlist = new ZPlayList();
        playlist.name = "Server";
        playlist.url = "http://h/list.m3u";
        // The tests index channels by this order: 0 is a movie, 1 a series episode name, 2 a title
        // missing from the server's catalogue, and 3 a movie without a release date.
        playlist.channels = ParserFactory.createParser(ZPlayList.PLAYLIST_TYPE.MANUAL).parse("#EXTM3U\n"
                + "#EXTINF:-1,The Silent Harbour\nhttp://h/1.ts\n"
                + "#EXTINF:-1,Northern Lights S01E02\nhttp://h/2.ts\n"
                + "#EXTINF:-1,Quiet Mountain\nhttp://h/3.ts\n"
                + "#EXTINF:-1,Iron Valley\nhttp://h/4.ts\n");
        playlist.insert(db);
        // Reloaded from the database so that each Channel carries its primaryKey, which is what
        // ImdbLoader takes.
        channels = Channel.loadByPlaylist(db, playlist.primaryKey, true);
    }

    @After
    public void tearDown() {
        TestHost.stop(server);
    }

    @Test
    public void movieChannelGetsItsDetailsAndIsLinkedAndCached() throws Exception {
        Object[] found = load(channels.get(0));
        ImdbMedia media = (ImdbMedia) found[0];
        assertEquals("the silent harbour", media.title.toLowerCase());
        assertEquals("A lighthouse keeper finds a boat that should not exist.", media.overview);
        // year turns the stored release time in milliseconds into a calendar year using the
        // default Calendar.
        assertEquals(2019, year(media.releaseDate));
        assertEquals("Drama, Thriller", media.genresDescription);
        assertEquals(7.1, media.voteAverage, 0.001);
        // A movie has no episode, so the second slot is null.
        assertNull(found[1]);
        SQLiteDatabase db = new DatabaseHelper(ctx).getReadableDatabase();
        // The id that was found is also written back to the channel's row.
        assertEquals((Integer) 101, Channel.loadById(db, channels.get(0).primaryKey).theMovieDbId);

        // The server is stopped, and the field is cleared before tearDown hands it to
        // TestHost.stop. The second load can then succeed only from stored data.
        server.stop(0);
        server = null;
        ImdbMedia cached = (ImdbMedia) load(channels.get(0))[0];
        assertEquals("Drama, Thriller", cached.genresDescription);
        assertEquals((Integer) 101, cached.themoviedbId);
    }

    @Test
    public void seriesEpisodeNameGetsItsEpisode() throws Exception {
        Object[] found = load(channels.get(1));
        assertEquals((Integer) 201, ((ImdbMedia) found[0]).themoviedbId);
        // The name carries an SxxEyy code. The result holds the series as media and the matching
        // episode in the second slot.
        TvEpisode episode = (TvEpisode) found[1];
        assertEquals("Low Tide", episode.name);
        assertEquals((Integer) 2012, episode.externalId);
    }

    @Test
    public void movieWithoutDateIsFoundAndNameNotInTheCatalogueIsNot() throws Exception {
        ImdbMedia undated = (ImdbMedia) load(channels.get(3))[0];
        assertEquals((Integer) 103, undated.themoviedbId);
        // A missing date stays null rather than failing the load.
        assertNull(undated.releaseDate);
        assertEquals("Action, Drama", undated.genresDescription); // its last genre id is in no list
        Object[] found = load(channels.get(2));
        // A title the server does not know still reaches onLoaded, with both slots null.
        assertNull(found[0]);
        assertNull(found[1]);
    }

    @Test
    public void aFailedGenreFetchReachesOnErrorOnceAndNothingElse() throws Exception {
        // genres is a static cache in ImdbWorker. Replacing it with an empty map makes the next
        // load fetch genres, and that fetch fails because the server is stopped.
        Field genres = ImdbWorker.class.getDeclaredField("genres");
        genres.setAccessible(true);
        genres.set(null, new HashMap<>()); // no genres fetched yet in this process
        server.stop(0);
        server = null;
        final List<Object> calls = new CopyOnWriteArrayList<>();
        new ImdbLoader(ctx, Arrays.asList(channels.get(2).primaryKey)).startLoading(false, new LoadListener() {
            @Override
            public void onLoaded(Class loader, HashMap<Channel, Object[]> result) {
                calls.add("loaded");
            }

            @Override
            public void onError(Class loader, Exception ex) {
                calls.add(ex);
            }
        });
        // After the first callback, sleeping 500 ms and idling the main looper again gives any
        // late second callback time to arrive, so the size check catches duplicates.
        TestHost.idleUntil(() -> !calls.isEmpty(), Duration.ZERO, 500);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.size());
        assertTrue(calls.get(0) instanceof Exception);
    }

    /** Loads one channel as the info sheet does; fails on onError or when nothing comes back. */
    private Object[] load(Channel channel) throws Exception {
        // One-element arrays let the anonymous listener store values that the test thread then
        // reads.
        final Object[][] out = new Object[1][];
        final Exception[] error = new Exception[1];
        new ImdbLoader(ctx, Arrays.asList(channel.primaryKey)).startLoading(false, new LoadListener() {
            @Override
            public void onLoaded(Class loader, HashMap<Channel, Object[]> result) {
                // Only one channel is requested, so the map's single value is its result.
                out[0] = result.values().iterator().next();
            }

            @Override
            public void onError(Class loader, Exception ex) {
                error[0] = ex;
            }
        });
        TestHost.idleUntil(() -> out[0] != null || error[0] != null, Duration.ZERO, 500);
        if (error[0] != null) throw error[0];
        assertNotNull(out[0]);
        return out[0];
    }

    /**
     * millis must not be null, because unboxing null throws.
     */
    private static int year(Long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR);
    }
}
