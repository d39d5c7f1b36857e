/*
 * Static helpers for one banner: show starts an ad request with default settings and makes the
 * container visible, and destroyAd accepts a null view and then does nothing.
 */
package com.lorrivel.iptv.helper;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The player's banner: show loads an ad into adView and shows its container, destroyAd frees it.
 */
public class AdBannerHelper {

    public static void show(Activity activity, View adsView, AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
        adsView.setVisibility(View.VISIBLE);
    }

    public static void destroyAd(AdView adView) {
        if (adView != null)
            adView.destroy();
    }
}
