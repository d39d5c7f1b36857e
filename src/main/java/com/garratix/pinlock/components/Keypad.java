package com.garratix.pinlock.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.garratix.pinlock.PinListener;
import com.garratix.pinlock.R;

/**
 * The Keypad
 * replicates the keypad of the device with all numbers from 0 to 9.
 */
public class Keypad extends GridView {

    private final Context context;
    private final TypedArray styledAttributes;

    /**
     * Static, so every Keypad and every KeypadAdapter click handler share one PIN buffer; building
     * a new Keypad clears any partial entry.
     */
    static String enteredPin;

    /**
     * Constructor
     * that creates a Keypad component with all the number buttons
     *
     * @param context the context of the view
     * @param attrs   the XML attributes of the view
     */
    public Keypad(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // This same TypedArray is passed to KeypadAdapter in setPinListener, so it has to stay
        // usable while the adapter lives; it is only recycled in finalize.
        styledAttributes = context.obtainStyledAttributes(R.style.PinLock, R.styleable.PinLock);

        enteredPin = ""; // Reset the PIN entered.

        // Three columns over the adapter's 11 cells give rows 1-3, 4-6 and 7-9, then a blank cell
        // and 0 in the last row.
        setNumColumns(3);
        applySpacing();
    }

    /* Sets the Vertical and Horizontal Gaps of all the buttons on the Keypad */
    private void applySpacing() {
        int vSpacing = styledAttributes.getDimensionPixelOffset(R.styleable.PinLock_keypadVerticalSpacing, 2);
        int hSpacing = styledAttributes.getDimensionPixelOffset(R.styleable.PinLock_keypadHorizontalSpacing, 2);
        setVerticalSpacing(vSpacing);
        setHorizontalSpacing(hSpacing);
    }

    /**
     * applySize
     * Sets the Width and Height of the Keypad
     */
    public void applySize() {
        int kpWidth = styledAttributes.getDimensionPixelOffset(R.styleable.PinLock_keypadWidth, 200);
        int kpHeight = styledAttributes.getDimensionPixelOffset(R.styleable.PinLock_keypadHeight, 230);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(kpWidth, kpHeight);
        params.gravity = Gravity.CENTER;
        this.setLayoutParams(params);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        styledAttributes.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs on every draw and sets fresh layout params; the 200 and 230 px defaults apply when
        // the style leaves width or height unset.
        applySize();
    }

    /**
     * setPinListener
     *
     * @param pinListener Keypad needs this listener to add entered PIN char
     */
    public void setPinListener(PinListener pinListener) {
        this.setAdapter(new KeypadAdapter(context, styledAttributes, pinListener));
    }
}
