/*
 * Builds one process-wide job queue manager and hands it out through static methods. initialize
 * must run before getJobManager. The first call constructs the holder and later calls are ignored.
 * Both methods lock on the class, so they see the same instance. Queue log output goes to Logcat
 * under the JOBS tag.
 */
package com.lorrivel.iptv.helper;

import android.content.Context;
import android.util.Log;

public class JobManagerHolder {
    static JobManagerHolder instance;

    com.birbit.android.jobqueue.JobManager jobManager;

    private JobManagerHolder(Context context) {
        // Runs one to four consumer threads. A loadFactor of 3 adds a consumer for each three
        // pending jobs, and an idle consumer exits after the 120-second keep-alive.
        com.birbit.android.jobqueue.config.Configuration.Builder configBuilder = new com.birbit.android.jobqueue.config.Configuration.Builder(context)
                .customLogger(new com.birbit.android.jobqueue.log.CustomLogger() {
                    @Override
                    public void d(String s, Object... objects) {
                        Log.d("JOBS", String.format(s, objects));
                    }

                    @Override
                    public void e(Throwable t, String s, Object... objects) {
                        Log.e("JOBS", String.format(s, objects), t);
                    }

                    @Override
                    public void e(String s, Object... objects) {
                        Log.e("JOBS", String.format(s, objects));
                    }

                    @Override
                    public boolean isDebugEnabled() {
                        // Returning true means debug messages are always formatted and logged.
                        return true;
                    }

                    @Override
                    public void v(String s, Object... objects) {
                        // ignore
                    }
                })
                .minConsumerCount(1)
                .maxConsumerCount(4)
                .loadFactor(3)
                .consumerKeepAlive(120);

        jobManager = new com.birbit.android.jobqueue.JobManager(configBuilder.build());
    }

    public static void initialize(Context context) {
        synchronized (JobManagerHolder.class) {
            if (instance == null) {
                instance = new JobManagerHolder(context);
            }
        }
    }

    public static com.birbit.android.jobqueue.JobManager getJobManager() {
        synchronized (JobManagerHolder.class) {
            // Throws NullPointerException if initialize has not run yet.
            return instance.jobManager;
        }
    }
}
