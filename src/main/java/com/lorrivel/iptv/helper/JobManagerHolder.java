package com.lorrivel.iptv.helper;

import android.content.Context;
import android.util.Log;

/**
 * Process-wide holder. initialize must run before getJobManager; otherwise getJobManager throws
 * NullPointerException on the null instance.
 */
public class JobManagerHolder {
    static JobManagerHolder instance;

    com.birbit.android.jobqueue.j jobManager;

    private JobManagerHolder(Context context) {
        com.birbit.android.jobqueue.c.a_2.a_3 configBuilder = new com.birbit.android.jobqueue.c.a_2.a_3(context)
                .a(new com.birbit.android.jobqueue.f.a_2() {
                    @Override
                    public void a(String s, Object... objects) {
                        // Messages pass through String.format, so a literal '%' with no matching
                        // argument throws here.
                        Log.d("JOBS", String.format(s, objects));
                    }

                    @Override
                    public void a(Throwable t, String s, Object... objects) {
                        Log.e("JOBS", String.format(s, objects), t);
                    }

                    @Override
                    public void b(String s, Object... objects) {
                        Log.e("JOBS", String.format(s, objects));
                    }

                    @Override
                    public boolean a() {
                        return true;
                    }

                    @Override
                    public void c(String s, Object... objects) {
                        // ignore
                    }
                })
                .c(1)
                .b(4)
                .d(3)
                .a(120);

        jobManager = new com.birbit.android.jobqueue.j(configBuilder.a());
    }

    public static void initialize(Context context) {
        // Only the first call builds the manager. Later calls, and the contexts they pass, are
        // ignored.
        synchronized (JobManagerHolder.class) {
            if (instance == null) {
                instance = new JobManagerHolder(context);
            }
        }
    }

    public static com.birbit.android.jobqueue.j getJobManager() {
        synchronized (JobManagerHolder.class) {
            return instance.jobManager;
        }
    }
}
