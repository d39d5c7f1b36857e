/*
 * The caller builds the manager with a listener, calls init with the surface and spinner, then
 * calls playMedia for each stream. Every playMedia tears down the previous player and creates a
 * new LibVLC, MediaPlayer and Media. handleEvent turns player events into EventType callbacks,
 * hides the spinner, and tracks whether pausing is possible. release tears down at once, while
 * releaseInBackground hands the objects to a thread; both clear the fields through forget.
 */
package com.lorrivel.iptv.helper;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

import java.util.ArrayList;

/**
 * The zapping preview player of the channel list: one stream at a time on a SurfaceView, with the
 * spinner shown until it plays or fails. The player's events reach the PlayerStateListener on the
 * main thread.
 */
public class VLCPlayerManager {

    public enum EventType {
        Playing, EncounteredError, EndReached
    }

    public interface PlayerStateListener {
        void onStateChanged(EventType event);
    }

    private final Context context;
    private final PlayerStateListener stateListener;
    /**
     * Set only by init; playMedia, handleEvent and restart use both views, so init must come
     * first.
     */
    private SurfaceView surfaceView;
    private ProgressBar progressBar;
    private LibVLC libVlc;
    private MediaPlayer mediaPlayer;
    private Media media;
    /**
     * Updated from PausableChanged events and reset to true by forget, so each new stream counts
     * as pausable until told otherwise.
     */
    private boolean pausable = true;

    public VLCPlayerManager(Context context, PlayerStateListener stateListener) {
        this.context = context;
        this.stateListener = stateListener;
    }

    public void init(SurfaceView surfaceView, ProgressBar progressBar) {
        this.surfaceView = surfaceView;
        this.progressBar = progressBar;
    }

    /**
     * Plays url at the given volume (0-100), releasing any stream played before.
     */
    public void playMedia(int volume, String url) {
        // Releasing first keeps at most one player alive; the previous stream's objects are gone
        // before new ones are built.
        release();
        final ArrayList<String> options = new ArrayList<>();
        options.add("--aout=opensles");
        options.add("--audio-time-stretch");
        libVlc = new LibVLC(context, options);

        mediaPlayer = new MediaPlayer(libVlc);
        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(VLCEvent event) {
                handleEvent((MediaPlayer.Event) event);
            }
        });
        final IVLCVout vlcVout = mediaPlayer.getVLCVout();
        vlcVout.setVideoView(surfaceView);
        vlcVout.attachViews();

        media = new Media(libVlc, Uri.parse(url));
        // Hardware decoding is enabled but not forced.
        media.setHWDecoderEnabled(true, false);
        mediaPlayer.setMedia(media);
        progressBar.setVisibility(View.VISIBLE);
        mediaPlayer.play();
        mediaPlayer.setVolume(volume);
    }

    private void handleEvent(MediaPlayer.Event event) {
        // For example, Playing hides the spinner and reports Playing, while PausableChanged only
        // updates the flag and never reaches the listener; other event types are ignored.
        switch (event.type) {
            case MediaPlayer.Event.Playing:
                progressBar.setVisibility(View.GONE);
                stateListener.onStateChanged(EventType.Playing);
                break;
            case MediaPlayer.Event.EncounteredError:
                progressBar.setVisibility(View.GONE);
                stateListener.onStateChanged(EventType.EncounteredError);
                break;
            case MediaPlayer.Event.EndReached:
                progressBar.setVisibility(View.GONE);
                stateListener.onStateChanged(EventType.EndReached);
                break;
            case MediaPlayer.Event.PausableChanged:
                pausable = event.getPausable();
                break;
            default:
                break;
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Pauses a playing stream (a stream that cannot pause is stopped) and plays a paused one.
     */
    public void togglePause() {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            if (pausable) {
                mediaPlayer.pause();
            } else {
                // A stream that cannot pause is stopped, so the next togglePause calls play on a
                // stopped player.
                mediaPlayer.stop();
            }
        } else {
            mediaPlayer.play();
        }
    }

    /**
     * Plays the current stream again from its start.
     */
    public void restart() {
        if (mediaPlayer == null) {
            return;
        }
        // Stopping before play restarts from the beginning; the spinner stays visible until the
        // next Playing, error or end event hides it.
        mediaPlayer.stop();
        progressBar.setVisibility(View.VISIBLE);
        mediaPlayer.play();
    }

    public void release() {
        release(libVlc, mediaPlayer, media);
        forget();
    }

    /**
     * Releases on a thread with the references held now, so the caller does not wait on the player.
     */
    public void releaseInBackground() {
        // The references are copied before forget clears the fields, so playMedia can start a new
        // stream at once while the old objects are released on the thread.
        final LibVLC libVlc = this.libVlc;
        final MediaPlayer mediaPlayer = this.mediaPlayer;
        final Media media = this.media;
        forget();
        new Thread(new Runnable() {
            @Override
            public void run() {
                release(libVlc, mediaPlayer, media);
            }
        }).start();
    }

    private void forget() {
        libVlc = null;
        mediaPlayer = null;
        media = null;
        // forget releases nothing itself; it only drops references, so callers pass the objects to
        // release before or after calling it.
        pausable = true;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Stops playback, detaches the views, then releases the media, the player and LibVLC last.
     */
    private static void release(LibVLC libVlc, MediaPlayer mediaPlayer, Media media) {
        try {
            if (mediaPlayer != null) {
                // The player is stopped and its views detached before it is released, and LibVLC,
                // from which the player and media were created, goes last.
                mediaPlayer.stop();
                mediaPlayer.getVLCVout().detachViews();
                mediaPlayer.release();
            }
            if (media != null) {
                media.release();
            }
            if (libVlc != null) {
                libVlc.release();
            }
        } catch (final Exception ex) {
            // nothing left to show
        }
    }
}
