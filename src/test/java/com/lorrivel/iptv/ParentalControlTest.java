/*
 * Drives the parental-control PIN through its real screens under Robolectric: the lock-pattern
 * screen that ParentalControlManager.promptPin starts for a result, and the keypad screens for
 * setting, checking and removing. drawPattern and type act for the user. drawPattern clicks dots
 * by content description, and type clicks keypad cells by adapter position. The tests then read
 * the manager's PIN, each screen's label and result code, and the latest toast. Pattern and keypad
 * share one PIN, which is saved only after it is entered twice the same way and removed only on a
 * match.
 */
package com.lorrivel.iptv;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.garratix.pinlock.components.Keypad;
import com.lorrivel.iptv.helper.PrefsHelper;
import com.lorrivel.iptv.parentalControl.CheckParentalControl;
import com.lorrivel.iptv.parentalControl.ParentalControlManager;
import com.lorrivel.iptv.parentalControl.RemoveParentalControl;
import com.lorrivel.iptv.parentalControl.SetParentalControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import haibison.android.lockpattern.LockPatternActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest {
    private final ParentalControlManager manager = ParentalControlManager.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the host through create, start and resume, so it can start activities for
        // a result and show toasts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefsHelper.init(activity);
        // The manager comes from getInstance, not from this test, so a PIN left by an earlier test
        // is removed and every test starts with hasPin false.
        manager.removePin();
    }

    /** Opens the pattern screen the manager asked for, draws the dots, and hands the result back. */
    private void drawPattern(String... keys) {
        // Precondition: promptPin has just run; otherwise nothing is pending, started is null and
        // the next line fails.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(LockPatternActivity.class, started.intent).setup().get();
        for (String key : keys) {
            ArrayList<View> found = new ArrayList<>();
            // Dots and the OK button are found by content description, and the first match is
            // clicked; a key with no match makes get(0) throw.
            screen.getWindow().getDecorView().findViewsWithText(found, key, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            found.get(0).performClick();
        }
        // Finishing after the last key means the screen has set a result to hand back.
        assertTrue(screen.isFinishing());
        // Passes the result code, intent and original request code back as Android would. This is
        // where the manager saves, checks or removes the PIN and shows its toast.
        manager.onActivityResult(activity, started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static void type(Activity screen, String pin) {
        Keypad keypad = (Keypad) screen.findViewById(com.garratix.pinlock.R.id.keypad);
        for (char digit : pin.toCharArray()) {
            // Cells '1' to '9' sit at positions 0 to 8 and '0' at 10; for example "4607" clicks 3,
            // 5, 10, 6, and position 9 is never clicked.
            keypad.getAdapter().getView(digit == '0' ? 10 : digit - '1', null, keypad).performClick();
        }
    }

    private static String label(Activity screen) {
        return ((TextView) screen.findViewById(com.garratix.pinlock.R.id.pinLabel)).getText().toString();
    }

    @Test
    public void drawerPatternSetsThePinWhichTheKeypadAndPatternCheckAndRemove() {
        manager.promptPin(activity, activity);
        // The pattern is drawn twice before it counts. Dots 1-2-3-5 become the PIN "1235", which
        // the keypad accepts below.
        drawPattern("1", "2", "3", "5", "OK", "1", "2", "3", "5", "OK");
        assertTrue(manager.hasPin());
        assertEquals("Parental Control activated", ShadowToast.getTextOfLatestToast());

        Activity check = Robolectric.buildActivity(CheckParentalControl.class).setup().get();
        // "1253" has the right digits in the wrong order, so the screen stays open and shows the
        // wrong-PIN label.
        type(check, "1253");
        assertFalse(check.isFinishing());
        assertEquals(activity.getString(R.string.pin_wrong), label(check));
        type(check, "1235");
        assertTrue(check.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());

        manager.promptPin(activity, activity);
        // With a PIN already set, a different pattern leaves the PIN in place and only shows the
        // error toast.
        drawPattern("1", "2", "3", "OK");
        assertTrue(manager.hasPin());
        assertEquals(activity.getString(R.string.SOMETHING_WENT_WRONG), ShadowToast.getTextOfLatestToast());

        manager.promptPin(activity, activity);
        // The matching pattern drawn once removes the PIN.
        drawPattern("1", "2", "3", "5", "OK");
        assertFalse(manager.hasPin());
        assertEquals("Parental Control deactivated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keypadSetsAPinAskedTwiceAndRemovesItOnlyWithTheRightOne() {
        Activity set = Robolectric.buildActivity(SetParentalControl.class).setup().get();
        // The two entries differ, so nothing is saved and the mismatch label shows; the next two
        // equal entries finish the screen.
        type(set, "4607");
        type(set, "4608");
        assertEquals(activity.getString(R.string.pin_mismatch), label(set));
        assertFalse(manager.hasPin());
        type(set, "4607");
        type(set, "4607");
        assertTrue(set.isFinishing());
        assertTrue(manager.verifyPin("4607"));

        Activity remove = Robolectric.buildActivity(RemoveParentalControl.class).setup().get();
        // A wrong PIN keeps the screen open and the PIN stored; only the right one removes it and
        // returns RESULT_OK.
        type(remove, "4608");
        assertFalse(remove.isFinishing());
        assertTrue(manager.hasPin());
        type(remove, "4607");
        assertEquals(Activity.RESULT_OK, shadowOf(remove).getResultCode());
        assertFalse(manager.hasPin());
    }
}
