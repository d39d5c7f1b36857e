/*
 * Confirms an entered PIN and, on a match, removes the stored PIN; a mismatch or any exception
 * leaves the PIN stored and reports false.
 */
package com.lorrivel.iptv.parentalControl;

import com.garratix.pinlock.ConfirmPinActivity;

/**
 * Remove Parental Control Activity
 */
public class RemoveParentalControl extends ConfirmPinActivity {
    @Override
    public void onForgotPin() {
        // nothing to do
    }
    @Override
    public boolean isPinCorrect(String enteredPin) {
        boolean res = false;
        try {
            if(ParentalControlManager.getInstance().verifyPin(enteredPin)) {
                // The return value of removePin does not change res.
                ParentalControlManager.getInstance().removePin();
                res = true;
            }
        } catch (Exception e) {

        }

        return res;
    }
}
