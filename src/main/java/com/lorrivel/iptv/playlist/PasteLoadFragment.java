/*
 * Lets the user create a playlist by pasting m3u text and giving it a name. A save click first
 * parses the pasted text with M3uParser and validates the form against the parse result. It then
 * opens a progress dialog and asks XmlChannelParser for the channel list. The listener imports
 * through PlaylistRepository.importPlaylistAsync with the COPYPASTE type, using the parsed content
 * both as the stored pasted text and as the import source. PasteLoadHandler receives the import
 * result, starts the EPG refresh and, once the dialog shows done, returns to PlayListFragment.
 */
package com.lorrivel.iptv.playlist;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.helper.AnalyticsTracker;
import com.lorrivel.iptv.helper.EpgManager;
import com.lorrivel.iptv.helper.PlaylistRepository;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.jobs.AwsEpgLoaderJob;
import com.lorrivel.iptv.model.ZPlayList;
import com.lorrivel.iptv.parser.format.M3uParser;
import com.lorrivel.iptv.purchase.PurchaseManager;
import com.lorrivel.iptv.service.XmlChannelParser;
import com.lorrivel.iptv.ui.dialog.LoadingProgressDialog;
import com.norbsoft.typefacehelper.TypefaceHelper;

import java.lang.ref.WeakReference;
import java.util.List;

public class PasteLoadFragment extends Fragment implements View.OnClickListener {

    /**
     * Filled from the arguments in onCreate. At import time its name and pastedM3u8 are set from
     * the form and the parse result.
     */
    ZPlayList playlist = new ZPlayList();

    private EditText nameField = null;
    private EditText pasteField = null;

    /**
     * Created on each save click. The channel listener, the handler and the catch in onClick
     * report through it.
     */
    LoadingProgressDialog progressDialog = null;


    // ***************************************
    // 	VALIDATION
    // ***************************************

    private boolean validateForm(M3uParser.ParsedPlaylist parsedPlaylist) {

        // Without the copy-paste purchase, text with more than 7 URLs is refused with a buy
        // dialog: 7 URLs pass, 8 do not. This runs before the add-limit check, so a large unpaid
        // paste always shows the buy dialog first.
        boolean purchasedCopyPaste = PurchaseManager.getInstance(getActivity()).isCopyPastePurchased(getActivity());
        if (!purchasedCopyPaste && parsedPlaylist.urlCount > 7) {
            Utility.showBuyDialog(getActivity(), getFragmentManager(), R.string.FORM_IS_NOT_COMPLETE_TITLE, R.string.notPurchasedCopyAndPaste);
            return false;
        }

        // The add-limit check runs on every save here, also when the screen was opened with an
        // existing playlist.
        boolean mayAdd = PlaylistRepository.canAddPlaylist(getActivity(), getFragmentManager());
        if (!mayAdd) {
            return false;
        }

        // Name and pasted text must both be non-blank after trimming. Each failure shows the
        // incomplete-form dialog.
        if (nameField.getText().toString().trim().equalsIgnoreCase("")) {
            Utility.showErrorDialog(getActivity(), R.string.FORM_IS_NOT_COMPLETE_TITLE, R.string.FORM_IS_NOT_COMPLETE_SUBTITLE);
            return false;
        }

        if (pasteField.getText().toString().trim().equalsIgnoreCase("")) {
            Utility.showErrorDialog(getActivity(), R.string.FORM_IS_NOT_COMPLETE_TITLE, R.string.FORM_IS_NOT_COMPLETE_SUBTITLE);
            return false;
        }

        return true;
    }

    // ***************************************
    // 	Factory
    // ***************************************

    public static PasteLoadFragment newInstance(ZPlayList playlist) {
        // Passes the playlist through the arguments under "ZPLAYLIST". onCreate reads it back, and
        // onCreateView prefills the name and pasted text.
        PasteLoadFragment fragment = new PasteLoadFragment();

        Bundle args = new Bundle();
        args.putParcelable("ZPLAYLIST", playlist);
        fragment.setArguments(args);

        return fragment;
    }

    // ***************************************
    // 	Button actions
    // ***************************************
    @Override
    public void onClick(View v) {

        try {

            switch (v.getId()) {

                // The clear button empties both fields but leaves the playlist object untouched.
                case R.id.button_azzera:
                    Utility.hideKeyboard(getActivity());
                    nameField.setText("");
                    pasteField.setText("");
                    break;

                case R.id.button__playlist_save:

                    // Unlike the clear button, this hides the keyboard through the clicked view.
                    Utility.hideKeyboardForView(getActivity(), v);

                    // The text is parsed before validation because the URL count drives the
                    // purchase check. Parsing therefore runs on every save, even when a later
                    // check fails.
                    final M3uParser.ParsedPlaylist parsed = M3uParser.parse(pasteField.getText().toString());
                    boolean go 							= validateForm(parsed);

                    if (!go)
                        return;

                    if (!Utility.isNetworkAvailable(getActivity())) {
                        Utility.showErrorDialog(getActivity(), R.string.ALERT_CONNECTION_TITLE, R.string.ALERT_CONNECTION_MESSAGE);
                        return;
                    }

                    // Once this dialog exists, a failure in this method is shown in it rather than
                    // as a toast.
                    this.progressDialog = LoadingProgressDialog.create(getActivity());
                    this.progressDialog.showMessageResource(R.string.PARSING_PLAYLIST);

                    // Made before the channel load so the listener can pass it to
                    // importPlaylistAsync. It holds the activity, fragment manager, dialog and
                    // playlist only weakly.
                    final PasteLoadHandler h = new PasteLoadHandler(getActivity(), getFragmentManager(), progressDialog, playlist);

                    XmlChannelParser.Listener listener = new XmlChannelParser.Listener() {
                        @Override
                        public void onChannels(final List<XmlChannelParser.Channel> channels) {
                            try {
                                playlist.name = nameField.getText().toString();
                                // parsed.content, as returned by M3uParser, is both stored as
                                // pastedM3u8 and passed as the import source.
                                playlist.pastedM3u8 = parsed.content;
                                PlaylistRepository.importPlaylistAsync(getActivity(), h, playlist, ZPlayList.PLAYLIST_TYPE.COPYPASTE, channels, parsed.content);

                            } catch (Exception e) {
                                progressDialog.showErrorResource(R.string.SOMETHING_WENT_WRONG);
                            }
                        }

                        @Override
                        public void onError(String url) {
                            // A channel-list error does not stop the import; it carries on with a
                            // null channel list.
                            onChannels(null);
                        }
                    };

                    // The import starts only from the listener, so nothing is stored until the
                    // channel list or its error comes back.
                    XmlChannelParser.getInstance(getActivity()).loadChannels(listener);

                    break;
            }
        } catch (Exception ex) {
            // A failure before the dialog exists is shown as a toast.
            if (this.progressDialog != null) {
                this.progressDialog.showErrorResource(R.string.SOMETHING_WENT_WRONG);
            } else {
                Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
            }
        }
    }

    // ***************************************
    // 	Handler that completes the playlist import
    // ***************************************

    private static class PasteLoadHandler  extends Handler {

        /**
         * With weak references, a queued message does not keep the activity, fragment manager,
         * dialog or playlist alive after the screen goes away.
         */
        private WeakReference<LoadingProgressDialog> dialogRef = null;
        private WeakReference<ZPlayList> playlistRef = null;
        private WeakReference<Activity> activityRef = null;
        private WeakReference<FragmentManager> fragmentManagerRef = null;

        public PasteLoadHandler (Activity activity, FragmentManager fm, LoadingProgressDialog dialog, ZPlayList playlist) {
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
                EpgManager.refreshPlaylistEpg(activityRef.get(), playlistRef.get(), 12, AwsEpgLoaderJob.Params.MODE, -1, true);
                // Logs the playlist's url field exactly as it is stored.
                AnalyticsTracker.trackEvent(activityRef.get(), "LoadFile", "m3u", playlistRef.get().url);

                // The callback is registered before showDone so it is in place when the dialog
                // reports completion. It waits 1000 ms, dismisses the dialog and replaces the
                // screen with PlayListFragment, and any exception there is ignored.
                dialogRef.get().setCallback(new LoadingProgressDialog.DoneListener() {
                    @Override
                    public void onCompleted() {
                        try {
                            Thread.sleep(1000);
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
            // Replaces the default empty playlist. A null result is allowed for by the prefill
            // check in onCreateView.
            playlist = getArguments().getParcelable("ZPLAYLIST");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist_paste_load, container, false);

        //Controlli

        View mAutoPrevView = (View) view.findViewById(R.id.playlist_auto_prev);

        nameField 		= (EditText) view.findViewById(R.id.my_playlist_name);
        pasteField 		= (EditText) view.findViewById(R.id.my_playlist_paste);

        // Listeners

        view.findViewById(R.id.button__playlist_save).setOnClickListener(this);
        view.findViewById(R.id.button_azzera).setOnClickListener(this);

        mAutoPrevView.setOnClickListener(new View.OnClickListener() {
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

        // Hides the keyboard when the paste field loses focus.
        pasteField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Utility.hideKeyboard(getActivity());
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

        // Prefills the name and the previously pasted text, so an edit starts from the stored
        // content.
        if (playlist != null) {
            nameField.setText(playlist.name);
            pasteField.setText(playlist.pastedM3u8);
        }

        TypefaceHelper.typeface(view);

        AnalyticsTracker.trackScreenView(getActivity(), "SETTINGS Paste text");

        return view;
    }



}
