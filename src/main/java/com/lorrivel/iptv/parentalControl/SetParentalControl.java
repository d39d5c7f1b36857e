/*
 * Stores a newly entered PIN in hashed form via the shared manager and sets the activity result,
 * using code 100 if storing throws.
 */
package com.lorrivel.iptv.parentalControl;

import android.app.Activity;

import com.garratix.pinlock.SetPinActivity;

/**
 * Parental Control Activity
 */
public class SetParentalControl extends SetPinActivity {
    @Override
    public void onPinSet(String enteredPin) {
        try {
            ParentalControlManager.getInstance().setPin(enteredPin);
            setResult(Activity.RESULT_CANCELED, this.getIntent());
        } catch (Exception e) {
            setResult(100);
        }
    }
}
