/*
 * Exercises the player and programme-guide screens against a local HTTP server that TestHost
 * starts before each test and stops after it. setUp parses a five-entry playlist, stores it and
 * reloads the channels so each carries its database key. Tests pick entries by index: 0 is a live
 * stream with a guide id, 1 a stream the server lacks, 2 a catalogue film's title, 3 a video file,
 * 4 an episode-style name. Loads finish on worker threads, so checks wait through idleUntil. The
 * libVLC player is read by reflection to see whether it plays.
 */
package com.lorrivel.iptv;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v7.app.AppCompatActivity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorrivel.iptv.database.DatabaseHelper;
import com.lorrivel.iptv.helper.EpgManager;
import com.lorrivel.iptv.helper.ImdbManager;
import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.ImdbMedia;
import com.lorrivel.iptv.model.TvEpisode;
import com.lorrivel.iptv.model.ZPlayList;
import com.lorrivel.iptv.parser.ParserFactory;
import com.lorrivel.iptv.purchase.PurchaseManager;
import com.lorrivel.iptv.ui.dialog.EpgSheetDialog;
import com.lorrivel.iptv.ui.dialog.ImdbSheetDialog;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = IPTVApp.class)
public class PlayerTest {
    /**
     * Titles and starting hours of channel 0's programmes in the server's guide data, paired by
     * index; the hours rise from 0, which airing relies on.
     */
    private static final String[] RAI1 = {"Notte", "Mattina", "Mezzogiorno", "Pomeriggio", "Prima serata"};
    private static final int[] RAI1_STARTS = {0, 6, 10, 14, 20};
    private final Context ctx = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private List<Channel> channels;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        ZPlayList playlist = new ZPlayList();
        playlist.name = "Server";
        playlist.url = "http://127.0.0.1:8089/list.m3u";
        playlist.channels = ParserFactory.createParser(ZPlayList.PLAYLIST_TYPE.MANUAL).parse("#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"Rai1.it\",Rai 1\nhttp://127.0.0.1:8089/stream/Rai1.it.ts\n"
                + "#EXTINF:-1,Missing\nhttp://127.0.0.1:8089/stream/Missing.ts\n"
                + "#EXTINF:-1,The Silent Harbour\nhttp://127.0.0.1:8089/stream/cinema.it.ts\n"
                + "#EXTINF:-1,Harbour film\nhttp://127.0.0.1:8089/vod/silent_harbour.mp4\n"
                + "#EXTINF:-1,Quiet Bay S01E01\nhttp://127.0.0.1:8089/stream/quiet.ts\n");
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        playlist.insert(db);
        // The channels are reloaded instead of using the parsed list, so each Channel carries the
        // primaryKey the screens look up.
        channels = Channel.loadByPlaylist(db, playlist.primaryKey, true);
        db.close();
    }

    @After
    public void tearDown() {
        TestHost.stop(server);
    }

    @Test
    public void playerPlaysAStreamPausesResumesAndReportsAMissingOne() throws Exception {
        ActivityController<VlcSdkActivity> controller = play(channels.get(0));
        VlcSdkActivity player = controller.get();
        // Playback starts only after the stream opens on a worker thread, so the state of the
        // player's own MediaPlayer is polled.
        idleUntil(() -> isPlaying(player));
        assertFalse(player.loadingDialog.isShowing());
        assertEquals(View.VISIBLE, player.adsView.getVisibility());
        player.playPauseIcon.performClick();
        idleUntil(() -> !isPlaying(player));
        player.playPauseIcon.performClick();
        idleUntil(() -> isPlaying(player));
        // Playback is not running straight after resume (asserted next) and comes back only once
        // the stream is playing again.
        controller.pause().resume();
        assertFalse(isPlaying(player));
        idleUntil(() -> isPlaying(player));

        VlcSdkActivity missing = play(channels.get(1)).get();
        // The missing stream fails off the main thread, so the test waits for the toast and then
        // checks that the player is not playing.
        idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(ctx.getString(R.string.PLAYBACK_FAILED), ShadowToast.getTextOfLatestToast());
        assertFalse(isPlaying(missing));
    }

    @Test
    public void eachPressOfTheAspectItemShowsTheNextModeUpToThePicturesOwnSize() throws Exception {
        VlcSdkActivity player = play(channels.get(0)).get();
        idleUntil(() -> "BEST FIT".equals(ShadowToast.getTextOfLatestToast())); // the picture's layout arrived
        // Each click on the first menu item moves to the next aspect mode; after BEST FIT they
        // come in this order, ending at the original size.
        for (String mode : new String[]{"FIT HORIZONTAL", "FIT VERTICAL", "SURFACE FILL", "16/9", "4/3", "VR DEVICE", "SURFACE ORIGINAL"}) {
            shadowOf(player).clickMenuItem(0);
            assertEquals(mode, ShadowToast.getTextOfLatestToast());
        }
        ViewGroup.LayoutParams picture = player.findViewById(R.id.surface).getLayoutParams();
        // In SURFACE ORIGINAL the surface takes the stream's own picture size, 1280 by 720.
        assertEquals(1280, picture.width);
        assertEquals(720, picture.height);
        assertEquals(View.GONE, player.seekbarContainer.getVisibility()); // a live stream has no length
    }

    @Test
    public void aVodFileShowsTheSeekBarAndLettingGoHalfWayMovesToHalfItsLength() throws Exception {
        VlcSdkActivity film = play(channels.get(3)).get();
        idleUntil(() -> film.seekbarContainer.getVisibility() == View.VISIBLE);
        // The right side is the file's length and the left side is still zero, since nothing has
        // been played past the start.
        assertEquals("00:00:00 / 01:44:00", film.durationText.getText().toString());
        film.progressBar.setProgress(50);
        // Robolectric delivers no touches, so the bar is set first and the listener's stop
        // callback is called directly, as when the user lets go.
        shadowOf(film.progressBar).getOnSeekBarChangeListener().onStopTrackingTouch(film.progressBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Half of 104 minutes is 52 minutes; the last seconds digit is left open because playback
        // goes on after the seek.
        assertTrue(film.durationText.getText().toString().matches("00:52:0\\d / 01:44:00"));
        assertEquals(50, film.progressBar.getProgress());
    }

    @Test
    public void playerShowsTheAiringProgrammeOnlyWithTheEpgSubscription() throws Exception {
        // Stores the guide for channel 0 so that both players find it without a download.
        storeEpg();
        VlcSdkActivity unpaid = play(channels.get(0)).get();
        // Without the subscription the programme box stays hidden even though guide data exists.
        assertEquals(View.GONE, unpaid.imdbContainer.getVisibility());
        // A purchase time of now for the EPG SKU is recorded, and a new player is built because
        // the first one has already chosen what to show.
        PurchaseManager.getInstance(ctx).savePurchaseTime(ctx.getString(R.string.subscription_sku_epg), System.currentTimeMillis());
        VlcSdkActivity paid = play(channels.get(0)).get();
        assertEquals(View.VISIBLE, paid.imdbContainer.getVisibility());
        assertEquals(RAI1[airing()], paid.startedDateText.getText().toString());
    }

    @Test
    public void epgSheetLoadsTheAiringProgrammeAndStepsToTheNextAndBack() throws Exception {
        Channel rai1 = channels.get(0);
        EpgSheetDialog sheet = new EpgSheetDialog();
        sheet.showSheet(activity().getSupportFragmentManager(), rai1.name, rai1.primaryKey, rai1.url, rai1.bouquet, rai1.channelId, rai1.icon);
        // Nothing is stored, so the sheet downloads the guide; the test waits until the title is
        // filled.
        idleUntil(() -> sheet.getDialog() != null && text(sheet.getDialog().findViewById(R.id.title)).length() > 0);
        View root = sheet.getDialog().findViewById(R.id.title).getRootView();
        assertEquals(RAI1[airing()], text(root.findViewById(R.id.title)));
        assertTrue(text(root.findViewById(R.id.time)).startsWith(ctx.getString(R.string.STARTED_FROM)));
        root.findViewById(R.id.nextchannel).performClick();
        // Next waits for a load, but previous is checked at once, so stepping back must show its
        // title without a further load; % 5 wraps from the last programme to the first.
        idleUntil(() -> text(root.findViewById(R.id.title)).equals(RAI1[(airing() + 1) % 5]));
        root.findViewById(R.id.prevchannel).performClick();
        assertEquals(RAI1[airing()], text(root.findViewById(R.id.title)));
    }

    @Test
    public void epgShowActivityShowsTheChannelsProgrammes() throws Exception {
        storeEpg();
        Channel rai1 = channels.get(0);
        // The extras use the keys EpgShowActivity reads to find the channel and to play it.
        Intent intent = new Intent(ctx, EpgShowActivity.class).putExtra("CHANNEL_NAME", rai1.name)
                .putExtra("CHANNEL_ID", rai1.channelId).putExtra("ICON_ID", rai1.icon).putExtra("CHANNEL_URL", rai1.url)
                .putExtra("CHANNEL_ZPK", rai1.primaryKey).putExtra("BOUQUET_NAME", rai1.bouquet);
        EpgShowActivity show = Robolectric.buildActivity(EpgShowActivity.class, intent).setup().get();
        // With the guide stored beforehand, the title is expected as soon as setup returns,
        // without waiting.
        assertEquals(RAI1[airing()], show.titleView.getText().toString());
        show.nextButton.performClick();
        assertEquals(RAI1[(airing() + 1) % 5], show.titleView.getText().toString());
        show.playButton.performClick();
        // The play button starts a screen that receives the channel's URL under "URL".
        assertEquals(rai1.url, shadowOf(show).getNextStartedActivity().getStringExtra("URL"));
    }

    @Test
    public void movieSheetAndImdbShowActivityShowTheCataloguesMovie() throws Exception {
        Channel movie = channels.get(2);
        ImdbSheetDialog sheet = new ImdbSheetDialog();
        sheet.showSheet(activity().getSupportFragmentManager(), movie.name, movie.primaryKey, movie.url, movie.bouquet);
        // The genre text is the condition waited on before the fields are compared.
        idleUntil(() -> sheet.getDialog() != null && text(sheet.getDialog().findViewById(R.id.genre)).length() > 0);
        assertMovie(sheet.getDialog().findViewById(R.id.title).getRootView());

        // The same checks on the full screen, which finds the film from the channel key, name and
        // URL.
        Intent intent = new Intent(ctx, ImdbShowActivity.class).putExtra("CHANNEL_ZPK", movie.primaryKey)
                .putExtra("MOVIE_NAME", movie.name).putExtra("MOVIE_URL", movie.url);
        ImdbShowActivity show = Robolectric.buildActivity(ImdbShowActivity.class, intent).setup().get();
        idleUntil(() -> show.genre.getText().length() > 0);
        assertMovie(show.getWindow().getDecorView());
    }

    @Test
    public void anEpisodeWithoutPlotsShowsItsSeriesDetailsAndClosesTheProgress() throws Exception {
        Channel quiet = channels.get(4);
        ImdbMedia series = new ImdbMedia();
        // The series has no overview, and the episode's overview is empty with an air date of 0,
        // so neither level has plot text.
        series.title = series.originalTitle = "Quiet Bay"; // no overview
        series.originalLanguage = "en";
        series.currentLanguage = Locale.getDefault().getLanguage();
        series.themoviedbId = 301;
        series.genresDescription = "Drama";
        TvEpisode pilot = new TvEpisode();
        pilot.seasonNumber = pilot.episodeNumber = 1;
        pilot.name = "Pilot";
        pilot.overview = "";
        pilot.airDate = 0L;
        // Saved for this channel before the screen opens.
        ImdbManager.saveMovieWithEpisodes(ctx, quiet, series, List.<Object>of(pilot));

        Intent intent = new Intent(ctx, ImdbShowActivity.class).putExtra("CHANNEL_ZPK", quiet.primaryKey)
                .putExtra("MOVIE_NAME", quiet.name).putExtra("MOVIE_URL", quiet.url);
        ImdbShowActivity show = Robolectric.buildActivity(ImdbShowActivity.class, intent).setup().get();
        // The progress dialog closing is the signal that loading ended. The title then shows the
        // episode's name and the genre shows the series' genre.
        idleUntil(() -> !show.progressDialog.isShowing());
        assertEquals("Pilot", show.title.getText().toString());
        assertEquals("Drama", show.genre.getText().toString());
    }

    @Test
    @Config(qualifiers = "land")
    public void withoutANetworkInLandscapeTappingThePictureTogglesFullscreenAndTheControls() throws Exception {
        // The device reports no active network for the rest of this test.
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        VlcSdkActivity player = play(channels.get(0)).get();
        View container = player.findViewById(R.id.vlcContainer);
        // The first tap hides the controls (GONE) and the second shows them again (VISIBLE).
        for (int visibility : new int[]{View.GONE, View.VISIBLE}) {
            player.findViewById(R.id.surface).performClick();
            // Robolectric does not report visibility changes by itself, so the flags the tap left
            // are sent back to the container.
            container.dispatchSystemUiVisibilityChanged(container.getSystemUiVisibility()); // as the system reports it
            assertEquals(visibility, player.findViewById(R.id.commandView).getVisibility());
        }
    }

    @Test
    public void afterAHardwareAccelerationErrorThePlayButtonLeavesTheReleasedPlayerAlone() throws Exception {
        VlcSdkActivity player = play(channels.get(0)).get();
        idleUntil(() -> isPlaying(player));
        // This instance is kept from before the error, so the checks below watch it whatever the
        // field later holds.
        org.videolan.libvlc.MediaPlayer released = mediaPlayer(player);
        player.onHardwareAccelerationError(null);
        idleUntil(() -> !released.isPlaying());
        player.playPauseIcon.performClick();
        // A real-time sleep, because a restarted playback would begin on a worker thread rather
        // than on the looper.
        Thread.sleep(1000); // a restarted open would read the stream by now
        assertFalse(released.isPlaying());
    }

    @Test
    public void anEpgSheetRecreatedWithItsScreenShowsTheSameChannel() throws Exception {
        Channel rai1 = channels.get(0);
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        EpgSheetDialog first = new EpgSheetDialog();
        first.showSheet(host.get().getSupportFragmentManager(), rai1.name, rai1.primaryKey, rai1.url, rai1.bouquet, rai1.channelId, rai1.icon);
        idleUntil(() -> first.getDialog() != null && text(first.getDialog().findViewById(R.id.title)).length() > 0);
        // recreate destroys and rebuilds the host, and its fragment manager restores the sheet as
        // a new instance at index 0.
        host.recreate();
        EpgSheetDialog sheet = (EpgSheetDialog) host.get().getSupportFragmentManager().getFragments().get(0);
        idleUntil(() -> sheet.getDialog() != null && text(sheet.getDialog().findViewById(R.id.title)).length() > 0);
        View root = sheet.getDialog().findViewById(R.id.title).getRootView();
        // The restored sheet shows the same channel name and programme, so its arguments survive
        // recreation.
        assertEquals(rai1.name, text(root.findViewById(R.id.playListTitle)));
        assertEquals(RAI1[airing()], text(root.findViewById(R.id.title)));
    }

    @Test
    public void anEpgSheetClosedBeforeItsDownloadEndsLetsItEndQuietly() throws Exception {
        Channel rai1 = channels.get(0);
        EpgSheetDialog sheet = new EpgSheetDialog();
        sheet.showSheet(activity().getSupportFragmentManager(), rai1.name, rai1.primaryKey, rai1.url, rai1.bouquet, rai1.channelId, rai1.icon);
        // One idle shows the sheet and, with no guide stored, starts its download.
        shadowOf(Looper.getMainLooper()).idle(); // shown: nothing stored, so the download starts
        sheet.dismiss();
        // The download still stores the guide after dismissal; a programme being found for now
        // shows that it ended.
        idleUntil(() -> EpgManager.findProgram(ctx, rai1.channelId, System.currentTimeMillis()) != null);
        // One more second of main-looper time lets the finished download's callbacks reach the
        // closed sheet; if they threw, the test would fail here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, sheet.getActivity());
    }

    private void assertMovie(View root) {
        assertEquals("The Silent Harbour", text(root.findViewById(R.id.title)));
        assertEquals(ctx.getString(R.string.RELEASE_DATE, "2019"), text(root.findViewById(R.id.headerDesc)));
        assertEquals("Drama, Thriller", text(root.findViewById(R.id.genre)));
        // The rating is compared within 0.05.
        assertEquals(3.55f, ((RatingBar) root.findViewById(R.id.ratingBar)).getRating(), 0.05f);
    }

    private ActivityController<VlcSdkActivity> play(Channel c) {
        // createArguments builds the extras the player reads, and setup runs through resume, so
        // opening the stream starts at once.
        Intent intent = new Intent(ctx, VlcSdkActivity.class).putExtras(VlcSdkActivity.createArguments(c.name, c.url, c.primaryKey, c.bouquet));
        return Robolectric.buildActivity(VlcSdkActivity.class, intent).setup();
    }

    private AppCompatActivity activity() {
        // A fresh host on every call, so sheets never share a fragment manager.
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private void storeEpg() throws Exception {
        long now = System.currentTimeMillis();
        // Channel 0 only, copied into a new list, with a window from now to 24 hours ahead.
        EpgManager.storeEpg(ctx, new ArrayList<>(channels.subList(0, 1)), Locale.getDefault().getLanguage(), now, now + 24 * 3600000L);
    }

    /** Index of Rai 1's programme airing now in stubs/server/data/epg.xml (times of day). */
    private static int airing() {
        // Walks down from the last start until one is not after the current hour. At 12, both 20
        // and 14 are later and 10 is not, so the index is 2; any hour from 0 to 5 gives 0. The
        // loop never goes below 0 because the first start is 0.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY), i = 4;
        while (RAI1_STARTS[i] > hour) i--;
        return i;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static boolean isPlaying(VlcSdkActivity player) {
        org.videolan.libvlc.MediaPlayer mp = mediaPlayer(player);
        // Before the activity creates its player the field is null, which counts as not playing.
        return mp != null && mp.isPlaying();
    }

    private static org.videolan.libvlc.MediaPlayer mediaPlayer(VlcSdkActivity player) {
        try {
            // Looked up by the field name mediaPlayer; if the field is missing, the test fails
            // with AssertionError instead of reading null.
            Field f = VlcSdkActivity.class.getDeclaredField("mediaPlayer");
            f.setAccessible(true);
            return (org.videolan.libvlc.MediaPlayer) f.get(player);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The stream, EPG and movie loads answer on worker threads (real time). */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        TestHost.idleUntil(condition, Duration.ZERO, 500);
    }
}
