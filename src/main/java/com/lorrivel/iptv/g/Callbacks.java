/*
 * Declares a listener interface that reports either completion or failure with an exception.
 */
package com.lorrivel.iptv.g;

public class Callbacks {
    public interface CompletionListener {
        public void onDone();
        public void onFailure(Exception error);
    }
}
