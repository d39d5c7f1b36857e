/*
 * Posts each Runnable to the main looper through a new Handler, so it runs later on the UI thread.
 */
package dispatch;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread.
 */
public class MainQueue {

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
