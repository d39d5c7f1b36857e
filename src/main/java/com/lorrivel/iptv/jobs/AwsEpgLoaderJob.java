package com.lorrivel.iptv.jobs;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.RetryConstraint;
import com.lorrivel.iptv.helper.EpgManager;
import com.lorrivel.iptv.model.Channel;

import java.util.ArrayList;
import java.util.Date;

public class AwsEpgLoaderJob extends Job
{
    ArrayList<Channel> epgItems;
    boolean reloadExisting;
    String lang;
    long startTime;
    long endTime;

    public AwsEpgLoaderJob(ArrayList<Channel> epgItems, String groupId, int priority, long startTime, long endTime, String lang, boolean reloadExisting)
    {
        super(new com.birbit.android.jobqueue.Params(priority).requireNetwork().groupBy(groupId));
        this.epgItems = epgItems;
        this.lang = lang;
        this.startTime = startTime;
        this.endTime = endTime;
        this.reloadExisting = reloadExisting;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.createExponentialBackoff(runCount, 1000L);
    }

    @Override
    public void onRun() throws Exception
    {
        // This filtering runs only when reloadExisting is false. Channels that already have a
        // program at the current time are dropped and unmarked as pending by name, and channels
        // with a null channelId are dropped as well. With reloadExisting true, the whole list is
        // stored unchanged.
        if (!reloadExisting)
        {
            ArrayList<Channel> modifiedList = new ArrayList<Channel>();
            for (int i = 0; i < epgItems.size(); i++)
            {
                Channel channel = epgItems.get(i);
                if (channel.channelId != null)
                {
                    if (EpgManager.findProgram(getApplicationContext(), channel.channelId, new Date().getTime()) == null)
                    {
                        modifiedList.add(channel);
                    }
                    else
                    {
                        //not in pending
                        EpgManager.unmarkPending(channel.name);
                    }
                }
            }

            // The field itself is replaced, so every later read in this job sees only the filtered
            // channels.
            epgItems = modifiedList;
        }

        EpgManager.storeEpg(getApplicationContext(), epgItems, lang, startTime, endTime);
    }

    public static class AwsEpgLoaderRetryConfig
    {
        public static int retryCount = 0;
        public static int shortDelayMs = 500;
        public static int longDelayMs = 1000;
    }

    // Priority of the playlist refresh after a playlist is added, the same as the full refresh.
    public static class Params
    {
        public static int MODE = 0;
    }
}
