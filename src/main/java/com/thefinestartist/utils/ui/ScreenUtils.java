package com.thefinestartist.utils.ui;

import android.graphics.Point;
import android.os.Build;
import android.view.Display;

import com.thefinestartist.b.c.c;

/**
 * <strong>ScreenUtils</strong> provides methods to get useful values of screen.
 */
public class ScreenUtils {
    public static int getScreenWidth() {
        Display display = c.a();
        // Display.getSize exists only from HONEYCOMB_MR2 (API 13); older versions use getWidth.
        if (com.thefinestartist.b.b.a_2.a(Build.VERSION_CODES.HONEYCOMB_MR2)) {
            android.graphics.Point size = new android.graphics.Point();
            display.getSize(size);
            return size.x;
        } else
            return display.getWidth();
    }

    public static int getScreenHeight() {
        Display display = c.a();
        // Same version split as getScreenWidth, using getHeight below API 13.
        if (com.thefinestartist.b.b.a_2.a(Build.VERSION_CODES.HONEYCOMB_MR2)) {
            android.graphics.Point size = new android.graphics.Point();
            display.getSize(size);
            return size.y;
        } else
            return display.getHeight();
    }

    // Attempt to get statusBarHeight from phone resource
    public static int getStatusBarHeight(){
        int statusBarHeight = 0;
        // Looks up the platform dimen by name.
        int resourceId = com.thefinestartist.b.a.a_2.a("status_bar_height", "dimen", "android");
        // A lookup that yields no positive id leaves the result at 0.
        if (resourceId > 0)
            statusBarHeight = com.thefinestartist.b.a.a_2.a(resourceId);
        return statusBarHeight;
    }

}
