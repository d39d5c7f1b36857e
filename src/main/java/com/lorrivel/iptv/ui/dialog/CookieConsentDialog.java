/*
 * Shows a one-time cookie notice. The notice appears only while the private preference
 * "isFirstRun" is true, and a missing value counts as true. The HTML message from resources is
 * rendered with tappable links. Pressing Close stores false, so later calls show nothing.
 */
package com.lorrivel.iptv.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.lorrivel.iptv.R;

public class CookieConsentDialog
{
	/**
	 * Displays an alert dialog to confirm the usage of cookies by this app.
	 */
	public static void showCookieConsent(final Activity activity) {
		final SharedPreferences prefs = activity.getSharedPreferences("IPTV_COOKIE_CONSENT", Context.MODE_PRIVATE);
		if (prefs.getBoolean("isFirstRun", true)) {

            // The resource string is parsed as HTML, so its markup and links become styled spans.
            final Spanned msg = Html.fromHtml(activity.getResources().getString(R.string.COOKIE_MESSAGE));
			final AlertDialog alert = new AlertDialog.Builder(activity).setTitle("Cookies").setMessage(msg).setPositiveButton(activity.getResources().getString(R.string.CLOSE), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface di, final int which) {
					// The flag is cleared only from this button, so if the dialog is closed any
					// other way it appears again on the next call.
					prefs.edit().putBoolean("isFirstRun", false).apply();
				}
			}).show();
			((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
}
