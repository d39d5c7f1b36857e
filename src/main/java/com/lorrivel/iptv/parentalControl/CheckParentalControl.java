/*
 * Checks an entered PIN against the stored one through the shared manager, treating any exception
 * thrown during verification as a wrong PIN, so isPinCorrect returns false.
 */
package com.lorrivel.iptv.parentalControl;

import com.garratix.pinlock.ConfirmPinActivity;

/**
 * Parental Control Activity
 */
public class CheckParentalControl extends ConfirmPinActivity {
    @Override
    public void onForgotPin() {
        // nothing to do
    }
    @Override
    public boolean isPinCorrect(String enteredPin) {
        boolean res = false;
        try {
            if(ParentalControlManager.getInstance().verifyPin(enteredPin)) {
                res = true;
            }
        } catch (Exception e) {

        }

        return res;
    }
}
