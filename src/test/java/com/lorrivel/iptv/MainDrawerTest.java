/*
 * Robolectric tests that drive MainDrawer the way a user would: opening add-menu forms, filling
 * fields, tapping save, then checking the dialog shown or the playlist list that follows. Each
 * test starts TestHost's HTTP server, which the forms' URLs point at, and starts the activity
 * through start, optionally passing a playlist URL in its arguments. The helpers open,
 * assertFormError and save share one pattern: act on a view, run the main looper, then read the
 * fragment in flContent. Saving downloads and imports on worker threads, so save polls in real
 * time until the playlist list is shown.
 */
package com.lorrivel.iptv;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.lorrivel.iptv.adapter.DrawableItem;
import com.lorrivel.iptv.database.DatabaseHelper;
import com.lorrivel.iptv.helper.PlaylistRepository;
import com.lorrivel.iptv.model.ZPlayList;
import com.lorrivel.iptv.playlist.AppPurchaseFragment;
import com.lorrivel.iptv.playlist.AutoLoadFragment;
import com.lorrivel.iptv.playlist.ManualPlaylistFragment;
import com.lorrivel.iptv.playlist.OperationListFragment;
import com.lorrivel.iptv.playlist.PasteLoadFragment;
import com.lorrivel.iptv.playlist.PlayListFragment;
import com.lorrivel.iptv.playlist.XstreamLoadFragment;
import com.lorrivel.iptv.purchase.PurchaseManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import haibison.android.lockpattern.LockPatternActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = IPTVApp.class)
public class MainDrawerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Main looper shadow. Tests idle it after each click so that posted fragment transactions and
     * dialogs take effect.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private HttpServer server;
    private MainDrawer activity;

    @Before
    public void setUp() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // listener after layout, as on a device
        server = TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop(server);
    }

    @Test
    public void byCountryFromTheAddMenuThenBackAndByXtreamLogin() throws Exception {
        // With no URL, the drawer opens on the add menu.
        start(null);
        OperationListFragment menu = (OperationListFragment) current();
        assertEquals(4, menu.getListAdapter().getCount());
        View form = open(menu, R.string.AUTO_CHANNELS, AutoLoadFragment.class);
        ((Spinner) form.findViewById(R.id.country_spinner)).setSelection(1);
        assertFormError(form, R.string.FORM_IS_NOT_COMPLETE_SUBTITLE);
        save(form, "Italia");
        // The drawer ends on the playlist list, which shows only the new playlist.
        assertEquals(List.of("Italia"), shownPlaylists());

        // The drawer's add item brings the add menu back from the list.
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_channel_add, 0);
        main.idle();
        form = open((OperationListFragment) current(), R.string.XTREAM_CODES_ACCOUNT, XstreamLoadFragment.class);
        // playlist_auto_prev returns to the add menu, so the Xtream row is chosen again.
        form.findViewById(R.id.playlist_auto_prev).performClick();
        main.idle();
        form = open((OperationListFragment) current(), R.string.XTREAM_CODES_ACCOUNT, XstreamLoadFragment.class);
        ((EditText) form.findViewById(R.id.my_playlist_url)).setText("http://127.0.0.1:8089");
        ((EditText) form.findViewById(R.id.my_playlist_username)).setText("demo");
        // URL and username alone are not enough: the password is also required.
        assertFormError(form, R.string.FORM_IS_NOT_COMPLETE_SUBTITLE);
        ((EditText) form.findViewById(R.id.my_playlist_password)).setText("demo123");
        save(form, "Demo");
        // The list keeps the earlier playlist first.
        assertEquals(List.of("Italia", "Demo"), shownPlaylists());
    }

    @Test
    public void startedWithAUrlOpensTheFilledUrlForm() throws Exception {
        // A URL in the start arguments opens the manual URL form with that URL filled in and no
        // name.
        start("http://127.0.0.1:8089/country/uk.m3u");
        View form = current().getView();
        assertTrue(current() instanceof ManualPlaylistFragment);
        assertEquals("http://127.0.0.1:8089/country/uk.m3u", text(form, R.id.my_playlist_url));
        assertFormError(form, R.string.FORM_IS_NOT_COMPLETE_SUBTITLE);
        save(form, "UK");
        assertEquals(List.of("UK"), shownPlaylists());
    }

    @Test
    public void aUrlImportWithALoginSendsItsAddressWithoutTheLoginToAnalytics() throws Exception {
        // The URL carries username and password as query parameters.
        start("http://127.0.0.1:8089/get.php?username=demo&password=demo123&type=m3u_plus");
        ((EditText) current().getView().findViewById(R.id.my_playlist_name)).setText("Demo");
        // Save is tapped directly instead of through save, because this test has to stop at the
        // analytics event.
        current().getView().findViewById(R.id.button__playlist_save).performClick();
        Tracker tracker = ((IPTVApp) ctx).getTracker();
        // lastHit is read from the analytics tracker by reflection. Its keys ec and el hold the
        // last event's category and label.
        Map<String, String> hit = ReflectionHelpers.getField(tracker, "lastHit");
        // Up to 3000 rounds 5 ms apart, about 15 s in all, before the loop gives up and the assert
        // fails.
        for (int i = 0; i < 3000 && !"LoadFile".equals(hit.get("ec")); i++, hit = ReflectionHelpers.getField(tracker, "lastHit")) {
            Thread.sleep(5); // the download and import run on threads; the one task that sends the event runs alone
            main.runOneTask();
        }
        // The label is the address with its whole query string, login included, removed.
        assertEquals("http://127.0.0.1:8089/get.php", hit.get("el"));
        // The import still has to finish and show the playlist list.
        TestHost.idleUntil(() -> current() instanceof PlayListFragment, Duration.ofMillis(50), 1000);
    }

    @Test
    @Config(qualifiers = "television")
    public void onATelevisionAnAddMenuIconSelectedAgainAfterFocusLeftKeepsItsSize() throws Exception {
        start(null);
        ListView list = ((OperationListFragment) current()).getListView();
        // Row 1's icon height before any focus change is the baseline.
        View row = list.getChildAt(1);
        int size = row.findViewById(R.id.ivIcon).getLayoutParams().height;
        AdapterView.OnItemSelectedListener focus = list.getOnItemSelectedListener();
        // Two select-and-clear cycles on the same row. The icon must be back at its first height
        // each time focus leaves.
        focus.onItemSelected(list, row, 1, 1);
        focus.onNothingSelected(list);
        focus.onItemSelected(list, row, 1, 1);
        focus.onNothingSelected(list);
        assertEquals(size, row.findViewById(R.id.ivIcon).getLayoutParams().height);
    }

    @Test
    public void pastingMoreThanSevenUrlsNeedsThePurchase() throws Exception {
        start(null);
        View form = open((OperationListFragment) current(), R.string.PASTE_CHANNELS, PasteLoadFragment.class);
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        // Eight pasted entries, one more than the seven allowed without the copy-paste purchase.
        for (int i = 1; i <= 8; i++)
            m3u.append("#EXTINF:-1,Channel ").append(i).append("\nhttp://127.0.0.1:8089/stream/").append(i).append(".ts\n");
        ((EditText) form.findViewById(R.id.my_playlist_paste)).setText(m3u);
        ((EditText) form.findViewById(R.id.my_playlist_name)).setText("Pasted");
        // Without the purchase, the not-purchased dialog shows and the form stays open.
        assertFormError(form, R.string.notPurchasedCopyAndPaste);
        assertTrue(current() instanceof PasteLoadFragment);

        // With the copy-paste SKU marked as bought, the purchase gate is passed, and an emptied
        // name now brings only the incomplete-form dialog.
        PurchaseManager.getInstance(ctx).markPurchased(ctx.getString(R.string.purchase_sku_copypaste));
        ((EditText) form.findViewById(R.id.my_playlist_name)).setText("");
        assertFormError(form, R.string.FORM_IS_NOT_COMPLETE_SUBTITLE);
        save(form, "Pasted");
        assertEquals(List.of("Pasted"), shownPlaylists());
    }

    @Test
    public void withTwoPlaylistsUnpaidAThirdShowsTheBuyDialogAndTheDrawerOpensStoreAndParentalPrompt() throws Exception {
        // Two playlists are stored before the activity starts, so it opens on the playlist list.
        storeTwoPlaylists();
        start(null);
        assertEquals(List.of("One", "Two"), shownPlaylists());

        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_channel_add, 0);
        main.idle();
        OperationListFragment menu = (OperationListFragment) current();
        // Row 0 of the add menu opens no form here: the buy dialog with PLAYLIST_SUBTITLE shows
        // and the menu stays current.
        menu.onListItemClick(menu.getListView(), null, 0, 0);
        main.idle();
        assertEquals(ctx.getString(R.string.PLAYLIST_SUBTITLE), dialogMessage());
        assertTrue(current() instanceof OperationListFragment);

        // The store item swaps in the store fragment. The parental-control item instead starts
        // LockPatternActivity, which is read back as the next started intent.
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_store, 0);
        main.idle();
        assertTrue(current() instanceof AppPurchaseFragment);
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_par_control, 0);
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockPatternActivity.class.getName(), prompt.getComponent().getClassName());
    }

    @Test
    public void withTwoPlaylistsUnpaidTheUrlStartShowsTheBuyDialogUntilTheSubscription() throws Exception {
        storeTwoPlaylists();
        // The same two playlists, but this time the drawer starts from a URL.
        start("http://127.0.0.1:8089/country/uk.m3u");
        View form = current().getView();
        ((EditText) form.findViewById(R.id.my_playlist_name)).setText("UK");
        // Saving a third playlist while unpaid shows the buy dialog and stores nothing, so the
        // count stays 2.
        assertFormError(form, R.string.PLAYLIST_SUBTITLE);
        assertEquals(2, PlaylistRepository.countPlaylists(ctx));

        // Recording a subscription time of now makes the EPG subscription count, which lets the
        // third playlist save.
        PurchaseManager.getInstance(ctx).savePurchaseTime(ctx.getString(R.string.subscription_sku_epg), System.currentTimeMillis());
        save(form, "UK");
        assertEquals(List.of("One", "Two", "UK"), shownPlaylists());
    }

    @Test
    public void aRecreatedDrawerKeepsItsScreenAndBackShowsOnlyThePreviousOne() throws Exception {
        // setup runs create, start, resume and visible. The controller is kept so that recreate
        // can rebuild the activity the way a configuration change does.
        ActivityController<MainDrawer> controller = Robolectric.buildActivity(MainDrawer.class, new Intent(ctx, MainDrawer.class)).setup();
        activity = controller.get();
        main.idle();
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_my_playlist, 0);
        main.idle();
        // recreate destroys and rebuilds the activity, and the new instance must restore the
        // playlist screen.
        activity = controller.recreate().get();
        main.idle();
        assertTrue(current() instanceof PlayListFragment);
        activity.onBackPressed();
        main.idle();
        // Counts the fragments attached to flContent. After back, only the add menu may remain, so
        // the recreated screen must not be left stacked underneath.
        List<Fragment> shown = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getId() == R.id.flContent) shown.add(f);
        assertEquals(1, shown.size());
        assertTrue(shown.get(0) instanceof OperationListFragment);
    }

    /**
     * Inserts two empty playlists, with a URL on TestHost's server, straight into the database
     * without going through the forms.
     */
    private void storeTwoPlaylists() {
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        for (String name : new String[]{"One", "Two"}) {
            ZPlayList playlist = new ZPlayList();
            playlist.name = name;
            playlist.url = "http://127.0.0.1:8089/country/it.m3u";
            playlist.channels = new ArrayList<>();
            playlist.insert(db);
        }
        db.close();
    }

    /**
     * Passes createArguments(url) as extras when a URL is given, then idles the main looper so the
     * first fragment is attached before the test reads it.
     */
    private void start(String url) {
        Intent intent = new Intent(ctx, MainDrawer.class);
        if (url != null)
            intent.putExtras(MainDrawer.createArguments(url));
        activity = Robolectric.buildActivity(MainDrawer.class, intent).setup().get();
        main.idle();
    }

    private Fragment current() {
        // The screen shown is whichever fragment sits in flContent.
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** Taps the add menu's row with that title and returns the form it opens. */
    private View open(OperationListFragment menu, int title, Class<? extends Fragment> form) {
        // Matches rows by the resolved title string rather than by position, and clicks every row
        // that matches. The assert then checks the class of the opened fragment.
        ListAdapter rows = menu.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (((DrawableItem) rows.getItem(i)).title.equals(ctx.getString(title)))
                menu.onListItemClick(menu.getListView(), null, i, i);
        main.idle();
        assertEquals(form, current().getClass());
        return current().getView();
    }

    private void assertFormError(View form, int message) {
        // Taps save, runs the posted work, checks the latest dialog's message and dismisses it.
        // After that, dialogMessage returns null until a new dialog appears.
        form.findViewById(R.id.button__playlist_save).performClick();
        main.idle();
        assertEquals(ctx.getString(message), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Saves with that name and waits (real time: downloads and import run on threads) for the list. */
    private void save(View form, String name) throws InterruptedException {
        ((EditText) form.findViewById(R.id.my_playlist_name)).setText(name);
        form.findViewById(R.id.button__playlist_save).performClick();
        // The list counts as shown once PlayListFragment is in flContent and has created its view.
        BooleanSupplier listShown = () -> current() instanceof PlayListFragment && current().getView() != null;
        TestHost.idleUntil(listShown, Duration.ofMillis(50), 1000);
    }

    private List<String> shownPlaylists() {
        // Reads the names from the list's adapter rather than the drawn rows, so items off screen
        // count too.
        ListView list = current().getView().findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((ZPlayList) list.getAdapter().getItem(i)).name);
        return names;
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is no longer showing, for example after
        // assertFormError has dismissed it.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
