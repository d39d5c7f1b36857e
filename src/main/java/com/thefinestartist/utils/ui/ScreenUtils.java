/*
 * Reads screen metrics without a Context. The display comes from the current application's window
 * service, and the status bar height comes from the system resources.
 */
package com.thefinestartist.utils.ui;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

/**
 * <strong>ScreenUtils</strong> provides methods to get useful values of screen.
 */
public class ScreenUtils {
    private static Display defaultDisplay() {
        // The application object comes from ActivityThread.currentApplication(), which is how
        // these static methods work without a Context parameter.
        return ((WindowManager) android.app.ActivityThread.currentApplication()
                .getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public static int getScreenWidth() {
        Display display = defaultDisplay();
        // From API 13, Display.getSize fills a Point. Older versions use the deprecated getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            return size.x;
        } else
            return display.getWidth();
    }

    public static int getScreenHeight() {
        Display display = defaultDisplay();
        // The same version split applies as in getScreenWidth, here for the height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            return size.y;
        } else
            return display.getHeight();
    }

    // Attempt to get statusBarHeight from phone resource
    public static int getStatusBarHeight(){
        int statusBarHeight = 0;
        // The dimension is looked up by name in the platform resources. An id of 0 means the
        // dimension does not exist, and the method then returns 0.
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            statusBarHeight = Resources.getSystem().getDimensionPixelSize(resourceId);
        return statusBarHeight;
    }

}
