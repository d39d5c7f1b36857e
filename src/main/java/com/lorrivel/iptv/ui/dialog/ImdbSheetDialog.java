/*
 * Shows movie or series details for one channel in a bottom sheet, with a button that starts
 * playback. setupDialog inflates and binds the layout and starts the spinner. When the dialog
 * appears, loadDetails asks ImdbLoader for the channel's entry, and the result is handed on the UI
 * thread to showMovie, showEpisode or showError, each of which hides the spinner. A configuration
 * change rebuilds the views on the stored dialog and loads again, and the channel fields survive
 * recreation through the saved state.
 */
package com.lorrivel.iptv.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.VlcSdkActivity;
import com.lorrivel.iptv.helper.AnalyticsTracker;
import com.lorrivel.iptv.helper.ImdbManager;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.imdb.loader.ImdbLoader;
import com.lorrivel.iptv.imdb.loader.LoadListener;
import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.ImdbMedia;
import com.lorrivel.iptv.model.TvEpisode;
import com.norbsoft.typefacehelper.TypefaceHelper;

import org.apache.commons.lang3.text.WordUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * The fields set by showSheet drive both the lookup (channelKey) and the player launch (the
 * remaining three).
 */
public class ImdbSheetDialog extends BottomSheetDialogFragment
{

    @BindView(R.id.headerDesc)
    TextView headerDesc;
    @BindView(R.id.tvHeader)
    TextView tvHeader;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.desc)
    TextView desc;
    @BindView(R.id.genre)
    TextView genre;
    @BindView(R.id.playListTitle)
    TextView playListTitle;

    @BindView(R.id.movieIcon)
    ImageView movieIcon;
    @BindView(R.id.playChannel)
    ImageView playChannel;
    @BindView(R.id.ratingBar)
    RatingBar ratingBar;
    @BindView(R.id.descScrollView)
    ScrollView descScrollView;
    @BindView(R.id.circleView)
    CircleProgressView circleView;

    Long channelKey;
    String streamUrl, bouquetName, channelName;
    /**
     * The dialog handed to setupDialog, kept so that onConfigurationChanged can replace its
     * content.
     */
    Dialog dialog;
    boolean isLoaded = false;

    /**
     * init dialog with parameters
     */
    public void showSheet(FragmentManager fragmentManager, String channelName, Long channelKey, String url, String bouquetName)
    {
        this.streamUrl = url;
        this.channelName = channelName;
        this.channelKey = channelKey;
        this.bouquetName = bouquetName;
        // A null bouquet name is stored as an empty string, and that is also what the player
        // receives.
        if(bouquetName == null) this.bouquetName = "";
        super.show(fragmentManager, null);
    }

    /**
     * Dismisses the fragment once the sheet reaches STATE_HIDDEN; sliding is ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback()
    {
        @Override
        public void onStateChanged(View bottomSheet, int newState)
        {
            if(newState == BottomSheetBehavior.STATE_HIDDEN)
                dismiss();
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset)
        { }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The old views are discarded and a freshly inflated layout takes their place. The fields
        // are therefore bound again, the listeners set again and the details reloaded, since the
        // new views start blank with the spinner running.
        View contentView = View.inflate(getContext(), R.layout.imdb_sheet, null);
        dialog.setContentView(contentView);

        ButterKnife.bind(this, contentView);
        TypefaceHelper.typeface(contentView);
        initViews();
        loadDetails();
    }

    //init gui views
    private void initViews()
    {
        // The header shows bouquetName, and channelName becomes the title only when no entry is
        // found.
        playListTitle.setText(bouquetName);

        //prevent scrollview to intercept scroll events
        desc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        //init progressview
        circleView.setUnitVisible(false);
        // The spinner runs from here until showMovie, showEpisode or showError hides it.
        circleView.setSpinSpeed(8);
        circleView.spin();
        circleView.setVisibility(View.VISIBLE);

        //play channel button click listener
        playChannel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Any exception from tracking or launching the player is reported as a toast, and
                // the sheet stays open.
                try
                {
                    if (v.getId() == R.id.playChannel)
                    {
                        //play channel and track it for analytics
                        AnalyticsTracker.trackEvent(getActivity(), "Channel", channelName, streamUrl);
                        Bundle args = VlcSdkActivity.createArguments(channelName, streamUrl, channelKey, bouquetName);
                        Utility.startActivityWithAnim(getActivity(), VlcSdkActivity.class, args, true);
                    }
                }
                catch (Exception e)
                {
                    Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
                }
            }
        });
    }

    /**
     * Fills the views from a movie entry. With null, it shows only the channel name as title and
     * hides the rating bar. A release date in milliseconds is reduced to its year for
     * RELEASE_DATE, and a missing poster hides the icon. Every path, including an exception, hides
     * the spinner.
     */
    private void showMovie(ImdbMedia imdbEntry)
    {
        try
        {
            if(imdbEntry != null)
            {
                if(imdbEntry.releaseDate != null)
                {
                    Date date = new Date();
                    date.setTime(imdbEntry.releaseDate);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                    headerDesc.setText(getResources().getString(R.string.RELEASE_DATE, sdf.format(date)));
                }

                if(imdbEntry.posterPath != null && imdbEntry.posterPath.length() > 0)
                    ImdbManager.loadPoster(getActivity(), imdbEntry.posterPath, movieIcon, R.drawable.pic_1_0_1_0_0_0_0_0_0_0);
                else
                    movieIcon.setVisibility(View.GONE);

                // capitalizeFully also lowercases the rest of each word, so "GOOD NIGHT" becomes
                // "Good Night".
                title.setText(WordUtils.capitalizeFully(imdbEntry.title));
                // The literal text "null" is treated like a missing overview.
                desc.setText(imdbEntry.overview != null && !imdbEntry.overview.equals("null") ? imdbEntry.overview : "");

                if(imdbEntry.genresDescription != null && imdbEntry.genresDescription.length() > 0)
                    genre.setText(imdbEntry.genresDescription);

                showRating(imdbEntry);
            }
            else
            {
                ratingBar.setVisibility(View.GONE);
                title.setText(channelName);
            }

            circleView.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            circleView.setVisibility(View.GONE);
            Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
        }
    }

    /**
     * Fills the views for a series episode and uses the series entry to fill gaps. The header
     * reads S, season, E, episode and a bar, with the two numbers coloured; season 2, episode 5
     * gives "S2 E5 |". tvHeader shows the air year. With an entry but no episode, only the second
     * block runs.
     */
    private void showEpisode(ImdbMedia imdbEntry, TvEpisode imdbEpisode)
    {
        try
        {
            if(imdbEntry != null && imdbEpisode != null)
            {
                Date date = new Date();
                date.setTime(imdbEpisode.airDate);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy");

                Spannable seasonSpan = TypefaceHelper.typeface(String.valueOf(imdbEpisode.seasonNumber.intValue()));
                seasonSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.imdb_swipe_color)), 0, seasonSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                Spannable episodeSpan = TypefaceHelper.typeface(String.valueOf(imdbEpisode.episodeNumber.intValue()));
                episodeSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.imdb_swipe_color)), 0, episodeSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                headerDesc.setText(TextUtils.concat("S", seasonSpan, " E", episodeSpan, " |"));
                tvHeader.setText(getResources().getString(R.string.RELEASE_DATE, sdf.format(date)));
                tvHeader.setVisibility(View.VISIBLE);
                title.setText(WordUtils.capitalizeFully(imdbEpisode.name));

                if(imdbEpisode.overview != null && !imdbEpisode.overview.equals("null"))
                    desc.setText(imdbEpisode.overview);
            }

            if(imdbEntry != null)
            {
                if(imdbEntry.posterPath != null && imdbEntry.posterPath.length() > 0)
                    ImdbManager.loadPoster(getActivity(), imdbEntry.posterPath, movieIcon, R.drawable.pic_1_0_1_0_0_0_0_0_0_0);
                else
                    movieIcon.setVisibility(View.GONE);

                // The series title and overview are used only when title or desc is still empty at
                // this point.
                if((title.getText() == null || title.getText().length() == 0) && imdbEntry.title != null && imdbEntry.title.length() > 0)
                    title.setText(imdbEntry.title);

                if((desc.getText() == null || desc.getText().length() == 0) && imdbEntry.overview != null && imdbEntry.overview.length() > 0)
                    desc.setText(imdbEntry.overview);

                if(imdbEntry.genresDescription != null && imdbEntry.genresDescription.length() > 0)
                    genre.setText(imdbEntry.genresDescription);

                showRating(imdbEntry);
            }
            else
            {
                ratingBar.setVisibility(View.GONE);
                title.setText(channelName);
            }

            circleView.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            circleView.setVisibility(View.GONE);
            Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
        }
    }


    /**
     * Hides the spinner and shows the generic error toast. If hiding throws, the toast is still
     * shown.
     */
    private void showError(String error)
    {
        try
        {
            circleView.setVisibility(View.GONE);
            Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
        }
        catch (Exception e)
        {
            Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
        }
    }

    /**
     * load imdb entry for specified channel id
     */
    private void loadDetails()
    {
        // A one-element list requests only this channel's entry.
        ImdbLoader imdbLoader = new ImdbLoader(getActivity(), Arrays.asList(channelKey));
        imdbLoader.startLoading(false, new LoadListener()
        {
            //loading failed
            @Override
            public void onError(Class aClass, Exception e)
            {
                // Loader callbacks may arrive off the UI thread, so all view work is posted to it.
                // Once the sheet is detached there is no activity, and the result is dropped.
                Activity activity = getActivity();
                if(activity == null)
                    return;
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Checked again because the sheet may close between posting the runnable
                        // and running it.
                        if(getActivity() == null)
                            return;
                        showError("");
                    }
                });
            }

            //imdb loaded, show info
            @Override
            public void onLoaded(Class aClass, HashMap<Channel, Object[]> result)
            {
                Activity activity = getActivity();
                if(activity == null)
                    return;
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(getActivity() == null)
                            return;
                        try
                        {
                            if(result != null && result.size() > 0)
                            {
                                // Only one channel was requested, so the first map value is taken.
                                // It is an array whose slot 0 holds the ImdbMedia and whose slot 1
                                // holds a TvEpisode, or null when the entry is shown as a movie. A
                                // null or empty result shows only the channel name.
                                Object[] pair = (Object[]) result.values().toArray()[0];
                                if (pair[1] == null)
                                    showMovie((ImdbMedia) pair[0]);
                                else
                                    showEpisode((ImdbMedia) pair[0], (TvEpisode) pair[1]);
                            }
                            else
                                showMovie(null);
                        }
                        catch (Exception e)
                        {
                            // A failed cast or a short array ends here.
                            showError("");
                        }
                    }
                });
            }
        });
    }

    //show imdb rating
    private void showRating(ImdbMedia imdbEntry)
    {
        // Maps voteAverage to stars by multiplying by 5/10, so 7.4 gives 3.7. A null average
        // leaves the bar unchanged.
        if (imdbEntry.voteAverage != null)
        {
            float starsF = (float) (5.0 * imdbEntry.voteAverage) / 10;
            ratingBar.setRating(starsF);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A sheet restored by the framework gets back the channel that showSheet was given.
        if(savedInstanceState != null)
        {
            // Each key must match the one written in onSaveInstanceState.
            channelKey = (Long) savedInstanceState.getSerializable("CHANNEL_ZPK");
            streamUrl = savedInstanceState.getString("URL");
            bouquetName = savedInstanceState.getString("PLAYLIST_TITLE");
            channelName = savedInstanceState.getString("CHANNEL_NAME");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("CHANNEL_ZPK", channelKey);
        outState.putString("URL", streamUrl);
        outState.putString("PLAYLIST_TITLE", bouquetName);
        outState.putString("CHANNEL_NAME", channelName);
    }

    @Override
    public void setupDialog(Dialog dialog, int style)
    {
        super.setupDialog(dialog, style);
        this.dialog = dialog;
        View contentView = View.inflate(getContext(), R.layout.imdb_sheet, null);
        dialog.setContentView(contentView);

        // Details load only once the dialog is shown, after the binding below has filled the view
        // fields.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                loadDetails();
            }
        });

        // initViews uses the bound fields, so binding must come first.
        ButterKnife.bind(this, contentView);
        TypefaceHelper.typeface(contentView);
        initViews();
    }


}
