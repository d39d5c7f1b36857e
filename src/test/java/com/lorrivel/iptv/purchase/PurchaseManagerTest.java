/*
 * Robolectric tests of PurchaseManager's entitlement checks. Purchases are recorded with
 * markPurchased or savePurchaseTime. After each test all PrefsHelper preferences are cleared, so
 * no test sees a purchase from an earlier one.
 */
package com.lorrivel.iptv.purchase;

import android.content.Context;

import com.lorrivel.iptv.helper.PrefsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final PurchaseManager pm = PurchaseManager.getInstance(ctx);

    @After
    public void forgetPurchases() {
        PrefsHelper.getPreferences().edit().clear().commit();
    }

    @Test
    public void unpaidUntilAPurchaseIsRecorded() {
        assertFalse(pm.isZappingPurchased(ctx) || pm.isCopyPastePurchased(ctx) || pm.isEpgSubscribed(ctx)
                || pm.isEpgPurchased(ctx) || pm.isPurchased(ctx));
        pm.markPurchased("com.lorrivel.iptv.zapping");
        assertTrue(pm.isZappingPurchased(ctx));
        assertFalse(pm.isCopyPastePurchased(ctx) || pm.isEpgSubscribed(ctx));
    }

    @Test
    public void epgSubscriptionCountsForThreeMonthsFromItsPurchase() {
        // The L makes the later products long: 100 * 86,400,000 would overflow an int.
        long day = 24 * 3600 * 1000L;
        // 80 days back must still count and 100 days must not, so the cutoff lies between them, in
        // line with about three months.
        pm.savePurchaseTime("com.lorrivel.iptv.epg", System.currentTimeMillis() - 80 * day);
        assertTrue(pm.isEpgSubscribed(ctx) && pm.isEpgPurchased(ctx) && pm.isPurchased(ctx));
        pm.savePurchaseTime("com.lorrivel.iptv.epg", System.currentTimeMillis() - 100 * day);
        assertFalse(pm.isEpgSubscribed(ctx) || pm.isEpgPurchased(ctx) || pm.isPurchased(ctx));
    }
}
