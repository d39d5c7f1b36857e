/*
 * getInstance initialises PrefsHelper on every call, before the singleton check, and builds the
 * instance once, reading the three SKUs from string resources. The purchase screen calls the write
 * methods, and the is methods read the same keys back.
 */
package com.lorrivel.iptv.purchase;

import android.content.Context;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.helper.PrefsHelper;

import java.util.Calendar;

/**
 * Answers from the purchases the store records in PrefsHelper's file: a bought product under
 * "purchased.<sku>", a subscription's purchase time under "purchaseTime.<sku>". Nothing recorded
 * means unpaid. The EPG subscription lasts three months from its purchase time.
 */
public class PurchaseManager {
    static PurchaseManager instance;
    static final int EPG_PERIOD_MONTHS = 3;
    String zappingSku, copyPasteSku, epgSku;

    public static synchronized PurchaseManager getInstance(Context context) {
        PrefsHelper.init(context);
        if (instance == null) {
            instance = new PurchaseManager();
            instance.zappingSku = context.getString(R.string.purchase_sku_zapping);
            instance.copyPasteSku = context.getString(R.string.purchase_sku_copypaste);
            instance.epgSku = context.getString(R.string.subscription_sku_epg);
        }
        return instance;
    }

    public void markPurchased(String sku) {
        PrefsHelper.putInt("purchased." + sku, 1);
    }

    public void savePurchaseTime(String sku, long time) {
        PrefsHelper.putLong("purchaseTime." + sku, time);
    }

    boolean isProductPurchased(String sku) {
        // Any stored value other than 1 counts as not purchased; markPurchased always writes 1.
        return PrefsHelper.getPreferences().getInt("purchased." + sku, 0) == 1;
    }

    public boolean isZappingPurchased(Context context) {
        return isProductPurchased(zappingSku);
    }

    public boolean isCopyPastePurchased(Context context) {
        return isProductPurchased(copyPasteSku);
    }

    public boolean isEpgSubscribed(Context context) {
        long time = PrefsHelper.getPreferences().getLong("purchaseTime." + epgSku, 0);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(time);
        // Calendar.add clamps the day of month, so a purchase made on the 31st ends on the last
        // day of a shorter month three months on.
        end.add(Calendar.MONTH, EPG_PERIOD_MONTHS);
        // With nothing stored, 0 is read and time > 0 alone makes the answer false; otherwise
        // access lasts until the computed end moment.
        return time > 0 && System.currentTimeMillis() < end.getTimeInMillis();
    }

    /**
     * The EPG download screen and the player's EPG overlay need the EPG subscription too.
     */
    public boolean isEpgPurchased(Context context) {
        return isEpgSubscribed(context);
    }

    public boolean isPurchased(Context context) {
        return isEpgSubscribed(context);
    }
}
