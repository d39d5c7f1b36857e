// Stand-in for LibVLC's MediaPlayer: it decodes nothing. play() opens the media's address on a thread
// (an HTTP(S) GET, or a file for file:// or a plain path) and reads a first chunk, then reports
// PausableChanged and Playing, or EncounteredError when it cannot be read (no 2xx answer, an I/O
// error, another scheme). Once playing, it reports the layout of the picture it shows, a blank 16:9
// picture of 1280x720 with square pixels, to the video output's callbacks (onNewLayout). The length
// is the HTTP answer's X-Content-Duration (seconds), else 0 (unknown, as for a live stream); with a
// length, setPosition moves the time and the position is time / length. pause, stop, volume and
// time answer from that state. Events and layouts reach the main thread.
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
    private static final int PICTURE_WIDTH = 1280;
    private static final int PICTURE_HEIGHT = 720;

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
    private long length = 0;     // ms, 0 when unknown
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
        length = 0;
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
        long readLength;
        try {
            readLength = readFirstChunk(uri);
        } catch (IOException | NumberFormatException e) {
            readLength = -1;
        }
        synchronized (this) {
            if (id != openId) {
                return;
            }
            if (readLength < 0) {
                started = false;
                post(Event.EncounteredError);
                return;
            }
            opened = true;
            length = readLength;
            startRun();
            post(Event.PausableChanged);
            post(Event.Playing);
            mainHandler.post(() -> vout.newLayout(PICTURE_WIDTH, PICTURE_HEIGHT));
        }
    }

    /** The length in ms (0 when unknown), or -1 when the media cannot be read. */
    private static long readFirstChunk(Uri uri) throws IOException {
        final String scheme = uri.getScheme();
        HttpURLConnection connection = null;
        final InputStream in;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                return -1;
            }
            in = connection.getInputStream();
        } else if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            in = new FileInputStream(uri.getPath());
        } else {
            return -1;
        }
        try {
            final String duration = connection == null ? null : connection.getHeaderField("X-Content-Duration");
            if (in.read(new byte[CHUNK]) == -1) {
                return -1;
            }
            return duration == null ? 0 : (long) (Double.parseDouble(duration) * 1000);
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

    public synchronized long getLength() {
        return length;
    }

    public synchronized long getTime() {
        return playing ? playedMs + SystemClock.elapsedRealtime() - runStartMs : playedMs;
    }

    public synchronized float getPosition() {
        return length > 0 ? (float) getTime() / length : position;
    }

    public synchronized void setPosition(float position) {
        this.position = position;
        if (length > 0) {
            playedMs = (long) (position * length);
            runStartMs = SystemClock.elapsedRealtime();
        }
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

        /** Tells the callbacks the layout of a picture of that size, all of it visible, square pixels. */
        void newLayout(int pictureWidth, int pictureHeight) {
            for (Callback c : callbacks) {
                c.onNewLayout(this, pictureWidth, pictureHeight, pictureWidth, pictureHeight, 1, 1);
            }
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
