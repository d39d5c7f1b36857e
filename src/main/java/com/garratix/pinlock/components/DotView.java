package com.garratix.pinlock.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.LinearLayout;

import com.garratix.pinlock.R;

/**
 * A single status dot, drawn either filled or empty.
 */
public class DotView extends View {

    /**
     * Belongs to the StatusDots that created this dot, which recycles it.
     */
    private TypedArray styledAttributes;

    /**
     * Constructor
     * Initializes the Dot View
     *
     * @param context          the context of the view
     * @param styledAttributes the PinLock styled attributes
     * @param isFilled         whether the dot is drawn filled
     */
    public DotView(Context context, TypedArray styledAttributes, boolean isFilled) {
        super(context);

        this.styledAttributes = styledAttributes;

        // This is the private boolean overload, not View.setBackground(Drawable).
        setBackground(isFilled);
        applyDimensions();
    }

    private void applyDimensions() {
        int diameter = styledAttributes.getDimensionPixelOffset(R.styleable.PinLock_statusDotDiameter, 50);
        // The margin goes on both sides, so with the defaults each 50 px dot sits 60 px from its
        // neighbour.
        int spacing = styledAttributes.getDimensionPixelOffset(R.styleable.PinLock_statusDotSpacing, 30);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(diameter, diameter);
        lParams.setMargins(spacing, 0, spacing, 0);
        setLayoutParams(lParams);
    }

    private void setBackground(boolean isFilled) {
        // If the style sets no background, the bundled dot_filled or dot_empty drawable is used.
        int dotResId = isFilled ?
                styledAttributes.getResourceId(R.styleable.PinLock_statusFilledBackground, R.drawable.dot_filled) :
                styledAttributes.getResourceId(R.styleable.PinLock_statusEmptyBackground, R.drawable.dot_empty);
        setBackgroundResource(dotResId);
    }
}
