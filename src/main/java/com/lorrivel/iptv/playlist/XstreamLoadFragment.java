/*
 * Lets the user add a playlist from a name, server URL, username and password. A save click
 * validates all four fields and builds the playlist URL from the R.string.xstream_url pattern with
 * the encoded credentials. It then hands the playlist to PlaylistLoader with this fragment as its
 * LoadListener. onSuccess moves to PlayListFragment, and onError reports in the progress dialog
 * created on that save.
 */
package com.lorrivel.iptv.playlist;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.EditText;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.g.LoadListener;
import com.lorrivel.iptv.g.PlaylistLoader;
import com.lorrivel.iptv.helper.AnalyticsTracker;
import com.lorrivel.iptv.helper.PlaylistRepository;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.model.ZPlayList;
import com.lorrivel.iptv.ui.dialog.LoadingProgressDialog;
import com.norbsoft.typefacehelper.TypefaceHelper;

import java.net.URLEncoder;

public class XstreamLoadFragment extends Fragment implements View.OnClickListener, LoadListener {
    /**
     * Filled from the arguments in onCreate. Each save overwrites its name, credentials, serverUrl
     * and url from the form.
     */
    private ZPlayList playlist = new ZPlayList();

    private EditText nameField = null;
    private EditText urlField = null;
    private EditText usernameField = null;
    private EditText passwordField = null;

    /**
     * Created on each save click and read by onError.
     */
    LoadingProgressDialog progressDialog = null;

    // ***************************************
    // 	VALIDATION
    // ***************************************
    private boolean validateForm () {

        // The checks run in order and stop at the first failure: add limit (on every save, even
        // for an existing playlist), name, server URL, URL format, username and password. Fields
        // are trimmed only for the blank tests.
        boolean mayAdd = PlaylistRepository.canAddPlaylist(getActivity(), getFragmentManager());
        if (!mayAdd) {
            return false;
        }

        if (nameField.getText().toString().trim().equalsIgnoreCase("")) {
            Utility.showErrorDialog(getActivity(), R.string.FORM_IS_NOT_COMPLETE_TITLE, R.string.FORM_IS_NOT_COMPLETE_SUBTITLE);
            return false;
        }

        if (urlField.getText().toString().trim().equalsIgnoreCase("")) {
            Utility.showErrorDialog(getActivity(), R.string.FORM_IS_NOT_COMPLETE_TITLE, R.string.FORM_IS_NOT_COMPLETE_SUBTITLE);
            return false;
        }

        // The trimmed server URL must pass URLUtil.isValidUrl, and the same trimmed value goes
        // into the built playlist URL.
        if (!URLUtil.isValidUrl(urlField.getText().toString().trim())) {
            Utility.showErrorDialog(getActivity(), R.string.INVALID_URL_TITLE, R.string.INVALID_URL_MESSAGE);
            return false;
        }

        if (usernameField.getText().toString().trim().equalsIgnoreCase("")) {
            Utility.showErrorDialog(getActivity(), R.string.FORM_IS_NOT_COMPLETE_TITLE, R.string.FORM_IS_NOT_COMPLETE_SUBTITLE);
            return false;
        }

        if (passwordField.getText().toString().trim().equalsIgnoreCase("")) {
            Utility.showErrorDialog(getActivity(), R.string.FORM_IS_NOT_COMPLETE_TITLE, R.string.FORM_IS_NOT_COMPLETE_SUBTITLE);
            return false;
        }

        return true;
    }

    @Override
    public void onSuccess() {
        try {
            // LoadListener callback from the loader started on save. Any exception from the
            // fragment swap is ignored.
            Utility.replaceFragmentByClass(getFragmentManager(), PlayListFragment.class, false, false);
        } catch (Exception ex) { }
    }

    @Override
    public void onError(String value) {
        // Reports through the dialog created on the save that started the load.
        progressDialog.showErrorResource(R.string.SOMETHING_WENT_WRONG);
    }

    // ***************************************
    // 	Factory
    // ***************************************
    public static XstreamLoadFragment newInstance(ZPlayList playlist) {
        // Passes the playlist through the arguments under "ZPLAYLIST". onCreate reads it back, and
        // onCreateView prefills all four fields.
        XstreamLoadFragment fragment = new XstreamLoadFragment();

        Bundle args = new Bundle();
        args.putParcelable("ZPLAYLIST", playlist);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                // The clear button empties all four fields but leaves the playlist object
                // untouched.
                case R.id.button_azzera:

                    Utility.hideKeyboard(getActivity());
                    nameField.setText("");
                    urlField.setText("");
                    usernameField.setText("");
                    passwordField.setText("");
                    break;

                case R.id.button__playlist_save:

                    Utility.hideKeyboard(getActivity());

                    if (!validateForm())
                        return;

                    if (Utility.isNetworkAvailable(getActivity())) {
                        // A new dialog is made for each save and given to the loader, which
                        // reports progress through it.
                        progressDialog = new LoadingProgressDialog(getActivity());
                        Resources resources = getResources();

                        // Prepare the playlist for the checking procedure
                        playlist.name = nameField.getText().toString();
                        // Name, username and password are stored as typed, with no trimming.
                        playlist.username = usernameField.getText().toString();
                        playlist.password = passwordField.getText().toString();
                        playlist.serverUrl = urlField.getText().toString();
                        // R.string.xstream_url takes the trimmed server URL, the URL-encoded username
                        // and password in that order. The result becomes playlist.url, while
                        // serverUrl keeps the server address as typed.
                        playlist.url = String.format(resources.getString(R.string.xstream_url), urlField.getText().toString().trim(), URLEncoder.encode(playlist.username, "UTF-8"), URLEncoder.encode(playlist.password, "UTF-8"));

                        // The loader gets the XSTREAM type and this fragment, so its outcome
                        // arrives in onSuccess or onError.
                        PlaylistLoader downloader = new PlaylistLoader(getActivity(), progressDialog, playlist, ZPlayList.PLAYLIST_TYPE.XSTREAM);
                        downloader.start(this);

                    } else
                        Utility.showErrorDialog(getActivity(), R.string.ALERT_CONNECTION_TITLE, R.string.ALERT_CONNECTION_MESSAGE);

                    break;
            }
        } catch (Exception ex) {
            Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
        }
    }

    // ***************************************
    // 	Fragment override
    // ***************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Replaces the default empty playlist. A null result is allowed for by the prefill
            // check in onCreateView.
            playlist = getArguments().getParcelable("ZPLAYLIST");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist_xstream_load, container, false);

        // Prendo i controlli
        nameField = (EditText) view.findViewById(R.id.my_playlist_name);
        urlField = (EditText) view.findViewById(R.id.my_playlist_url);
        usernameField = (EditText) view.findViewById(R.id.my_playlist_username);
        passwordField = (EditText) view.findViewById(R.id.my_playlist_password);

        // Listeners
        view.findViewById(R.id.button__playlist_save).setOnClickListener(this);
        view.findViewById(R.id.button_azzera).setOnClickListener(this);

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

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(getActivity());
                return false;
            }
        });

        // The URL field shows serverUrl, not the built url, so a stored playlist reopens with its
        // address as typed and the credentials apart.
        if (playlist != null) {
            nameField.setText(playlist.name);
            urlField.setText(playlist.serverUrl);
            usernameField.setText(playlist.username);
            passwordField.setText(playlist.password);
        }

        TypefaceHelper.typeface(view);

        AnalyticsTracker.trackScreenView(getActivity(), "XTREAM-CODES");
        return view;
    }
}
