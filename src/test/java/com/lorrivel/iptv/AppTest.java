/*
 * Robolectric tests run under IPTVApp. They cover start-up work, the in-app store list with a
 * failed purchase, the loading dialog's done callback, and a HeaderView built without attributes.
 * setUp binds PlayBillingStandIn for the billing bind intent and then builds a fresh
 * AppCompatActivity. Results that come back on worker threads are awaited through idleUntil.
 */
package com.lorrivel.iptv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListAdapter;

import com.android.vending.billing.PlayBillingStandIn;
import com.lorrivel.iptv.adapter.AppPurchaseItem;
import com.lorrivel.iptv.helper.JobManagerHolder;
import com.lorrivel.iptv.helper.PrefsHelper;
import com.lorrivel.iptv.playlist.AppPurchaseFragment;
import com.lorrivel.iptv.purchase.PurchaseManager;
import com.lorrivel.iptv.ui.dialog.LoadingProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = IPTVApp.class)
public class AppTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the main looper, used to run posted tasks under the test's control.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // This must happen before any activity starts, so that a bindService with this intent
        // connects to PlayBillingStandIn.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                PlayBillingStandIn.bindIntent(), PlayBillingStandIn.componentName(), new PlayBillingStandIn());
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void appStartRunsEveryStep() {
        // Both values exist only if the application's start-up ran fully before the test: the job
        // manager and the stored version code 28.
        assertNotNull(JobManagerHolder.getJobManager());
        assertEquals(28, PrefsHelper.getPreferences().getInt("VERSION_CODE", 0));
    }

    @Test
    public void storeListsTheProductsNoneBoughtAndABuyLeavesEveryGateClosed() throws Exception {
        AppPurchaseFragment store = new AppPurchaseFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, store).commitNow();
        // The store fills its list only after product details come back, so the test waits for the
        // adapter to appear.
        idleUntil(() -> store.getListAdapter() != null);
        ListAdapter list = store.getListAdapter();
        // There are three products. Item 0 is a one-off purchase and item 2 the EPG subscription,
        // whose price text includes its period.
        assertEquals(3, list.getCount());
        AppPurchaseItem zapping = (AppPurchaseItem) list.getItem(0);
        // The expected title ends in a space, so the comparison is exact.
        assertEquals("Zapping ", zapping.title);
        assertEquals("€1.99", zapping.price);
        AppPurchaseItem epg = (AppPurchaseItem) list.getItem(2);
        assertTrue(epg.subscription);
        assertEquals("€2.99 for 3 months", epg.price);

        // Clicking row 2 asks to start PurchaseActivity. Robolectric only records that intent, so
        // the test reads it back from the shadow and builds the activity by hand.
        store.onListItemClick(store.getListView(), null, 2, 2);
        Intent buy = shadowOf(activity).getNextStartedActivity();
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, buy).setup().get();
        // Waits until billing has initialised or a toast has already reported failure, so the buy
        // click does not race the setup.
        idleUntil(() -> ShadowToast.shownToastCount() > 0 || purchase.billingProcessor.isInitialized());
        purchase.findViewById(R.id.buyButton).performClick();
        // Runs what the click posted. The latest toast must be the generic error, and no purchase
        // check in PurchaseManager may turn true.
        main.idle();
        assertEquals(ctx.getString(R.string.SOMETHING_WENT_WRONG), ShadowToast.getTextOfLatestToast());
        PurchaseManager pm = PurchaseManager.getInstance(ctx);
        assertFalse(pm.isZappingPurchased(ctx) || pm.isCopyPastePurchased(ctx) || pm.isEpgSubscribed(ctx)
                || pm.isEpgPurchased(ctx) || pm.isPurchased(ctx));
    }

    @Test
    public void loadingDialogReportsDoneToItsListener() throws Exception {
        LoadingProgressDialog dialog = LoadingProgressDialog.create(activity);
        final boolean[] done = {false};
        dialog.setCallback(() -> done[0] = true);
        dialog.showMessage("Saving");
        dialog.showDone();
        // Moves the main looper's clock forward two seconds so delayed posts from showDone run,
        // then waits for the callback.
        main.idleFor(Duration.ofSeconds(2));
        idleUntil(() -> done[0]);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressResult).getVisibility());
    }

    @Test
    public void aHeaderViewBuiltFromCodeHasNoTextAndDraws() {
        // Built without attributes, so no example string is read. Layout and draw must still
        // complete without throwing.
        HeaderView header = new HeaderView(activity);
        header.layout(0, 0, 200, 40);
        header.draw(new Canvas(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888)));
        assertEquals(null, header.getExampleString());
    }

    /** Billing and the dialog's listener come back through AsyncTasks on worker threads (real time). */
    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        TestHost.idleUntil(condition, Duration.ZERO, 500);
    }
}
