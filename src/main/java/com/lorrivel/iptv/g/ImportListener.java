/*
 * Receives the outcome of an import step, tagged with the class that ran it.
 */
package com.lorrivel.iptv.g;

public interface ImportListener {
    void onSuccess(Class process);
    void onError(Class process, String errorMessage);
}
