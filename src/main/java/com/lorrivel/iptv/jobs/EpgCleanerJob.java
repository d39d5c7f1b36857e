/*
 * Queue job that removes stored EPG programs that ended more than a day ago. It then records the
 * time of the run under the EPG_CLEANER_TIME preference key.
 */
package com.lorrivel.iptv.jobs;

import android.text.format.DateUtils;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.lorrivel.iptv.helper.EpgManager;
import com.lorrivel.iptv.helper.PrefsHelper;

import java.util.Date;

public class EpgCleanerJob extends Job {

    public EpgCleanerJob(int priority)
    {
        // singleInstanceBy keeps at most one pending copy of this job in the queue, and the group
        // makes copies run one at a time.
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
        // Any throwable leads to a retry, and the wait grows exponentially from 1000 ms as
        // runCount rises.
        return RetryConstraint.createExponentialBackoff(runCount, 1000L);
    }

    @Override
    public void onRun()
    {
        // remove programs that ended more than a day ago
        EpgManager.deleteEndedPrograms(getApplicationContext(), new Date().getTime() - DateUtils.DAY_IN_MILLIS);
        // The run time is recorded only after the deletion returns normally.
        PrefsHelper.putLong("EPG_CLEANER_TIME", new Date().getTime());
    }

    public static class EpgCleanerRetryConfig
    {
        public static int retryCount = 0;
        public static int shortDelayMs = 500;
        public static int longDelayMs = 1000;
    }

}
