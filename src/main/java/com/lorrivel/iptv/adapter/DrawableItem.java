/*
 * A plain holder for a list row made of an icon, a title and a subtitle, all filled by the
 * constructor.
 */
package com.lorrivel.iptv.adapter;

import android.graphics.drawable.Drawable;

public class DrawableItem {
    public Drawable icon;
    public String title;
    public String subtitle;

    public DrawableItem(Drawable icon, String title, String subtitle) {
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
    }
}
