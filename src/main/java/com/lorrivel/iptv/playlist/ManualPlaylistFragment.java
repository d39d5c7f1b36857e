/*
 * Lets the user add or edit a playlist from a name and a URL, then downloads its text and imports
 * it. A save click validates the form and rewrites a full m3u panel URL to its m3u_plus form. The
 * rewritten URL goes back into the URL field and is fetched through HttpService, with this
 * fragment as the callback. onStringResult then asks XmlChannelParser for the channel list and
 * hands the text, the channels and the shared playlist object to
 * PlaylistRepository.importPlaylistAsync, whose reply lands in ManualLoadHandler. The callbacks
 * and the handler all report through the progress dialog that the save click creates.
 */
package com.lorrivel.iptv.playlist;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.helper.AnalyticsTracker;
import com.lorrivel.iptv.helper.EpgManager;
import com.lorrivel.iptv.helper.PlaylistRepository;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.jobs.AwsEpgLoaderJob;
import com.lorrivel.iptv.model.ZPlayList;
import com.lorrivel.iptv.service.HttpService;
import com.lorrivel.iptv.service.XmlChannelParser;
import com.lorrivel.iptv.ui.dialog.LoadingProgressDialog;
import com.norbsoft.typefacehelper.TypefaceHelper;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class ManualPlaylistFragment extends Fragment implements View.OnClickListener, HttpService.Callback {

    /**
     * The playlist being edited. onCreate replaces it with the one passed in the arguments, and
     * the import copies the name and url into it from the fields.
     */
    private ZPlayList playlist = new ZPlayList();

    private TextInputEditText nameField = null;
    private TextInputEditText urlField = null;

    /**
     * Created on each save click. The HTTP callbacks, the channel listener and the handler report
     * progress, errors and completion through it.
     */
    LoadingProgressDialog progressDialog = null;

    // ***************************************
    // 	VALIDATION
    // ***************************************
    private boolean validateForm () {

        // The add-limit check runs for a playlist not yet stored: no primary key, or the -1 key that
        // newInstanceWithUrl sets. Editing an existing one skips it.
        if (playlist == null || playlist.primaryKey == null || playlist.primaryKey == -1L) {
            boolean mayAdd = PlaylistRepository.canAddPlaylist(getActivity(), getFragmentManager());
            if (!mayAdd) {
                return false;
            }
        }

        // The checks run in order and stop at the first failure, each showing its own dialog: add
        // limit, empty name, empty URL, then URL format. Text that holds only spaces counts as
        // empty because it is trimmed first.
        if (nameField.getText().toString().trim().equalsIgnoreCase("")) {
            Utility.showErrorDialog(getActivity(), R.string.FORM_IS_NOT_COMPLETE_TITLE, R.string.FORM_IS_NOT_COMPLETE_SUBTITLE);
            return false;
        }

        if (urlField.getText().toString().trim().equalsIgnoreCase("")) {
            Utility.showErrorDialog(getActivity(), R.string.FORM_IS_NOT_COMPLETE_TITLE, R.string.FORM_IS_NOT_COMPLETE_SUBTITLE);
            return false;
        }

        // The trimmed URL must pass URLUtil.isValidUrl. That same trimmed value is what the save
        // click rewrites and fetches.
        if (!URLUtil.isValidUrl(urlField.getText().toString().trim())) {
            Utility.showErrorDialog(getActivity(), R.string.INVALID_URL_TITLE, R.string.INVALID_URL_MESSAGE);
            return false;
        }

        return true;
    }

    // ***************************************
    // 	Factory
    // ***************************************
    public static ManualPlaylistFragment newInstance(ZPlayList playlist) {
        // Passes the playlist to edit through the arguments under "ZPLAYLIST". onCreate reads it
        // back, and onCreateView fills both fields from it.
        ManualPlaylistFragment fragment = new ManualPlaylistFragment();

        Bundle args = new Bundle();
        args.putParcelable("ZPLAYLIST", playlist);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Prefills only the URL with an empty name. The -1 key marks a playlist not yet stored, so
     * validateForm runs the add-limit check.
     */
    public static ManualPlaylistFragment newInstanceWithUrl(String url) {
        ManualPlaylistFragment fragment = new ManualPlaylistFragment();
        Bundle args = new Bundle();
        ZPlayList playlist = new ZPlayList();
        playlist.primaryKey = -1L;
        playlist.url = url;
        playlist.name = "";

        args.putParcelable("ZPLAYLIST", playlist);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only a full panel URL is changed: it must contain "/get.php?", "username=" and "password=",
     * each past index 0, or the value comes back as is. Then every "&type=m3u&" becomes
     * "&type=m3u_plus&". Example: "<server>/get.php?username=u&password=p&type=m3u&output=ts"
     * becomes "...&type=m3u_plus&output=ts". A URL ending in "&type=m3u" has no trailing "&" and
     * stays unchanged.
     */
    private String toM3uPlusUrl(String val) {
        String completeStandardUrl = "/get.php?";
        String username = "username=";
        String password = "password=";
        int indexOfComplete = val.indexOf(completeStandardUrl);
        int indexOfUsername = val.indexOf(username);
        int indexOfPassword = val.indexOf(password);

        // Detect the incomplete URL and don't change it
        if (indexOfComplete <= 0 || indexOfUsername <= 0 || indexOfPassword <= 0 ) {
            return val;
        }

        // Sometimes the URL arrives with "&type=m3u&", these will be replaced with "&type=m3u_plus&"
        String search = "&type=m3u&";
        int indexOf = val.indexOf(search);
        if (indexOf > 0) {
            val = val.replace(search, "&type=m3u_plus&");
        }

        return val;
    }

    @Override
    public void onClick(View v) {
        try {
            // Any exception thrown in either branch is caught at the bottom and shown as a long
            // toast.
            switch (v.getId()) {

                // The clear button empties both fields but leaves the playlist object untouched.
                case R.id.button_azzera:

                    Utility.hideKeyboard(getActivity());
                    nameField.setText("");
                    urlField.setText("");

                    break;

                case R.id.button__playlist_save:

                    Utility.hideKeyboard(getActivity());

                    boolean go = validateForm();
                    if (!go) {
                        return;
                    }

                    if (Utility.isNetworkAvailable(getActivity())) {

                        // The dialog must exist before the fetch, because onStringResult, onError
                        // and the handler all write to it.
                        this.progressDialog = LoadingProgressDialog.create(getActivity());
                        this.progressDialog.showMessageResource(R.string.DOWNLOAD_PLAYLIST);

                        // Set the m3uplus url when possible
                        String replacedValue = toM3uPlusUrl(urlField.getText().toString().trim());
                        // Written back to the field because onStringResult reads the URL from the
                        // field, so the stored playlist gets the m3u_plus form.
                        urlField.setText(replacedValue);

                        // This fragment is the callback. Downloaded text comes back in
                        // onStringResult and a failure comes back in onError; onJsonResult is left
                        // empty.
                        HttpService.fetchString(getActivity(), replacedValue, this);

                    } else {
                        Utility.showErrorDialog(getActivity(), R.string.ALERT_CONNECTION_TITLE, R.string.ALERT_CONNECTION_MESSAGE);
                    }

                    break;
            }
        } catch (Exception e) {
            Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
        }
    }

    @Override
    public void onStringResult(String value) {

        try {
            // The handler receives the outcome of importPlaylistAsync. It holds the activity,
            // fragment manager, dialog and playlist only weakly.
            ManualLoadHandler h = new ManualLoadHandler(getActivity(), getFragmentManager(), progressDialog, playlist);

            XmlChannelParser.Listener listener = new XmlChannelParser.Listener() {
                @Override
                public void onChannels(final List<XmlChannelParser.Channel> channels) {
                    try {
                        // Name and URL are read from the fields when the channels arrive, not at
                        // click time.
                        playlist.name = nameField.getText().toString();
                        playlist.url = urlField.getText().toString();
                        // value, the downloaded playlist text, is passed along with the channel
                        // list and the MANUAL type.
                        PlaylistRepository.importPlaylistAsync(getActivity(), h, playlist, ZPlayList.PLAYLIST_TYPE.MANUAL, channels, value);

                    } catch (Exception e) {
                        progressDialog.showErrorResource(R.string.SOMETHING_WENT_WRONG);
                    }
                }

                @Override
                public void onError(String url) {
                    // When the channel list fails, no import starts and the dialog message is
                    // formatted with the failing URL.
                    progressDialog.setFormattedMessage(R.string.SOMETHING_WENT_WRONG, url);
                }
            };

            // The import starts only from the listener, so nothing is stored until the channel
            // list comes back.
            XmlChannelParser.getInstance(getActivity()).loadChannels(listener);

        } catch (Exception ex) {
            progressDialog.showErrorResource(R.string.SOMETHING_WENT_WRONG);
        }

    }

    @Override
    public void onJsonResult(JSONObject value) {
    }

    @Override
    public void onError(String url) {
        // When the download fails, the dialog shows the error text formatted with the failing URL,
        // and no import starts.
        progressDialog.setFormattedMessage(R.string.SOMETHING_WENT_WRONG, url);
    }

    // ***************************************
    // 	Handler that completes the playlist import
    // ***************************************

    private static class ManualLoadHandler  extends Handler {

        /**
         * With weak references, a queued message does not keep the activity, fragment manager,
         * dialog or playlist alive after the screen goes away.
         */
        private WeakReference<LoadingProgressDialog> dialogRef = null;
        private WeakReference<ZPlayList> playlistRef = null;
        private WeakReference<Activity> activityRef = null;
        private WeakReference<FragmentManager> fragmentManagerRef = null;

        public ManualLoadHandler (Activity activity, FragmentManager fm, LoadingProgressDialog dialog, ZPlayList playlist) {
            super();
            this.dialogRef = new WeakReference<LoadingProgressDialog>(dialog);
            this.playlistRef = new WeakReference<ZPlayList>(playlist);
            this.activityRef = new WeakReference<Activity>(activity);
            this.fragmentManagerRef = new WeakReference<FragmentManager>(fm);
        }

        @Override
        public void handleMessage(Message msg) {
            // A missing "SUCCESS" key reads as false, so any message without it is treated as a
            // failure.
            boolean success = msg.getData().getBoolean("SUCCESS", false);
            if (!success) {
                dialogRef.get().showErrorResource(R.string.SOMETHING_WENT_WRONG);
            } else {
                // Starts the EPG refresh for the imported playlist and logs the load before the
                // done state is shown. The address is logged without its query, which can hold the
                // account's username and password.
                EpgManager.refreshPlaylistEpg(activityRef.get(), playlistRef.get(), 12, AwsEpgLoaderJob.Params.MODE, -1, true);
                AnalyticsTracker.trackEvent(activityRef.get(), "LoadFile", "m3u", Uri.parse(playlistRef.get().url).buildUpon().clearQuery().build().toString());

                // The callback is registered before showDone so it is in place when the dialog
                // reports completion. It waits 1500 ms, dismisses the dialog and replaces the
                // screen with PlayListFragment, and any exception there is ignored.
                dialogRef.get().setCallback(new LoadingProgressDialog.DoneListener() {
                    @Override
                    public void onCompleted() {
                        try {
                            Thread.sleep(1500);
                            dialogRef.get().dismiss();
                            Utility.replaceFragmentByClass(fragmentManagerRef.get(), PlayListFragment.class, false, false);
                        } catch (Exception ex) {}
                    }
                });
                dialogRef.get().showDone();
            }
        }
    }

    // ***************************************
    // 	Fragment override
    // ***************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Replaces the default empty playlist. If the arguments hold no "ZPLAYLIST" entry,
            // getParcelable returns null, which validateForm and onCreateView both allow for.
            playlist = getArguments().getParcelable("ZPLAYLIST");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist_man_load, container, false);

        // Prendo i controlli
        nameField 		= view.findViewById(R.id.my_playlist_name);
        urlField 		= view.findViewById(R.id.my_playlist_url);

        view.findViewById(R.id.button__playlist_save).setOnClickListener(this);
        view.findViewById(R.id.button_azzera).setOnClickListener(this);
        
        // The back arrow hides the keyboard and pops the back stack without saving.
        view.findViewById(R.id.playlist_auto_prev).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Utility.hideKeyboard(getActivity());
                    Utility.popBackStack(getActivity().getSupportFragmentManager());
                } catch (Exception e) {
                    Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
                }
            }
        });

        // Touching the background hides the keyboard. Returning false leaves the touch unconsumed,
        // so other handling still runs.
        view.setOnTouchListener(new View.OnTouchListener() {         
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	Utility.hideKeyboard(getActivity());
                return false;
            }
        });

        // Prefills both fields from the argument playlist, so an edit starts from its stored name
        // and URL.
        if (playlist != null) {
            nameField.setText(playlist.name);
            urlField.setText(playlist.url);
        }

        
        TypefaceHelper.typeface(view);

        AnalyticsTracker.trackScreenView(getActivity(), "SETTINGS Manual");
        return view;
    }


}
