/*
 * Shows the license alert over the activity_alert layout; onPostCreate makes the dialog open only
 * after onCreate has set the content view.
 */
package com.lorrivel.iptv;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lorrivel.iptv.ui.dialog.LicenseAlert;

public class AlertActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        LicenseAlert.showLicenseAlert(this);
    }
}
