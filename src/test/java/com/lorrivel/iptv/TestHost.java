/*
 * Holds the setup and teardown shared by the tests that run the whole app. Tests call start in
 * @Before and stop in @After, and use idleUntil to wait for work on real threads. start must run
 * before the activity is built, so the app finds a fresh job manager and the billing binding. stop
 * undoes what would otherwise outlive a test in the shared process.
 */
package com.lorrivel.iptv;

import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.lorrivel.iptv.helper.JobManagerHolder;
import com.lorrivel.iptv.helper.PrefsHelper;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubs.server.LocalServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in tests: a job manager for this test's app, the local server on the port the
 * settings name, Google Play's billing service, and the end of each test.
 */
public class TestHost {

    public static HttpServer start() throws Exception {
        // the job manager is process-wide: bind it to this test's app
        Field instance = JobManagerHolder.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the private static instance field makes initialize build a new manager for this
        // test's application, instead of keeping one bound to an earlier test's app.
        instance.set(null, null);
        JobManagerHolder.initialize(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                PlayBillingStandIn.bindIntent(), PlayBillingStandIn.componentName(), new PlayBillingStandIn());
        // Serves the files under stubs/server/data on port 8089, the port the tests' playlist and
        // stream URLs use.
        return LocalServer.start(8089, new File("stubs/server/data"));
    }

    /**
     * Lets worker threads run, and the main looper (its clock moved on by step) handle what they
     * post, until the condition holds or the tries run out.
     */
    public static void idleUntil(BooleanSupplier condition, Duration step, int tries) throws InterruptedException {
        // The condition is checked before each try, so one that already holds returns at once
        // without idling.
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            // The real sleep gives worker threads time to run. idleFor alone only advances the
            // looper clock.
            Thread.sleep(10);
            // The collection runs on tries 10, 30, 50 and so on, every 20 tries.
            if (i % 20 == 10) System.gc(); // nothing but the loaders may keep their listeners alive
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
        // Fails the test if the tries ran out before the condition held.
        assertTrue(condition.getAsBoolean());
    }

    public static void stop(HttpServer server) {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        if (server != null) server.stop(0);
        if (PrefsHelper.getPreferences() != null) PrefsHelper.getPreferences().edit().clear().commit(); // purchases, PIN
        // Facebook's ad id lookup waits on an AsyncTask thread for a service no test provides; free it, or
        // later tests run out of AsyncTask threads
        for (ServiceConnection c : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()))
            if (c.getClass().getName().endsWith("GoogleAdServiceConnection")) c.onServiceConnected(null, new Binder());
    }
}
