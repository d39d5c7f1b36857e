/*
 * Lets the user name a playlist and pick a country, then downloads that country's playlist, parses
 * its channels, imports it and returns to the playlist list. onCreateView builds a spinner whose
 * first row is a prompt, so spinner positions run one ahead of country indices. A save click
 * checks the choice and the form, shows the shared progress dialog, formats the download URL and
 * starts the fetch. onStringResult then parses channels, fills the playlist fields and hands
 * everything to the repository's asynchronous import, whose reply message reaches ResultHandler.
 * The dialog field is created in onCreateView, and the click handler and every callback use it.
 */
package com.lorrivel.iptv.playlist;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.countries.CountryCodes;
import com.lorrivel.iptv.helper.AnalyticsTracker;
import com.lorrivel.iptv.helper.PlaylistRepository;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.model.ZPlayList;
import com.lorrivel.iptv.service.HttpService;
import com.lorrivel.iptv.service.XmlChannelParser;
import com.lorrivel.iptv.ui.dialog.LoadingProgressDialog;
import com.norbsoft.typefacehelper.TypefaceHelper;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class AutoLoadFragment extends Fragment implements View.OnClickListener, HttpService.Callback {

	/**
	 * Replaced in onCreate by the playlist passed through newInstance when arguments exist; the
	 * import fills its name, url and countryCode before saving it.
	 */
	private ZPlayList playlist = new ZPlayList();
	private EditText nameEdit = null;
	private Spinner countrySpinner = null;
	/**
	 * Set in onClick just before the fetch starts and read back in onStringResult, so the stored
	 * url is the one that was fetched.
	 */
	private String downloadUrl = "";

	/**
	 * Packs the playlist under "ZPLAYLIST" for onCreate to restore; the playlist list uses this to
	 * edit an existing automatic playlist.
	 */
	public static AutoLoadFragment newInstance(ZPlayList playlist) {
	    AutoLoadFragment fragment = new AutoLoadFragment();
	    Bundle args = new Bundle();
	    args.putParcelable("ZPLAYLIST", playlist);
	    fragment.setArguments(args);
	    return fragment;
	}

	/**
	 * Skips the prompt row at spinner position 0 to get a country index; for example, position 3
	 * looks up index 2.
	 */
	private String countryCodeAt(int position) {
		return CountryCodes.getCode(getResources(), position - 1);
	}

	/**
	 * Returns false when the repository refuses another playlist or the name is blank after
	 * trimming; only the blank case shows the incomplete-form dialog here.
	 */
	private boolean validateForm() {
		if(!PlaylistRepository.canAddPlaylist(getActivity(), getFragmentManager())) {
			return false;
		}
		if (nameEdit.getText().toString().trim().equalsIgnoreCase("")) {
			Utility.showErrorDialog(getActivity(), R.string.FORM_IS_NOT_COMPLETE_TITLE, R.string.FORM_IS_NOT_COMPLETE_SUBTITLE);
			return false;
		}
		return true;
	}

	/**
	 * Reads the spinner each time it is called; onStringResult calls it when channels arrive, not
	 * when the download started.
	 */
	private String selectedCountryCode() {
		int countryPos =  countrySpinner.getSelectedItemPosition();
	    return countryCodeAt(countryPos);
	}

	/**
	 * Shared by onClick, the HTTP callbacks and ResultHandler, which show progress, errors and
	 * completion on it.
	 */
	LoadingProgressDialog dialog = null;

   	@Override
    public void onStringResult(String data) {
		try {
			// Built before parsing so the parser listener can hand it to the import, which reports
			// its outcome through this handler's messages.
			final ResultHandler handler = new ResultHandler(getActivity(), getFragmentManager(), dialog, playlist);
			// The downloaded text stays in data and is passed to the import together with the
			// channel list the parser delivers.
			XmlChannelParser.getInstance(getActivity()).loadChannels(new XmlChannelParser.Listener() {
					@Override
					public void onChannels(List<XmlChannelParser.Channel> channels)
					{
						try {
							dialog.setMessageResource(R.string.PARSING_PLAYLIST);
							playlist.name = nameEdit.getText().toString();
							playlist.url = downloadUrl;
							playlist.countryCode = selectedCountryCode();
							PlaylistRepository.importPlaylistAsync(getActivity(), handler, playlist, ZPlayList.PLAYLIST_TYPE.AUTO, channels, data);
						} catch (Exception e) {
							dialog.showErrorResource(R.string.SOMETHING_WENT_WRONG);
						}
					}

					@Override
					public void onError(String message)
					{
						// A parser error still runs the import, with a null channel list and the
						// downloaded text.
						onChannels(null);
					}
				}
			); 
		} catch (Exception e) {
			dialog.showErrorResource(R.string.SOMETHING_WENT_WRONG);
		}
	}

    /**
     * Only fetchString is called here, so JSON results never carry anything this fragment needs.
     */
    @Override
    public void onJsonResult(JSONObject data) {
    }		

   	@Override
    public void onError(String error) {
		// A failed download ends on the generic error message in the progress dialog.
		dialog.showErrorResource(R.string.SOMETHING_WENT_WRONG);
	}

	/**
	 * Receives the import reply; weak references keep the handler from holding the dialog,
	 * playlist, activity or fragment manager reachable on its own while messages wait.
	 */
	private static class ResultHandler extends Handler
	{
		private WeakReference<LoadingProgressDialog> dialogRef = null;
		private WeakReference<ZPlayList> playlistRef = null;
		private WeakReference<Activity> activityRef = null;
		private WeakReference<FragmentManager> fragmentManagerRef = null;
		
		public ResultHandler(Activity activity, FragmentManager fragmentManager, LoadingProgressDialog dialog, ZPlayList playlist) {
			super();
			dialogRef = new WeakReference<LoadingProgressDialog>(dialog);
			playlistRef = new WeakReference<ZPlayList>(playlist);
			activityRef = new WeakReference<Activity>(activity);
			fragmentManagerRef = new WeakReference<FragmentManager>(fragmentManager);
		}

		@Override
		public void handleMessage(Message msg) {
		    Bundle reply = msg.getData();
		    // A reply with no "SUCCESS" flag counts as a failure.
		    if (!reply.getBoolean("SUCCESS", false)) {
				dialogRef.get().showErrorResource(R.string.SOMETHING_WENT_WRONG);
			} else {
		    	AnalyticsTracker.trackEvent(activityRef.get(), "LoadFile", "m3u", playlistRef.get().url);
		    	// Registered before showDone so the listener is set when the dialog reports
		    	// completion; it then waits one second, dismisses the dialog and switches to
		    	// PlayListFragment, swallowing any exception.
		    	dialogRef.get().setCallback(new LoadingProgressDialog.DoneListener() {
						@Override
						public void onCompleted() {
							try {
								Thread.sleep(1000);
								dialogRef.get().dismiss();
								Utility.replaceFragmentByClass(fragmentManagerRef.get(), PlayListFragment.class, false, false);
							} catch (Exception error) {}
						}
		    		}
		    	);
		    	dialogRef.get().showDone();
			}
		}		
	}

 
	@Override
	public void onClick(View view) {
		try {
			switch(view.getId()) {
				case R.id.button__playlist_save:
		        	// Hide keyboard
		        	Utility.hideKeyboard(getActivity());

					// Position 0 is the prompt row, so nothing happens until a real country is
					// chosen, and no message is shown then.
					int countryPos =  countrySpinner.getSelectedItemPosition();
					if (countryPos > 0) {
						if (!validateForm()) {
							return;
						}
						if (Utility.isNetworkAvailable(getActivity())) {
							dialog.showMessageResource(R.string.DOWNLOAD_PLAYLIST);
							// The country code fills the placeholder in the m38_country_url
							// resource; the same string is kept in downloadUrl for the import.
							downloadUrl = String.format(getResources().getString(R.string.m38_country_url), countryCodeAt(countryPos));
							// The result returns through this fragment's onStringResult or
							// onError.
							HttpService.fetchString(getActivity(), downloadUrl, this);
						} else {
							Utility.showErrorDialog(getActivity(), R.string.ALERT_CONNECTION_TITLE, R.string.ALERT_CONNECTION_MESSAGE);
						}
					}

					break;
				case R.id.button_azzera:
					nameEdit.setText("");
					// Reset returns the spinner to the prompt row.
					countrySpinner.setSelection(0);
					break;
				default:
					break;
			}
        } catch (Exception e) {
			// Any exception on the save path, such as from formatting or the network check, ends
			// on the dialog's error message.
			dialog.showErrorResource(R.string.SOMETHING_WENT_WRONG);
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// getParcelable gives null when the key is absent, which onCreateView checks before
			// prefilling.
			playlist = getArguments().getParcelable("ZPLAYLIST");
		}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlist_auto_load, container, false);

		countrySpinner = (Spinner)rootView.findViewById(R.id.country_spinner);

		// Subclassed only to restyle rows: the prompt row is white and every row gets the app
		// typeface.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.country_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				 View v = super.getView(position, convertView, parent);
				 // The prompt row is drawn white.
				 if (position == 0) {
					 TextView tv = (TextView)v.findViewById(R.id.countryItemText);
					 tv.setTextColor(Color.WHITE);
				 }
				 TypefaceHelper.typeface(v);
				 return v;
			} 
		};
        // The prompt goes first, which is why countryCodeAt subtracts one.
        adapter.add(getResources().getString(R.string.SELECT_CHANNELS_COUNTRY));
        adapter.addAll(getActivity().getResources().getStringArray(R.array.countriesLabel));
		countrySpinner.setAdapter(adapter);
        // Keeps the closed spinner's shown text white and left-aligned after each selection.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				TextView textView = (TextView) countrySpinner.getSelectedView();  
				textView.setTextColor(Color.WHITE);
				textView.setGravity(Gravity.LEFT);
            }  
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }  
        });
		
        nameEdit = (EditText)rootView.findViewById(R.id.my_playlist_name);
        Button button = (Button)rootView.findViewById(R.id.button__playlist_save);
        button.setOnClickListener(this);
        button = (Button)rootView.findViewById(R.id.button_azzera);
		button.setOnClickListener(this);
		
		rootView.findViewById(R.id.playlist_auto_prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
                	// Hide keyboard
                	Utility.hideKeyboard(getActivity());
					Utility.popBackStack(getActivity().getSupportFragmentManager());
				} catch (Exception e) {
					Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
				} 
			}
		});

		// Touching the background hides the keyboard; returning false leaves the touch unconsumed.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
	           	Utility.hideKeyboard(getActivity());

				return false;
			}	
		});
		
		// Starts on the prompt row; an edited playlist then moves the spinner to its country,
		// found by looking up the country's name in the adapter.
		countrySpinner.setSelection(0);
		if (playlist != null) {
			if (playlist.name != null) {
				nameEdit.setText(playlist.name);
			}
			if (playlist.countryCode != null) {
				countrySpinner.setSelection(adapter.getPosition(CountryCodes.getName(getResources(), playlist.countryCode)));
			}
		}

		// Created here because onClick and every callback above show their state on this dialog.
		dialog = LoadingProgressDialog.create(getActivity());
		
    	TypefaceHelper.typeface(rootView);
		AnalyticsTracker.trackScreenView(this.getActivity(), "SETTINGS Auto");
		return rootView;
    }
}
