/*
 * Shows one EPG programme for a single channel passed in through intent extras, and lets the user
 * step to the next or previous programme or start playback. setupViews binds the views and loads
 * the programme airing now. loadEvent then keeps the shown programme in currentEvent, uses it as
 * the anchor for each later step, and rewrites the time, title and description views. Playback
 * hands the channel name, URL, key and bouquet to VlcSdkActivity.
 */
package com.lorrivel.iptv;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrivel.iptv.helper.AnalyticsTracker;
import com.lorrivel.iptv.helper.ChannelUtils;
import com.lorrivel.iptv.helper.EpgManager;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.model.EpgProgram;
import com.norbsoft.typefacehelper.TypefaceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EpgShowActivity extends AppCompatActivity implements View.OnClickListener {

    String channelName = "";
    String channelId = "";
    String iconId = "";
    String channelUrl;
    boolean parentalControl = false;

    long channelKey;
    String bouquetName;

    TextView timeView;
    TextView titleView;
    TextView descView;
    ImageView channelIcon;
    ImageButton prevButton;
    ImageButton nextButton;
    ImageView playButton;

    List<EpgProgram> events = new ArrayList<>();
    /**
     * Start time of the programme shown; it holds the creation time until loadEvent finds a
     * programme.
     */
    long currentEventStart = new Date().getTime();
    int eventOffset = 0;
    EpgProgram currentEvent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg_show);

        // Extras missing from the intent leave these null, and leave the flag false and the key 0.
        channelName = getIntent().getStringExtra("CHANNEL_NAME");
        channelId = getIntent().getStringExtra("CHANNEL_ID");
        iconId = getIntent().getStringExtra("ICON_ID");
        channelUrl = getIntent().getStringExtra("CHANNEL_URL");
        parentalControl = getIntent().getBooleanExtra("PARENTAL_CONTROL", false);

        channelKey = getIntent().getLongExtra("CHANNEL_ZPK", 0);
        bouquetName = getIntent().getStringExtra("BOUQUET_NAME");

        this.setupViews();
    }

    /**
     * Only the sign of offset matters: 0 reloads the programme airing now, a positive value steps
     * forward and a negative one steps back from currentEvent. With no current programme, a step
     * changes nothing and the views are set to empty text.
     */
    private void loadEvent(int offset) {
        EpgProgram event;

        if (offset == 0) {
            // Offset==0: current event
            currentEvent = EpgManager.findProgram(this, channelId, new Date().getTime());
            // Nothing airs now, so the search window from now doubles each round: 24, 48, 96, 192,
            // 384, then 768 hours. That is at most six queries, since 768 exceeds 672 and ends the
            // loop. The first entry of the first non-empty result becomes current, or null if
            // every result is empty.
            if (currentEvent == null) {
                int hours = 24; // Intervallo iniziale in ore
                List<EpgProgram> futureEvents;

                while (true) {
                    // Provo a recuperare un evento nelle ore successive
                    futureEvents = EpgManager.loadPrograms(this, channelId, new Date().getTime(), hours);

                    if (futureEvents.size() > 0 || hours > 672) // 4 settimane
                        break;

                    hours *= 2; // Raddoppio l'intervallo
                }

                event = futureEvents.isEmpty() ? null : futureEvents.get(0);
                currentEvent = event;
            }
        } else if (offset > 0 && currentEvent != null) {
            // Next event
            event = EpgManager.findNextProgram(this, currentEvent);
            // A missing neighbour keeps the current programme, so stepping past either end of the
            // guide leaves the view unchanged.
            if (event != null)
                currentEvent = event;
        } else if (currentEvent != null) {
            // Prev event
            event = EpgManager.findPreviousProgram(this, currentEvent);
            if (event != null)
                currentEvent = event;
        }

        String title = "";
        String desc = "", time = "";

        // Time
        SpannableStringBuilder spannableTime = new SpannableStringBuilder(time);

        if (currentEvent != null) {
            currentEventStart = currentEvent.start;
            // Tempo
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM HH:mm");
            SimpleDateFormat sdfSmall = new SimpleDateFormat("HH:mm");

            Date evStart = new Date();
            evStart.setTime(currentEvent.start);

            Date evEnd = new Date();
            evEnd.setTime(currentEvent.stop);

            Date now = new Date();
            // For a programme on air, the time line shows whole elapsed minutes in orange, e.g. a
            // start 125 seconds ago gives "2 min". Otherwise it shows weekday, day, month and
            // start time, then the end time, in the default locale and time zone.
            if (now.getTime() >= evStart.getTime() && now.getTime() < evEnd.getTime()) {
                long diff = (now.getTime() - evStart.getTime()) / 60000;

                SpannableString startedFrom = TypefaceHelper.typeface(Utility.getString(R.string.STARTED_FROM));
                Spannable minutesText = TypefaceHelper.typeface(String.valueOf(diff) + " min");

                minutesText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.appcolor_orange)), 0, minutesText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                spannableTime.append(TextUtils.concat(startedFrom, " ", minutesText));
            } else {
                time = sdf.format(evStart) + " - " + sdfSmall.format(evEnd);

                spannableTime.append(time);
            }

            // Titolo e desc
            title = currentEvent.title;
            desc = currentEvent.description;
        }

        titleView.setText(title);
        // A TextView runs its marquee only while selected, so this lets a long title scroll if the
        // layout enables marquee.
        titleView.setSelected(true);
        descView.setText(desc);
        timeView.setText(spannableTime);

    }

    private void setupViews() {
        // Title
        Spannable title = TypefaceHelper.typeface(channelName);
        title.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        this.timeView = (TextView) findViewById(R.id.time);
        this.titleView = (TextView) findViewById(R.id.title);
        this.descView = (TextView) findViewById(R.id.desc);
        this.descView.setMovementMethod(ScrollingMovementMethod.getInstance());
        this.channelIcon = (ImageView) findViewById(R.id.channelIcon);
        this.prevButton = (ImageButton) findViewById(R.id.prevchannel);
        this.nextButton = (ImageButton) findViewById(R.id.nextchannel);
        this.playButton = (ImageView) findViewById(R.id.playChannel);

        channelIcon.setImageDrawable(ChannelUtils.loadDrawable(this, iconId));
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        channelIcon.setOnClickListener(this);


        // Applies the fonts registered in IPTVApp to this activity's views.
        TypefaceHelper.typeface(this);

        // Must follow the findViewById calls, because loadEvent writes into titleView, descView
        // and timeView.
        this.loadEvent(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {

            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            // An exception here only shows a toast; the item still reaches the superclass handler
            // below.
            Utility.showLongToastRes(this, R.string.SOMETHING_WENT_WRONG);

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Clicks on the channel icon are received but do nothing.
            case R.id.channelIcon:
                break;
            case R.id.playChannel:
                // Logs the play action to analytics before the player opens.
                AnalyticsTracker.trackEvent(this, "Channel", channelName, channelUrl);
                Utility.startActivityWithAnim(this, VlcSdkActivity.class, VlcSdkActivity.createArguments(channelName, channelUrl, channelKey, bouquetName), true);
                break;
            case R.id.nextchannel:
                // Load next EPG
                this.loadEvent(1);
                break;
            case R.id.prevchannel:
                this.loadEvent(-1);
                break;

        }
    }

}
