package com.garratix.pinlock.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garratix.pinlock.R;

/**
 * Dots displaying the Status of the PIN Typed so far.
 * Filled as many Dots as the length of PIN already typed, and Hollow are the rest.
 */
public class StatusDots extends LinearLayout {

    private final Context context;
    private final TypedArray styledAttributes;

    /**
     * Constructor
     * Initializes the Dots View
     *
     * @param context the context of the view
     * @param attrs   the XML attributes of the view
     */
    public StatusDots(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // Every DotView reads from this TypedArray too, so it is recycled only in finalize.
        styledAttributes = context.obtainStyledAttributes(R.style.PinLock, R.styleable.PinLock);
        resetDots();
    }

    /**
     * Rebuilds every dot. The first filledUpto dots are filled and the rest are empty. For
     * example, pinLength 4 and filledUpto 2 gives filled, filled, empty, empty. A value of zero or
     * below fills none, and one at or above pinLength fills all.
     */
    private void fillDots(int filledUpto) {
        removeAllViews();

        int pinLength = styledAttributes.getInt(R.styleable.PinLock_pinLength, 4);

        for (int i = 0; i < pinLength; i++) {
            addView(new DotView(context, styledAttributes, i < filledUpto));
        }
    }

    public void resetDots() {
        fillDots(0);
    }

    /**
     * setFilledCount
     * Sets the number of Dots to be filled with a Color, a change from default Hollow Circle
     *
     * @param filled Count of characters typed
     */
    public void setFilledCount(int filled) {
        fillDots(filled);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        styledAttributes.recycle();
    }

}
