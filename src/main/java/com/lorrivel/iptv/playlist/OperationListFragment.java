/*
 * Menu of the four ways to add a playlist. onCreate builds the DrawableItem list and its
 * OperationAdapter. A tap opens the matching fragment through Utility.replaceFragmentByClass, but
 * only once PlaylistRepository allows another playlist. The tapped row is matched by comparing its
 * title with the same string resources used to build the items, so titles and branches must stay
 * in step. On a television, onViewCreated adds a selection listener that enlarges the focused
 * row's icon and shrinks the one before it, sharing only selectedIcon between its callbacks.
 */
package com.lorrivel.iptv.playlist;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.adapter.DrawableItem;
import com.lorrivel.iptv.adapter.OperationAdapter;
import com.lorrivel.iptv.helper.AnalyticsTracker;
import com.lorrivel.iptv.helper.DrawableCache;
import com.lorrivel.iptv.helper.PlaylistRepository;
import com.lorrivel.iptv.helper.Utility;
import com.norbsoft.typefacehelper.TypefaceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Mostra l'elenco di pagine possibili per caricare una lista
 */
public class OperationListFragment extends ListFragment
{
    /**
     * Icon currently enlarged by the television selection listener, or null when none is; each new
     * selection shrinks it back before enlarging the next.
     */
    ImageView selectedIcon;
    /**
     * The insertion order in onCreate fixes the adapter positions (0 manual, 1 Xtream, 2 auto, 3
     * paste), and onListItemClick indexes this list by the clicked position.
     */
    private List<DrawableItem> menuItems;

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        try
        {
            // Each matching branch assigns both variables, and an unmatched title returns before
            // they are read, so both are definitely assigned at the replace call.
            FragmentManager fragmentManager;
            Class fragmentClass;

            // The keyboard is hidden first, even when the playlist check below stops navigation.
            Utility.hideKeyboard(getActivity());

            // verifico la possibilità di andare avanti
            boolean canAddPlaylist = PlaylistRepository.canAddPlaylist(getActivity(), getFragmentManager());

            // A false result ends the click with no navigation; this method shows no message of
            // its own.
            if (!canAddPlaylist)
            {
                return;
            }

            // determino la prossima view in base al nome del menuitem
            if (menuItems.get(position).title.equalsIgnoreCase(getString(R.string.AUTO_CHANNELS)))
            {
                fragmentManager = getFragmentManager();
                fragmentClass = AutoLoadFragment.class;
            }
            else if (menuItems.get(position).title.equalsIgnoreCase(getString(R.string.MANUAL_CHANNELS)))
            {
                fragmentManager = getFragmentManager();
                fragmentClass = ManualPlaylistFragment.class;
            }
            else if (menuItems.get(position).title.equalsIgnoreCase(getString(R.string.XTREAM_CODES_ACCOUNT)))
            {
                fragmentManager = getFragmentManager();
                fragmentClass = XstreamLoadFragment.class;
            }
            else if (menuItems.get(position).title.equalsIgnoreCase(getString(R.string.PASTE_CHANNELS)))
            {
                fragmentManager = getFragmentManager();
                fragmentClass = PasteLoadFragment.class;
            }
            else
            {
                // A title that matches none of the four strings leaves the screen unchanged.
                return;
            }

            // recupero il fragment manager e aggiungo il fragment
            Utility.replaceFragmentByClass(fragmentManager, fragmentClass, true, true);
        }
        catch (Exception e)
        {
            // Any exception from the checks or the fragment replacement becomes a toast instead of
            // propagating.
            Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Built before any view exists; ListFragment applies an adapter set this early once its
        // list view is created.
        menuItems = new ArrayList<>();
        menuItems.add(new DrawableItem(DrawableCache.getInstance().get(R.drawable.add_channels_60_manual_m3u), getString(R.string.MANUAL_CHANNELS), getString(R.string.manualChannelsDescription)));
        menuItems.add(new DrawableItem(DrawableCache.getInstance().get(R.drawable.add_channels_60_xtream_codes), getString(R.string.XTREAM_CODES_ACCOUNT), getString(R.string.xtreamCodesDescription)));
        menuItems.add(new DrawableItem(DrawableCache.getInstance().get(R.drawable.add_channels_60_auto_m3u), getString(R.string.AUTO_CHANNELS), getString(R.string.autoChannelsDescription)));
        menuItems.add(new DrawableItem(DrawableCache.getInstance().get(R.drawable.add_channels_60_paste_m3u), getString(R.string.PASTE_CHANNELS), getString(R.string.pasteChannelsDescription)));

        OperationAdapter operationAdapter = new OperationAdapter(getActivity(), menuItems);
        setListAdapter(operationAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // set the layout view
        View rootView = inflater.inflate(R.layout.fragment_operation_list, container, false);

        TypefaceHelper.typeface(rootView);
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // imposto il titolo della pagina
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar ab = activity.getSupportActionBar();

        if (ab != null)
        {
            // Set on every resume rather than once, so the title comes back whenever this fragment
            // returns to the front.
            ab.setTitle(getResources().getString(R.string.app_title));
            ab.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A screen view is recorded each time the view is created, not once per fragment.
        AnalyticsTracker.trackScreenView(getActivity(), "MENU PLAYLIST");

        // classe di listening della selezione dell'elemento
        if (Utility.isTelevision(getContext()))
        {
            // Only on television does selection, moved by focus rather than touch, drive the icon
            // resizing.
            getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id)
                {
                    if (selectedIcon != null)
                    {
                        // The previous icon loses the 20 px it gained when selected, so at most
                        // one icon is enlarged at a time: an icon of height h grows to h + 20 and
                        // returns to h when another row is selected.
                        selectedIcon.getLayoutParams().height = (selectedIcon.getLayoutParams().height - 20);
                        selectedIcon.getLayoutParams().width = (selectedIcon.getLayoutParams().width - 20);
                        selectedIcon.requestLayout();
                    }

                    // Every row view must contain R.id.ivIcon. Its LayoutParams are changed in
                    // place, and requestLayout makes the new size take effect.
                    ImageView selectedIconDrawable = (ImageView) selectedView.findViewById(R.id.ivIcon);
                    selectedIconDrawable.getLayoutParams().height = (selectedIconDrawable.getLayoutParams().height + 20);
                    selectedIconDrawable.getLayoutParams().width = (selectedIconDrawable.getLayoutParams().width + 20);
                    selectedIconDrawable.requestLayout();
                    selectedIcon = selectedIconDrawable;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                    // Undoes the enlargement when focus leaves the list, using the same 20 px
                    // step, and forgets the icon so the next selection doesn't shrink it again.
                    if (selectedIcon != null)
                    {
                        selectedIcon.getLayoutParams().height = (selectedIcon.getLayoutParams().height - 20);
                        selectedIcon.getLayoutParams().width = (selectedIcon.getLayoutParams().width - 20);
                        selectedIcon.requestLayout();
                        selectedIcon = null;
                    }
                }
            });
        }
    }
}
