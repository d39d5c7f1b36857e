/*
 * A single-product store screen. buildBundle packs the product's fields under fixed keys, and
 * onCreate reads them back to fill the views and wire the buy button. The button starts either a
 * subscription or a one-time purchase through the billing processor. On success the purchase is
 * stored through PurchaseManager and the button is disabled, while errors only show a toast.
 * Activity results are forwarded to the processor, and it is released in onDestroy.
 */
package com.lorrivel.iptv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.purchase.PurchaseManager;
import com.norbsoft.typefacehelper.TypefaceHelper;

/**
 * Shows one store product and buys it through the billing processor. Only a completed purchase is
 * recorded with PurchaseManager.
 */
public class PurchaseActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    BillingProcessor billingProcessor;
    boolean subscription;
    String sku;
    Button buyButton;

    /**
     * These keys must match the ones onCreate reads; a key read but never put gives null texts and
     * a false flag.
     */
    public static Bundle buildBundle(boolean subscription, String sku, String title, String description, String price, boolean purchased) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("SUBSCRIPTION", subscription);
        bundle.putString("SKU", sku);
        bundle.putString("TITLE", title);
        bundle.putString("DESCRIPTION", description);
        bundle.putString("PRICE", price);
        bundle.putBoolean("PURCHASED", purchased);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        Bundle extras = getIntent().getExtras();
        subscription = extras.getBoolean("SUBSCRIPTION");
        sku = extras.getString("SKU");
        ((TextView) findViewById(R.id.tvTitle)).setText(extras.getString("TITLE"));
        ((TextView) findViewById(R.id.tvDescription)).setText(extras.getString("DESCRIPTION"));
        ((TextView) findViewById(R.id.tvPrice)).setText(extras.getString("PRICE"));
        buyButton = (Button) findViewById(R.id.buyButton);
        // An already purchased product opens with the button disabled, so it cannot be bought
        // again from this screen.
        buyButton.setEnabled(!extras.getBoolean("PURCHASED"));
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (subscription)
                    billingProcessor.subscribe(PurchaseActivity.this, sku);
                else
                    billingProcessor.purchase(PurchaseActivity.this, sku);
            }
        });
        TypefaceHelper.typeface(this);
        // billingProcessor is null until this line, but click callbacks only run after onCreate
        // has returned, so the button never sees it unset.
        billingProcessor = new BillingProcessor(this, getString(R.string.purchase_billing_key), this);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // A subscription stores its purchase time, from which PurchaseManager computes expiry,
        // while a one-time product only gets a purchased flag.
        if (subscription)
            PurchaseManager.getInstance(this).savePurchaseTime(productId, details.purchaseTime.getTime());
        else
            PurchaseManager.getInstance(this).markPurchased(productId);
        ((TextView) findViewById(R.id.tvPrice)).setText(subscription ? R.string.SUBSCRIBED : R.string.PURCHASED);
        buyButton.setEnabled(false);
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Utility.showLongToastRes(this, R.string.SOMETHING_WENT_WRONG);
    }

    @Override
    public void onBillingInitialized() {
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The processor consumes the result of the store flow it launched; results it does not
        // claim go to the default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        billingProcessor.release();
        super.onDestroy();
    }
}
