/*
 * A PIN check screen in which the Keypad reports each length change and the finished PIN back
 * through PinListener, the dots follow the length, and the subclass's isPinCorrect decides whether
 * the activity finishes with RESULT_OK or stays for another attempt.
 */
package com.garratix.pinlock;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.garratix.pinlock.components.Keypad;
import com.garratix.pinlock.components.StatusDots;

/**
 * Asks for the PIN and finishes with RESULT_OK when the subclass accepts it.
 * A wrong PIN clears the dots and stays on the screen.
 */
public abstract class ConfirmPinActivity extends Activity implements PinListener {

    private StatusDots statusDots;
    private TextView label;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        label = (TextView) findViewById(R.id.pinLabel);
        label.setText(R.string.pin_enter);
        statusDots = (StatusDots) findViewById(R.id.statusDots);
        ((Keypad) findViewById(R.id.keypad)).setPinListener(this);
    }

    @Override
    public void onPinLengthChanged(int length) {
        statusDots.setFilledCount(length);
    }

    @Override
    public void onPinEntered(String pin) {
        // Only a true answer ends the screen; on false the activity stays open and the next entry
        // is checked the same way.
        if (isPinCorrect(pin)) {
            setResult(RESULT_OK);
            finish();
        } else {
            // Nothing else here sets the label back to the enter prompt, so the wrong-PIN text
            // stays shown during later attempts.
            statusDots.resetDots();
            label.setText(R.string.pin_wrong);
        }
    }

    public abstract void onForgotPin();

    public abstract boolean isPinCorrect(String pin);
}
