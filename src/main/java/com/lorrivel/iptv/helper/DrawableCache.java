/*
 * Caches constant states rather than drawables, so one state per id is shared while each caller
 * still gets a separate drawable instance.
 */
package com.lorrivel.iptv.helper;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

/**
 * Drawables by resource id, each loaded once from the resources given to setResources (or else those
 * given to Utility). Every get returns its own mutable copy, because callers tint what they get.
 */
public class DrawableCache {
    static DrawableCache instance;
    static Resources resources;
    SparseArray<Drawable.ConstantState> states = new SparseArray<>();

    public static synchronized DrawableCache getInstance() {
        if (instance == null)
            instance = new DrawableCache();
        return instance;
    }

    public static void setResources(Resources res) {
        resources = res;
    }

    public Drawable get(int resId) {
        Drawable.ConstantState state = states.get(resId);
        if (state == null) {
            // Only a miss reads the resources, and the Resources chosen at that moment are used,
            // so a later setResources affects only ids not yet cached.
            state = (resources != null ? resources : Utility.resources).getDrawable(resId).getConstantState();
            states.put(resId, state);
        }
        // mutate gives this drawable its own state, so tinting it leaves other copies built from
        // the same state untouched.
        return state.newDrawable().mutate();
    }
}
