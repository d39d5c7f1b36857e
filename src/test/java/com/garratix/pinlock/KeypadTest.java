/*
 * Robolectric tests of the Keypad view. Taps on keys built by the adapter must report each new PIN
 * length and then the whole PIN. Key text must scale with screen density.
 */
package com.garratix.pinlock;

import android.app.Activity;
import android.widget.Button;
import android.widget.FrameLayout;

import com.garratix.pinlock.components.Keypad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class KeypadTest {
    @Test
    public void keypadReportsLengthAndTheEnteredPin() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Keypad keypad = new Keypad(activity, null);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(keypad);
        final List<String> events = new ArrayList<>();
        keypad.setPinListener(new PinListener() {
            public void onPinLengthChanged(int length) { events.add("len" + length); }
            public void onPinEntered(String pin) { events.add(pin); }
        });
        // Adapter positions 0, 1, 10 and 8 give the digits 1, 2, 0 and 9. The expected string
        // shows one length event per key, then the PIN once the fourth digit is in.
        for (int position : new int[]{0, 1, 10, 8}) {
            keypad.getAdapter().getView(position, null, keypad).performClick();
        }
        assertEquals("[len1, len2, len3, len4, 1209]", events.toString());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void keypadDigitsHaveTheStylesSizeOnADenseScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Keypad keypad = new Keypad(activity, null);
        keypad.setPinListener(new PinListener() {
            public void onPinLengthChanged(int length) { }
            public void onPinEntered(String pin) { }
        });
        // Position 0 is the key for digit 1. getTextSize returns pixels, and the 0.5 tolerance
        // absorbs rounding.
        Button one = (Button) keypad.getAdapter().getView(0, null, keypad);
        assertEquals(12 * 2f, one.getTextSize(), 0.5f); // keypadTextSize 12dp at density 2
    }
}
