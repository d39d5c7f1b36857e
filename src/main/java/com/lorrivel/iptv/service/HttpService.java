/*
 * Runs blocking HTTP GETs on a shared cached thread pool and delivers asynchronous results on the
 * main looper. Every request goes through download, which opens the connection, rejects status
 * codes outside 2xx and copies the body into a stream; get then decodes that body as UTF-8.
 * fetchString and requestJson post either the result or the error to the main thread, while
 * getJsonSync blocks its caller for at most 30 seconds waiting on a worker.
 */
package com.lorrivel.iptv.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Plain HTTP GET on worker threads. Asynchronous results reach the callback on the main thread.
 */
public class HttpService {

    public interface Callback {
        void onStringResult(String content);

        void onJsonResult(JSONObject content);

        void onError(String message);
    }

    /**
     * Created lazily under the class lock, so every caller shares one pool and one handler.
     */
    private static HttpService instance;

    /**
     * A cached pool reuses an idle thread or starts a new one, so requests never wait in a queue
     * behind each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized HttpService getInstance(Context context) {
        if (instance == null) {
            instance = new HttpService();
        }
        return instance;
    }

    /**
     * Hands the body text to onStringResult; a failure reports the URL to onError.
     */
    public static void fetchString(Context context, final String url, final Callback callback) {
        final HttpService service = getInstance(context);
        service.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String content = get(url);
                    // Posting to the main handler lets the callback touch views.
                    service.mainHandler.post(new Runnable() {
                        public void run() { callback.onStringResult(content); }
                    });
                } catch (IOException e) {
                    service.mainHandler.post(new Runnable() {
                        public void run() { callback.onError(url); }
                    });
                }
            }
        });
    }

    public JSONObject getJsonSync(Context context, final String url, boolean cache, JSONObject params)
            throws InterruptedException, ExecutionException, TimeoutException {
        // The body is parsed on the worker. An IOException or JSONException arrives wrapped in
        // ExecutionException, and a slow answer throws TimeoutException after 30 s while the
        // worker task goes on running.
        return executor.submit(() -> new JSONObject(get(url))).get(30, TimeUnit.SECONDS);
    }

    public void requestJson(Context context, final String url, boolean cache, JSONObject params, final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject content = new JSONObject(get(url));
                    mainHandler.post(new Runnable() {
                        public void run() { callback.onJsonResult(content); }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        public void run() { callback.onError(String.valueOf(e.getMessage())); }
                    });
                }
            }
        });
    }

    static String get(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        download(url, out);
        // Decoding happens only after the whole body is in memory, so a multi-byte character split
        // across two reads stays whole.
        return out.toString("UTF-8");
    }

    /**
     * GETs the URL into out; an answer other than 2xx throws.
     */
    static void download(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Allows 15 s to connect and 30 s between reads. Overrunning either throws
            // SocketTimeoutException, which is an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Integer division groups codes by the hundred: 204 gives 2 and passes, while 404
            // gives 4 and throws.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // disconnect runs both on success and when an exception is thrown.
            connection.disconnect();
        }
    }
}
