/*
 * Two-callback contract for being told when something starts and when it stops.
 */
package com.lorrivel.iptv.callback;

public interface Listener {

	void onStart();
	void onStop();
}
