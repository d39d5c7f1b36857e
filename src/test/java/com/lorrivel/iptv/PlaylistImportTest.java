/*
 * Imports playlists the way the playlist screens do, through PlaylistLoader against the local
 * server, for each type: a MANUAL URL, an AUTO country list and an XSTREAM login. Each test then
 * reads back through PlaylistRepository and ChannelUtils what was stored: channels, a refresh, a
 * deletion, the playlist limit and per-channel edits. load turns the loader's callbacks into a
 * return value, null on success or the error text, and waits for it on the looper.
 */
package com.lorrivel.iptv;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.lorrivel.iptv.g.LoadListener;
import com.lorrivel.iptv.g.PlaylistLoader;
import com.lorrivel.iptv.helper.ChannelUtils;
import com.lorrivel.iptv.helper.PlaylistRepository;
import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.ZPlayList;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playlist imports as the screens start them, against the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = IPTVApp.class)
public class PlaylistImportTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppCompatActivity activity;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        // The host the loader and its dialogs attach to, taken through resume.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestHost.stop(server);
    }

    @Test
    public void urlImportIsSavedRefreshedAndDeleted() throws Exception {
        ZPlayList playlist = new ZPlayList();
        playlist.name = "Demo";
        playlist.url = "http://127.0.0.1:8089/get.php?username=demo&password=demo123&type=m3u_plus";
        // A null return means onSuccess was called and onError was not.
        assertNull(load(playlist, ZPlayList.PLAYLIST_TYPE.MANUAL));

        ZPlayList saved = PlaylistRepository.getPlaylists(ctx).get(0);
        // The type is stored as the enum's ordinal.
        assertEquals(ZPlayList.PLAYLIST_TYPE.MANUAL.ordinal(), (int) saved.type);
        List<Channel> channels = PlaylistRepository.getChannels(ctx, saved.primaryKey);
        assertEquals(5, channels.size());
        assertEquals("Rai 1", channels.get(0).name);
        assertEquals("Rai1.it", channels.get(0).channelId);
        assertEquals("http://127.0.0.1:8089/stream/Rai1.it.ts", channels.get(0).url);

        saved.name = "Demo again";
        // Loading the saved playlist again, which now has a primaryKey, refreshes it in place:
        // still one playlist, under the new name, with five items rather than ten.
        assertNull(load(saved, ZPlayList.PLAYLIST_TYPE.MANUAL));
        assertEquals(1, PlaylistRepository.countPlaylists(ctx));
        assertEquals("Demo again", PlaylistRepository.getPlaylists(ctx).get(0).name);
        assertEquals(5, PlaylistRepository.countItems(ctx, saved));

        // Deleting a playlist also removes its channels; saved still holds the old key, so
        // countItems for it returns 0.
        PlaylistRepository.deletePlaylist(ctx, saved.primaryKey);
        assertFalse(PlaylistRepository.hasPlaylists(ctx));
        assertEquals(0, PlaylistRepository.countItems(ctx, saved));
    }

    @Test
    public void countryImportGetsThatCountrysChannels() throws Exception {
        ZPlayList playlist = new ZPlayList();
        playlist.name = "UK";
        playlist.countryCode = "uk";
        // The URL comes from the resource's format with the country code filled in.
        playlist.url = String.format(ctx.getString(R.string.m38_country_url), "uk");
        assertNull(load(playlist, ZPlayList.PLAYLIST_TYPE.AUTO));
        // The loader writes the primaryKey into the playlist it was given, which is why this same
        // object can be queried afterwards.
        List<Channel> channels = PlaylistRepository.getChannels(ctx, playlist.primaryKey);
        assertEquals(3, channels.size());
        assertEquals("BBC One", channels.get(0).name);
        assertEquals("uk", PlaylistRepository.getPlaylists(ctx).get(0).countryCode);
    }

    @Test
    public void xtreamLoginImportsBouquetsAndAWrongPasswordReachesOnError() throws Exception {
        ZPlayList playlist = new ZPlayList();
        playlist.name = "Italia";
        playlist.serverUrl = "http://127.0.0.1:8089";
        // The format takes the server, the user and the password, in that order.
        playlist.url = String.format(ctx.getString(R.string.xstream_url), playlist.serverUrl, "italia", "forza");
        assertNull(load(playlist, ZPlayList.PLAYLIST_TYPE.XSTREAM));
        List<Channel> channels = PlaylistRepository.getChannels(ctx, playlist.primaryKey);
        assertEquals(7, channels.size());
        // Entry 0 carries the bouquet's name, and the channels after it record that name as their
        // bouquet.
        assertEquals("Generalisti", channels.get(0).name);
        assertEquals("Rai 2", channels.get(2).name);
        assertEquals("Generalisti", channels.get(2).bouquet);
        // The service string from the server is stored exactly as given.
        assertEquals("1:0:1:D4A:1:13E:820000:0:0:0:", channels.get(2).service);
        assertEquals("Rai2.it", channels.get(2).channelId);
        // The tracker's most recent hit is read by reflection from its lastHit field.
        Map<String, String> hit = ReflectionHelpers.getField(((IPTVApp) ctx).getTracker(), "lastHit");
        // The recorded value has the path only, with the query string removed.
        assertEquals("http://127.0.0.1:8089/get.php", hit.get("el")); // the login stays out of analytics

        ZPlayList wrong = new ZPlayList();
        wrong.url = String.format(ctx.getString(R.string.xstream_url), playlist.serverUrl, "italia", "wrong");
        // A rejected login reaches onError with the requested URL as the message, and nothing more
        // is stored.
        assertEquals(wrong.url, load(wrong, ZPlayList.PLAYLIST_TYPE.XSTREAM));
        assertEquals(1, PlaylistRepository.countPlaylists(ctx));
    }

    @Test
    public void aThirdPlaylistNeedsTheEpgSubscription() throws Exception {
        for (String cc : new String[]{"it", "uk"}) {
            ZPlayList playlist = new ZPlayList();
            playlist.url = String.format(ctx.getString(R.string.m38_country_url), cc);
            // Two AUTO imports use up what is allowed without the subscription.
            assertNull(load(playlist, ZPlayList.PLAYLIST_TYPE.AUTO));
        }
        // A third playlist is refused, and the refusal is shown as an alert with this message.
        assertFalse(PlaylistRepository.canAddPlaylist(activity, activity.getSupportFragmentManager()));
        assertEquals(ctx.getString(R.string.PLAYLIST_SUBTITLE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A recorded EPG purchase lifts the limit.
        PurchaseManager.getInstance(ctx).savePurchaseTime(ctx.getString(R.string.subscription_sku_epg), System.currentTimeMillis());
        assertTrue(PlaylistRepository.canAddPlaylist(activity, activity.getSupportFragmentManager()));
    }

    @Test
    public void channelChangesAreStored() throws Exception {
        ZPlayList playlist = new ZPlayList();
        playlist.url = String.format(ctx.getString(R.string.m38_country_url), "it");
        assertNull(load(playlist, ZPlayList.PLAYLIST_TYPE.AUTO));
        List<Channel> channels = PlaylistRepository.getChannels(ctx, playlist.primaryKey);
        // Moves the fourth channel to the front of the list in memory only; moveChannel then
        // stores the new order, given index 0 where the moved channel now is.
        channels.add(0, channels.remove(3));
        ChannelUtils.moveChannel(ctx, 0, channels);
        ChannelUtils.setFavourite(ctx, channels.get(1), true);
        ChannelUtils.setParentalControl(ctx, channels.get(2), true);
        // Deletes the channel now at index 3 after the other edits are stored.
        ChannelUtils.deleteChannel(ctx, channels.get(3).primaryKey);

        // The deleted channel's key is among those asked for but is not returned, so three
        // channels come back.
        List<Channel> stored = ChannelUtils.loadChannels(ctx, Arrays.asList(channels.get(0).primaryKey, channels.get(3).primaryKey,
                channels.get(1).primaryKey, channels.get(2).primaryKey));
        assertEquals(3, stored.size());
        assertEquals("The Silent Harbour", stored.get(0).name);
        assertEquals((Integer) 0, stored.get(0).displayOrder);
        assertEquals((Integer) 1, stored.get(1).favourite);
        assertEquals((Integer) 1, stored.get(2).parentalControl);
        // The repository's own listing also starts with the moved channel.
        assertEquals(stored.get(0).name, PlaylistRepository.getChannels(ctx, playlist.primaryKey).get(0).name);
    }

    /** Starts the loader as the playlist screens do; returns null on success, else the error message. */
    private String load(ZPlayList playlist, ZPlayList.PLAYLIST_TYPE type) throws InterruptedException {
        // Slot 0 marks success and slot 1 holds the error; an array lets the anonymous listener
        // write results that this method can read.
        final String[] result = new String[2];
        new PlaylistLoader(activity, null, playlist, type).start(new LoadListener() {
            @Override
            public void onSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onError(String errorMessage) {
                result[1] = errorMessage;
            }
        });
        // Waits for either callback; with neither, waiting goes on.
        idleUntil(() -> result[0] != null || result[1] != null);
        return result[1];
    }

    /**
     * The download, channel map and import run on real threads; their results come back on the main
     * looper. A GC now and then: nothing but the loader's handler keeps the screen's listener.
     */
    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits for the condition through TestHost with these settings, as PlayerTest does with
        // its own.
        TestHost.idleUntil(condition, Duration.ZERO, 1000);
    }
}
