/*
 * Checks the two playlist parsers and a playlist's save-and-load round trip through SQLite, with
 * no UI. The parser tests feed text straight to ParserFactory and compare the names, URLs and
 * bouquets of the channels returned. The storage test inserts a parsed playlist, then reads it
 * back with ZPlayList.loadAll and Channel.loadByPlaylist.
 */
package com.lorrivel.iptv;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorrivel.iptv.database.DatabaseHelper;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.ZPlayList;
import com.lorrivel.iptv.parser.ParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Sample M3U text: a URL with no EXTINF before it, a full entry with tvg attributes, a "###
     * Sports ###" header entry, and an entry with an empty title after the comma but a tvg-name.
     */
    static final String M3U = "#EXTM3U\nhttp://h/stray.ts\n"
            + "#EXTINF:-1 tvg-id=\"Rai1.it\" tvg-name=\"Rai 1 HD\" tvg-logo=\"http://h/rai1.png\" group-title=\"IT\",Rai 1\nhttp://h/1.ts\n"
            + "#EXTINF:-1,### Sports ###\nhttp://dummy\n"
            + "#EXTINF:-1 tvg-name=\"Sky Sport\",\nhttp://h/2.ts\n";

    @Test
    public void m3uGivesChannelsAndBouquetHeaders() {
        List<Channel> chs = ParserFactory.createParser(ZPlayList.PLAYLIST_TYPE.MANUAL).parse(M3U);
        // The stray URL is dropped, leaving three entries.
        assertEquals(3, chs.size());
        // Rai 1 comes before any header, so its bouquet is empty.
        assertChannel(chs.get(0), "Rai 1", "http://h/1.ts", "");
        assertEquals("Rai1.it", chs.get(0).channelId);
        assertEquals("http://h/rai1.png", chs.get(0).logoUrl);
        assertTrue(chs.get(1).marked);
        // The header becomes a marked entry whose name, URL and bouquet are all "Sports", with the
        // ### stripped.
        assertChannel(chs.get(1), "Sports", "Sports", "Sports");
        // Its name comes from tvg-name because the title after the comma is empty. It also takes
        // the bouquet of the header above it.
        assertChannel(chs.get(2), "Sky Sport", "http://h/2.ts", "Sports");
    }

    @Test
    public void xtreamDropsInvalidUrlsAndMarksHeaders() {
        // Each SERVICE line ends in a percent-encoded URL, where %3a decodes to a colon.
        String text = "#SERVICE 1:0:1:0:0:0:0:0:0:0:http%3a//h%3a8080/u/p/1.ts\n#DESCRIPTION Rai 1\n"
                + "#SERVICE 1:0:1:0:0:0:0:0:0:0:http%3a//h/0.ts\n#DESCRIPTION --- Sports ---\n"
                + "#SERVICE 1:0:1:0:0:0:0:0:0:0:no%20url\n#DESCRIPTION Broken\n"
                + "#SERVICE 1:0:19:0:0:0:0:0:0:0:http%3a//h/2.ts\n#DESCRIPTION Sky Sport\n";
        List<Channel> chs = ParserFactory.createParser(ZPlayList.PLAYLIST_TYPE.XSTREAM).parse(text);
        // The entry whose URL is "no url" is dropped, leaving three.
        assertEquals(3, chs.size());
        assertChannel(chs.get(0), "Rai 1", "http://h:8080/u/p/1.ts", "");
        // The text before the URL is kept as service, and the decoded URL keeps its port 8080.
        assertEquals("1:0:1:0:0:0:0:0:0:0:", chs.get(0).service);
        assertTrue(chs.get(1).marked);
        // "--- Sports ---" becomes a marked header with the dashes stripped.
        assertChannel(chs.get(1), "Sports", "Sports", "Sports");
        assertChannel(chs.get(2), "Sky Sport", "http://h/2.ts", "Sports");
        // Sky Sport, after the header, is an ordinary unmarked channel in the Sports bouquet.
        assertFalse(chs.get(2).marked);
    }

    @Test
    public void playlistWithChannelsIsSavedAndLoadedBack() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Set before the insert. The icon checked below is a drawable resource id.
        Utility.setResources(ctx.getResources());
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        ZPlayList playlist = new ZPlayList();
        playlist.name = "Mine";
        playlist.url = "http://h/list.m3u";
        playlist.channels = ParserFactory.createParser(ZPlayList.PLAYLIST_TYPE.MANUAL).parse(M3U);
        playlist.insert(db);

        // The database is fresh for this test, so the only playlist is at index 0.
        ZPlayList loaded = ZPlayList.loadAll(db).get(0);
        assertEquals(playlist.primaryKey, loaded.primaryKey);
        assertEquals("http://h/list.m3u", loaded.url);
        List<Channel> chs = Channel.loadByPlaylist(db, loaded.primaryKey, true);
        assertEquals(3, chs.size());
        assertChannel(chs.get(0), "Rai 1", "http://h/1.ts", "");
        assertEquals("Rai1.it", chs.get(0).channelId);
        // The icon is stored as the decimal string of the R.drawable.pic_1_0_1_0_0_0_0_0_0_0 id.
        assertEquals(String.valueOf(R.drawable.pic_1_0_1_0_0_0_0_0_0_0), chs.get(0).icon);
        assertChannel(chs.get(2), "Sky Sport", "http://h/2.ts", "Sports");
        // displayOrder follows the list position, so the third channel, at index 2, has 2.
        assertEquals((Integer) 2, chs.get(2).displayOrder);
    }

    private static void assertChannel(Channel ch, String name, String url, String bouquet) {
        assertEquals(name, ch.name);
        assertEquals(url, ch.url);
        assertEquals(bouquet, ch.bouquet);
    }
}
