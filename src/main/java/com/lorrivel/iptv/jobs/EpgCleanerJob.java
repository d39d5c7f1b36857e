package com.lorrivel.iptv.jobs;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.lorrivel.iptv.helper.EpgManager;
import com.lorrivel.iptv.helper.PrefsHelper;

import java.util.Date;

public class EpgCleanerJob extends Job {

    public EpgCleanerJob(int priority)
    {
        super(new Params(priority).singleInstanceBy("EpgCleanerJob").groupBy("EpgCleanerJob"));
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
    public void onRun()
    {
        // remove programs that ended more than a day ago
        EpgManager.deleteEndedPrograms(getApplicationContext(), new Date().getTime() - 86400000L);
        // The run time is recorded only after the deletion returns normally. The cutoff above is
        // now minus 86400000 ms, which is 24 × 60 × 60 × 1000, or one day.
        PrefsHelper.putLong("EPG_CLEANER_TIME", new Date().getTime());
    }

    public static class EpgCleanerRetryConfig
    {
        public static int retryCount = 0;
        public static int shortDelayMs = 500;
        public static int longDelayMs = 1000;
    }

}
