// Stand-in for Google Play's billing service (the service that anjlab's BillingProcessor binds
// through the library's IInAppBillingService): billing is supported, the products with their
// titles, descriptions and prices come from products.json beside this file, nothing is owned, and
// every buy ends not completed (user cancelled), so nothing is ever paid.
//
// The host registers it for the library's bind intent (action BIND_ACTION, package PLAY_PACKAGE).
// Under Robolectric:
//   Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
//       PlayBillingStandIn.bindIntent(), PlayBillingStandIn.componentName(), new PlayBillingStandIn());
package com.android.vending.billing;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PlayBillingStandIn extends IInAppBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PLAY_PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The intent BillingProcessor binds. */
    public static Intent bindIntent() {
        return new Intent(BIND_ACTION).setPackage(PLAY_PACKAGE);
    }

    public static ComponentName componentName() {
        return new ComponentName(PLAY_PACKAGE, PlayBillingStandIn.class.getName());
    }

    private final List<JSONObject> products = new ArrayList<>();

    public PlayBillingStandIn() {
        try (InputStream in = PlayBillingStandIn.class.getResourceAsStream("products.json")) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            final JSONArray list = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                products.add(list.getJSONObject(i));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("products.json", e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Every API version and type gets RESULT_OK here, whereas Play answers unsupported ones
        // with an error code.
        return RESULT_OK;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        final List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        final ArrayList<String> details = new ArrayList<>();
        for (JSONObject p : products) {
            if (p.optString("type").equals(type) && skus != null && skus.contains(p.optString("productId"))) {
                details.add(p.toString());
            }
        }
        final Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        return nothingOwned();
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return nothingOwned();
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_ERROR;
    }

    private static Bundle response(int code) {
        final Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private static Bundle nothingOwned() {
        final Bundle b = response(RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return b;
    }
}
