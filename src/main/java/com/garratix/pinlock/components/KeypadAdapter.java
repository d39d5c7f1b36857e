/*
 * Supplies the eleven cells of the keypad grid: nine digit buttons, one hidden cell and a zero. In
 * the three-column grid that Keypad sets up, this gives rows 1-2-3, 4-5-6 and 7-8-9, then a bottom
 * row with 0 in the middle. Each button is styled from the shared PinLock attributes. Its click
 * handler appends the button's label to the static Keypad.enteredPin and reports the new length to
 * the PinListener. Once the configured PIN length is reached, it hands the PIN over and clears it.
 */
package com.garratix.pinlock.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.garratix.pinlock.PinListener;
import com.garratix.pinlock.R;

public class KeypadAdapter extends BaseAdapter {

    private final TypedArray styledAttributes;
    private final Context context;
    private final LayoutInflater inflater;

    private PinListener pinListener;

    public KeypadAdapter(Context c, TypedArray styledAttributes, PinListener pinListener) {

        this.styledAttributes = styledAttributes;
        this.context = c;
        inflater = LayoutInflater.from(this.context);

        this.pinListener = pinListener;
    }

    /**
     * Vibration runs only when vibrateOnClick is set; the duration defaults to 20 ms, and the
     * system vibrator needs the VIBRATE permission.
     */
    private void vibrateOnClick() {
        boolean doVibrateOnClick = styledAttributes.getBoolean(R.styleable.PinLock_vibrateOnClick, false);

        if (doVibrateOnClick) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            int duration = styledAttributes.getInt(R.styleable.PinLock_vibrateDuration, 20);
            v.vibrate(duration);
        }
    }

    /**
     * Positions 0 to 8 map to labels 1 to 9 through (pos + 1) % 10, e.g. position 4 gives "5";
     * position 9 stays in the grid but is invisible, so position 10, labelled "0", lands in the
     * middle column.
     */
    private void setButtonLabel(int pos, Button btn) {
        switch (pos) {
            case 9:
                btn.setVisibility(View.INVISIBLE);
                break;
            case 10:
                btn.setText("0");
                break;
            default:
                btn.setText(String.valueOf((pos + 1) % 10));
                break;
        }
    }

    private void styleButton(Button btn) {
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, styledAttributes.getDimensionPixelOffset(R.styleable.PinLock_keypadTextSize, 20));
        btn.setTextColor(styledAttributes.getColor(R.styleable.PinLock_keypadTextColor, Color.BLACK));
        btn.setBackgroundResource(styledAttributes.getResourceId(R.styleable.PinLock_keypadButtonShape, R.drawable.rectangle));
    }

    public int getCount() {
        return 11;
    }

    public Object getItem(int position) {
        return null;
    }

    /**
     * Uses the same mapping as the labels, so position 10 yields 0; the hidden position 9 also
     * yields 0.
     */
    public long getItemId(int position) {
        return position == 10 ? 0 : (position + 1) % 10;
    }

    // Creates or reuses the button for the given position
    public View getView(int position, View convertView, ViewGroup parent) {
        Button btn = (convertView != null) ? (Button) convertView : (Button) inflater.inflate(R.layout.pin_input_button, null);

        styleButton(btn);

        setButtonLabel(position, btn);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int animDuration = styledAttributes.getInt(R.styleable.PinLock_keypadClickAnimationDuration, 100);
                // The cast requires the keypadButtonShape drawable to be a TransitionDrawable; any
                // other background type throws ClassCastException here.
                final TransitionDrawable transition = (TransitionDrawable) v.getBackground();
                transition.startTransition(animDuration);

                int pinLengthViaAttributes = styledAttributes.getInt(R.styleable.PinLock_pinLength, 4);
                String text = ((Button) v).getText().toString();
                // enteredPin is static in Keypad, so every keypad shares one buffer; the Keypad
                // constructor resets it.
                Keypad.enteredPin = Keypad.enteredPin.concat(text);

                vibrateOnClick();

                // Notify the number of digits entered so far
                pinListener.onPinLengthChanged(Keypad.enteredPin.length());

                // If user gave PIN notify
                if (Keypad.enteredPin.length() == pinLengthViaAttributes) {
                    // The listener has already been told the full length, e.g. 4 of 4, before it
                    // gets the PIN; the buffer is then cleared with no further length call.
                    pinListener.onPinEntered(Keypad.enteredPin);
                    Keypad.enteredPin = "";
                }

                transition.reverseTransition(animDuration);
            }
        });

        return btn;
    }

}
