package com.lorrivel.iptv.parentalControl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.helper.PasswordHasher;
import com.lorrivel.iptv.helper.PrefsHelper;
import com.lorrivel.iptv.helper.Utility;

import haibison.android.lockpattern.LockPatternActivity;

/**
 * Parental Control Manager
 */
public class ParentalControlManager {
    public static ParentalControlManager instance = null;
    /**
     * Request codes for the pattern screen. onActivityResult acts only on SET and CHECK, and
     * promptPinForFragment uses code 1.
     */
    public static final int PIN_ACTION_SET = 0;
    public static final int PIN_ACTION_CHECK = 2;
    public static final int PIN_ACTION_UPDATE = 3;
    public static final int PIN_ACTION_REMOVE = 4;

    /**
     * Singleton Pattern
     *
     * @return the shared instance
     */
    public static ParentalControlManager getInstance() {
        // Creates the instance under the class lock, so concurrent first calls share one instance.
        synchronized (ParentalControlManager.class) {
            if (instance == null) {
                instance = new ParentalControlManager();
            }
            return instance;
        }
    }

    /**
     * Prompt to create a new pattern PIN, or to confirm the stored one if there is one
     * @param ctx
     * @param act
     */
    public void promptPin (Context ctx, Activity act) {
        // Toggles protection. With no PIN the user draws a new pattern; with one, a confirmed
        // pattern makes onActivityResult remove it.
        if(!ParentalControlManager.getInstance().hasPin()) {
            LockPatternActivity.IntentBuilder.newPatternCreator(ctx)
                    .setTheme(R.style.FullscreenTheme)
                    .startForResult(act, PIN_ACTION_SET);
        } else {
            LockPatternActivity.IntentBuilder.newPatternComparator(ctx, ParentalControlManager.getInstance().getStoredPin().toCharArray())
                    .setTheme(R.style.FullscreenTheme)
                    .startForResult(act, PIN_ACTION_CHECK);
        }
    }

    /**
     * Prompt to confirm the stored PIN, with request code 1
     * @param ctx
     * @param fragment
     */
    public void promptPinForFragment(Context ctx, Fragment fragment) {
        fragment.startActivityForResult(LockPatternActivity.IntentBuilder.newPatternComparator(ctx, ParentalControlManager.getInstance().getStoredPin().toCharArray())
                .setTheme(R.style.FullscreenTheme)
                .build(), 1);
    }

    /**
     * Has the PIN to protect parental content?
     */
    public boolean hasPin() {
        // An absent key reads as the empty string, so empty means no PIN.
        return getStoredPin().length() > 0;
    }

    /**
     * Save or reset the parental control PIN
     *
     * @param act
     * @param requestCode
     * @param resultCode
     * @param data
     * @return true
     */
    public boolean onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        String toastMessage;

        // Every path returns true. The one exception is SET with RESULT_OK and no pattern, which
        // throws an undeclared checked Exception.
        switch(requestCode) {
            case PIN_ACTION_SET:
                if(resultCode == Activity.RESULT_OK) {
                    char[] pin = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
                    // A missing or empty pattern with RESULT_OK is treated as an error rather than
                    // stored.
                    if(pin != null && pin.length > 0) {
                        ParentalControlManager.getInstance().storePin(new String(pin), false);
                        toastMessage = "Parental Control " + act.getResources().getString(R.string.activated);
                    } else {
                        throw sneakyThrow(new Exception(""));
                    }
                } else {
                    return true;
                }
                break;
            case PIN_ACTION_CHECK:
                if(resultCode == Activity.RESULT_OK) {
                    // A confirmed pattern on CHECK switches protection off.
                    ParentalControlManager.getInstance().removePin();
                    toastMessage = "Parental Control " + act.getResources().getString(R.string.deactivated);
                } else {
                    // Cancel and other results end without storing anything. Only RESULT_FAILED
                    // shows an error toast.
                    if(resultCode == Activity.RESULT_CANCELED) {
                        return true;
                    } else if (resultCode == LockPatternActivity.RESULT_FAILED) { // the pattern activity failed
                        Utility.showLongToastRes(act, R.string.SOMETHING_WENT_WRONG);
                    }
                    return true;
                }
                break;
            // UPDATE, REMOVE and request code 1 are not handled here and show nothing.
            default:
                return true;
        }

        Utility.showLongToast(act, toastMessage);

        return true;
    }

    /**
     * Verify that the entered PIN is valid
     * @param enteredPin
     * @return true if verified
     */
    public boolean verifyPin(String enteredPin) {
        try {
            // A stored pattern is no hash, so PasswordHasher throws on it.
            return PasswordHasher.verify(enteredPin, getStoredPin());
        } catch (Exception e) {
            return enteredPin.equals(getStoredPin()); // the pattern flow stores the PIN as drawn
        }
    }

    /**
     * Store PIN
     * @param hash whether to hash the PIN before storing it
     */
    public boolean storePin(String pin, boolean hash) {
        // apply() updates the in-memory preferences at once, so hasPin sees the change
        // immediately. Disk write errors are not reported, so true means only that the edit was
        // queued.
        try {
            SharedPreferences.Editor p = PrefsHelper.getPreferences().edit();
            p.putString("parentalControl.PIN", (hash ? PasswordHasher.hash(pin) : pin));
            p.apply(); // asynchronous
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Prompt to confirm the stored PIN before updating it
     * @param ctx
     * @param fragment
     */
    public void promptNewPinForFragment(Context ctx, Fragment fragment) {
        fragment.startActivityForResult(LockPatternActivity.IntentBuilder.newPatternComparator(ctx,ParentalControlManager.getInstance().getStoredPin().toCharArray())
                .setTheme(R.style.FullscreenTheme)
                .build(), PIN_ACTION_UPDATE);
    }

    /**
     * Store the hash of a new PIN
     * @param newPin
     * @return true if stored
     */
    public boolean setPin(String newPin) {
        // Same write path as storePin, but the value is always hashed.
        try {
            SharedPreferences.Editor p = PrefsHelper.getPreferences().edit();
            p.putString("parentalControl.PIN", PasswordHasher.hash(newPin));
            p.apply(); // asynchronous
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Get the stored PIN
     */
    private String getStoredPin() {
        // This key must match the one used by storePin, setPin and removePin.
        return PrefsHelper.getPreferences().getString("parentalControl.PIN", "");
    }

    /**
     * Prompt to confirm the stored PIN before removing it
     * @param ctx
     * @param fragment
     */
    public void promptRemovePinForFragment(Context ctx, Fragment fragment) {
        fragment.startActivityForResult(LockPatternActivity.IntentBuilder.newPatternComparator(ctx, ParentalControlManager.getInstance().getStoredPin().toCharArray())
                .setTheme(R.style.FullscreenTheme)
                .build(), PIN_ACTION_REMOVE);
    }

    /**
     * Remove the PIN
     */
    public boolean removePin() {
        try {
            // Skips the edit when no PIN is stored. Both cases return true.
            if(PrefsHelper.getPreferences().getString("parentalControl.PIN", "").length() > 0) {
                SharedPreferences.Editor p = PrefsHelper.getPreferences().edit();
                p.remove("parentalControl.PIN");
                p.apply(); // asynchronous
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception propagates unchanged. The declared
        // return type lets callers write throw.
        throw (T) thrown;
    }

}
