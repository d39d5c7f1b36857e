/*
 * Loads a playlist in stages. It fetches the text at the playlist URL, loads the channel list from
 * XmlChannelParser, then passes both to PlaylistRepository for an asynchronous import whose result
 * reaches PlaylistHandler as a Message. Each stage calls the next from its callback and updates
 * the shared progress dialog. Failures show an error on the dialog and call listener.onError. On
 * success the dialog is marked done, and after its done state completes it is dismissed and
 * listener.onSuccess runs. start must be called first so that the listener is set.
 */
package com.lorrivel.iptv.g;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.helper.AnalyticsTracker;
import com.lorrivel.iptv.helper.PlaylistRepository;
import com.lorrivel.iptv.model.ZPlayList;
import com.lorrivel.iptv.service.HttpService;
import com.lorrivel.iptv.service.XmlChannelParser;
import com.lorrivel.iptv.ui.dialog.LoadingProgressDialog;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class PlaylistLoader {
    Activity activity;
    LoadingProgressDialog dialog;
    ZPlayList playlist;
    ZPlayList.PLAYLIST_TYPE type;
    LoadListener listener;

    public PlaylistLoader(Activity activity, LoadingProgressDialog dialog, ZPlayList playlist, ZPlayList.PLAYLIST_TYPE type) {
        this.activity = activity;
        this.playlist = playlist;
        this.type = type;
        // A null dialog is replaced with a new one bound to the activity.
        this.dialog = (dialog != null ? dialog : new LoadingProgressDialog(activity));
    }

    private void downloadPlaylist() {
        try {
            dialog.showMessageResource(R.string.LOADING);

            // A playlist is expected as text, so only onStringResult continues the flow and a JSON
            // result is ignored.
            class PlaylistCallback implements HttpService.Callback {
                @Override
                public void onStringResult(String content) {
                    fetchPlaylistItems(content);
                }

                @Override
                public void onJsonResult(JSONObject content) {

                }

                @Override
                public void onError(String message) {
                    reportError(message);
                }
            }
            // Fetches playlist.url as a string, and the content continues to fetchPlaylistItems.
            HttpService.fetchString(this.activity, playlist.url, new PlaylistCallback());
        } catch (Exception ex) {
            dialog.showErrorResource(R.string.SOMETHING_WENT_WRONG);
            reportError("");
        }
    }


    /**
     * Receives the import outcome as a Message. The activity, dialog and playlist are held through
     * weak references, so this handler does not keep them reachable while the import runs.
     */
    private static class PlaylistHandler extends Handler {
        private WeakReference<LoadingProgressDialog> dialogRef = null;
        private WeakReference<ZPlayList> playlistRef = null;
        private WeakReference<Activity> activityRef = null;
        // Held strongly: callers pass a listener that nothing else keeps.
        private LoadListener listener = null;

        public PlaylistHandler(LoadListener listener, Activity activity, LoadingProgressDialog dialog, ZPlayList playlist) {
            this.playlistRef = new WeakReference<ZPlayList>(playlist);
            this.dialogRef = new WeakReference<LoadingProgressDialog>(dialog);
            this.activityRef = new WeakReference<Activity>(activity);
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message message) {
            // A message without the SUCCESS flag counts as a failure.
            boolean success = message.getData().getBoolean("SUCCESS", false);

            if (!success) {
                dialogRef.get().showErrorResource(R.string.SOMETHING_WENT_WRONG);
                listener.onError("");
            } else {
                // logged without its query, which holds an Xtream Codes username and password
                AnalyticsTracker.trackEvent(activityRef.get(), "LoadFile", "m3u", Uri.parse(playlistRef.get().url).buildUpon().clearQuery().build().toString());
                // The listener is notified only once the dialog's done state completes, after a
                // one-second pause and dismissal, so the done state stays visible first.
                dialogRef.get().setCallback(new LoadingProgressDialog.DoneListener() {
                    @Override
                    public void onCompleted() {
                        try {
                            Thread.sleep(1000);
                            dialogRef.get().dismiss();
                            listener.onSuccess();
                        } catch (Exception ex) {
                        }
                    }
                });
                dialogRef.get().showDone();
            }
        }
    }

    private void fetchPlaylistItems(final String content) {

        final XmlChannelParser.Listener listener = new XmlChannelParser.Listener() {
            @Override
            public void onChannels(List<XmlChannelParser.Channel> channels) {
                try {
                    parsePlaylist(content, channels);
                } catch (Exception ex) {
                    dialog.showError("Si e' verificato un errore");
                    reportError((ex.getMessage() != null ? ex.getMessage() : ""));
                }
            }
            @Override
            public void onError(String message) {
                // A channel-load failure is not fatal: the playlist import still runs, with a null
                // channel list.
                onChannels(null);
            }
        };
        try {
            XmlChannelParser.getInstance(this.activity).loadChannels(listener);
        } catch (Exception ex) {
            dialog.showError("Si e' verificato un errore");
            reportError("");
        }
    }


    private void parsePlaylist(final String content, List<XmlChannelParser.Channel> channels) {
        try {
            // The handler captures the listener at this point, so start must already have set it.
            final PlaylistHandler handler = new PlaylistHandler(this.listener, activity, dialog, playlist);
            dialog.setMessageResource(R.string.PARSING_PLAYLIST);
            // The handler reads the outcome from the message's SUCCESS boolean.
            PlaylistRepository.importPlaylistAsync(this.activity, handler, playlist, type, channels, content);
        } catch (Exception ex) {
            dialog.showError("Si e' verificato un errore");
            reportError("");
        }
    }

    private void reportError(final String errorMessage) {
        listener.onError(errorMessage);
    }

    public void start(LoadListener listener) {
        this.listener = listener;
        downloadPlaylist();
    }
}
