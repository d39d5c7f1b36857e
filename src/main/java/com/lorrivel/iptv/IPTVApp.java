/*
 * Sets up app-wide services once at process start. It registers the Quark regular and bold fonts
 * with TypefaceHelper and hands the resources to Utility. It then starts the Facebook SDK, logs
 * app activation, and initializes the job manager and VersionInitializer. All of this runs in one
 * try block, so an exception in any step skips every step after it and is discarded.
 */
package com.lorrivel.iptv;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Typeface;

import com.norbsoft.typefacehelper.TypefaceCollection;
import com.norbsoft.typefacehelper.TypefaceHelper;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lorrivel.iptv.helper.JobManagerHolder;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.helper.VersionInitializer;

public class IPTVApp extends Application {
    // Tracker
    private Tracker tracker;

    /**
     * Creates the analytics tracker on first use; synchronized so that concurrent first calls
     * still share one instance.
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

        try {
            TypefaceCollection.Builder typefaceBuilder = new TypefaceCollection.Builder()
                    .set(Typeface.NORMAL, Typeface.createFromAsset(getAssets(), "fonts/Quark-Regular.otf"))
                    .set(Typeface.BOLD, Typeface.createFromAsset(getAssets(), "fonts/Quark-Bold.otf"));
            TypefaceHelper.init(typefaceBuilder.create()); // Register the app fonts

            // Utility
            Utility.setResources(getResources());

            // FACEBOOK
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this);

            // JOB MANAGER
            JobManagerHolder.initialize(this);

            VersionInitializer.init(this);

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
