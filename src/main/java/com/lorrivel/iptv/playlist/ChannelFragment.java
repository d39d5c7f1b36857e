/*
 * Shows one playlist's channels in a swipeable list where the user can search, filter by
 * favourites or by bouquet, reorder rows by dragging, lock rows behind a parental PIN and preview
 * channels in an inline player. onCreate reads the playlist and makes an empty adapter.
 * onCreateView starts a background load, and when it finishes the header views, swipe menu, drag
 * listener and bouquet picker are wired up in that order. Actions that need a PIN store the row
 * position before prompting, and onActivityResult reads it back. Row taps, the header button and
 * the toolbar all share the preview player, its timeout task and the zapping flag.
 */
package com.lorrivel.iptv.playlist;

import android.animation.Animator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.lorrivel.iptv.R;
import com.lorrivel.iptv.VlcSdkActivity;
import com.lorrivel.iptv.adapter.Bouquet;
import com.lorrivel.iptv.adapter.BouquetAdapter;
import com.lorrivel.iptv.adapter.ChannelListAdapter;
import com.lorrivel.iptv.adapter.FlagSet;
import com.lorrivel.iptv.helper.AnalyticsTracker;
import com.lorrivel.iptv.helper.ChannelUtils;
import com.lorrivel.iptv.helper.DragShadow;
import com.lorrivel.iptv.helper.DrawableCache;
import com.lorrivel.iptv.helper.EpgManager;
import com.lorrivel.iptv.helper.PlaylistRepository;
import com.lorrivel.iptv.helper.VLCPlayerManager;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.ZPlayList;
import com.lorrivel.iptv.parentalControl.ParentalControlManager;
import com.lorrivel.iptv.purchase.PurchaseManager;
import com.lorrivel.iptv.ui.dialog.DragScroller;
import com.lorrivel.iptv.ui.dialog.EpgSheetDialog;
import com.lorrivel.iptv.ui.dialog.ImdbSheetDialog;
import com.lorrivel.iptv.ui.dialog.LoadingProgressDialog;
import com.norbsoft.typefacehelper.TypefaceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for the bouquet filter button, the preview's play and full-screen
 * icons, the preview surface and the adapter's header views; onClick tells them apart by view id.
 */
public class ChannelFragment extends Fragment implements View.OnClickListener {

    /**
     * Typing here filters the adapter by lowercased text. This field and the other header controls
     * get their listeners only in setupViews, after the channel load completes.
     */
    private EditText searchField = null;
    Button searchCancelButton = null;
    ChannelListAdapter channelAdapter = null;
    SwipeMenuListView channelListView = null;
    SwipeMenu swipeMenu = null;
    Menu optionsMenu = null;
    /**
     * Adapter position of the row whose drag handle was long-pressed, read again when the drop
     * lands; -1 until a drag starts.
     */
    private int pendingPosition = -1;
    private ZPlayList playlist = null;
    private List<Bouquet> bouquets = null;
    /**
     * Display name of the bouquet last picked, or null when none has been picked yet;
     * addBouquetFilter puts it back on the toolbar label when the fragment resumes.
     */
    private String selectedBouquet = null;
    /**
     * Full list from the database in stored order, header rows included. The adapter may show
     * fewer rows while a search, favourite or bouquet filter is on, so its positions match indexes
     * here only when both counts are equal.
     */
    private ArrayList<Channel> channels;
    private ListView bouquetListView = null;
    private BouquetAdapter bouquetAdapter = null;
    ActionMenuView actionMenuView = null;
    /**
     * True while only favourite channels are shown; set from the playlist's saved choice and
     * toggled by the header button or by options item 0.
     */
    private boolean favoritesOnly = false;
    /**
     * When true, long-pressing a row's drag handle starts a drag; toggled by options item 1.
     */
    private boolean dragMode = false;
    /**
     * True while the inline preview is open; row taps then play in the preview instead of opening
     * the full-screen player.
     */
    private boolean zappingActive = false;

    Drawable parentalOnIcon = null;
    Drawable parentalOffIcon = null;
    Drawable favoriteOnIcon;
    Drawable favoriteOffIcon;
    Drawable openPlayerIcon;
    Drawable closePlayerIcon;

    TextView headerText;
    View filterView;
    View zappingView;
    View playView;
    ImageView selectedIcon;

    TextView filterLabel;
    TextView channelText;

    ActionBar actionBar;

    View  surfaceContainer;
    SurfaceView zappingSurface;
    VLCPlayerManager playerManager;
    ProgressBar progressBar;
    Channel currentChannel;

    /**
     * How long a preview may play without the zapping purchase before PlaybackWaitTask pauses it.
     */
    int waitTimeoutMs = 5000;
    /**
     * The wait started by the most recent Playing event, kept so that changing channel or closing
     * the preview can cancel it.
     */
    PlaybackWaitTask playbackWaitTask = null;
    Object lock = new Object();
    /**
     * Shared by every PlaybackWaitTask: a wait sets it true when it starts and cancelWait sets it
     * false, so cancelling through any task stops whichever wait is running.
     */
    boolean waitingForPlayback = false;

    /**
     * Adapter position of the row that asked for a PIN; onActivityResult uses it to find the
     * channel once the PIN result arrives.
     */
    int pendingChannelIndex = -1;
    int pendingItemIndex = -1;

    /**
     * Lets onResume skip the first call, when the load started in onCreateView may not have built
     * bouquets yet; onLoaded adds the bouquet filter that time.
     */
    boolean firstResume = true;

    /**
     * Runs on the load task's background thread. A row whose name equals its URL is a bouquet
     * header. If the first row is not one, a row named with the all-channels string is put in
     * front so the list opens with a header. An empty result is returned unchanged.
     */
    private ArrayList<Channel> loadChannels(long playListId) {
        ArrayList<Channel> dbResults = PlaylistRepository.getChannels(getActivity(), playListId);
        if (dbResults.size() > 0) {
            Channel firstChannel = dbResults.get(0);

            if (!firstChannel.isNameEqualToUrl()) {
                dbResults.add(0, Channel.ofName(getResources().getString(R.string.ALL_CHANNELS)));
            }
        }

        return dbResults;
    }

    /**
     * Only shows the preview area and clears its label; nothing plays until a row is tapped, which
     * then goes through zapChannel. The MenuItem and ImageButton overloads differ only in where
     * the close icon is set.
     */
    private void openZapping(MenuItem menuItem) {
        currentChannel = null;
        menuItem.setIcon(closePlayerIcon);

        zappingActive = true;
        zappingView.setVisibility(View.VISIBLE);
        channelText.setText("");
    }

    private void openZapping(ImageButton openZapping) {
        currentChannel = null;
        openZapping.setImageDrawable(closePlayerIcon);

        zappingActive = true;
        zappingView.setVisibility(View.VISIBLE);
        channelText.setText("");
    }

    /**
     * Called from the load task's onLoaded, after the channel list exists. Besides finding the
     * header views, it wires the back, search, favourite and zapping buttons and creates the
     * player manager, whose state listener drives the preview timeout.
     */
    private void setupViews(View rootView) {
        // The toolbar title is hidden because the playlist name goes into the layout's own title
        // view.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        TextView playlistTitle = (TextView) rootView.findViewById(R.id.playListTitle);
        playlistTitle.setText(playlist.name);

        rootView.findViewById(R.id.playlist_auto_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Utility.hideKeyboard(getActivity());
                    // Back pops this fragment off the activity's back stack; any failure there
                    // only shows a generic toast.
                    Utility.popBackStack(getActivity().getSupportFragmentManager());
                } catch (Exception ex) {
                    Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
                }
            }
        });
        // Lets the fragment add its drag-mode item through onCreateOptionsMenu.
        setHasOptionsMenu(true);
        headerText = (TextView) rootView.findViewById(R.id.headerBouquetText);

        zappingView = rootView.findViewById(R.id.zappingView);
        playView = rootView.findViewById(R.id.playView);
        zappingSurface = (SurfaceView) rootView.findViewById(R.id.zappingSurfaceView);
        surfaceContainer = rootView.findViewById(R.id.surfaceContainer);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        channelText = (TextView) rootView.findViewById(R.id.channelText);

        View playViewIcon = (View) rootView.findViewById(R.id.playViewIcon);
        View plusViewIcon = (View) rootView.findViewById(R.id.plusViewIcon);
        playViewIcon.setOnClickListener(this);
        plusViewIcon.setOnClickListener(this);
        surfaceContainer.setOnClickListener(this);

        searchField = (EditText) rootView.findViewById(R.id.search_my_channel);
        searchField.addTextChangedListener(new TextWatcher() {
                                               @Override
                                               public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                                   // Any edit shows the cancel button, including the
                                                   // edit the cancel button makes itself.
                                                   searchCancelButton.setVisibility(View.VISIBLE);
                                               }

                                               @Override
                                               public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                               }

                                               @Override
                                               public void afterTextChanged(Editable editable) {
                                                   // The text is lowercased with the default locale
                                                   // before filtering. An emptied field filters with
                                                   // "", and the cancel button relies on that to bring
                                                   // back every row.
                                                   String text = searchField.getText().toString().toLowerCase(Locale.getDefault());
                                                   channelAdapter.getFilter().filter(text);
                                               }
                                           }

        );

        searchCancelButton = (Button) rootView.findViewById(R.id.searchAnnulla);
        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text runs the watcher, which shows the button again, so the button
                // must be hidden after setText or it would stay visible.
                searchField.setText("");
                searchCancelButton.setVisibility(View.GONE);
                searchField.clearFocus();
                Utility.hideKeyboard(getActivity());
            }
        });

        View favIcon = (View) rootView.findViewById(R.id.favoriteIcon);
        favIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same toggle as options item 0: the choice is saved for the playlist, then
                    // the favourite filter runs with "1" for favourites only or "0" for all rows.
                    if (favoritesOnly) {
                        favoritesOnly = false;
                        ((ImageButton) v).setImageDrawable(favoriteOffIcon);
                    } else {
                        ((ImageButton) v).setImageDrawable(favoriteOnIcon);
                        favoritesOnly = true;
                    }

                    PlaylistRepository.saveFavouritesOnly(getActivity(), playlist, favoritesOnly);
                    channelAdapter.getFavouriteFilter().filter(favoritesOnly ? "1" : "0");
                } catch (Exception ex) {
                    Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
                }
            }
        });

        View openZapping = (View) rootView.findViewById(R.id.expandIcon);
        openZapping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // The header button flips between opening and closing the preview; options
                    // item 2 changes the same state.
                    if (!zappingActive) {
                        openZapping((ImageButton) v);
                    } else {
                        closeZapping((ImageButton) v);
                    }
                } catch (Exception ex) {
                    Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
                }
            }
        });

        TypefaceHelper.typeface(rootView);
        TypefaceHelper.typeface(playView);

        AnalyticsTracker.trackScreenView(getActivity(), "LISTA CANALI");

        // Receives player events. Each Playing event without the zapping purchase restarts the
        // timeout wait; an error or the end of the stream only shows a toast.
        VLCPlayerManager.PlayerStateListener l = new VLCPlayerManager.PlayerStateListener() {
            @Override
            public void onStateChanged(VLCPlayerManager.EventType event) {

                switch (event) {
                    case Playing:
                        // Without the zapping purchase, stop the preview after a timeout
                        if (!PurchaseManager.getInstance(ChannelFragment.this.getActivity()).isZappingPurchased(getActivity())) {
                            // Cancelling first leaves at most one live wait, so a channel change
                            // restarts the full timeout instead of inheriting what was left of the
                            // old one.
                            if (playbackWaitTask != null) {
                                playbackWaitTask.cancelWait();
                            }

                            playbackWaitTask = new PlaybackWaitTask();
                            // By default execute() runs AsyncTasks one after another, so this wait
                            // starts only after a cancelled one has finished and returned false.
                            playbackWaitTask.execute();
                        }
                        break;
                    case EncounteredError:
                        Utility.showLongToastRes(getActivity(), R.string.PLAYBACK_FAILED);
                        break;
                    case EndReached:
                        Utility.showLongToast(getActivity(), "Stream End Reached");
                        break;
                }
            }
        };

        // One player manager serves every preview; zapChannel releases and re-initialises it for
        // each channel.
        playerManager = new VLCPlayerManager(getActivity(), l);
    }

    /**
     * Builds each row's swipe menu from flags encoded in the adapter's view type, and routes menu
     * clicks, long-presses for dragging and ordinary taps.
     */
    private void setupChannelList(SwipeMenuListView channelListView) {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // The last menu created is kept in swipeMenu; the click listener receives its own
                // menu and does not read this field.
                swipeMenu = menu;
                // Flag bits: 1 URL, 2 parental control on, 4 EPG, 8 IMDb (a movie or a video file).
                FlagSet flags = new FlagSet(menu.getViewType());
                boolean fUrl = flags.hasFlags(1);
                boolean fParentalControl = flags.hasFlags(2);
                boolean fEpg = flags.hasFlags(4);
                boolean fImdb = flags.hasFlags(8) || flags.hasFlags(16);

                // EPG is offered only with the subscription, and when it is offered the IMDb item
                // is left out, so a row gets at most one of the two.
                if (fEpg && !PurchaseManager.getInstance(ChannelFragment.this.getActivity()).isEpgSubscribed(ChannelFragment.this.getActivity())) {
                    fEpg = false;
                }
                if (fEpg) {
                    fImdb = false;
                }

                // Rows flagged as URL get an empty menu. Every other row gets parental control and
                // delete, after the optional EPG or IMDb item. Example: an EPG row without the
                // subscription and without the IMDb flags gets parental control at index 0 and
                // delete at index 1.
                if (!fUrl) {
                    if (fEpg) {
                        SwipeMenuItem epgItem = Utility.createMenuItemResBg(getActivity(), R.color.appcolor_blue, 80, getResources().getString(R.string.EPG_LABEL), 9, Color.WHITE, DrawableCache.getInstance().get(R.drawable.tableview_slide_29_epg), Color.WHITE);
                        epgItem.setId(0);
                        menu.addMenuItem(epgItem);
                    }

                    if (fImdb) {
                        SwipeMenuItem imdbItem = Utility.createMenuItemResBg(getActivity(), R.color.imdb_swipe_color, 80, getResources().getString(R.string.IMDB_LABEL), 9, Color.WHITE, DrawableCache.getInstance().get(R.drawable.tableview_slide_29_imdb), Color.WHITE);
                        imdbItem.setId(3);
                        menu.addMenuItem(imdbItem);
                    }

                    SwipeMenuItem parentalControlItem = Utility.createMenuItemDrawableBg(getActivity(),
                            new ColorDrawable(Color.argb(255, 88, 84, 83)),
                            80,
                            getResources().getString(R.string.PARENTAL_CONTROL),
                            9,
                            Color.WHITE,
                            (fParentalControl ? DrawableCache.getInstance().get(R.drawable.moviedetail_info_parentalcontrol_on) : DrawableCache.getInstance().get(R.drawable.moviedetail_info_parentalcontrol_off)),
                            Color.WHITE);
                    parentalControlItem.setId(1);
                    menu.addMenuItem(parentalControlItem);

                    SwipeMenuItem deleteItem = Utility.createMenuItemDrawableBg(getActivity(),
                            new ColorDrawable(Color.rgb(249, 63, 37)),
                            80,
                            getResources().getString(R.string.DELETE),
                            9, Color.WHITE,
                            DrawableCache.getInstance().get(R.drawable.tableview_slide_29_delete), Color.WHITE);
                    deleteItem.setId(2);
                    menu.addMenuItem(deleteItem);
                }
            }
        };

        channelListView.setMenuCreator(creator);

        // Dispatches on the item id set in the creator, not on the index, because each action's
        // index shifts with the optional items: delete sits at index 1 or 2.
        channelListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Positions are adapter positions, so while a filter is on they count only the
                // visible rows, not indexes in channels.
                Channel c = channelAdapter.getChannel(position);
                try {
                    switch (menu.getMenuItem(index).getId()) {
                        case 0:
                            // A locked channel with a PIN set asks for the PIN first, and the EPG
                            // sheet is then shown from onActivityResult.
                            if (c.getHasEpg()) {
                                if (ParentalControlManager.getInstance().hasPin() && c.parentalControl == 1) {
                                    pendingChannelIndex = position;
                                    ParentalControlManager.getInstance().promptRemovePinForFragment(getActivity(), ChannelFragment.this);
                                } else {
                                    EpgSheetDialog dialog = new EpgSheetDialog();
                                    dialog.showSheet(getFragmentManager(), c.name, c.primaryKey, c.url, c.bouquet, c.channelId, c.icon);
                                }
                            }
                            break;
                        case 1:
                            // Locking happens at once but needs a PIN to exist. Unlocking asks for
                            // the PIN and is finished in onActivityResult. In either case, when no
                            // PIN is set, only a toast asking to set one up is shown.
                            switch (c.parentalControl) {
                                case 0:
                                    if (ParentalControlManager.getInstance().hasPin()) {
                                        ChannelUtils.setParentalControl(getActivity(), c, true);
                                        channelAdapter.notifyDataSetChanged();
                                    } else {
                                        Utility.showLongToastRes(getActivity(), R.string.passcodeSetupSubtitle);
                                    }
                                    break;
                                case 1:
                                    if (ParentalControlManager.getInstance().hasPin()) {
                                        pendingChannelIndex = position;
                                        pendingItemIndex = index;

                                        ParentalControlManager.getInstance().promptPinForFragment(getActivity(), ChannelFragment.this);
                                    } else {
                                        Utility.showLongToastRes(getActivity(), R.string.passcodeSetupSubtitle);
                                    }
                                    break;
                            }
                            break;
                        case 2:
                            // Deletes the stored row by key, then drops it from the adapter so the
                            // list updates without a reload.
                            ChannelUtils.deleteChannel(getActivity(), c.primaryKey);
                            channelAdapter.removeChannelAt(position);
                            break;
                        // The IMDb sheet opens without any PIN check.
                        case 3:
                            ImdbSheetDialog dialog = new ImdbSheetDialog();
                            dialog.showSheet(getFragmentManager(), c.name, c.primaryKey, c.url, c.bouquet);
                            break;
                    }
                } catch (Exception ex) {
                    Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
                }

                return false;
            }
        });
        channelListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {

            }

            @Override
            public void onSwipeEnd(int position) {
            }
        });

        channelListView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuOpen(int position) {

            }

            @Override
            public void onMenuClose(int position) {

            }
        });

        channelListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> listView, View itemView, int position, long id) {
                // A drag starts only in drag mode and only from the view with the drag-handle id.
                // That view's tag holds the adapter position, which the drop handler reads as
                // pendingPosition. The listener returns false in every case.
                if (dragMode) {
                    if (itemView.getId() == R.id.theDrag) {
                        // Get the tag.
                        pendingPosition = (int) itemView.getTag();
                        ClipData dragData = ClipData.newPlainText("", "");
                        // Make proper shadow image.
                        View subview = listView.getChildAt(position - channelListView.getFirstVisiblePosition());
                        // The row view is both the source of the shadow, sized like the pressed
                        // view, and the drag's local state.
                        DragShadow shadow = new DragShadow(subview, itemView.getWidth(), itemView.getHeight());
                        itemView.startDrag(dragData, shadow, subview, 0);
                    }
                    return false;
                } else {
                    return false;
                }
            }
        });


        // A tap on the favourite star toggles the flag, and a null flag counts as not favourite.
        // Any other tap plays the channel. A locked channel with a PIN set prompts first.
        // Otherwise it opens the full-screen player, or plays in the inline preview when zapping
        // is on.
        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long viewId) {
                Utility.hideKeyboard(getActivity());

                Channel c = channelAdapter.getChannel(position);
                int id = view.getId();
                if (id == R.id.myFav) {
                    ChannelUtils.setFavourite(getActivity(), c, !(c.favourite != null && c.favourite == 1));
                } else {
                    // check if password protected
                    if (ParentalControlManager.getInstance().hasPin() && c.parentalControl != null && c.parentalControl == 1) {
                        // Stored so onActivityResult can open this channel once the PIN is
                        // accepted.
                        pendingChannelIndex = position;
                        ParentalControlManager.getInstance().promptNewPinForFragment(getActivity(), ChannelFragment.this);
                    } else if (!zappingActive) {
                        AnalyticsTracker.trackEvent(getActivity(), "Channel", c.name, c.url);
                        Bundle bundle = VlcSdkActivity.createArguments(c.name, c.url, c.primaryKey, c.bouquet);
                        Utility.startActivityWithAnim(getActivity(), VlcSdkActivity.class, bundle, true);
                    } else {
                        zapChannel(c);
                    }
                }
            }
        });
    }

    /**
     * Request code 1 passes false here to unlock the channel. A null channel changes nothing.
     */
    private void setParentalControlAt(ChannelListAdapter adapter, int index, boolean enabled) {
        Channel c = adapter.getChannel(index);
        if (c != null && index >= 0) {
            // The adapter is redrawn after the update so the row is drawn with its new parental
            // state.
            ChannelUtils.setParentalControl(getActivity(), c, enabled);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Used by the preview's full-screen icon for the channel now previewing; it applies the same
     * PIN check as a row tap before opening the full-screen player.
     */
    private void playChannel(Channel c) {
        if (ParentalControlManager.getInstance().hasPin() && c.parentalControl != null && c.parentalControl == 1) {
            ParentalControlManager.getInstance().promptNewPinForFragment(getActivity(), ChannelFragment.this);
        } else {
            AnalyticsTracker.trackEvent(getActivity(), "Channel", c.name, c.url);
            Bundle bundle = VlcSdkActivity.createArguments(c.name, c.url, c.primaryKey, c.bouquet);
            Utility.startActivityWithAnim(getActivity(), VlcSdkActivity.class, bundle, true);
        }
    }

    /**
     * DragScroller sees every drag event first. The listener returns true for all events, which on
     * Android keeps it receiving the drag after ACTION_DRAG_STARTED.
     */
    private void setupDragListener(final SwipeMenuListView channelListView) {
        DragScroller dragScroller = new DragScroller(channelListView);
        class ChannelDragListener implements View.OnDragListener {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                dragScroller.onDrag(event);
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        break;

                case DragEvent.ACTION_DROP:
                    // The drop point is in the list's coordinates and is turned into the adapter
                    // position of the row under it.
                    int position = channelListView.pointToPosition((int) event.getX(), (int)
 event.getY());
                    // a drop outside the rows has no target position
                    if (position == AdapterView.INVALID_POSITION) {
                        break;
                    }
                        Channel movingChannel = channelAdapter.getChannel(position);
                        // Dropping onto a bouquet header row moves nothing.
                        if (!movingChannel.isNameEqualToUrl()) {
                            // Unequal counts mean some filter is hiding rows, so the two channels
                            // are matched by key instead of by position.
                            if (channelAdapter.getCount() != channels.size()) {
                                moveChannelBetween(channels, channelAdapter.getChannel(pendingPosition),
                                        channelAdapter.getChannel(position));
                            } else {
                                // Unfiltered, adapter positions are indexes into channels.
                                moveChannel(channels, pendingPosition, position);
                            }
                            channelAdapter.notifyDataSetChanged();
                        }
                        break;

                    default:
                        break;
                }
                return true;
            }
        }
        channelListView.setOnDragListener(new ChannelDragListener());
    }

    /**
     * Removing first shifts the later items down by one. Example: moving from 1 to 3 in [a, b, c,
     * d] removes b to give [a, c, d], then inserts at 3 to give [a, c, d, b]. The new order and
     * the target index are then handed to ChannelUtils.
     */
    private void moveChannel(ArrayList channels, int fromPos, int toPos) {
        channels.add(toPos, channels.remove(fromPos));
        ChannelUtils.moveChannel(getActivity(), toPos, channels);
    }

    /**
     * Used while a filter is on. Adapter positions then count only the visible rows and no longer
     * match indexes in channels, so both channels are looked up again by primaryKey.
     */
    private void moveChannelBetween(ArrayList<Channel> channels, Channel fromChannel, Channel toChannel) {
        // Either lookup can be null when a position does not resolve to a channel.
        if (fromChannel == null || toChannel == null) return;

        int fromPos = -1;
        int toPos = -1;
        int currentPos = 0;

        // Records each match. When the dragged row and the target are the same channel, only
        // fromPos is set, so nothing moves.
        for (Channel c : channels) {

            if (c.primaryKey != null && fromChannel.primaryKey != null && c.primaryKey.equals(fromChannel.primaryKey)) {
                fromPos = currentPos;
            } else if (c.primaryKey != null && toChannel.primaryKey != null && c.primaryKey.equals(toChannel.primaryKey)) {
                toPos = currentPos;
            }

            // Both indexes must be above zero, so a match at index 0 never counts and the first
            // row in channels is never moved through this path.
            if (fromPos > 0 && toPos > 0) {
                break;
            }

            currentPos++;
        }

        if (fromPos > 0 && toPos > 0) {
            moveChannel(channels, fromPos, toPos);
            // Run the filters again so the filtered rows show the new order.
            channelAdapter.getFavouriteFilter().filter(favoritesOnly ? "1" : "0");
        }
    }

    /**
     * Passing true pauses the stream and shows the play overlay; passing false hides the overlay
     * and restarts the stream. onClick and PlaybackWaitTask are its callers.
     */
    private void setPlaybackVisible(boolean p) {
        if (playerManager != null) {
            if (p) {
                playerManager.togglePause();
                playView.setVisibility(View.VISIBLE);
            } else {
                playView.setVisibility(View.GONE);
                playerManager.restart();
            }
        }
    }

    /**
     * Besides hiding the preview, it releases the player and cancels any running timeout, so no
     * stream keeps playing after the preview closes.
     */
    private void closeZapping(MenuItem menuItem) {
        currentChannel = null;
        menuItem.setIcon(openPlayerIcon);

        zappingActive = false;
        zappingView.setVisibility(View.GONE);
        playView.setVisibility(View.GONE);
        surfaceContainer.setVisibility(View.GONE);
        channelText.setText("");
        if (playerManager != null) {
            playerManager.release();
        }

        if (playbackWaitTask != null) {
            playbackWaitTask.cancelWait();
        }
    }

    /**
     * Same steps as the MenuItem overload; only the open icon goes to the header button instead.
     */
    private void closeZapping(ImageButton openZapping) {
        currentChannel = null;
        openZapping.setImageDrawable(openPlayerIcon);

        zappingActive = false;
        zappingView.setVisibility(View.GONE);

        playView.setVisibility(View.GONE);
        surfaceContainer.setVisibility(View.GONE);
        channelText.setText("");
        if (playerManager != null) {
            playerManager.release();
        }

        if (playbackWaitTask != null) {
            playbackWaitTask.cancelWait();
        }
    }

    /**
     * Releasing the player and cancelling the old wait first keep the previous channel's stream or
     * timeout from touching the new one. The player is then re-initialised on the preview surface
     * with the progress bar before playback starts.
     */
    private void zapChannel(Channel c) {
        playerManager.release();

        if (playbackWaitTask != null) {
            playbackWaitTask.cancelWait();
        }

        currentChannel = c;
        channelText.setText(c.name);

        playView.setVisibility(View.GONE);
        playerManager.init(zappingSurface, progressBar);
        surfaceContainer.setVisibility(View.VISIBLE);
        playerManager.playMedia(9, c.url);
    }

    /**
     * The dialog is shown before the background task starts and is dismissed in onLoaded on
     * success or failure. The list gets the still-empty adapter at once, and channels are filled
     * in after loading.
     */
    private void loadChannelList(final View rootView) {
        final LoadingProgressDialog dialog = new LoadingProgressDialog(getActivity());
        dialog.show();

        channelListView = (SwipeMenuListView) rootView.findViewById(R.id.channelListView);
        channelListView.setAdapter(channelAdapter);

        class BouquetLoadTask extends AsyncTask<SwipeMenuListView, Integer, SwipeMenuListView> {
            protected SwipeMenuListView loadInBackground(SwipeMenuListView... lists) {
                // Assigns the shared channels field from the background thread; onLoaded reads it
                // on the main thread after doInBackground returns.
                channels = loadChannels(playlist.primaryKey);
                return lists[0];
            }

            /**
             * Runs on the main thread through onPostExecute. The order matters: setupViews creates
             * the header controls and the player, the swipe and drag listeners need the filled
             * adapter, and onChannelsLoaded builds bouquets from the loaded list.
             */
            protected void onLoaded(SwipeMenuListView channelListView) {
                try {
                    setupViews(rootView);
                    channelAdapter.setChannels(channels);
                    channelAdapter.notifyDataSetChanged();
                    
                    // setup channel list view
                    setupChannelList(channelListView);
                    setupDragListener(channelListView);

                    // setup bouquet view
                    onChannelsLoaded(rootView, channels);

                    // A saved favourites-only choice is shown again, as the header button's click does.
                    if (playlist.favourite == 1) {
                        favoritesOnly = true;
                        ((ImageButton) rootView.findViewById(R.id.favoriteIcon)).setImageDrawable(favoriteOnIcon);
                        channelAdapter.getFavouriteFilter().filter("1");
                    }
                    dialog.dismiss();
                } catch (Exception ex) {
                    // The dialog closes on a failure too. A list left before it loaded has no
                    // activity left for the toast.
                    dialog.dismiss();
                    if (isAdded()) {
                        Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
                    }
                }
            }

            @Override
            protected SwipeMenuListView doInBackground(SwipeMenuListView... swipeMenuListViews) {
                return loadInBackground(swipeMenuListViews);
            }

            protected void onPostExecute(SwipeMenuListView channelListView) {
                onLoaded(channelListView);
            }
        }

        // The list view passes through the task unchanged and comes back to onLoaded.
        new BouquetLoadTask().execute(channelListView);
    }

    /**
     * A header row (name equal to its URL, non-empty bouquet) starts a bouquet. Each named channel
     * after a header counts for that bouquet and for the all-channels total, and rows before the
     * first header are not counted. Example: [News header, A, B, Sport header, C] gives All 3,
     * News 2, Sport 1.
     */
    public List<Bouquet> buildBouquets(ArrayList<Channel> channels) {
        List<Bouquet> bouquets = new ArrayList<Bouquet>();
        // add default
        if (channels.size() == 0 || !channels.get(0).bouquet.equals(getResources().getString(R.string.ALL_CHANNELS))) {
            // The default entry goes first only when the first row's bouquet is not the
            // all-channels string, and always when the list is empty.
            bouquets.add(new Bouquet(getResources().getString(R.string.ALL_CHANNELS), 0));
        }

        // build bouquets from channel
        Bouquet current = null;
        // Total of every counted channel, written into the first bouquet after the loop.
        int allChannels = 0;
        for (Channel c : channels) {
            if (c.isNameEqualToUrl()) {
                if (c.bouquet != null && c.bouquet.length() > 0) {
                    current = new Bouquet(c.bouquet, 0);
                    bouquets.add(current);
                }
            } else {
                // count channels that have a name and belong to a bouquet
                if (c.name != null && c.name.length() > 0 && current != null) {
                    current.channelCount++;
                    allChannels++;
                }
            }
        }

        // update default channel bouquet count.
        bouquets.get(0).channelCount = allChannels;

        return bouquets;
    }

    /**
     * Needs bouquets to be built, so it runs from onChannelsLoaded and from later resumes. It
     * replaces everything in the toolbar's action menu with one always-shown item, id 3, whose
     * view is the inflated filter button.
     */
    void addBouquetFilter() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.bouquet_filter, null);

        View filterBtnV = v.findViewById(R.id.filterButtonView);
        filterBtnV.setOnClickListener(this);
        filterLabel = (TextView) v.findViewById(R.id.filterViewLabel);

        // With nothing picked yet, the label shows the first bouquet, which is the all-channels
        // entry whenever buildBouquets added it.
        if (selectedBouquet == null) {
            filterLabel.setText(bouquets.get(0).name);
        } else {
            filterLabel.setText(selectedBouquet);
        }

        TypefaceHelper.typeface(v);

        actionMenuView.getMenu().clear();
        actionMenuView.getMenu().add(0, 3, 0, "Bouquet2").setActionView(v).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    public void onChannelsLoaded(View rootView, ArrayList<Channel> channels) {
        // The action menu view belongs to the activity's toolbar rather than to this fragment's
        // layout, which is why onStop and onDetach clear it.
        actionMenuView = (ActionMenuView) ((Toolbar) getActivity().findViewById(android.R.id.content).
                findViewById(R.id.toolbar)).findViewById(R.id.amvMenu);
        filterView = rootView.findViewById(R.id.filterView);
        bouquets = buildBouquets(channels);
        bouquetListView = (ListView) rootView.findViewById(R.id.bouquetFilterVL);
        bouquetAdapter = new BouquetAdapter(getActivity(), bouquets);
        bouquetListView.setAdapter(bouquetAdapter);
        bouquetAdapter.notifyDataSetChanged();
        addBouquetFilter();

        bouquetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int pos, long id) {
                Bouquet b;
                try {
                    // An out-of-range position falls back to the first bouquet.
                    b = bouquets.get(pos);
                } catch (Exception ex) {
                    b = bouquets.get(0);
                }

                // The group filter matches the original name; the display name goes on the label
                // and the header.
                final String raw = b.originalName;
                final String name = b.name;

                filterLabel.setText(name);
                selectedBouquet = name;

                // The group filter runs only after the 600 ms fade has ended and the panel is
                // gone.
                filterView.animate().alpha(0f).setDuration(600).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        filterView.setVisibility(View.GONE);

                        // Called once filtering finishes: the header shows the bouquet, and the
                        // list jumps to the top when any row matched.
                        Filter.FilterListener l = new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int countValue) {
                                setHeaderText(name);
                                if (countValue > 0) {
                                    channelListView.setSelection(0);
                                }
                            }
                        };

                        // Position 0 is the all-channels entry, which filters with "" to clear the
                        // group filter.
                        if (pos > 0) {
                            // custom filter if not All
                            channelAdapter.getGroupFilter().filter(raw, l);
                        } else {
                            channelAdapter.getGroupFilter().filter("", l);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
        });
    }

    public void setHeaderText(String text) {
        headerText.setText(text);
    }

    /**
     * Dispatches by view id. The filter button fades the bouquet panel in to 0.9 alpha. Tapping
     * the preview while it plays pauses it. While it is paused, a tap resumes it only with the
     * zapping purchase and otherwise offers the purchase.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.filterButtonView:
                filterView.setVisibility(View.VISIBLE);
                filterView.animate().alpha(0.9f).setDuration(600).setListener(null);
                break;
            case R.id.playViewIcon:
            case R.id.surfaceContainer:
                if (playerManager != null) {
                    if (playerManager.isPlaying()) {
                        setPlaybackVisible(true);
                    } else if (!PurchaseManager.getInstance(getActivity()).isZappingPurchased(getActivity())) {
                        Utility.showBuyDialog(getActivity(), getFragmentManager(), R.string.zappingTitle, R.string.zappingSubTitle);
                    } else {
                        setPlaybackVisible(false);
                    }
                }
                break;
            case R.id.plusViewIcon:
                // open full screen video
                if (currentChannel != null) {
                    // currentChannel is set only by zapChannel and is cleared when the preview
                    // opens or closes.
                    playChannel(currentChannel);
                }
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The playlist arrives as a parcelable argument; later steps read its name, key and saved
        // favourite flag.
        playlist = getArguments().getParcelable("CHANNEL_INFO");

        // Initialize channel adapter
        channelAdapter = new ChannelListAdapter(getActivity(), new ArrayList<Channel>());
        // The adapter starts empty and is filled when the load finishes; the fragment handles
        // clicks from the adapter's header views.
        channelAdapter.setHeaderListener(this);

        // Icons are fetched once here and swapped in as the toggles change.
        parentalOnIcon = DrawableCache.getInstance().get(R.drawable.tableview_slide_29_parental_control_on);
        parentalOffIcon = DrawableCache.getInstance().get(R.drawable.tableview_slide_29_parental_control_off);
        favoriteOffIcon = DrawableCache.getInstance().get(R.drawable.header_button_29_favourite_off);
        favoriteOnIcon = DrawableCache.getInstance().get(R.drawable.header_button_29_favourite_on);
        openPlayerIcon = DrawableCache.getInstance().get(R.drawable.header_button_29_open_player);
        closePlayerIcon = DrawableCache.getInstance().get(R.drawable.header_button_29_close_player);
    }

    @Override

    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = null;

        // Menu item for toggling drag mode
        item = menu.add(Menu.NONE, 1, Menu.NONE, "Drag");
        // Starts with the off icon because drag mode starts off; item id 1 is the only item added
        // here.
        item.setIcon(DrawableCache.getInstance().get(R.drawable.navigationcontroller_buttonitem_filter_off));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        optionsMenu = menu;

        // Restores the saved favourites-only choice into the flag while the menu is built.
        favoritesOnly = playlist.favourite == 1;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channel_list_inworking, container, false);

        // Load channels in an async task.
        loadChannelList(rootView);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Besides releasing the player, it clears the mappings held by EpgManager when the
        // fragment leaves its activity.
        EpgManager.clearMappings();
        if (playerManager != null) {
            playerManager.releaseInBackground();
        }

        if (actionMenuView != null) {
            actionMenuView.getMenu().clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Same toggle as the header favourite button, and the new icon is also tinted white.
            case 0:
                if (favoritesOnly) {
                    favoritesOnly = false;
                    menuItem.setIcon(favoriteOffIcon);
                } else {
                    menuItem.setIcon(favoriteOnIcon);
                    favoritesOnly = true;
                }

                PlaylistRepository.saveFavouritesOnly(getActivity(), playlist, favoritesOnly);

                Drawable drawable = menuItem.getIcon();
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                channelAdapter.getFavouriteFilter().filter(favoritesOnly ? "1" : "0");
                return true;
            // The adapter is told the new mode and redrawn with it.
            case 1:
                if (!dragMode) {
                    menuItem.setIcon(DrawableCache.getInstance().get(R.drawable.navigationcontroller_buttonitem_filter_on));
                    dragMode = true;
                } else {
                    menuItem.setIcon(DrawableCache.getInstance().get(R.drawable.navigationcontroller_buttonitem_filter_off));
                    dragMode = false;
                }

                channelAdapter.setDragEnabled(dragMode);
                channelAdapter.notifyDataSetChanged();
                return true;
            // Opens or closes the inline preview, keeping zappingActive in step with the header
            // button.
            case 2:
                if (!zappingActive) {
                    openZapping(menuItem);
                } else {
                    closeZapping(menuItem);
                }

                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Each request code finishes an action that a row started before asking for the PIN. All three
     * read the channel at pendingChannelIndex and show a wrong-pattern toast when the result is
     * not OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1: // PIN to turn off parental control
                if (resultCode == Activity.RESULT_OK) {
                    setParentalControlAt(channelAdapter, pendingChannelIndex, false);
                    Utility.showLongToastRes(getActivity(), R.string.parentalControlUnlockTitle);
                } else {
                    Utility.showLongToastRes(getActivity(), R.string.PARENTAL_CONTROL_WRONG_PATTERN);
                }
                return;

            case 3: // PIN for channel view
                if (resultCode == Activity.RESULT_OK) {
                    // A null lookup opens nothing.
                    Channel c = channelAdapter.getChannel(pendingChannelIndex);
                    if (c != null) {
                        Bundle bundle = VlcSdkActivity.createArguments(c.name, c.url, c.primaryKey, c.bouquet);
                        Utility.startActivityWithAnim(getActivity(), VlcSdkActivity.class, bundle, true);
                    }
                } else {
                    Utility.showLongToastRes(getActivity(), R.string.PARENTAL_CONTROL_WRONG_PATTERN);
                }
                return;

            case 4: // PIN to show the EPG

                if (resultCode == Activity.RESULT_OK) {
                    Channel c = channelAdapter.getChannel(pendingChannelIndex);
                    EpgSheetDialog dialog = new EpgSheetDialog();
                    dialog.showSheet(getFragmentManager(), c.name, c.primaryKey, c.url, c.bouquet, c.channelId, c.icon);
                } else {
                    Utility.showLongToastRes(getActivity(), R.string.PARENTAL_CONTROL_WRONG_PATTERN);
                }
                return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume is skipped. Later resumes put the bouquet item back, since onStop
        // cleared the toolbar menu.
        if (!firstResume) {
            addBouquetFilter();
        } else {
            firstResume = false;
        }
    }

    /**
     * Releases the player in the background and removes the bouquet item from the shared toolbar
     * while the fragment is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playerManager != null) {
            playerManager.releaseInBackground();
        }

        if (actionMenuView != null) {
            actionMenuView.getMenu().clear();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // channelListView was assigned in loadChannelList during onCreateView, so it is set by
        // now. On a television the icon of the selected row grows by 20 px in each direction and
        // the previous one shrinks back: a 60 by 60 icon shows as 80 by 80 while selected.
        if (Utility.isTelevision(getContext())) {
            channelListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Reset existing icon
                    if (selectedIcon != null) {
                        // Undoes the 20 px growth given to this icon when its row was selected.
                        selectedIcon.getLayoutParams().height -= 20;
                        selectedIcon.getLayoutParams().width -= 20;
                        selectedIcon.requestLayout();
                    }

                    ImageView icon = (ImageView) view.findViewById(R.id.ivIcon);
                    if (icon != null) {
                        icon.getLayoutParams().height += 20;
                        icon.getLayoutParams().width += 20;
                        icon.requestLayout();
                        // Kept so the next selection, or a nothing-selected event, can undo the
                        // growth.
                        selectedIcon = icon;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Shrinks the last grown icon and forgets it, so it is not shrunk a second
                    // time.
                    if (selectedIcon != null) {
                        selectedIcon.getLayoutParams().height -= 20;
                        selectedIcon.getLayoutParams().width -= 20;
                        selectedIcon.requestLayout();
                        selectedIcon = null;
                    }
                }
            });
        }
    }

    /**
     * Runs the preview timeout off the main thread. waitForPlayback polls the shared flag, and
     * onPostExecute pauses the preview only when the wait was not cancelled.
     */
    private class PlaybackWaitTask extends AsyncTask<Void, Integer, Boolean> {
        protected Boolean waitForPlayback(Void... params) {
            waitingForPlayback = true;
            long startTime = (new Date()).getTime();
            // Polls every 100 ms, so a 5000 ms timeout takes about 50 sleeps and a cancel is
            // noticed within about 100 ms.
            while (waitingForPlayback && (new Date()).getTime() - startTime < waitTimeoutMs) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
            }

            // True means the full timeout passed without a cancel; false means cancelWait ran,
            // from this task or any other.
            return waitingForPlayback;
        }

        public void cancelWait() {
            waitingForPlayback = false;
        }

        /**
         * On timeout the preview is paused and the play overlay shown; the next tap there goes to
         * onClick, which offers the purchase.
         */
        protected void onWaitFinished(Boolean finished) {
            if (finished) {
                setPlaybackVisible(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return waitForPlayback(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onWaitFinished(result);
        }
    }
}
