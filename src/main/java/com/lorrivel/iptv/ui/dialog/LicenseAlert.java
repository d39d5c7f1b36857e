/*
 * Shows a license dialog that cannot be cancelled and has no buttons. It is posted to the UI
 * thread, so callers on any thread may use it.
 */
package com.lorrivel.iptv.ui.dialog;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.lorrivel.iptv.R;

/**
 * Shows a non-cancelable License Alert on the UI thread.
 */
public class LicenseAlert
{
	public static void showLicenseAlert(final Activity activity)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog alert = new AlertDialog.Builder(activity).setTitle("License Alert").setMessage(R.string.LICENSE).show();
				// The cancel flags are set after show(), on the dialog that show() returned.
				alert.setCancelable(false);
				alert.setCanceledOnTouchOutside(false);
			}
		});
	}
}
