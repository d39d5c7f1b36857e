/*
 * Screen for fetching program-guide data. onCreateView wires two buttons and a spinner, shows a
 * progress dialog and asks EpgManager to load the sources; results come back through the
 * ImportListener callbacks. onSuccess and onError tell callers apart by the Class passed in:
 * Placeholder for the source list, EpgImporter for an import. The field dialog is shared state:
 * onCreateView and each click replace it, and the callbacks and the background thread act on
 * whichever dialog it holds at that moment. Spinner positions index epgItems, which the spinner's
 * adapter reads directly.
 */
package com.lorrivel.iptv.playlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.helper.EpgManager;
import com.lorrivel.iptv.helper.GenreLoader;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.g.EpgImporter;
import com.lorrivel.iptv.g.ImportListener;
import com.lorrivel.iptv.g.Placeholder;
import com.lorrivel.iptv.jobs.AwsEpgLoaderJob;
import com.lorrivel.iptv.model.RytecSource;
import com.lorrivel.iptv.ui.dialog.LoadingProgressDialog;
import com.norbsoft.typefacehelper.TypefaceHelper;

import java.util.ArrayList;

/**
 * Offers two actions: refresh the EPG of every playlist on a background thread, or import the source chosen
 * in the spinner. Each action creates a new LoadingProgressDialog in dialog.
 */
public class EpgDownloadFragment extends Fragment implements View.OnClickListener, ImportListener
{
    Button updateButton;
    Button downloadEpgButton;
    Spinner epgSpinner;
    LoadingProgressDialog dialog = null;
    /**
     * Backing list handed to the spinner's ArrayAdapter in onCreateView, so it is changed in place
     * and never replaced; the adapter keeps its reference to this same list object.
     */
    ArrayList<RytecSource> epgItems = new ArrayList<>();
    private String argument1;
    private String argument2;

    /**
     * Index 0 holds a "select" placeholder, so spinner positions and epgItems indexes match. Each
     * call fills the list anew, as a view made again on return to the screen loads the sources
     * again. The spinner must already have an adapter; this method only notifies it.
     */
    private void populateEpgSpinner(Spinner epgSpinner)
    {
        epgItems.clear();
        epgItems.addAll(GenreLoader.loadRytecSources(getActivity()));

        // imposto un'elemento iniziale
        epgItems.add(0, new RytecSource(getResources().getString(R.string.SELECT_EPG), new ArrayList<>()));
        // Three loaded sources end up at indexes 1 to 3, with the placeholder at 0, which is what
        // the selectedItem > 0 check in onClick relies on.
        ArrayAdapter<RytecSource> arrayAdapter = (ArrayAdapter<RytecSource>) epgSpinner.getAdapter();
        arrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSuccess(Class theClass)
    {
        try
        {
            // se sono stati recuperati dei placeholder
            if (theClass.equals(Placeholder.class))
            {
                // The done callback sleeps one second before dismissing, so the done state shown
                // by showDone stays on screen briefly; it runs on whatever thread
                // LoadingProgressDialog calls it from.
                dialog.setCallback(new LoadingProgressDialog.DoneListener()
                {
                    @Override
                    public void onCompleted()
                    {
                        try
                        {
                            Thread.sleep(1000);
                            dialog.dismiss();
                        }
                        catch (Exception e)
                        {

                        }
                    }
                });

                // The spinner is refilled before showDone, so the sources are listed by the time
                // the dialog closes.
                populateEpgSpinner(epgSpinner);
                dialog.showDone();
            }
            // se è stata importata l'epg
            else if (theClass.equals(EpgImporter.class))
            {
                // An import result only installs the dismiss callback; this branch neither refills
                // the spinner nor calls showDone.
                dialog.setCallback(new LoadingProgressDialog.DoneListener()
                {
                    @Override
                    public void onCompleted()
                    {
                        try
                        {
                            Thread.sleep(1000);
                            dialog.dismiss();
                        }
                        catch (Exception e)
                        {

                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
        }
    }

    @Override
    public void onError(Class theClass, String errorMessage)
    {
        try
        {
            // Only a failure to load the source list turns the dialog into an error; errors for
            // any other class, EpgImporter included, are ignored here, and errorMessage is never
            // read.
            if (theClass.equals(Placeholder.class))
            {
                dialog.showErrorResource(R.string.SOMETHING_WENT_WRONG);
            }
        }
        catch (Exception e)
        {
            Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
        }
    }

    @Override
    public void onClick(View view)
    {
        try
        {
            switch (view.getId())
            {
                case R.id.buttonUpdate:
                    // The connectivity check comes before a dialog is made, so an offline tap
                    // leaves dialog as it was.
                    if (!Utility.isNetworkAvailable(getActivity()))
                    {
                        Utility.showErrorDialog(getActivity(), R.string.ALERT_CONNECTION_TITLE, R.string.ALERT_CONNECTION_MESSAGE);
                        return;
                    }

                    dialog = new LoadingProgressDialog(getActivity());
                    dialog.show();

                    // Runs on a plain new Thread so the click returns at once: refreshAllEpg, then
                    // scheduleEpgCleaner, then a three-second pause before the dismiss. The
                    // numeric arguments are passed to EpgManager unchanged.
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                EpgManager.refreshAllEpg(getContext(), 12, AwsEpgLoaderJob.AwsEpgLoaderRetryConfig.retryCount, -1, true);
                                EpgManager.scheduleEpgCleaner(getContext(), true);
                                Thread.sleep(3000);
                                dialog.dismiss();
                            }
                            catch (Exception ex)
                            {
                                // A failure in either EpgManager call or in the sleep shows the
                                // error on the same dialog instead of dismissing it.
                                dialog.showErrorResource(R.string.SOMETHING_WENT_WRONG);
                            }
                        }
                    };

                    Thread thread = new Thread(runnable);
                    thread.start();
                    break;

                case R.id.buttonDownloadEpg:
                    // The dialog is not shown here; it is handed to EpgImporter along with the
                    // urls of the chosen RytecSource, and the importer reports back to this
                    // fragment's onSuccess and onError.
                    int selectedItem = epgSpinner.getSelectedItemPosition();

                    if (selectedItem > 0)
                    {
                        dialog = new LoadingProgressDialog(getActivity());
                        EpgImporter epgImporter = new EpgImporter(getActivity(), dialog, epgItems.get(selectedItem).urls);
                        epgImporter.start(this);
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            // When this runs, dialog may still be the one from onCreateView or from an earlier
            // click.
            dialog.showErrorResource(R.string.SOMETHING_WENT_WRONG);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_epg_download, container, false);
        updateButton = (Button) rootView.findViewById(R.id.buttonUpdate);
        downloadEpgButton = (Button) rootView.findViewById(R.id.buttonDownloadEpg);
        epgSpinner = (Spinner) rootView.findViewById(R.id.epgSpinner);
        updateButton.setOnClickListener(this);
        downloadEpgButton.setOnClickListener(this);
        epgSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, epgItems));
        // The source list loads behind the progress dialog; onSuccess(Placeholder) fills the spinner.
        dialog = new LoadingProgressDialog(getActivity());
        dialog.show();
        EpgManager.loadEpgSources(getActivity(), this);

        TypefaceHelper.typeface(rootView);
        return rootView;
    }
}
