/*
 * Loads fonts from "fonts/<name>" in the assets, with each name created once and then reused. All
 * access is synchronized on the shared map.
 */
package com.thefinestartist.finestwebview.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.SimpleArrayMap;

/**
 * <strong>TypefaceCache</strong>
 * <p>
 *     Caches the fonts loaded from the assets, so each font is created only once.
 */
public class TypefaceCache {

    private static final SimpleArrayMap<String, Typeface> fontCache = new SimpleArrayMap<String, Typeface>();

    public static Typeface getTypeface(Context context, String name) {
        synchronized (fontCache) {
            if (!fontCache.containsKey(name)) {
                try {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s", name));
                    fontCache.put(name, t);
                } catch (RuntimeException e) {
                    // A failed load returns null and is not cached, so the next call with that
                    // name tries again.
                    return null;
                }
            }

            return fontCache.get(name);
        }
    }
}
