/*
 * Drives MainDrawer's playlist screens end to end under Robolectric. Each test seeds the SQLite
 * database, acts through real touch, drag and menu events, then checks both the views and the
 * stored rows. setUp starts the local HTTP server that the seeded URLs point at, and tearDown
 * stops it through TestHost. Downloads, imports and EPG jobs run on real threads, so every wait
 * goes through idleUntil, which polls a condition while advancing the main looper. The private
 * helpers always read the fragment currently in R.id.flContent, so they follow the test from one
 * screen to the next.
 */
package com.lorrivel.iptv;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrivel.iptv.database.DatabaseHelper;
import com.lorrivel.iptv.helper.PlaylistRepository;
import com.lorrivel.iptv.model.ZPlayList;
import com.lorrivel.iptv.parser.ParserFactory;
import com.lorrivel.iptv.playlist.ChannelFragment;
import com.lorrivel.iptv.playlist.EpgDownloadFragment;
import com.lorrivel.iptv.playlist.ManualPlaylistFragment;
import com.lorrivel.iptv.playlist.PlayListFragment;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = IPTVApp.class)
public class PlaylistScreensTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Handle on the main looper's shadow. The tests run posted work explicitly with idle and
     * idleFor.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private HttpServer server;
    /**
     * Set in setUp. Its navigation drawer menu is how the tests switch screens.
     */
    private MainDrawer activity;

    /** Two playlists by URL: "Italia" with one channel, "UK" with none yet. */
    @Before
    public void setUp() throws Exception {
        // Started before the activity is built, so the job manager and the billing binding are
        // ready when MainDrawer is created.
        server = TestHost.start();
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        // UK points at uk.m3u and starts with no channels. Italia points at it.m3u and gets one
        // channel parsed from a single EXTINF entry. A refresh of UK therefore shows up as its
        // channel count rising above zero.
        for (String name : new String[]{"Italia", "UK"}) {
            ZPlayList playlist = new ZPlayList();
            playlist.name = name;
            playlist.type = ZPlayList.PLAYLIST_TYPE.MANUAL.ordinal();
            playlist.url = "http://127.0.0.1:8089/country/" + (name.equals("UK") ? "uk" : "it") + ".m3u";
            playlist.channels = name.equals("UK") ? new ArrayList<>() : ParserFactory.createParser(ZPlayList.PLAYLIST_TYPE.MANUAL)
                    .parse("#EXTINF:-1 tvg-id=\"Rai1.it\",Rai 1\nhttp://127.0.0.1:8089/stream/rai1.ts\n");
            // Writes the playlist together with its channels through this connection, before the
            // activity reads them.
            playlist.insert(db);
        }
        db.close();
        // setup() drives the activity through create, start and resume, so the playlist screen is
        // showing when each test begins.
        activity = Robolectric.buildActivity(MainDrawer.class).setup().get();
        main.idle();
    }

    @After
    public void tearDown() {
        TestHost.stop(server);
    }

    @Test
    public void swipeMenuRefreshesDeletesAndEditsThePlaylistShownInTheFilteredList() throws Exception {
        // Lower-case "uk" still matches the "UK" playlist, and "Italia" does not contain it, so
        // row 0 is UK.
        search("uk");
        swipeAndPress(0, R.string.REFRESH);
        // Refresh downloads uk.m3u from the local server. The test also waits for the search box
        // to be cleared once the refresh ends.
        idleUntil(() -> channels("UK") > 0 && search().getText().length() == 0);
        // Only the swiped playlist is refreshed, so Italia keeps its one seeded channel.
        assertEquals(1, channels("Italia"));

        // Filtered again because the refresh cleared the search text.
        search("uk");
        swipeAndPress(0, R.string.DELETE);
        assertEquals("Italia", PlaylistRepository.getPlaylists(ctx).get(0).name);
        assertEquals(1, PlaylistRepository.getPlaylists(ctx).size());
        // The search text "uk" is still applied, so the list is empty after UK is deleted.
        assertEquals(0, list().getAdapter().getCount());

        // Cancelling the search brings back the full list, which now holds only Italia.
        current().getView().findViewById(R.id.searchAnnulla).performClick();
        idleUntil(() -> list().getAdapter().getCount() == 1);
        // Edit on Italia replaces the screen with the manual playlist editor, prefilled with the
        // playlist's name.
        swipeAndPress(0, R.string.EDIT);
        assertTrue(current() instanceof ManualPlaylistFragment);
        assertEquals("Italia", ((TextView) current().getView().findViewById(R.id.my_playlist_name)).getText().toString());
    }

    @Test
    public void searchNarrowsTheListAndATapOpensThatPlaylistsChannels() throws Exception {
        assertEquals(2, list().getAdapter().getCount());
        // The filter leaves one row. Tapping child 0 opens the channels of that playlist, not of
        // the first stored one.
        search("UK");
        assertEquals("UK", ((ZPlayList) list().getAdapter().getItem(0)).name);
        list().performItemClick(list().getChildAt(0), 0, 0);
        // Runs the fragment transaction posted by the click.
        main.idle();
        assertTrue(current() instanceof ChannelFragment);
        // the title is set when the channels have loaded in the background
        idleUntil(() -> "UK".equals(((TextView) current().getView().findViewById(R.id.playListTitle)).getText().toString()));
    }

    @Test
    public void epgDownloadNeedsThePurchaseThenImportsTheChosenSourceAndRefreshesOnline() throws Exception {
        // No EPG purchase has been saved yet, so this opens a dialog whose message is EPG_SUBTITLE
        // and the playlist screen stays in place.
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_download_epg, 0);
        main.idle();
        assertEquals(ctx.getString(R.string.EPG_SUBTITLE),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(current() instanceof PlayListFragment);

        // Records a purchase of the EPG subscription sku at the current time. The same menu entry
        // then opens the download screen.
        PurchaseManager.getInstance(ctx).savePurchaseTime(ctx.getString(R.string.subscription_sku_epg), System.currentTimeMillis());
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_download_epg, 0);
        main.idle();
        assertTrue(current() instanceof EpgDownloadFragment);
        Spinner sources = current().getView().findViewById(R.id.epgSpinner);
        // The sources arrive in the background, so the test waits until the spinner holds two
        // entries.
        idleUntil(() -> sources.getAdapter().getCount() == 2);
        sources.setSelection(1);
        current().getView().findViewById(R.id.buttonDownloadEpg).performClick();
        // the XMLTV file holds channels of no playlist too
        idleUntil(() -> programmes("bbcone.uk") > 0);

        // Empties the programme table, so the next count comes only from the online update.
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        db.delete("ZEPG", null, null);
        db.close();
        current().getView().findViewById(R.id.buttonUpdate).performClick();
        // the online service is asked for the playlists' channels only
        idleUntil(() -> programmes("rai1.it") > 0);
        // bbcone.uk programmes came only from the XMLTV file, so after clearing the table the
        // count stays at zero.
        assertEquals(0, programmes("bbcone.uk"));

        // back on the screen from another one, each source is offered once
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_my_playlist, 0);
        main.idle();
        // Popping the back stack returns to the EPG download screen, which builds its spinner
        // again.
        activity.getSupportFragmentManager().popBackStack();
        main.idle();
        Spinner again = current().getView().findViewById(R.id.epgSpinner);
        // The count is checked only after the latest dialog has closed, so a source load still
        // running cannot change it afterwards.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, again.getAdapter().getCount());
    }

    @Test
    public void aDraggedPlaylistOrderSurvivesLeavingAndReopeningTheList() throws Exception {
        ((PlayListFragment) current()).onOptionsItemSelected(new RoboMenuItem(0));
        main.idle();
        // Long-presses the drag handle of row 1 (UK). The drag's started and drop events are then
        // dispatched to the list by hand.
        list().getChildAt(1).findViewById(R.id.theDrag).performLongClick();
        list().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        // The drop point is 5 px below the top of row 0, which is on Italia, so UK moves ahead of
        // it.
        list().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(10).setY(list().getChildAt(0).getTop() + 5).build());

        // Leaving for the add-channel screen and coming back rebuilds the list. The order checked
        // below therefore comes from what was stored, not from the adapter that was dragged.
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_channel_add, 0);
        main.idle();
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_my_playlist, 0);
        main.idle();
        assertEquals("UK", ((ZPlayList) list().getAdapter().getItem(0)).name);
        assertEquals("Italia", ((ZPlayList) list().getAdapter().getItem(1)).name);
    }

    @Test
    public void aPlaylistDraggedInASearchMovesBeforeTheRowItIsDroppedOn() throws Exception {
        // A third playlist whose name also contains "uk", so the filter leaves two rows: UK first,
        // then UK 2.
        ZPlayList third = new ZPlayList();
        third.name = "UK 2";
        third.url = "http://127.0.0.1:8089/country/uk.m3u";
        third.channels = new ArrayList<>();
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        third.insert(db);
        db.close();
        // Reopens the list so it includes the row inserted after the activity started.
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_my_playlist, 0);
        main.idle();
        ((PlayListFragment) current()).onOptionsItemSelected(new RoboMenuItem(0));
        search().setText("uk");
        idleUntil(() -> list().getAdapter().getCount() == 2);
        // Drags UK 2 (filtered row 1) and drops it 5 px into UK (filtered row 0).
        list().getChildAt(1).findViewById(R.id.theDrag).performLongClick();
        list().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        list().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(10).setY(list().getChildAt(0).getTop() + 5).build());

        idleUntil(() -> ((ZPlayList) list().getAdapter().getItem(0)).name.equals("UK 2"));
        ArrayList<String> stored = new ArrayList<>();
        for (ZPlayList playlist : PlaylistRepository.getPlaylists(ctx)) stored.add(playlist.name);
        // UK 2 now sits just before UK in the full stored order. Italia, hidden by the filter,
        // keeps first place.
        assertEquals(List.of("Italia", "UK 2", "UK"), stored);
    }

    @Test
    public void aDragLeavingTheListAtTheBottomScrollsItDown() throws Exception {
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        // Thirty extra rows make the list taller than the screen, so it has room to scroll.
        for (int i = 1; i <= 30; i++) {
            ZPlayList playlist = new ZPlayList();
            playlist.name = "P" + i;
            playlist.url = "http://127.0.0.1:8089/country/it.m3u";
            playlist.channels = new ArrayList<>();
            playlist.insert(db);
        }
        db.close();
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_channel_add, 0);
        main.idle();
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_my_playlist, 0);
        main.idle();
        ListView list = list();
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setX(10).setY(10).build());
        // The last location is 5 px above the bottom edge. The exit that follows, carrying no
        // position, is therefore read as leaving at the bottom.
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION).setX(10).setY(list.getHeight() - 5).build());
        // the window hands the exit, which carries no Y, to the view the drag leaves
        ReflectionHelpers.callInstanceMethod(list, "callDragEventHandler", ReflectionHelpers.ClassParameter.from(DragEvent.class,
                DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_EXITED).build()));
        // Scrolling goes on over looper time, so the test waits until the first visible row is
        // past 0.
        idleUntil(() -> list.getFirstVisiblePosition() > 0);
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
    }

    /**
     * Looked up again on every call because navigation replaces the fragment in the content frame.
     */
    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    private ListView list() {
        return current().getView().findViewById(R.id.listView);
    }

    private EditText search() {
        return current().getView().findViewById(R.id.search_my_playlist);
    }

    /**
     * Sets the filter and waits until exactly one row is left. Callers must pass text that matches
     * a single playlist, or the wait fails.
     */
    private void search(String text) throws InterruptedException {
        search().setText(text);
        idleUntil(() -> list().getAdapter().getCount() == 1);
    }

    /** Swipes the row to the left with real touch events and presses the revealed button with that title. */
    private void swipeAndPress(int position, int title) {
        main.idleFor(Duration.ofMillis(100)); // the list lays out its rows again after a filter
        ListView list = list();
        // Child views are numbered from the first visible row, so the adapter position is offset
        // by it.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The touch runs across the middle of the row from 90% to 30% of the width. For a 1000 px
        // wide list that is x 900 to 300, a 600 px swipe to the left.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() * 0.9f;
        // All three events share this down time, with the move 50 ms later and the up 100 ms
        // later.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x / 3, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x / 3, y, 0));
        // Lets the swiped row lay out its revealed buttons before they are searched.
        main.idle();
        ArrayList<View> found = new ArrayList<>();
        // Fetches the row again after the swipe and collects views whose text is the button title.
        // Exactly one must match.
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewsWithText(found, ctx.getString(title), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        ((View) found.get(0).getParent()).performClick();
        // Runs the work posted by the button's click handler.
        main.idle();
    }

    /**
     * Counts the channel rows whose ZPLAYLIST equals the Z_PK of the playlist with that ZNAME.
     */
    private long channels(String playlist) {
        return count("ZCHANNEL", "ZPLAYLIST=(SELECT Z_PK FROM ZPLAYLIST WHERE ZNAME=?)", playlist);
    }

    private long programmes(String channelId) {
        return count("ZEPG", "ZCHANNELID=?", channelId);
    }

    /**
     * Opens a fresh connection for each count and closes it even when the query throws. Polling
     * through idleUntil therefore leaves no handles open.
     */
    private long count(String table, String where, String arg) {
        SQLiteDatabase db = new DatabaseHelper(ctx).getReadableDatabase();
        try {
            return DatabaseUtils.queryNumEntries(db, table, where, new String[]{arg});
        } finally {
            db.close();
        }
    }

    /** Downloads, imports and EPG jobs run on threads (real time): idle the main looper until done. */
    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Each try moves the looper clock 50 ms and sleeps 10 ms of real time. Over at most 1000
        // tries the test waits at least 10 s before the assertion fails.
        TestHost.idleUntil(condition, Duration.ofMillis(50), 1000);
    }
}
