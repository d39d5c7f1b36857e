/*
 * Plays one channel's stream with LibVLC inside a SurfaceView. onCreate reads the URL, title,
 * channel key and bouquet name from the extras that createArguments writes, binds the views, and
 * loads either EPG or movie details for the info panel. onResume builds a fresh LibVLC,
 * MediaPlayer and Media and starts playback; onPause hands them to a background PlayerReleaser.
 * Player events arrive through PlayerEventHandler, which dismisses the loading dialog and starts
 * the progress refresher once per playback. In landscape, a ControlsHideTask counts down and then
 * toggles immersive mode, and the system UI listener shows or hides the controls to match;
 * onNewLayout stores the video geometry that updateVideoLayout scales for the chosen aspect ratio
 * mode.
 */
package com.lorrivel.iptv;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.lorrivel.iptv.helper.AdBannerHelper;
import com.lorrivel.iptv.helper.AnalyticsTracker;
import com.lorrivel.iptv.helper.ChannelUtils;
import com.lorrivel.iptv.helper.DrawableCache;
import com.lorrivel.iptv.helper.EpgManager;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.imdb.loader.ImdbLoader;
import com.lorrivel.iptv.imdb.loader.LoadListener;
import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.EpgProgram;
import com.lorrivel.iptv.model.ImdbMedia;
import com.lorrivel.iptv.purchase.PurchaseManager;
import com.lorrivel.iptv.ui.dialog.EpgSheetDialog;
import com.lorrivel.iptv.ui.dialog.ImdbSheetDialog;
import com.lorrivel.iptv.ui.dialog.LoadingProgressDialog;
import com.norbsoft.typefacehelper.TypefaceHelper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;
import org.videolan.libvlc.util.VLCUtil;

/**
 * Plays a stream with LibVLC into a SurfaceView, with playback controls,
 * aspect ratio switching and EPG / movie information for the current channel.
 */
public class VlcSdkActivity extends AppCompatActivity implements OnClickListener, SeekBar.OnSeekBarChangeListener, IVLCVout.Callback {
    /**
     * Playback position bar read and written as a percent. startProgressUpdates maps it to and
     * from the player's 0.0 to 1.0 position.
     */
    SeekBar progressBar;
    /**
     * Volume bar whose progress goes straight to setVolume in onProgressChanged. 80 is used both
     * as the starting level and as the unmuted level.
     */
    SeekBar volumeBar;
    /**
     * Shows elapsed and total time as HH:MM:SS / HH:MM:SS, filled by startProgressUpdates.
     */
    TextView durationText;
    ImageView playPauseIcon;
    ImageView volumeIcon;
    /**
     * Created and shown in setupViews before playback starts. It is dismissed by the first
     * Playing, Paused, Stopped, PositionChanged, EndReached or error event, or by onResume when
     * there is no network.
     */
    LoadingProgressDialog loadingDialog=null;
    FrameLayout surfaceContainer=null;
    private View vlcContainer=null;
    private View commandView =null;
    /**
     * Updated from PausableChanged events. When false, the play/pause button stops the player
     * instead of pausing it.
     */
    boolean pausable=true;
    String url="";
    String title;
    /**
     * Channel loaded from channelKey in setupViews. The info icon listeners pass it to
     * openInfoSheet, which opens nothing while it is null.
     */
    Channel currentChannel=null;
    Drawable playIcon,pauseIcon,audioOffIcon,audioOnIcon;
    /**
     * Follows only the volume icon toggle in onClick; dragging the volume bar to zero changes the
     * icon but not this flag.
     */
    boolean muted=false;
    View seekbarContainer;
    /**
     * Created together with handler by startProgressUpdates. A non-null handler marks that the
     * refresher for the current playback is set up, and releasePlayer removes the pending post and
     * nulls handler so the next playback sets up again.
     */
    Runnable progressUpdater=null;
    Handler handler=null;
    /**
     * The plain set of info views is shown in portrait and the Alt set in landscape, as chosen by
     * updateInfoVisibility. showProgramInfo and showMovieInfo write the same texts into both sets.
     */
    View imdbContainer;
    TextView startedDateText;
    TextView genreText;
    ImageView imdbInfoIcon;
    RelativeLayout imdbContainerAlt;
    TextView startedDateAltText;
    TextView genreAltText;
    ImageView imdbInfoAltIcon;

    /**
     * Current hide countdown. restartControlsTimer replaces it with a new instance on every
     * restart.
     */
    ControlsHideTask controlsTask;

    AdView adView;

    View adsView;

    /**
     * Primary key from the CHANNEL_ZPK extra. It is used to load the Channel and to request its
     * movie details.
     */
    long channelKey;

    String bouquetName;

    /**
     * Builds the extras that onCreate reads back. The keys URL, TITLE, CHANNEL_ZPK and
     * BOUQUET_NAME must match on both sides.
     */
    public static Bundle createArguments(String name, String url, long primaryKey, String bouquetName){
        Bundle bundle= new Bundle();
        bundle.putString("URL",url);bundle.putString("TITLE",name);bundle.putLong("CHANNEL_ZPK",primaryKey);bundle.putString("BOUQUET_NAME",bouquetName);
        return bundle;
    }

    /**
     * Requests movie details for this single channel key and shows the first ImdbMedia of the
     * first result. The result is applied through runOnUiThread so the views are touched on the UI
     * thread whichever thread calls the listener. An empty result leaves the panel as it is, and
     * onError does nothing.
     */
    private void loadChannelDetails(long channelKey){
        try{
            final ImdbLoader imdbLoader = new ImdbLoader(this, Arrays.asList(channelKey));
            imdbLoader.startLoading(false, new LoadListener() {
                @Override
                public void onLoaded(final Class type, final HashMap<Channel, Object[]> results) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (results != null && results.size() > 0) {
                                    // The request holds a single key, so only the first entry of
                                    // the result map is read.
                                    Object[] imdbMedia = (Object[]) results.values().toArray()[0];
                                    if (imdbMedia == null || imdbMedia.length == 0) {
                                        return;
                                    }
                                    final ImdbMedia media = (ImdbMedia) imdbMedia[0];
                                    showMovieInfo(media);
                                }
                            }catch (final Exception ex)
                            {
                                // Any failure while reading or casting the result clears and hides
                                // both panels through showMovieInfo(null).
                                showMovieInfo(null);
                            }
                        }
                    });

                }

                @Override
                public void onError(final Class signature, final Exception error) {

                }
            });
        }catch (final Exception ex){
            // If the loader cannot be created or started, the panel is cleared and hidden the same
            // way.
            showMovieInfo(null);
        }
    }

    /**
     * Looks up the program airing at the current time for the channel's EPG id and shows it. Any
     * exception in the lookup leads to showProgramInfo(null).
     */
    private void loadEpgInfo(final Channel channel){
        try{
            final long now = new Date().getTime();
            final EpgProgram program = EpgManager.findProgram(this,channel.channelId,now);

            showProgramInfo(program);
        }catch (final Exception ex){
            showProgramInfo(null);
        }
    }

    /**
     * Fills both panels with the program title, plus either the minutes since the program started
     * (when it is on air) or its start and end times. Without a title or start time, both panels
     * are cleared and hidden.
     */
    private void showProgramInfo(final EpgProgram program){

        final Date now = new Date();
        if(program==null || program.title==null || program.start==null){
            startedDateText.setText("");
            startedDateAltText.setText("");
            genreText.setText("");
            genreAltText.setText("");
            imdbContainerAlt.setVisibility(View.GONE);
            imdbContainer.setVisibility(View.GONE);
        }else{
            final SpannableStringBuilder additionalInfo = new SpannableStringBuilder("");
            final Date startProgram = new Date();
            startProgram.setTime(program.start);
            Date stopProgram = null;
            if(program.stop!=null){
                stopProgram = new Date();
                stopProgram.setTime(program.stop);
            }
            // On air means start <= now and, when a stop time exists, now < stop. A program
            // without a stop time counts as on air from its start onward.
            if(now.getTime()>=startProgram.getTime() && (stopProgram==null || now.getTime()<stopProgram.getTime())){
                // Whole minutes since the start, truncated: a start 47 min 59 s ago gives 47. This
                // is shown as "47 min" in the orange color after the STARTED_FROM text.
                @SuppressWarnings("all")
                final long minutesAfterStart = (now.getTime() - startProgram.getTime()) / (60 * 1000);
                final SpannableString startedFrom = TypefaceHelper.typeface(Utility.getString(R.string.STARTED_FROM));
                final Spannable minutes = TypefaceHelper.typeface(String.valueOf(minutesAfterStart) + " min");
                minutes.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.appcolor_orange)), 0, minutes.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                final CharSequence infoString = TextUtils.concat(startedFrom, " ", minutes);
                additionalInfo.append(infoString);
            }else{
                // The program is not on air now, either still to come or already over. The start
                // is shown as weekday, day, month and time in the default locale, followed by " -
                // " and the end time when one is known.
                final SimpleDateFormat programFormat = new SimpleDateFormat("EEE, d MMM HH:mm");
                final SimpleDateFormat programStopFormat = new SimpleDateFormat("HH:mm");
                if(stopProgram!=null){
                    additionalInfo.append(programFormat.format(startProgram)).append(" - ").append(programStopFormat.format(stopProgram));
                }else{
                    final CharSequence start = programFormat.format(startProgram);
                    additionalInfo.append(start);
                }
            }
            startedDateText.setText(program.title);
            genreText.setText(additionalInfo);
            startedDateAltText.setText(program.title);
            genreAltText.setText(additionalInfo);

            // In EPG mode, both info icons open the EPG sheet (typeMovie false) for the current
            // channel.
            imdbInfoAltIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInfoSheet(false,currentChannel);
                }
            });

            imdbInfoIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInfoSheet(false,currentChannel);
                }
            });
        }
        // Since startedDateText now holds the title, the panel for the current orientation is
        // shown. In the cleared branch the text is empty, so both panels stay hidden.
        updateInfoVisibility(true);
    }

    /**
     * Shows the release year and genre description in both panels, and routes taps on the icons
     * and on the landscape panel to the movie sheet. Without media or a release date, both panels
     * are cleared and hidden.
     */
    private void showMovieInfo(final ImdbMedia media){
        if(media==null || media.releaseDate==null){
            startedDateText.setText("");
            startedDateAltText.setText("");
            genreText.setText("");
            genreAltText.setText("");
            imdbContainerAlt.setVisibility(View.GONE);
            imdbContainer.setVisibility(View.GONE);
        }else{
            final Date start = new Date();
            start.setTime(media.releaseDate);
            // Only the year of the release timestamp is shown; it becomes the argument of the
            // RELEASE_DATE string.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");
            startedDateText.setText(getResources().getString(R.string.RELEASE_DATE,dateFormat.format(start)));
            genreText.setText(media.genresDescription);
            startedDateAltText.setText(getResources().getString(R.string.RELEASE_DATE,dateFormat.format(start)));
            genreAltText.setText(media.genresDescription);

            imdbInfoAltIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInfoSheet(true,currentChannel);
                }
            });
            imdbInfoIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInfoSheet(true,currentChannel);
                }
            });

            imdbContainerAlt.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInfoSheet(true,currentChannel);
                }
            });
        }
        updateInfoVisibility(true);
    }

    /**
     * Opens the movie sheet when typeMovie is true, otherwise the EPG sheet, which also receives
     * the channel's EPG id and icon. A null channel opens nothing.
     */
    private void openInfoSheet(final boolean typeMovie, final Channel channel){
        if(channel==null){
            return;
        }
        if(typeMovie){
            final ImdbSheetDialog dialog = new ImdbSheetDialog();
            dialog.showSheet(getSupportFragmentManager(),channel.name,channel.primaryKey,channel.url,channel.bouquet);
        }else{
            final EpgSheetDialog dialog = new EpgSheetDialog();
            dialog.showSheet(getSupportFragmentManager(),channel.name,channel.primaryKey,channel.url,channel.bouquet,channel.channelId,channel.icon);
        }
    }

    /**
     * Releases any previous player, then builds a new one in this order: LibVLC with OpenSL ES
     * audio output and audio time stretching, a CPU check, a MediaPlayer with the shared event
     * listener, the video output attached to the surface, and a Media with hardware decoding. It
     * then plays at volume 80. A failure at any step shows a toast.
     */
    private void startPlayback(final String url){
        try {
            releasePlayer();
            final ArrayList<String> options = new ArrayList<>();
            options.add("--aout=opensles");
            options.add("--audio-time-stretch");
            libVlc = new LibVLC(this, options);

            // On an unsupported CPU, an error dialog is shown and no MediaPlayer is created.
            // libVlc stays assigned, so the next releasePlayer still releases it.
            if(!VLCUtil.hasCompatibleCPU(this)){
                Utility.showErrorDialog(this, R.string.FORM_IS_NOT_COMPLETE_TITLE, R.string.SOMETHING_WENT_WRONG);
                return;
            }

            surfaceHolder.setKeepScreenOn(true);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);
            // The view and the callback are set before attachViews. The callback delivers
            // onNewLayout, which drives updateVideoLayout.
            final IVLCVout vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(surfaceView);
            vlcVout.addCallback(this);
            vlcVout.attachViews();


            media = new Media(libVlc, Uri.parse(url));
            // Hardware decoding is enabled but not forced.
            media.setHWDecoderEnabled(true, false);
            mediaPlayer.setMedia(media);
            mediaPlayer.play();
            // Volume, bar and muted flag are reset together, so each new playback starts unmuted
            // at level 80.
            mediaPlayer.setVolume(80);
            muted=false;


            // The button listeners are attached only once a player exists. onClick also ignores
            // the buttons while mediaPlayer is null.
            playPauseIcon.setOnClickListener(this);
            volumeIcon.setOnClickListener(this);

            volumeBar.setProgress(80);
        }catch (final Exception ex){
            Utility.showLongToastRes(this, R.string.SOMETHING_WENT_WRONG);
        }
    }

    /**
     * Chooses which info panel shows. Neither shows when there is no text; in landscape only the
     * Alt panel shows, and only while visible is true; in portrait the plain panel shows whatever
     * visible is. fitsSystemWindows follows visibility, so only the shown panel is padded for the
     * system bars.
     */
    private void updateInfoVisibility(final boolean visible){
        if(startedDateText.getText().length()==0){
            imdbContainerAlt.setVisibility(View.GONE);
            imdbContainer.setVisibility(View.GONE);
        }else if(Utility.isLandscape(this)){
            imdbContainer.setVisibility(View.GONE);
            imdbContainer.setFitsSystemWindows(false);
            if(visible){
                imdbContainerAlt.setVisibility(View.VISIBLE);
                imdbContainerAlt.setFitsSystemWindows(true);
            }else{
                imdbContainerAlt.setVisibility(View.GONE);
                imdbContainerAlt.setFitsSystemWindows(false);
            }
        }else {
            imdbContainerAlt.setVisibility(View.GONE);
            imdbContainerAlt.setFitsSystemWindows(false);
            imdbContainer.setVisibility(View.VISIBLE);
            imdbContainer.setFitsSystemWindows(true);
        }
    }

    /**
     * Shows or hides the command bar together with the info panel. It is called only from the
     * system UI visibility listener, so the controls follow the system bars.
     */
    private void setControlsVisible(final boolean visible){
        if(visible){
            commandView.setVisibility(View.VISIBLE);
            updateInfoVisibility(true);
            // The seekbar is shown or hidden only for media with a known length. For live streams,
            // or with no player, it stays hidden.
            if(mediaPlayer!=null && mediaPlayer.getLength()>0){
                seekbarContainer.setVisibility(View.VISIBLE);
            }
        }else {
            commandView.setVisibility(View.GONE);
            updateInfoVisibility(false);
            if(mediaPlayer!=null && mediaPlayer.getLength()>0){
                seekbarContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the views of both panels. It must run before showProgramInfo or showMovieInfo, which
     * setupViews ensures by calling it before loading any info.
     */
    private void findInfoViews(){
        imdbContainer =findViewById(R.id.imdbContainer);
        startedDateText=(TextView)findViewById(R.id.startedDate);
        genreText=(TextView)findViewById(R.id.genre);
        imdbInfoIcon=(ImageView) findViewById(R.id.imdbInfo);

        imdbContainerAlt =(RelativeLayout) findViewById(R.id.imdbContainer2);
        startedDateAltText=(TextView)findViewById(R.id.startedDate2);
        genreAltText=(TextView)findViewById(R.id.genre2);
        imdbInfoAltIcon=(ImageView) findViewById(R.id.imdbInfo2);
    }

    /**
     * Returns once a handler exists, or when there is no player. releasePlayer sets both back to
     * null, so the setup below runs once per playback.
     */
    private void startProgressUpdates(){
        if(handler!=null || mediaPlayer==null){
            return;
        }
        // The total length is read once here. When it is not above zero, the total shows as
        // 00:00:00 and the refresher is never started, because the first run happens only in the
        // maxDur > 0 branch below.
        final long maxDur= mediaPlayer.getLength();
        // For example, 5,025,000 ms gives 1 hour, 83 % 60 = 23 minutes and 5025 % 60 = 45 seconds,
        // shown as 01:23:45.
        final int hoursDur = maxDur>0 ? (int)(maxDur / (1000 * 60 * 60)) : 0;
        final int minutesDur = maxDur>0 ? (int)(maxDur / (1000 * 60) % 60) : 0;
        final int secondsDur = maxDur>0 ? (int)(maxDur / 1000 % 60) : 0;
        handler = new Handler();
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if(mediaPlayer!=null){
                    final long current= mediaPlayer.getTime();
                    final int hoursCurrent = (int)(current / (1000 * 60 * 60));
                    final int minutesCurrent = (int)(current / (1000 * 60) % 60);
                    final int secondsCurrent = (int)(current / 1000 % 60);
                    // getPosition is a 0.0 to 1.0 fraction, so 0.375 becomes 37 on the bar.
                    final int position = (int)(mediaPlayer.getPosition()*100);
                    progressBar.setProgress(position);
                    final String text = String.format("%02d:%02d:%02d / %02d:%02d:%02d",hoursCurrent,minutesCurrent,secondsCurrent,hoursDur,minutesDur,secondsDur);
                    durationText.setText(text);
                    // Reposts itself at the player_seekbar_refresh interval while mediaPlayer is
                    // non-null. releasePlayer removes the pending post, and once mediaPlayer is
                    // null a run does not repost.
                    handler.postDelayed(progressUpdater, VlcSdkActivity.this.getResources().getInteger(R.integer.player_seekbar_refresh));
                }
            }
        };
        final VlcSdkActivity activity = this;
        // The position bar listener is set here rather than in setupViews, so seeking is wired
        // only after the player has reported an event.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(Utility.isLandscape(activity)) {
                    cancelControlsTimer();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(mediaPlayer==null){
                    return;
                }
                // Seeks only when the drag ends, turning the percent back into a fraction: 50
                // becomes 0.5.
                mediaPlayer.setPosition((float) seekBar.getProgress() / 100);
                if(Utility.isLandscape(activity)) {
                    restartControlsTimer();
                }
            }
        });
        // Only media with a known length get the 00:00:00 start text, the visible bar and the
        // first run of the refresher, which then keeps itself going.
        if(maxDur>0){
            final String text = String.format("%02d:%02d:%02d / %02d:%02d:%02d",0,0,0,hoursDur,minutesDur,secondsDur);
            durationText.setText(text);
            seekbarContainer.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            progressUpdater.run();
        }

    }

    /**
     * Receives LibVLC player events through a weak reference, so the listener does not keep the
     * activity alive. Events that arrive after the activity is gone are ignored.
     */
    private static class PlayerEventHandler implements MediaPlayer.EventListener{

        private WeakReference<VlcSdkActivity> activityRef;

        public PlayerEventHandler(VlcSdkActivity activity){
            this.activityRef = new WeakReference<VlcSdkActivity>(activity);
        }

        @Override
        public void onEvent(VLCEvent event) {
            handleEvent((MediaPlayer.Event)event);
        }

        public void handleEvent(MediaPlayer.Event event) {
            final VlcSdkActivity activity = activityRef.get();
            if(activity==null){
                return;
            }
            // Any state or position event dismisses the loading dialog and calls
            // startProgressUpdates. That call returns at once after the first setup, so frequent
            // PositionChanged events cost little.
            switch (event.type) {
                case MediaPlayer.Event.EndReached:
                    activity.cancelControlsTimer();
                    // loadingDialog is created in setupViews during onCreate, before onResume
                    // starts any player, so it is set whenever events arrive.
                    if(activity.loadingDialog.isShowing()){
                        activity.loadingDialog.dismiss();
                    }
                    Utility.showLongToast(activityRef.get(),"Stream End Reached");
                    break;

                case MediaPlayer.Event.Playing:
                case MediaPlayer.Event.Paused:
                case MediaPlayer.Event.Stopped:
                case MediaPlayer.Event.PositionChanged:
                    activity.startProgressUpdates();
                    if(activity.loadingDialog.isShowing()){
                        activity.loadingDialog.dismiss();
                    }
                    break;

                case MediaPlayer.Event.EncounteredError:
                    activity.cancelControlsTimer();
                    if(activity.loadingDialog.isShowing()){
                        activity.loadingDialog.dismiss();
                    }
                    Utility.showLongToastRes(activity, R.string.PLAYBACK_FAILED);
                    break;
                case MediaPlayer.Event.PausableChanged:
                    // Stored for onClick, which stops instead of pausing when the media cannot
                    // pause.
                    activity.pausable=event.getPausable();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One listener instance shared by every MediaPlayer that startPlayback creates.
     */
    private MediaPlayer.EventListener eventListener = new PlayerEventHandler(this);


    /**
     * Sizes the SurfaceView for the current aspect ratio mode from the window size and the
     * geometry stored by onNewLayout. It does nothing until a player and a non-zero video size
     * exist, and every call that gets past the checks toasts the name of the mode.
     */
    private void updateVideoLayout() {
        if (this.surfaceHolder == null || this.surfaceView == null || this.mediaPlayer == null) {
            return;
        }
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();
        mediaPlayer.getVLCVout().setWindowSize(sw, sh);
        double dw = sw, dh = sh;
        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // If the decor view's width and height order disagrees with the configured orientation,
        // the two are swapped, so dw is the width for that orientation.
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            dw = sh;
            dh = sw;
        }
        if (dw * dh == 0 || this.videoWidth * this.videoHeight == 0) {
            Log.e("VlcSdkAct/VideoActivity", "Invalid surface size");
            return;
        }
        double ar, vw;
        // With square pixels, the ratio is simply the visible width over the visible height.
        // Otherwise the visible width is scaled by the sample aspect ratio: 720x576 visible with
        // SAR 16:15 gives vw = 768 and ar = 768 / 576 ≈ 1.333.
        if (this.sarDen == this.sarNum) {
            vw = this.visibleWidth;
            ar = this.visibleWidth / (double)this.visibleHeight;
        } else {
            vw = this.visibleWidth * (double)this.sarNum / this.sarDen;
            ar = vw / this.visibleHeight;
        }
        double dar = dw / dh;
        // Fit modes compare the display ratio dar with the target ratio ar. For example, on
        // 1920x1080 (dar ≈ 1.78) a 4:3 video in BEST_FIT keeps dh = 1080 and sets dw = 1440. FILL
        // keeps the whole display size, and ORIGINAL uses the video's own visible size.
        switch (aspectRatios[aspectRatioIndex])
        {
            case SURFACE_BEST_FIT:
                Utility.showShortToast(this,"BEST FIT");
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_FIT_HORIZONTAL:
                Utility.showShortToast(this,"FIT HORIZONTAL");
                dh = dw / ar;
                break;
            case SURFACE_FIT_VERTICAL:
                Utility.showShortToast(this,"FIT VERTICAL");
                dw = dh * ar;
                break;
            case SURFACE_FILL:
                Utility.showShortToast(this,"SURFACE FILL");
                break;
            case SURFACE_16_9:
                Utility.showShortToast(this,"16/9");
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_4_3:
                Utility.showShortToast(this,"4/3");
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case VRBOX:
                Utility.showShortToast(this,"VR DEVICE");
                ar = 32.0f / 9.0f;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_ORIGINAL:
                Utility.showShortToast(this,"SURFACE ORIGINAL");
                dh = this.visibleHeight;
                dw = vw;
                break;
        }
        final ViewGroup.LayoutParams lp = this.surfaceView.getLayoutParams();
        // Scales from the visible area to the full decoded frame, so that the visible part covers
        // dw x dh. For example, dh = 1080 with 1080 of 1088 lines visible gives a height of 1088.
        lp.width = (int) Math.ceil(dw * this.videoWidth / this.visibleWidth);
        lp.height = (int) Math.ceil(dh * this.videoHeight / this.visibleHeight);
        this.surfaceView.setLayoutParams(lp);
        this.surfaceView.invalidate();
    }


    /**
     * Geometry stored by onNewLayout. It is all zero until the first layout, which makes
     * updateVideoLayout return early.
     */
    private int videoWidth,videoHeight,sarNum,sarDen,visibleWidth,visibleHeight;

    enum aspectRatio { SURFACE_BEST_FIT, SURFACE_FIT_HORIZONTAL, SURFACE_FIT_VERTICAL, SURFACE_FILL, SURFACE_16_9, SURFACE_4_3, VRBOX, SURFACE_ORIGINAL };
    /**
     * Cycle order for the Aspect Ratio menu item. aspectRatioIndex points into it and wraps to 0
     * after the last entry.
     */
    aspectRatio[] aspectRatios = new aspectRatio[]{ aspectRatio.SURFACE_BEST_FIT, aspectRatio.SURFACE_FIT_HORIZONTAL, aspectRatio.SURFACE_FIT_VERTICAL,
                                                    aspectRatio.SURFACE_FILL, aspectRatio.SURFACE_16_9, aspectRatio.SURFACE_4_3,
                                                    aspectRatio.VRBOX, aspectRatio.SURFACE_ORIGINAL};
    int aspectRatioIndex = 0;

    SurfaceView surfaceView2 =null;

    /**
     * Background countdown that toggles fullscreen once controlsTimeoutMs pass without stop()
     * being called. It checks the running flag every 100 ms, so a stop takes effect within about
     * that time and the task then ends without toggling.
     */
    private static class ControlsHideTask extends AsyncTask<Void, Void, Boolean> {

        VlcSdkActivity activity;
        public boolean running=false;

        ControlsHideTask(VlcSdkActivity activity){
            this.activity=activity;
        }

        protected Boolean runTimer(Void... params) {
            running=true;
            long start = new Date().getTime();
            // The loop ends either on timeout, with running still true so the result is true, or
            // on stop(), with result false.
            while (running && new Date().getTime()-start<activity.controlsTimeoutMs) {
                try {
                    Thread.sleep(100);
                }catch (final Exception ex){
                    //do it nothing
                }
            }
            return running;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return runTimer(params);
        }

        public void startTimer(){
            running=true;
            execute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the UI thread, so toggleFullscreen can change the views from
            // here.
            onFinished(result);
        }

        protected void onFinished(final boolean completed){
            // Only a countdown that ran its full time toggles fullscreen; a stopped one does
            // nothing.
            if(completed){
                activity.toggleFullscreen();
            }
        }

        public void stop(){
            running=false;
        }
    }

    /**
     * Idle time in milliseconds before the landscape controls hide. The task reads it on every
     * loop pass.
     */
    int controlsTimeoutMs=5000;

    /**
     * Restarts the hide countdown, in landscape only. It stops the running task and starts a new
     * one, since an AsyncTask instance can be executed only once.
     */
    public void restartControlsTimer(){
        if(!Utility.isLandscape(this)){
            //no need if is not landscape
            return;
        }
        if(controlsTask!=null){
            controlsTask.stop();
            controlsTask = new ControlsHideTask(this);
        }else{
            controlsTask = new ControlsHideTask(this);
        }
        controlsTask.startTimer();
    }

    /**
     * Stops the countdown without changing the controls. The stopped task object stays until the
     * next restart replaces it.
     */
    public void cancelControlsTimer(){
        if(controlsTask!=null){
            controlsTask.stop();
        }
    }

    /**
     * Whether toggleFullscreen last requested immersive mode. onConfigurationChanged uses it to
     * leave fullscreen when the device turns to portrait.
     */
    boolean fullscreen = false;

    /**
     * On KitKat and later, flips the fullscreen flag and sets immersive or normal system UI flags.
     * On Jelly Bean it decides from the current hide-navigation flag instead, and below Jelly Bean
     * it does nothing. The resulting system UI change reaches the listener in setupViews, which
     * hides or shows the controls.
     */
    private void toggleFullscreen() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
            if (!fullscreen) {
                fullscreen = true;
                // IMMERSIVE keeps the bars hidden while the user interacts, until a swipe from an
                // edge. The LAYOUT flags lay content out as if the bars were hidden in both
                // states, so the video does not move when they change.
                vlcContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
            } else {
                fullscreen = false;
                vlcContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
            final boolean systemBarsVisible = ((vlcContainer.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
            if (systemBarsVisible) {
                fullscreen = true;
                vlcContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                fullscreen = false;
                vlcContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Objects for the current playback. startPlayback assigns all three and releasePlayer clears
     * them.
     */
    private LibVLC libVlc;
    private MediaPlayer mediaPlayer =null;
    Media media=null;


    /*************
     * Activity
     *************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are required. getExtras must return a bundle like the one createArguments
        // builds, because its values are read without a null check.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vlc_sdk_android);
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        this.url = extras.getString("URL");
        this.title = extras.getString("TITLE");
        this.channelKey= extras.getLong("CHANNEL_ZPK");
        this.bouquetName= extras.getString("BOUQUET_NAME");
        setupViews(this.title);
        AnalyticsTracker.trackScreenView(this,"PLAYER");
    }

    /**
     * Binds the views, sets the listeners and shows the loading dialog, then picks the info
     * source. EPG is used when the channel has EPG and the purchase check passes; movie details
     * are used for video files or channels with a movie db id; otherwise no panel shows. It ends
     * by starting the hide countdown.
     */
    void setupViews(String title){
        final ActionBar actionBar = getSupportActionBar();
        final Spannable colorTitle = TypefaceHelper.typeface(title);
        // The title is drawn white in the app typeface.
        colorTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0, colorTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        TypefaceHelper.typeface(colorTitle);
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(colorTitle);
        }

        playIcon = getResources().getDrawable(R.drawable.videoplayer_button_40_play);
        pauseIcon = getResources().getDrawable(R.drawable.videoplayer_button_40_pause);
        audioOffIcon = getResources().getDrawable(R.drawable.videoplayer_button_40_audio_off);
        audioOnIcon = getResources().getDrawable(R.drawable.videoplayer_button_40_audio_on);
        playPauseIcon=(ImageView)findViewById(R.id.playPauseIcon);
        volumeIcon=(ImageView)findViewById(R.id.volumeIcon);
        volumeBar = (SeekBar) findViewById(R.id.volbar);
        durationText = (TextView) findViewById(R.id.vlcDuration);
        progressBar = (SeekBar) findViewById(R.id.vlcProgressBar);
        seekbarContainer = (View) findViewById(R.id.vlcSeekbarContainer);
        surfaceContainer=(FrameLayout)findViewById(R.id.surfaceContainer);

        volumeBar.setOnSeekBarChangeListener(this);
        // The icons start as pause and audio on, because playback starts playing at volume 80.
        playPauseIcon.setImageDrawable(pauseIcon);
        volumeIcon.setImageDrawable(audioOnIcon);

        surfaceView = (SurfaceView) findViewById(R.id.surface);
        surfaceHolder = surfaceView.getHolder();
        vlcContainer =(View) findViewById(R.id.vlcContainer);
        commandView = findViewById(R.id.commandView);

        // Surface taps reach onClick, which toggles fullscreen in landscape.
        surfaceView.setOnClickListener(this);

        final VlcSdkActivity activity =this;
        // The controls follow the system bars. When navigation is visible, the controls appear
        // and, in landscape, the countdown restarts; when navigation is hidden, the countdown
        // stops and the controls hide.
        vlcContainer.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                final boolean systemBarsVisible = ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
                if (systemBarsVisible) {
                    setControlsVisible(true);
                    if(Utility.isLandscape(activity)) {
                        restartControlsTimer();
                    }
                } else {
                    cancelControlsTimer();
                    setControlsVisible(false);
                }
            }
        });


        adView=(AdView)findViewById(R.id.adView);
        adsView=findViewById(R.id.adsView);
        AdBannerHelper.show(this,adsView,adView);


        loadingDialog = new LoadingProgressDialog(this);
        loadingDialog.show();

        findInfoViews();

        TypefaceHelper.typeface(this);

        // The channel decides which info source is loaded below; a null channel means no panel.
        this.currentChannel = ChannelUtils.loadChannel(this,channelKey);
        if(currentChannel!=null && currentChannel.getHasEpg() && PurchaseManager.getInstance(this).isPurchased(this)) {
            loadEpgInfo(currentChannel);
        }else if(currentChannel!=null && (currentChannel.isVideoFile() || currentChannel.hasTheMovieDbId())){
            loadChannelDetails(channelKey);
        }else{
            imdbContainerAlt.setVisibility(View.GONE);
            imdbContainer.setVisibility(View.GONE);
        }
        //KEEP SCREEN ON WHILE PLAYBACK
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Starts the first countdown; restartControlsTimer returns at once in portrait.
        restartControlsTimer();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Back from the action bar: stops the countdown, destroys the ad and closes with a
            // slide transition. The player is released by onPause as the activity finishes.
            case android.R.id.home:
                cancelControlsTimer();
                AdBannerHelper.destroyAd(adView);
                finish();
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                break;
            // Item id 0 is the Aspect Ratio item. Each tap moves to the next of the 8 modes,
            // wrapping from index 7 to 0, and lays the surface out again.
            case 0:
                aspectRatioIndex++;
                if (aspectRatioIndex >= aspectRatios.length)
                    aspectRatioIndex = 0;
                updateVideoLayout();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Always shown in the action bar with the scale icon; its id 0 is matched in
        // onOptionsItemSelected.
        menu.add(0, 0, 0, "Aspect Ratio").setIcon(DrawableCache.getInstance().get(R.drawable.videoplayer_button_29_video_scale)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    /**
     * Stops the progress refresher, then hands the current player objects to a PlayerReleaser
     * thread. With no libVlc, only the refresher is stopped.
     */
    private void releasePlayer() {
        // Clearing handler lets startProgressUpdates set up a new refresher for the next playback.
        if(handler!=null && progressUpdater!=null){
            handler.removeCallbacks(progressUpdater);
            handler=null;
        }
        if (libVlc== null)
            return;
        // Release runs on a separate thread with the references held at this moment. The fields
        // are cleared, so the controls and a second release leave the released objects alone until
        // startPlayback assigns new instances.
        new Thread(new PlayerReleaser(this, libVlc, mediaPlayer, media, surfaceHolder)).start();
        libVlc = null;
        mediaPlayer = null;
        media = null;
    }

    /**
     * Tears down one player off the UI thread in this order: stop, remove the callback, detach the
     * views, release the media, release LibVLC. Any exception silently skips the remaining steps.
     */
    static class PlayerReleaser implements Runnable{

        MediaPlayer player = null;
        Media media = null;
        SurfaceHolder holder = null;
        VlcSdkActivity activity = null;
        LibVLC libVlc;

        PlayerReleaser(VlcSdkActivity activity, LibVLC libVlc, MediaPlayer player, Media media, SurfaceHolder holder){
            this.libVlc=libVlc;
            this.player = player;this.media = media; this.holder = holder;
            this.activity = activity;
        }

        @Override
        public void run() {
            try{
                if(player!=null) {
                    player.stop();
                    final IVLCVout vout = player.getVLCVout();
                    // Removing the callback stops onNewLayout and the other surface callbacks for
                    // this player from reaching the activity.
                    vout.removeCallback(activity);
                    vout.detachViews();
                    holder =null;
                }
                if(media!=null){
                    media.release();
                }
                libVlc.release();
                libVlc= null;
            }catch (final Exception ex){
                //be quite
            }
        }
    }

    /*************
     * Surface
     *************/

    @Override
    protected void onResume() {
        // Every resume starts playback again from url, since onPause released the previous player.
        // With no network, it shows a connection error instead and creates no player.
        super.onResume();
        try{
            if(!Utility.isNetworkAvailable(this)){
                if(loadingDialog!=null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                Utility.showErrorDialog(this, R.string.ALERT_CONNECTION_TITLE, R.string.ALERT_CONNECTION_MESSAGE);
                return;
            }
            startPlayback(this.url);
            if(Utility.isLandscape(this)) {
                restartControlsTimer();
            }
        }catch (final Exception ex){
            Utility.showLongToastRes(this, R.string.SOMETHING_WENT_WRONG);
        }
    }

    /**
     * Zero-size layouts are ignored, so the stored geometry stays usable for updateVideoLayout.
     */
    @Override
    public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        if (width * height == 0)
            return;

        // store video size
        this.videoWidth = width;
        this.videoHeight = height;
        this.visibleWidth = visibleWidth;
        this.visibleHeight = visibleHeight;
        this.sarNum = sarNum;
        this.sarDen = sarDen;
        updateVideoLayout();
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {

    }

    /**
     * A hardware acceleration error releases the player without a retry; a new player is built on
     * the next onResume.
     */
    @Override
    public void onHardwareAccelerationError(IVLCVout vout) {
        Log.e("VlcSdkAct/VideoActivity", "Error with hardware acceleration");
        this.releasePlayer();
        Utility.showLongToast(this, "Error with hardware acceleration");
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.releasePlayer();
    }

    @Override
    public void onBackPressed() {
        try{
            releasePlayer();
            AdBannerHelper.destroyAd(adView);
            finish();
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        }catch (final Exception ex){
            //be quite
        }
    }

    @Override
    public void onClick(View v) {
        // With no player (released, or never started) only the surface tap below acts.
        if(mediaPlayer==null && v.getId()!=surfaceView.getId()){
            return;
        }
        if(v.getId()==playPauseIcon.getId()){
            if(mediaPlayer.isPlaying()){
                playPauseIcon.setImageDrawable(playIcon);
                if(pausable){
                    mediaPlayer.pause();
                }else{
                    mediaPlayer.stop();
                }
                cancelControlsTimer();
                return;
            }else{
                playPauseIcon.setImageDrawable(pauseIcon);
                mediaPlayer.play();
            }
        }else if(v.getId()==volumeIcon.getId()){
            // Unmuting restores the fixed level 80, not the level before muting. setProgress also
            // triggers onProgressChanged, which applies the same volume again.
            if(muted){
                volumeIcon.setImageDrawable(audioOnIcon);
                mediaPlayer.setVolume(80);
                volumeBar.setProgress(80);
                muted=false;
            }else{
                volumeIcon.setImageDrawable(audioOffIcon);
                mediaPlayer.setVolume(0);
                volumeBar.setProgress(0);
                muted=true;
            }
        }else{
            // Surface taps in portrait, and any other view, do nothing and leave the countdown as
            // it is.
            if(v.getId()==surfaceView.getId() && Utility.isLandscape(this)) {
                toggleFullscreen();
            }
            return;
        }
        restartControlsTimer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateInfoVisibility(!fullscreen);
        if(!Utility.isLandscape(this)){
            cancelControlsTimer();
            if(fullscreen){
                toggleFullscreen();
            }
        }else{
            restartControlsTimer();
        }
        updateVideoLayout();
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (libVlc== null || mediaPlayer ==null)
            return;
        mediaPlayer.setVolume(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
       // Keeps the controls up while the volume bar is being dragged.
       cancelControlsTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(seekBar.getProgress()==0){
            volumeIcon.setImageDrawable(audioOffIcon);
        }else{
            volumeIcon.setImageDrawable(audioOnIcon);
        }
        if(Utility.isLandscape(this)) {
            restartControlsTimer();
        }
    }
}
