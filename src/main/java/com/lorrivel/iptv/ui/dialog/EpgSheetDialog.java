/*
 * Shows the guide entry of one channel in a bottom sheet, lets the user step through the channel's
 * programmes and can start playback. When the sheet appears, shiftProgram(0, true) looks up the
 * programme airing now in the stored guide. If none is stored, loadPrograms asks EpgManager to
 * store guide data for the channel and, once that finishes, calls shiftProgram again with async
 * false, so a second miss never starts another download. currentProgram holds the position between
 * the next and previous steps, and each step that does not start a download ends by redrawing the
 * time, title and description.
 */
package com.lorrivel.iptv.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.VlcSdkActivity;
import com.lorrivel.iptv.helper.AnalyticsTracker;
import com.lorrivel.iptv.helper.ChannelUtils;
import com.lorrivel.iptv.helper.EpgManager;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.g.Callbacks.CompletionListener;
import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.EpgProgram;
import com.norbsoft.typefacehelper.TypefaceHelper;

import dispatch.MainQueue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Bottom sheet that shows one EPG programme for a channel and steps to the next or previous one.
 * The channel data lives in fields set by showSheet, not in the fragment arguments, and is kept in
 * the saved state when the framework recreates the sheet.
 */
public class EpgSheetDialog extends BottomSheetDialogFragment
{

    @BindView(R.id.time)
    TextView time;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.desc)
    TextView desc;
    @BindView(R.id.playListTitle)
    TextView playListTitle;
    @BindView(R.id.channelIcon)
    ImageView channelIcon;
    @BindView(R.id.playChannel)
    ImageView playChannel;
    @BindView(R.id.prevchannel)
    ImageButton prevchannel;
    @BindView(R.id.nextchannel)
    ImageButton nextchannel;
    @BindView(R.id.descScrollView)
    ScrollView descScrollView;
    @BindView(R.id.circleView)
    CircleProgressView circleView;
     /**
      * Set by showSheet or restored in onCreate. epgChannelId selects programmes in the stored
      * guide, while channelKey selects the stored channel whose guide gets downloaded.
      */
     String streamUrl, channelName, bouquetName, epgChannelId="", iconId = "";
     Long channelKey;
     long programStart=new Date().getTime();
     int channelOffset = 0;
     /**
      * Programme on display and the starting point for next and previous steps. It stays null
      * until a lookup finds one, and while it is null the sheet shows empty text.
      */
     EpgProgram currentProgram = null;


    /**
     * init dialog with parameters
     */
    public void showSheet(FragmentManager fragmentManager, String channelName, Long channelKey, String url, String bouquetName, String epgChannelId, String iconId)
    {
        this.streamUrl = url;
        this.channelName = channelName;
        this.channelKey = channelKey;
        this.bouquetName = bouquetName;
        this.epgChannelId = epgChannelId;
        this.iconId = iconId;
        super.show(fragmentManager, null);
    }

    /**
     *  show loading
     */
    void setLoading(boolean show)
    {
        // Showing restarts the spinner at speed 8 with its unit label hidden, and hiding only sets
        // the view GONE. loadPrograms pairs each true with a false on its success, failure,
        // no-channel and exception paths.
        if(show)
        {
            circleView.setUnitVisible(false);
            circleView.setSpinSpeed(8);
            circleView.spin();
            circleView.setVisibility(View.VISIBLE);
        }
        else
            circleView.setVisibility(View.GONE);

    }

    //init gui views
    private void initViews()
    {
        // The header shows the channel name, and bouquetName is only passed on to the player.
        playListTitle.setText(channelName);

        //load channel icon
        channelIcon.setImageDrawable(ChannelUtils.loadDrawable(getActivity(), iconId));

        //prevent scrollview to intercept scroll events
        desc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the event to the text view's own handling after the
                // parent has been told not to intercept it.
                return false;
            }
        });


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


        //load previous program button click listener
        prevchannel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try
                {
                    // An exception while stepping is ignored and no message is shown.
                    shiftProgram(-1, true);
                }
                catch (Exception e)
                {
                }
            }
        });


        //load next program button click listener
        nextchannel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try
                {
                    // A forward step may start a download when the stored guide has no next
                    // programme; see shiftProgram.
                    shiftProgram(1, true);
                }
                catch (Exception e)
                {
                }
            }
        });


    }

    /**
     * Downloads guide data for this channel covering fromTime to toTime in milliseconds through
     * EpgManager.storeEpg, and then reruns shiftProgram with the same offset and async false. The
     * spinner stays visible until the listener reports back.
     */
    private void loadPrograms(int offset, long fromTime, long toTime)
    {
        setLoading(true);

        try
        {
            CompletionListener listener = new CompletionListener()
            {
                @Override
                public void onDone()
                {
                    // The listener may be called off the UI thread, so view updates are posted to
                    // it. A sheet closed in the meantime has no activity, and the result is dropped.
                    MainQueue.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(getActivity() == null)
                                return;
                            setLoading(false);
                            // Retries the lookup against the freshly stored guide. async false
                            // keeps this call from looping back into loadPrograms.
                            shiftProgram(offset, false);
                        }
                    });
                }

                @Override
                public void onFailure(final Exception e)
                {
                    MainQueue.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(getActivity() == null)
                                return;
                            setLoading(false);
                            Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
                        }
                    });
                }
            };

            Channel channel = ChannelUtils.loadChannel(getContext(), channelKey);
            // With no stored channel nothing is downloaded, the spinner is hidden and the lookup
            // is retried at once against what is already stored.
            if(channel != null)
            {
                ArrayList<Channel> channels = new ArrayList<>();
                channels.add(channel);
                // Only this one channel is requested, tagged with the device language.
                EpgManager.storeEpg(getActivity(), channels, Locale.getDefault().getLanguage(), fromTime, toTime, listener);
            }
            else
            {
                setLoading(false);
                shiftProgram(offset, false);
            }
        }
        catch (Exception e)
        {
            // An exception from looking up the channel or from starting the download hides the
            // spinner and shows the generic error.
            setLoading(false);
            Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
        }
    }

    /**
     * Moves currentProgram by offset and redraws it. Zero means the programme airing now, a
     * positive value means the next programme and a negative value means the previous one; only
     * the sign counts, so each step moves one programme. With async true, a miss on now or next
     * starts loadPrograms and returns without redrawing. Stepping back never downloads and, when
     * there is no earlier programme, keeps the current one.
     */
    private void shiftProgram(int offset, boolean async)
    {
        if(offset == 0)
        {
            currentProgram = EpgManager.findProgram(getActivity(), epgChannelId, new Date().getTime());
            if(currentProgram == null)
            {
                if(async)
                {
                    // Fetches the next 24 hours from now, which is 3600000 * 24 = 86,400,000 ms.
                    loadPrograms(offset, new Date().getTime(), new Date().getTime() + 3600000 * 24);
                    return;
                }

                //double the searched hours until programs are found or four weeks are passed
                int hourLimit = 24;
                List<EpgProgram> list;
                // Trace: windows of 24, 48, 96, 192, 384 and 768 hours are tried in turn. The
                // check after 768 finds it above 672 (28 * 24) and stops, so at most six lookups
                // run and the widest spans 32 days. The first element of the first non-empty list
                // becomes current.
                while (true)
                {
                    list = EpgManager.loadPrograms(getActivity(), epgChannelId, new Date().getTime(), hourLimit);
                    if (list.size() > 0 || hourLimit > 28*24)
                        break;
                    hourLimit = hourLimit * 2;
                }
                if (list.size() > 0)
                    currentProgram = list.get(0);
            }

        }
        else if(offset > 0 && currentProgram != null)
        {
            EpgProgram program = EpgManager.findNextProgram(getActivity(), currentProgram);
            // With no stored next programme and async true, 12 hours of guide data from the
            // current programme's start are fetched, and the step is then retried without
            // downloading. With async false, a miss keeps the current programme.
            if(async && program == null)
            {
                loadPrograms(offset, currentProgram.start, currentProgram.start + 3600000 * 12);
                return;
            }
            else if(program != null)
                currentProgram  = program;
        }
        else if(currentProgram != null)
        {
            EpgProgram program = EpgManager.findPreviousProgram(getActivity(), currentProgram);
            if(program != null)
                currentProgram  = program;
        }

        //show program info
        String title = "", description  = "";
        // These empty defaults clear the views when no programme is known, for example a forward
        // or backward step taken while currentProgram is still null.
        SpannableStringBuilder time = new SpannableStringBuilder("");

        if(currentProgram != null)
        {
            programStart = currentProgram.start;
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM HH:mm");
            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm");
            Date start = new Date(), stop = new Date();
            start.setTime(currentProgram.start);
            stop.setTime(currentProgram.stop);

            //format program time
            Date now = new Date();
            // A programme counts as running from its start (inclusive) to its stop (exclusive).
            // While it runs, the time reads the STARTED_FROM text followed by the elapsed whole
            // minutes in orange; a start 45.5 minutes ago gives 45 min, because integer division
            // drops the fraction. Otherwise the time reads weekday, day, month and start time,
            // then only the stop time, both in the default locale.
            if(now.getTime() >= start.getTime() && now.getTime() < stop.getTime())
            {
                //program is running, show number of minutes since its start
                long minutes = (now.getTime() - start.getTime())/(1000 * 60);

                Spannable first = TypefaceHelper.typeface(Utility.getString(R.string.STARTED_FROM));
                Spannable second = TypefaceHelper.typeface(String.valueOf(minutes) + " min");
                second.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.appcolor_orange)), 0, second.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                time.append(TextUtils.concat(first, " ", second));
            }
            else
            {
                //program is not running, show start and stop time
                time.append(sdf.format(start)).append(" - ").append(simpleDateFormat2.format(stop));
            }

            title = currentProgram.title;
            description = currentProgram.description;
        }


        //show current program
        this.title.setText(title);
        this.title.setSelected(true);

        desc.setText(description);
        this.time.setText(time);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A sheet restored by the framework gets back the channel that showSheet was given.
        if(savedInstanceState != null)
        {
            // Each key must match the one written in onSaveInstanceState.
            streamUrl = savedInstanceState.getString("URL");
            channelName = savedInstanceState.getString("PLAYLIST_NAME");
            channelKey = (Long) savedInstanceState.getSerializable("CHANNEL_ZPK");
            bouquetName = savedInstanceState.getString("CHANNEL_TITLE");
            epgChannelId = savedInstanceState.getString("EPG_CHANNEL_ID");
            iconId = savedInstanceState.getString("ICON_URL");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // channelKey goes in as a Serializable, so a null key also survives the round trip.
        outState.putString("URL", streamUrl);
        outState.putString("PLAYLIST_NAME", channelName);
        outState.putSerializable("CHANNEL_ZPK", channelKey);
        outState.putString("CHANNEL_TITLE", bouquetName);
        outState.putString("EPG_CHANNEL_ID", epgChannelId);
        outState.putString("ICON_URL", iconId);
    }

    @Override
    public void setupDialog(Dialog dialog, int style)
    {
        // The show listener is registered here but fires only once the dialog is shown, by which
        // point the binding below has filled the fields that shiftProgram draws into. initViews
        // must come after ButterKnife.bind because it uses the bound fields.
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.epg_sheet, null);
        dialog.setContentView(contentView);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                //show current program
                shiftProgram(0, true);
            }
        });

        ButterKnife.bind(this, contentView);
        TypefaceHelper.typeface(contentView);
        initViews();
    }


}
