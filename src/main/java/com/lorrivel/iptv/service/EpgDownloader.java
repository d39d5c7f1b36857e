/*
 * download runs one background thread that tries the urls in list order, always writing into the
 * same file, and stops at the first that saves without throwing. The outcome is posted to the main
 * looper so the callback may touch the UI.
 */
package com.lorrivel.iptv.service;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.koushikdutta.async.future.FutureCallback;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.ui.dialog.LoadingProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Downloads an EPG source: tries its mirror urls in order and saves the first answer into the
 * temp dir under the given file name. The callback runs once, on the main thread, with the file
 * or the last error.
 */
public class EpgDownloader {
    Activity activity;
    ArrayList<String> urls;
    FutureCallback<File> callback;

    public EpgDownloader(Activity activity, ArrayList<String> urls, FutureCallback<File> callback) {
        this.activity = activity;
        this.urls = urls;
        this.callback = callback;
    }

    public void download(final String fileName, final LoadingProgressDialog dialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(Utility.getTempDir(activity), fileName);
                // Starts as an error, so an empty url list reports a failure instead of a file.
                Exception error = new IOException("no url");
                for (String url : urls) {
                    try {
                        save(url, file);
                        // Clearing error marks success, and the break means no later url is tried.
                        error = null;
                        break;
                    } catch (Exception ex) {
                        error = ex;
                    }
                }
                // A final copy is needed because the posted Runnable can only capture effectively
                // final locals.
                final Exception result = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(result, result == null ? file : null);
                    }
                });
            }
        }).start();
    }

    static void save(String url, File file) throws IOException {
        // try-with-resources closes the stream even when the download throws, and each attempt
        // reopens the file, replacing whatever an earlier url wrote.
        try (OutputStream out = new FileOutputStream(file)) {
            HttpService.download(url, out);
        }
    }
}
