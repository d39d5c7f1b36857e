/*
 * Robolectric tests of ChannelFragment that drive it through real views, clicks, touch and drag
 * events, then check both the adapter's channel names and the rows in the app database. setUp
 * starts a local HTTP server, parses a manual M3U playlist whose four channels point at that
 * server, stores it, and shows the fragment in MainDrawer with the playlist as its CHANNEL_INFO
 * argument. Loading, filtering and playback finish on worker threads, so each check after an
 * action waits in idleUntil while the main looper advances. row() likewise polls until the wanted
 * row is laid out.
 */
package com.lorrivel.iptv.playlist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrivel.iptv.TestHost;
import com.lorrivel.iptv.IPTVApp;
import com.lorrivel.iptv.MainDrawer;
import com.lorrivel.iptv.R;
import com.lorrivel.iptv.VlcSdkActivity;
import com.lorrivel.iptv.database.DatabaseHelper;
import com.lorrivel.iptv.model.ZPlayList;
import com.lorrivel.iptv.parentalControl.ParentalControlManager;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import haibison.android.lockpattern.LockPatternActivity;
import stubs.server.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = IPTVApp.class, qualifiers = "h900dp")
public class ChannelFragmentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * idle() runs the tasks posted so far, and idleFor() also advances the looper clock that
     * animations run on.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private HttpServer server;
    /**
     * The base URL is kept so a test can compare it with the URL extra that the player activity
     * receives.
     */
    private String stream;
    private MainDrawer activity;
    private ChannelFragment fragment;

    @Before
    public void setUp() throws Exception {
        // The server serves files from stubs/server/data. The port it actually got is read back on
        // the next line to build the channel URLs.
        server = LocalServer.start(0, new File("stubs/server/data")); // any free port
        String stream = this.stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream/";
        ZPlayList playlist = new ZPlayList();
        playlist.name = "Mine";
        // The "### News ###" and "### Sport ###" entries use the placeholder URL x. The tests
        // expect them to be listed as "News" and "Sport" and to act as the bouquets.
        playlist.channels = ParserFactory.createParser(ZPlayList.PLAYLIST_TYPE.MANUAL).parse("#EXTM3U\n"
                + "#EXTINF:-1,### News ###\nx\n#EXTINF:-1,Rai News\n" + stream + "rainews.it.ts\n"
                + "#EXTINF:-1,Sky News\n" + stream + "BBCNews.uk.ts\n"
                + "#EXTINF:-1,### Sport ###\nx\n#EXTINF:-1,Euro Sport\n" + stream + "Rai1.it.ts\n"
                + "#EXTINF:-1,Sky Sport\n" + stream + "Rai2.it.ts\n");
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        // The playlist is written before the fragment opens, so query() can later read its
        // ZPLAYLIST and ZCHANNEL rows.
        playlist.insert(db);
        db.close();

        activity = Robolectric.buildActivity(MainDrawer.class).setup().get();
        fragment = new ChannelFragment();
        Bundle args = new Bundle();
        args.putParcelable("CHANNEL_INFO", playlist);
        fragment.setArguments(args);
        // commitNow attaches the fragment synchronously, so getView() is usable straight after.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commitNow();
        // The tests treat filterView being set as the sign that the fragment has finished building
        // its list.
        idleUntil(() -> fragment.filterView != null);
    }

    @After
    public void tearDown() {
        // Stops the server so its port and thread don't outlive the test.
        TestHost.stop(server);
    }

    @Test
    public void listsTheChannelsAndNarrowsThemBySearchAndBouquet() throws Exception {
        assertEquals(Arrays.asList("News", "Rai News", "Sky News", "Sport", "Euro Sport", "Sky Sport"), names());

        ((EditText) fragment.getView().findViewById(R.id.search_my_channel)).setText("sky");
        // Searching "sky" keeps the two matching channels and their bouquet headers: News, Sky
        // News, Sport, Sky Sport, so four rows.
        idleUntil(() -> names().size() == 4);
        assertEquals(Arrays.asList("News", "Sky News", "Sport", "Sky Sport"), names());
        fragment.getView().findViewById(R.id.searchAnnulla).performClick();
        idleUntil(() -> names().size() == 6);

        // The action view of menu item 3 opens the bouquet filter list.
        fragment.actionMenuView.getMenu().findItem(3).getActionView().performClick();
        ListView bouquets = fragment.getView().findViewById(R.id.bouquetFilterVL);
        assertEquals(3, bouquets.getAdapter().getCount()); // All channels, News, Sport
        // Position 2 is Sport, after All channels at 0 and News at 1. The position is also passed
        // as the id.
        bouquets.performItemClick(null, 2, 2);
        idleUntil(() -> names().size() == 3);
        assertEquals(Arrays.asList("Sport", "Euro Sport", "Sky Sport"), names());
        assertEquals("Sport", ((TextView) fragment.getView().findViewById(R.id.headerBouquetText)).getText().toString());
    }

    @Test
    public void aFavouriteShowsAloneAndDeleteRemovesTheRowAndTheDatabaseRow() throws Exception {
        // Starring Sky Sport and then turning on the favourites view leaves only that channel
        // under its Sport header, so two rows.
        row("Sky Sport").findViewById(R.id.myFav).performClick();
        fragment.getView().findViewById(R.id.favoriteIcon).performClick();
        idleUntil(() -> names().size() == 2);
        assertEquals(Arrays.asList("Sport", "Sky Sport"), names());
        // The favourites-view switch is stored on the playlist row; the reopen test relies on it.
        assertEquals("1", query("SELECT ZFAVOURITE FROM ZPLAYLIST").get(0));

        fragment.getView().findViewById(R.id.favoriteIcon).performClick();
        idleUntil(() -> names().size() == 6);
        // The swipe reveals the row's menu, and DELETE must remove the channel from both the
        // adapter and ZCHANNEL.
        swipeAndPress("Rai News", ctx.getString(R.string.DELETE));
        assertEquals(Arrays.asList("News", "Sky News", "Sport", "Euro Sport", "Sky Sport"), names());
        assertEquals(Arrays.asList("News", "Sky News", "Sport", "Euro Sport", "Sky Sport"), query("SELECT ZNAME FROM ZCHANNEL ORDER BY ZDISPLAYORDER"));
    }

    @Test
    public void aPlaylistLeftInFavouritesViewOpensAgainShowingOnlyItsFavourites() throws Exception {
        row("Sky Sport").findViewById(R.id.myFav).performClick();
        fragment.getView().findViewById(R.id.favoriteIcon).performClick();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_playlist, 0);
        main.idle();
        ListView playlists = activity.findViewById(R.id.listView);
        playlists.performItemClick(playlists.getChildAt(0), 0, 0);
        main.idle();
        // The old fragment was replaced, so the field is pointed at the new one that names() and
        // row() read.
        fragment = (ChannelFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
        idleUntil(() -> names().size() == 2);
        ImageButton favourites = fragment.getView().findViewById(R.id.favoriteIcon);
        // The button must show the favourites-on drawable, since the view was restored from the
        // stored flag.
        assertEquals(fragment.favoriteOnIcon, favourites.getDrawable());

        favourites.performClick();
        idleUntil(() -> names().size() == 6);
        assertEquals("0", query("SELECT ZFAVOURITE FROM ZPLAYLIST").get(0));
    }

    @Test
    public void draggingAChannelInASearchSavesTheNewOrder() throws Exception {
        fragment.onOptionsItemSelected(new RoboMenuItem(1));
        ((EditText) fragment.getView().findViewById(R.id.search_my_channel)).setText("sky");
        idleUntil(() -> names().size() == 4);
        View handle = row("Sky Sport").findViewById(R.id.theDrag);
        assertEquals(View.VISIBLE, handle.getVisibility());
        handle.performLongClick();
        View target = row("Sky News");
        // DRAG_STARTED goes first so the list sees a drag begin before the drop, as on a device.
        fragment.channelListView.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        fragment.channelListView.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(10).setY(((View) target.getParent()).getTop() + 5).build());
        // In the filtered list, News, Sky Sport, Sky News, Sport, index 1 means Sky Sport now sits
        // before Sky News.
        idleUntil(() -> names().indexOf("Sky Sport") == 1);
        // The move in the search maps onto the full order: Sky Sport takes Sky News's place, and
        // the channels after it shift down one.
        assertEquals(Arrays.asList("News", "Rai News", "Sky Sport", "Sky News", "Sport", "Euro Sport"), query("SELECT ZNAME FROM ZCHANNEL ORDER BY ZDISPLAYORDER"));
    }

    @Test
    public void aChannelDroppedBelowTheLastRowStaysWhereItWas() throws Exception {
        fragment.onOptionsItemSelected(new RoboMenuItem(1));
        row("Sky Sport").findViewById(R.id.theDrag).performLongClick();
        ListView list = fragment.channelListView;
        // The drop point is 5 px under the last row, and the assertion keeps it inside the list,
        // so it hits empty list space rather than falling outside the list.
        int below = list.getChildAt(list.getChildCount() - 1).getBottom() + 5;
        assertTrue(below < list.getHeight());
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(10).setY(below).build());
        assertEquals(Arrays.asList("News", "Rai News", "Sky News", "Sport", "Euro Sport", "Sky Sport"), names());
    }

    @Test
    public void lockingNeedsAPinAndALockedChannelAsksForItBeforePlaying() throws Exception {
        // With no PIN stored, locking must not happen; the user is told to set up a passcode
        // instead.
        ParentalControlManager.getInstance().removePin();
        swipeAndPress("Rai News", ctx.getString(R.string.PARENTAL_CONTROL));
        assertEquals(ctx.getString(R.string.passcodeSetupSubtitle), ShadowToast.getTextOfLatestToast());

        ParentalControlManager.getInstance().storePin("1235", false);
        swipeAndPress("Rai News", ctx.getString(R.string.PARENTAL_CONTROL));
        // The lock is saved as ZPARENTALCONTROL 1 on that channel.
        assertEquals("1", query("SELECT ZPARENTALCONTROL FROM ZCHANNEL WHERE ZNAME='Rai News'").get(0));
        idleUntil(() -> row("Rai News").findViewById(R.id.parentalControlOn).getVisibility() == View.VISIBLE);

        // A locked channel starts LockPatternActivity for a result instead of the player.
        tap("Rai News");
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LockPatternActivity.class.getName(), asked.getComponent().getClassName());

        // An unlocked channel starts VlcSdkActivity directly, with the channel's full stream URL
        // as its URL extra.
        tap("Sky News");
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VlcSdkActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(stream + "BBCNews.uk.ts", player.getStringExtra("URL"));
    }

    @Test
    public void theZappingPreviewPlaysAndStopsAfterItsFreeSecondsWhileUnpaid() throws Exception {
        fragment.getView().findViewById(R.id.expandIcon).performClick();
        tap("Sky News");
        assertEquals("Sky News", ((TextView) fragment.getView().findViewById(R.id.channelText)).getText().toString());
        idleUntil(() -> fragment.playerManager.isPlaying());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);

        View playView = fragment.getView().findViewById(R.id.playView);
        // The wait is raised to 7000 ms because the free preview must run out before playView
        // appears.
        idleUntil(() -> playView.getVisibility() == View.VISIBLE, 7000);
        assertFalse(fragment.playerManager.isPlaying());
        fragment.getView().findViewById(R.id.playViewIcon).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the buy dialog

        // Once the zapping product is recorded as bought, the same play icon resumes playback
        // instead of showing the dialog.
        PurchaseManager.getInstance(ctx).markPurchased("com.lorrivel.iptv.zapping");
        fragment.getView().findViewById(R.id.playViewIcon).performClick();
        idleUntil(() -> fragment.playerManager.isPlaying());
    }

    @Test
    public void leavingAListBeforeItHasLoadedClosesItsLoadingDialog() throws Exception {
        // A second fragment with the same arguments is pushed and then popped at once, before its
        // list has loaded, so its loading dialog must be dismissed on the way out.
        ChannelFragment other = new ChannelFragment();
        other.setArguments(fragment.getArguments());
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.flContent, other).addToBackStack(null).commit();
        fm.executePendingTransactions();
        Dialog loading = ShadowDialog.getLatestDialog();
        fm.popBackStackImmediate();
        idleUntil(() -> !loading.isShowing());
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Reads the adapter rather than the views, so rows not laid out still count.
        for (int i = 0; i < fragment.channelAdapter.getCount(); i++) {
            names.add(fragment.channelAdapter.getChannel(i).name);
        }
        return names;
    }

    /** The row content (inside the swipe menu row) that shows this channel. */
    private View row(String name) {
        ListView list = fragment.channelListView;
        // Up to 100 rounds of 10 ms looper time, about 1 s, let layout and animations run before
        // the visible children are scanned again.
        for (int i = 0; i < 100; i++) {
            main.idleFor(Duration.ofMillis(10));
            for (int c = 0; c < list.getChildCount(); c++) {
                TextView title = list.getChildAt(c).findViewById(R.id.tvTitle);
                if (title != null && name.equals(title.getText().toString())) {
                    // The title's grandparent is the row content inside the swipe menu row;
                    // callers take its parent when they need the list child.
                    return (View) title.getParent().getParent();
                }
            }
        }
        // Only laid-out children are searched, so a row scrolled out of view also ends here.
        throw new AssertionError("no row " + name);
    }

    private void tap(String name) throws Exception {
        // getPositionForView needs the list's direct child, hence the parent of the content view.
        View row = (View) row(name).getParent();
        ListView list = fragment.channelListView;
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // Runs what the click posted, such as starting an activity, before the caller checks it.
        main.idle();
    }

    /** Swipes the row to the left with touch events and presses its menu button with this title. */
    private void swipeAndPress(String name, String title) throws Exception {
        View row = (View) row(name).getParent();
        // The vertical middle of the row in list coordinates, so every touch stays on that row.
        float y = row.getTop() + row.getHeight() / 2f;
        ListView list = fragment.channelListView;
        // Down at x 250, moves to 150 and 50, then up at 50, 10 ms apart: a 200 px drag to the
        // left that opens the row's menu.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, y, 0));
        ArrayList<View> found = new ArrayList<>();
        row.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        main.idle();
    }

    private List<String> query(String sql) {
        List<String> values = new ArrayList<>();
        // A new helper for each query reads what the app has committed and is closed straight
        // after.
        SQLiteDatabase db = new DatabaseHelper(ctx).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        db.close();
        return values;
    }

    private void idleUntil(BooleanSupplier condition) throws Exception {
        idleUntil(condition, 3000);
    }

    /** Loading, filters and the player answer on worker threads (real time); animations run on the looper's clock. */
    private void idleUntil(BooleanSupplier condition, int ms) throws Exception {
        // Polls every 10 ms for ms / 10 steps, so the default 3000 ms gives 300 steps.
        TestHost.idleUntil(condition, Duration.ofMillis(10), ms / 10);
    }
}
