/*
 * Exercises the EPG side of EpgManager against the local server and the database. It covers the
 * online refresh gated by the EPG purchase, storing a service answer that carries aliases, loading
 * sources and importing XMLTV, and the scheduled cleaner. setUp and tearDown start and stop the
 * server through TestHost, and tearDown also clears the preferences, so a purchase saved in one
 * test is gone in the next. Work runs on job threads, and idleUntil polls with no looper time
 * added per step.
 */
package com.lorrivel.iptv.helper;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.lorrivel.iptv.TestHost;
import com.lorrivel.iptv.IPTVApp;
import com.lorrivel.iptv.database.DatabaseHelper;
import com.lorrivel.iptv.g.EpgImporter;
import com.lorrivel.iptv.g.ImportListener;
import com.lorrivel.iptv.g.Placeholder;
import com.lorrivel.iptv.jobs.AwsEpgLoaderJob;
import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.EpgProgram;
import com.lorrivel.iptv.model.RytecSource;
import com.lorrivel.iptv.model.ZPlayList;
import com.lorrivel.iptv.parser.ParserFactory;
import com.lorrivel.iptv.purchase.PurchaseManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = IPTVApp.class)
public class EpgTest {
    /**
     * One hour in milliseconds, written with a long factor.
     */
    static final long HOUR = 3600 * 1000L;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop(server);
    }

    @Test
    public void onlineRefreshStoresTheChannelsProgrammesOnlyWhenSubscribedAndReplacesThemOnTheNextRefresh() throws Exception {
        // Three channels: two with a tvg-id, and BBC One with none, so the service has to match
        // BBC One by name.
        ZPlayList playlist = new ZPlayList();
        playlist.name = "Mine";
        playlist.channels = ParserFactory.createParser(ZPlayList.PLAYLIST_TYPE.MANUAL).parse("#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"Rai1.it\",Rai 1\nhttp://127.0.0.1:8089/stream/Rai1.it.ts\n"
                + "#EXTINF:-1 tvg-id=\"cinema.it\",The Silent Harbour\nhttp://127.0.0.1:8089/stream/cinema.it.ts\n"
                + "#EXTINF:-1,BBC One\nhttp://127.0.0.1:8089/stream/BBCOne.uk.ts\n");
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        playlist.insert(db);

        EpgManager.refreshPlaylistEpg(ctx, playlist, 12, AwsEpgLoaderJob.Params.MODE, -1, true);
        // A fixed 300 ms wait lets the job finish. The expected outcome is that nothing is stored,
        // so there is no row to wait for.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Without the purchase, no channel is left pending and no programme is stored.
        assertFalse(EpgManager.isPending("Rai 1"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "ZEPG"));

        // Saves the EPG sku's purchase at the current time, which lets the next refresh store
        // programmes.
        PurchaseManager.getInstance(ctx).savePurchaseTime("com.lorrivel.iptv.epg", System.currentTimeMillis());
        EpgManager.refreshPlaylistEpg(ctx, playlist, 12, AwsEpgLoaderJob.Params.MODE, -1, true);
        long now = System.currentTimeMillis();
        // a channel the guide has nothing for is answered too, and searched for no more
        idleUntil(() -> EpgManager.findProgram(ctx, "Rai1.it", now) != null && EpgManager.findProgram(ctx, "BBCOne.uk", now) != null
                && !EpgManager.isPending("The Silent Harbour"));
        // the channel found by name takes the service's id
        Channel bbc = PlaylistRepository.getChannels(ctx, playlist.primaryKey).get(2);
        assertEquals("bbcone.uk", bbc.channelId);
        // The channel matched by name is also flagged as having EPG.
        assertTrue(bbc.getHasEpg());
        // The count and the highest key are taken before the third refresh, to show afterwards
        // that rows were replaced rather than added.
        long stored = DatabaseUtils.queryNumEntries(db, "ZEPG");
        long last = DatabaseUtils.longForQuery(db, "SELECT MAX(Z_PK) FROM ZEPG", null);

        // the job stores the channels in the order asked, BBC One last
        EpgManager.refreshPlaylistEpg(ctx, playlist, 12, AwsEpgLoaderJob.Params.MODE, -1, true);
        // New BBC rows have keys above the earlier maximum, so they were inserted afresh.
        idleUntil(() -> DatabaseUtils.longForQuery(db, "SELECT MAX(Z_PK) FROM ZEPG WHERE ZCHANNELID=?", new String[]{"bbcone.uk"}) > last);
        // The total is unchanged, so the refresh replaced the earlier rows instead of adding to
        // them.
        assertEquals(stored, DatabaseUtils.queryNumEntries(db, "ZEPG"));
        db.close();
    }

    @Test
    public void aServiceChannelWithoutAliasIsStoredAndSoAreTheOthers() throws Exception {
        long now = System.currentTimeMillis();
        // Replaces the file server with a handler that answers /epg with two channels. Both
        // channels share one event running from an hour ago to an hour ahead.
        server.stop(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/epg", ex -> {
            String events = "\"events\":[{\"start\":" + (now - HOUR) + ",\"stop\":" + (now + HOUR) + ",\"title\":\"News\"}]";
            // Rai1.it comes with no alias field and BBCOne.uk with alias "BBC One". Both must be
            // stored.
            byte[] body = ("[{\"channelId\":\"Rai1.it\"," + events + "},{\"channelId\":\"BBCOne.uk\",\"alias\":\"BBC One\"," + events + "}]")
                    .getBytes("UTF-8");
            // The body length is sent as the content length, and closing the exchange ends the
            // response.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        ArrayList<Channel> channels = new ArrayList<>();
        for (String name : new String[]{"Rai 1", "BBC One"}) {
            Channel c = new Channel();
            c.name = name;
            c.channelId = name.replace(" ", "") + (name.startsWith("Rai") ? ".it" : ".uk");
            // Marked pending by name. Storing the answer is expected to clear the mark.
            EpgManager.markPending(name);
            channels.add(c);
        }
        // Called directly on the test thread, with a window of one hour either side of now.
        EpgManager.storeEpg(ctx, channels, "owner", now - HOUR, now + HOUR);
        assertEquals("News", EpgManager.findProgram(ctx, "Rai1.it", now).title);
        assertEquals("News", EpgManager.findProgram(ctx, "BBCOne.uk", now).title);
        assertFalse(EpgManager.isPending("BBC One"));
    }

    @Test
    public void sourceListAndXmltvImportReplaceTheEpgWithNowNextAndPrevious() throws Exception {
        // Seeds one old programme first, to show that the import replaces everything.
        EpgManager.replaceAllPrograms(ctx, Arrays.asList(program("old.it", -2, 2)), null);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Class> done = new ArrayList<>();
        // Records the class reported on success, or Exception.class on error, so the order of
        // completions can be checked.
        ImportListener listener = new ImportListener() {
            public void onSuccess(Class process) { done.add(process); }
            public void onError(Class process, String errorMessage) { done.add(Exception.class); }
        };

        EpgManager.loadEpgSources(activity, listener);
        idleUntil(() -> done.size() == 1);
        // Loading the sources reports its success as Placeholder.
        assertEquals(Placeholder.class, done.get(0));
        RytecSource source = GenreLoader.loadRytecSources(ctx).get(0);

        new EpgImporter(activity, null, source.urls).start(listener);
        idleUntil(() -> done.size() == 2);
        assertEquals(EpgImporter.class, done.get(1));
        long now = System.currentTimeMillis();
        // The import removed the seeded old.it programme.
        assertNull(EpgManager.findProgram(ctx, "old.it", now));
        EpgProgram current = EpgManager.findProgram(ctx, "BBCOne.uk", now);
        assertTrue(current.start <= now && now <= current.stop);
        // Programmes join end to end: the next one starts where the current stops, and the
        // previous one stops where the current starts.
        assertEquals(current.stop, EpgManager.findNextProgram(ctx, current).start);
        assertEquals(current.start, EpgManager.findPreviousProgram(ctx, current).stop);
        SQLiteDatabase db = new DatabaseHelper(ctx).getReadableDatabase();
        // The import leaves exactly 48 rows, written as 3 * 16.
        assertEquals(3 * 16, DatabaseUtils.queryNumEntries(db, "ZEPG"));
        db.close();
    }

    @Test
    public void cleanerRemovesOnlyProgrammesThatEndedMoreThanADayAgo() throws Exception {
        // Relative to now: the first ended 25 h ago and is removed, the second ends in 1 h and the
        // third ended 23 h ago, so both are kept.
        EpgManager.replaceAllPrograms(ctx, Arrays.asList(program("a.it", -27, -25), program("a.it", -26, 1), program("a.it", -24, -23)), null);
        EpgManager.scheduleEpgCleaner(ctx, false);
        // The cleaner stores its run time under EPG_CLEANER_TIME, and a value above 0 marks it as
        // done.
        idleUntil(() -> PrefsHelper.getPreferences().getLong("EPG_CLEANER_TIME", 0) > 0);
        List<EpgProgram> left = EpgManager.loadPrograms(ctx, "a.it", System.currentTimeMillis(), 30);
        assertEquals(2, left.size());
        for (EpgProgram p : left)
            assertTrue(p.stop > System.currentTimeMillis() - 24 * HOUR);
    }

    /**
     * Builds a programme from whole hours relative to now. For example (-2, 2) runs from two hours
     * ago to two hours ahead.
     */
    static EpgProgram program(String channelId, int startHours, int stopHours) {
        EpgProgram p = new EpgProgram();
        p.channelId = channelId;
        p.start = System.currentTimeMillis() + startHours * HOUR;
        p.stop = System.currentTimeMillis() + stopHours * HOUR;
        p.title = "T";
        return p;
    }

    /** Jobs, downloads and AsyncTasks run on their own threads (real time). */
    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // A zero step runs only what is already due on the looper. Each of up to 1000 tries sleeps
        // 10 ms of real time.
        TestHost.idleUntil(condition, Duration.ZERO, 1000);
    }
}
