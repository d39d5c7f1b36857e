/*
 * A two-step callback: the number of entered digits each time it changes, then the complete PIN.
 */
package com.garratix.pinlock;

/**
 * Callback from the Keypad to the PIN screen.
 */
public interface PinListener {
    void onPinLengthChanged(int length);

    void onPinEntered(String pin);
}
