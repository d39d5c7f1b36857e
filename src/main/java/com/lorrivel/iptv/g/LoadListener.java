/*
 * Receives the outcome of a load: success, or failure with a message.
 */
package com.lorrivel.iptv.g;

public interface LoadListener {
    void onSuccess();
    void onError(String errorMessage);
}
