// Stand-in for LibVLC's MediaPlayer: it decodes and shows nothing. play() opens the media's address
// on a thread (an HTTP(S) GET, or a file for file:// or a plain path) and reads a first chunk, then
// reports PausableChanged and Playing, or EncounteredError when it cannot be read (no 2xx answer, an
// I/O error, another scheme). pause, stop, volume, time and position answer from that state; the
// length is unknown (0), as for a live stream. Events reach the listener on the main thread.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaPlayer {

    public static class Event extends VLCEvent {
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int PositionChanged = 0x10c;
        public static final int PausableChanged = 0x10e;

        private final boolean pausable;

        Event(int type, boolean pausable) {
            super(type);
            this.pausable = pausable;
        }

        public boolean getPausable() {
            return pausable;
        }
    }

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    private static final int TIMEOUT_MS = 10000;
    private static final int CHUNK = 8192;

    private final LibVLC libVLC;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final VideoOutput vout = new VideoOutput();
    private volatile EventListener listener;
    private Media media;
    private int openId = 0;      // bumped by setMedia/stop/release: a late result of an older open is dropped
    private boolean started = false;
    private boolean opened = false;
    private boolean playing = false;
    private long playedMs = 0;   // time played before the current run
    private long runStartMs = 0;
    private float position = 0;
    private int volume = 100;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public synchronized void setMedia(Media media) {
        this.media = media;
        openId++;
        started = opened = playing = false;
        playedMs = 0;
        position = 0;
    }

    public synchronized void play() {
        if (media == null || playing) {
            return;
        }
        if (opened) {
            startRun();
            post(Event.Playing);
            return;
        }
        if (started) {
            return; // still opening
        }
        started = true;
        final int id = ++openId;
        final Uri uri = media.uri;
        new Thread(() -> open(id, uri)).start();
    }

    private void open(int id, Uri uri) {
        boolean readable;
        try {
            readable = readFirstChunk(uri);
        } catch (IOException e) {
            readable = false;
        }
        synchronized (this) {
            if (id != openId) {
                return;
            }
            if (!readable) {
                started = false;
                post(Event.EncounteredError);
                return;
            }
            opened = true;
            startRun();
            post(Event.PausableChanged);
            post(Event.Playing);
        }
    }

    private static boolean readFirstChunk(Uri uri) throws IOException {
        final String scheme = uri.getScheme();
        HttpURLConnection connection = null;
        final InputStream in;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                return false;
            }
            in = connection.getInputStream();
        } else if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            in = new FileInputStream(uri.getPath());
        } else {
            return false;
        }
        try {
            return in.read(new byte[CHUNK]) != -1;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void startRun() {
        playing = true;
        runStartMs = SystemClock.elapsedRealtime();
    }

    public synchronized void pause() {
        if (!playing) {
            return;
        }
        playedMs = getTime();
        playing = false;
        post(Event.Paused);
    }

    public synchronized void stop() {
        openId++;
        final boolean wasStarted = started;
        started = opened = playing = false;
        playedMs = 0;
        position = 0;
        if (wasStarted) {
            post(Event.Stopped);
        }
    }

    public synchronized void release() {
        listener = null;
        stop();
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public long getLength() {
        return 0;
    }

    public synchronized long getTime() {
        return playing ? playedMs + SystemClock.elapsedRealtime() - runStartMs : playedMs;
    }

    public synchronized float getPosition() {
        return position;
    }

    public synchronized void setPosition(float position) {
        this.position = position;
    }

    private void post(int type) {
        final Event event = new Event(type, opened);
        mainHandler.post(() -> {
            final EventListener l = listener;
            if (l != null) {
                l.onEvent(event);
            }
        });
    }

    /** The video output: keeps its view and size; attach and detach tell the callbacks about the surfaces. */
    private static class VideoOutput implements IVLCVout {

        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private SurfaceView videoView;
        private int width;
        private int height;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            this.videoView = videoSurfaceView;
        }

        @Override
        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void attachViews() {
            for (Callback c : callbacks) {
                c.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            for (Callback c : callbacks) {
                c.onSurfacesDestroyed(this);
            }
            videoView = null;
        }
    }
}
