/*
 * Sends Google Analytics hits (purchase, event, screen view) through the application's shared
 * Tracker. Each method casts the activity's Application to IPTVApp to get the tracker and swallows
 * any exception, so a failed hit never reaches the caller.
 */
package com.lorrivel.iptv.helper;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.lorrivel.iptv.IPTVApp;

public class AnalyticsTracker {

    /**
     * Records a purchase as a screen-view hit carrying one product of quantity 1; revenue equals
     * price, tax and shipping are zero, and the purchase token serves as the transaction id.
     */
    public static void trackPurchase(Activity activity, String screenName, String sku, String desc, double price, String token) {

        try {
            Product product = new Product()
                    .setId(sku)
                    .setName(desc)
                    .setPrice(price)
                    .setQuantity(1);

            ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                    .setTransactionId(token)
                    .setTransactionAffiliation("Google Store - Online")
                    .setTransactionRevenue(price)
                    .setTransactionTax(0.0d)
                    .setTransactionShipping(0.0d);


            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                    .addProduct(product)
                    .setProductAction(productAction);

            Tracker t = ((IPTVApp) activity.getApplication()).getTracker();
            // The screen name is set on the shared tracker, so it stays on later hits sent through
            // it, such as events.
            t.setScreenName(screenName);
            t.send(builder.build());

        } catch (Exception ex) {

        }

    }


    public static void trackEvent(Activity activity, String category, String action, String label) {

        try {
            Tracker t = ((IPTVApp) activity.getApplication()).getTracker();

            t.send(
                    new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(label)
                            .build()
            );
        } catch (Exception ex) {
        }

    }


    public static void trackScreenView(Activity activity, String screenName) {

        try {

            Tracker t = ((IPTVApp) activity.getApplication()).getTracker();
            t.setScreenName(screenName);
            // This empty screen-view hit picks up the screen name just set on the tracker.
            t.send(new HitBuilders.ScreenViewBuilder().build());

        } catch (Exception ex) {
        }
    }

}
