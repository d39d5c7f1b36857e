/*
 * A plain holder for one store product row; its fields mirror the arguments of
 * PurchaseActivity.buildBundle, with an icon added and without the purchased flag.
 */
package com.lorrivel.iptv.adapter;

import android.graphics.drawable.Drawable;

public class AppPurchaseItem {
    public boolean subscription;
    public String sku;
    public Drawable icon;
    public String title;
    public String description;
    public String price;

    public AppPurchaseItem(boolean subscription, String sku, Drawable icon, String title, String description, String price) {
        this.subscription = subscription;
        this.sku = sku;
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.price = price;
    }
}
