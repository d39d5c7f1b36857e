/*
 * Shows details for the movie or TV episode linked to one channel. onCreate reads the channel id,
 * name and stream URL from the launching intent, binds the views, then setupViews opens a loading
 * dialog and loadDetails starts an ImdbLoader for that single id. The loader's callbacks move to
 * the UI thread and call showMovie when the result has no episode, showEpisode when it has one, or
 * showError on failure. The success paths dismiss the dialog that setupViews created, so
 * setupViews must run before loadDetails. The play button passes the name, URL and id to
 * VlcSdkActivity.
 */
package com.lorrivel.iptv;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorrivel.iptv.helper.AnalyticsTracker;
import com.lorrivel.iptv.helper.ImdbManager;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.imdb.loader.ImdbLoader;
import com.lorrivel.iptv.imdb.loader.LoadListener;
import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.ImdbMedia;
import com.lorrivel.iptv.model.TvEpisode;
import com.lorrivel.iptv.ui.dialog.LoadingProgressDialog;
import com.norbsoft.typefacehelper.TypefaceHelper;

import org.apache.commons.lang3.text.WordUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class ImdbShowActivity extends AppCompatActivity implements View.OnClickListener {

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
    @BindView(R.id.nextmovie)
    ImageButton nextmovie;
    @BindView(R.id.prevmovie)
    ImageButton prevmovie;
    @BindView(R.id.movieIcon)
    ImageView movieIcon;
    @BindView(R.id.playChannel)
    ImageView playChannel;
    @BindView(R.id.ratingBar)
    RatingBar ratingBar;

    boolean loaded = false;
    String movieName;
    String movieUrl;
    /**
     * Filled by getLongExtra, so it is never null here and is 0 when the "CHANNEL_ZPK" extra is
     * absent; onClick unboxes it.
     */
    Long channelId;
    /**
     * Created and shown in setupViews. The show methods dismiss it, showError switches it to its
     * error display, and onDestroy dismisses it if it is still up.
     */
    LoadingProgressDialog progressDialog = null;

    /**
     * Fills the views from a movie result. A null result means nothing was found, so the rating
     * bar is hidden and the title falls back to the name from the intent. Any exception, from a
     * view or from the dialog, becomes a toast instead of escaping the UI callback.
     */
    private void showMovie(ImdbMedia mediaData) {
        try {
            if (mediaData != null) {
                if (mediaData.releaseDate != null) {

                    // releaseDate is a millisecond timestamp; only its year is shown, formatted in
                    // the default locale and time zone.
                    Date datef = new Date();
                    datef.setTime(mediaData.releaseDate);
                    SimpleDateFormat df = new SimpleDateFormat("yyyy");
                    headerDesc.setText(getResources().getString(R.string.RELEASE_DATE, df.format(datef)));

                }
                // A null or empty poster path hides the icon entirely instead of leaving the
                // placeholder drawable in place.
                if (mediaData.posterPath != null && mediaData.posterPath.length() > 0) {
                    ImdbManager.loadPoster(this, mediaData.posterPath, movieIcon, R.drawable.pic_1_0_1_0_0_0_0_0_0_0);
                } else {
                    movieIcon.setVisibility(View.GONE);
                }
                // capitalizeFully lowercases each word and then capitalizes its first letter, so
                // "THE GREAT escape" becomes "The Great Escape".
                title.setText(WordUtils.capitalizeFully(mediaData.title));
                // The literal text "null" is treated the same as a missing overview and clears the
                // field.
                desc.setText((mediaData.overview != null && !mediaData.overview.equals("null")) ? mediaData.overview : "");
                // Without a genre description, the genre view keeps whatever text the layout gave
                // it.
                if (mediaData.genresDescription != null && mediaData.genresDescription.length() > 0) {
                    genre.setText(mediaData.genresDescription);
                }
                applyRating(mediaData);
            } else {
                ratingBar.setVisibility(View.GONE);
                title.setText(movieName);
            }
            // Reached after either branch, so the dialog closes whether or not data was found.
            progressDialog.dismiss();
        } catch (Exception ex) {
            Utility.showLongToastRes(this, R.string.SOMETHING_WENT_WRONG);
        }
    }

    /**
     * Fills the views from a show and one of its episodes. Episode fields take priority, and the
     * show's title and overview only fill views that are still empty. A failure while setting the
     * views shows a toast and returns before the dismiss step, so the dialog stays on screen.
     */
    private void showEpisode(ImdbMedia mediaData, TvEpisode episodeData) {

        if (mediaData != null) {
            try {

                // With no episode, only the show-level data below is applied and tvHeader stays in
                // its layout state.
                if (episodeData != null) {

                    Date datef = new Date();
                    datef.setTime(episodeData.airDate);
                    SimpleDateFormat df = new SimpleDateFormat("yyyy");
                    // The season and episode numbers each become a typefaced span tinted with
                    // imdb_swipe_color over their whole length. For season 2, episode 5, the
                    // header reads "S2 E5 |" with only the digits coloured.
                    Spannable seasonSpan = TypefaceHelper.typeface(String.valueOf(episodeData.seasonNumber.intValue()));
                    ForegroundColorSpan seasonColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.imdb_swipe_color));
                    seasonSpan.setSpan(seasonColorSpan, 0, seasonSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    Spannable episodeSpan = TypefaceHelper.typeface(String.valueOf(episodeData.episodeNumber.intValue()));
                    ForegroundColorSpan episodeColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.imdb_swipe_color));
                    episodeSpan.setSpan(episodeColorSpan, 0, episodeSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    // TextUtils.concat keeps the spans of its arguments, so the colours survive
                    // joining with the plain letters.
                    headerDesc.setText(TextUtils.concat("S", seasonSpan, " E", episodeSpan, " |"));
                    // For episodes, the release year goes to tvHeader, which is made visible here,
                    // because headerDesc now holds the season and episode numbers.
                    tvHeader.setText(getResources().getString(R.string.RELEASE_DATE, df.format(datef)));
                    tvHeader.setVisibility(View.VISIBLE);
                    title.setText(WordUtils.capitalizeFully(episodeData.name));
                    if (episodeData.overview != null && episodeData.overview.length() > 0) {
                        desc.setText(episodeData.overview);
                    }
                }

                if (mediaData.posterPath != null && mediaData.posterPath.length() > 0) {
                    ImdbManager.loadPoster(this, mediaData.posterPath, movieIcon, R.drawable.pic_1_0_1_0_0_0_0_0_0_0);
                } else {
                    movieIcon.setVisibility(View.GONE);
                }
                // The title is only set above when an episode was given. Otherwise the show title
                // is used here, without the capitalizeFully step.
                if (title.getText() == null || title.getText().length() == 0) {
                    if (mediaData.title != null && mediaData.title.length() > 0) {
                        title.setText(mediaData.title);
                    }
                }
                if (desc.getText() == null || desc.getText().length() == 0) {
                    if (mediaData.overview != null && mediaData.overview.length() > 0) {
                        desc.setText(mediaData.overview);
                    }
                }
                if (mediaData.genresDescription != null && mediaData.genresDescription.length() > 0) {
                    genre.setText(mediaData.genresDescription);
                }
                applyRating(mediaData);
            } catch (Exception ex) {
                Utility.showLongToastRes(this, R.string.SOMETHING_WENT_WRONG);
                return;
            }
        } else {
            try {
                ratingBar.setVisibility(View.GONE);
                title.setText(movieName);
            } catch (Exception ex) {
                Utility.showLongToastRes(this, R.string.SOMETHING_WENT_WRONG);
                return;
            }
        }
        // Runs only if the branch above did not return early, so the dialog is dismissed only
        // after a complete update.
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {
            Utility.showLongToastRes(this, R.string.SOMETHING_WENT_WRONG);
        }
    }

    /**
     * Switches the loading dialog to its error state with a fixed string resource. If that fails
     * too, a toast shows the same text.
     */
    private void showError(String message) {
        try {
            progressDialog.showErrorResource(R.string.SOMETHING_WENT_WRONG);
        } catch (Exception ex) {
            Utility.showLongToastRes(this, R.string.SOMETHING_WENT_WRONG);
        }
    }

    /**
     * Worked example: a voteAverage of 7.4 gives 7.4 * 5 / 10 = 3.7 stars. A null average leaves
     * the bar at its current rating.
     */
    private void applyRating(ImdbMedia mediaData) {
        // rating is out of 10, the bar shows 5 stars
        if (mediaData.voteAverage != null)
            ratingBar.setRating(((float) (mediaData.voteAverage * 5.0) / 10.0f));
    }

    /**
     * Sets up the screen before loading. The description scrolls inside its own view, the action
     * bar shows the movie name in white with an up arrow, and the loading dialog is shown.
     * playChannel is the only view given a click listener; nextmovie and prevmovie are bound but
     * get none here.
     */
    private void setupViews() {

        desc.setMovementMethod(ScrollingMovementMethod.getInstance());

        Spannable spanTitle = TypefaceHelper.typeface(movieName);
        spanTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(spanTitle);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        TypefaceHelper.typeface(this);
        progressDialog = new LoadingProgressDialog(this);
        progressDialog.show();
        playChannel.setOnClickListener(this);
    }

    /**
     * Asks for details of a one-element list holding only this channel id. The loader may report
     * from another thread, so both callbacks post their work to the UI thread before touching
     * views.
     */
    private void loadDetails() {
        new ImdbLoader(this, Arrays.asList(channelId)).startLoading(false, new LoadListener() {
            @Override
            public void onLoaded(Class type, HashMap<Channel, Object[]> map) {
                ImdbShowActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (map != null && map.size() > 0) {
                                // Only one channel was requested, so the first map value is used.
                                // It holds the media at index 0 and the episode at index 1, and a
                                // null episode selects the movie layout.
                                Object[] pair = (Object[]) map.values().toArray()[0];
                                if (pair[1] == null) {
                                    showMovie((ImdbMedia) pair[0]);
                                } else {
                                    showEpisode((ImdbMedia) pair[0], (TvEpisode) pair[1]);
                                }
                            } else {
                                // An empty or null map shows the not-found fallback: no rating bar
                                // and the intent's name as title.
                                showMovie(null);
                            }
                        } catch (Exception e) {
                            // A bad cast or other failure while reading the pair ends in the
                            // dialog's error display.
                            showError("");
                        }
                    }
                });
            }

            @Override
            public void onError(Class type, final Exception reason) {
                ImdbShowActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError("");
                    }
                });
            }
        });
    }

    /**
     * Logs a "Channel" analytics event, then starts the player with the name, URL, channel id and
     * an empty string. Any exception here is ignored without a message.
     */
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.playChannel:
                    AnalyticsTracker.trackEvent(this, "Channel", movieName, movieUrl);
                    Utility.startActivityWithAnim(this, VlcSdkActivity.class, VlcSdkActivity.createArguments(movieName, movieUrl, channelId.longValue(), ""), true);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Views must be bound before setupViews, which uses desc and playChannel. setupViews must run
     * before loadDetails, whose callbacks dismiss the dialog it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imdb_show);
        ButterKnife.bind(this);
        channelId = getIntent().getLongExtra("CHANNEL_ZPK", 0L);
        movieName = getIntent().getStringExtra("MOVIE_NAME");
        movieUrl = getIntent().getStringExtra("MOVIE_URL");
        setupViews();
        loadDetails();
    }

    @Override
    protected void onDestroy() {
        // A load still running when the screen is left must not keep the dialog's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The up arrow finishes the activity with a left-to-right slide. Every item, including this
     * one, is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                    break;
            }
        } catch (Exception ex) {
            Utility.showLongToastRes(this, R.string.SOMETHING_WENT_WRONG);
        }
        return super.onOptionsItemSelected(item);
    }
}
