package com.lorrivel.iptv;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Typeface;

import com.c.a.b_2;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.d;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lorrivel.iptv.helper.JobManagerHolder;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.helper.VersionInitializer;

public class IPTVApp extends Application {
    // Tracker
    private Tracker tracker;

    /**
     * Synchronized so that concurrent first calls create only one tracker.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        }
        return tracker;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // One catch wraps every step. An exception in any step silently skips all the steps after
        // it.
        try {
            com.c.a.a_2.a_3 abuilder = new com.c.a.a_2.a_3()
                    .a(0, Typeface.createFromAsset(getAssets(), "fonts/Quark-Regular.otf"))
                    .a(1, Typeface.createFromAsset(getAssets(), "fonts/Quark-Bold.otf"));
            b_2.a(abuilder.a()); // Register the app fonts

            // Utility
            Utility.setResources(getResources());

            // FACEBOOK
            d.a(getApplicationContext());
            AppEventsLogger.activateApp(this);

            // JOB MANAGER
            JobManagerHolder.initialize(this);

            // Runs last, after the job manager is initialized.
            VersionInitializer.initialize(this);

        } catch (Exception e) {
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
