package com.lorrivel.iptv.jobs;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.m;
import com.birbit.android.jobqueue.o;
import com.lorrivel.iptv.helper.EpgManager;
import com.lorrivel.iptv.helper.PrefsHelper;

import java.util.Date;

public class EpgCleanerJob extends Job {

    public EpgCleanerJob(int priority)
    {
        super(new m(priority).b("EpgCleanerJob").a("EpgCleanerJob"));
    }

    @Override
    public void f() {
    }

    @Override
    protected void a(int cancelReason, Throwable throwable) {
    }

    @Override
    protected o a(Throwable throwable, int runCount, int maxRunCount) {
        return o.a(runCount, 1000L);
    }

    @Override
    public void g()
    {
        // remove programs that ended more than a day ago
        EpgManager.deleteEndedPrograms(k(), new Date().getTime() - 86400000L);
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
