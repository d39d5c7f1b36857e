/*
 * An enter-twice flow for choosing a PIN, in which firstPin holds the first entry, a matching
 * second entry goes to onPinSet and ends the screen, and a mismatch drops the first entry so the
 * user starts over from the first step.
 */
package com.garratix.pinlock;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.garratix.pinlock.components.Keypad;
import com.garratix.pinlock.components.StatusDots;

/**
 * Asks for a new PIN twice and hands it to the subclass when both entries match.
 * The subclass sets the result; the screen then finishes.
 */
public abstract class SetPinActivity extends Activity implements PinListener {

    private StatusDots statusDots;
    private TextView label;
    /**
     * Null means the next entry is the first of the pair; it is set after the first entry and
     * cleared again on a mismatch.
     */
    private String firstPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        label = (TextView) findViewById(R.id.pinLabel);
        label.setText(R.string.pin_new);
        statusDots = (StatusDots) findViewById(R.id.statusDots);
        ((Keypad) findViewById(R.id.keypad)).setPinListener(this);
    }

    @Override
    public void onPinLengthChanged(int length) {
        statusDots.setFilledCount(length);
    }

    @Override
    public void onPinEntered(String pin) {
        // The dots clear after every entry, whatever the outcome, so each step starts with none
        // filled.
        statusDots.resetDots();
        if (firstPin == null) {
            firstPin = pin;
            label.setText(R.string.pin_again);
        } else if (firstPin.equals(pin)) {
            onPinSet(pin);
            finish();
        } else {
            firstPin = null;
            label.setText(R.string.pin_mismatch);
        }
    }

    public abstract void onPinSet(String pin);
}
