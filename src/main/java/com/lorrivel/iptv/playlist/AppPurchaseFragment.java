package com.lorrivel.iptv.playlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.lorrivel.iptv.PurchaseActivity;
import com.lorrivel.iptv.R;
import com.lorrivel.iptv.adapter.AppPurchaseAdapter;
import com.lorrivel.iptv.adapter.AppPurchaseItem;
import com.lorrivel.iptv.helper.AnalyticsTracker;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.purchase.PurchaseManager;
import com.lorrivel.iptv.ui.dialog.LoadingProgressDialog;
import com.norbsoft.typefacehelper.TypefaceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Store list of one-off products and subscriptions, with this fragment as its own billing handler.
 * Billing starts in onCreateView. The list is built only when the billing callback onBillingInitialized runs, from
 * the SKUs in two string-array resources.
 */
public class AppPurchaseFragment extends ListFragment implements BillingProcessor.IBillingHandler
{
    String componentName = "com.example.iptelevision.fragments/AppPurchaseFragment";
    List<SkuDetails> products, subscriptions;
    BillingProcessor billingProcessor;
    LoadingProgressDialog progressDialog = null;
    /**
     * Filled by restoreProducts and restoreSubscriptions, then read by buildItems. Nothing in this
     * class clears them, so a later pass adds to the entries already present.
     */
    Set<String> purchasedSkus = new HashSet<>();
    Set<String> subscribedSkus = new HashSet<>();
    private AppPurchaseAdapter purchaseAdapter;

    /**
     * Resolves a string resource by name at runtime. An unknown name gives id 0, and getString(0)
     * then throws, which buildItems catches to fall back to the default icon.
     */
    private String getResourceString(String name)
    {
        String packageName = getActivity().getPackageName();
        int resId = getResources().getIdentifier(name, "string", packageName);
        return getString(resId);
    }

    /**
     * Ricostruisce la lista dei prodotti di acquisto in base ai dati di ritorno
     * di Google Play
     */
    private List restoreProducts(ArrayList<String> productIds)
    {
        // A null result becomes an empty list, so callers can always iterate.
        List<SkuDetails> products = billingProcessor.getPurchaseListingDetails(productIds);

        if (products != null)
        {
            // loop dei prodotti, segnalo quelli acquistati
            for (SkuDetails product : products)
            {
                // A SKU that passes billingProcessor.isPurchased is recorded twice: in purchasedSkus for
                // this list, and through PurchaseManager.
                if (billingProcessor.isPurchased(product.productId))
                {
                    purchasedSkus.add(product.productId);
                    PurchaseManager.getInstance((Context) getActivity()).markPurchased(product.productId);
                }
            }
        }
        else
        {
            products = new ArrayList<>();
        }

        return products;
    }

    /**
     * Costruisco la lista dei risultati sui quali fare il setup delle liste
     * grazie alla lista degli acquisti
     */
    private void buildItems(boolean isSubscription, List<SkuDetails> purchases, List<AppPurchaseItem> results)
    {
        for (SkuDetails product : purchases)
        {
            // la label del prodotto è il titolo senza la parte tra parentesi
            String itemLabel = product.title.substring(0, product.title.indexOf("("));
            String itemPrice = product.priceText;
            boolean alreadyPurchased;

            // alcuni prezzi devo essere sostituiti al volo
            if (product.productId.equals(getResources().getString(R.string.subscription_sku_epg)))
            {
                // For the EPG subscription only, the store price is formatted into the THREE_MONTS
                // string.
                itemPrice = getResources().getString(R.string.THREE_MONTS, product.priceText);
            }

            // costruisco l'icona e scovo le icone adatte al prodotto corrente
            Drawable drawable;

            // The icon name comes from the string resource "<sku>.icon". Any failure, such as a
            // missing string or drawable, falls back to store_44_no_icon.
            try
            {
                // se ottengo un valore dalla risorsa associata l'icona
                String resourceName = getResourceString(product.productId + ".icon");
                drawable = Utility.getDrawableByName(getActivity(), resourceName);
            }
            catch (Exception ex)
            {
                drawable = getResources().getDrawable(R.drawable.store_44_no_icon);
            }

            // se sono quelli di acquisto li segnalo come acquistati
            if (isSubscription)
            {
                // A subscribed item keeps its price behind the SUBSCRIBED label. A purchased
                // one-off product shows only PURCHASED, with no price.
                alreadyPurchased = subscribedSkus.contains(product.productId);

                if (alreadyPurchased)
                {
                    itemPrice = getResources().getString(R.string.SUBSCRIBED) + " " + itemPrice;
                }
            }
            else
            {
                alreadyPurchased = purchasedSkus.contains(product.productId);

                if (alreadyPurchased)
                {
                    itemPrice = getResources().getString(R.string.PURCHASED);
                }
            }

            // dettaglio dell'acquisto
            AppPurchaseItem purchaseItem = new AppPurchaseItem
                    (
                            isSubscription,
                            product.productId,
                            drawable,
                            itemLabel,
                            product.description,
                            itemPrice
                    );

            results.add(purchaseItem);
        }
    }

    /**
     * Ricostruisce la lista degli abbonamenti in base ai dati di ritorno
     * di Google Play
     */
    private List restoreSubscriptions(ArrayList<String> subscriptionsId)
    {
        List<SkuDetails> subscriptions = billingProcessor.getSubscriptionListingDetails(subscriptionsId);

        if (subscriptions != null)
        {
            // loop dei prodotti, segnalo quelli acquistati
            for (SkuDetails product : subscriptions)
            {
                boolean alreadySubscribed = billingProcessor.isSubscribed(product.productId);

                if (alreadySubscribed)
                {
                    // A subscription counts as subscribed only when transaction details exist.
                    // Otherwise it stays out of subscribedSkus even though billingProcessor.isSubscribed
                    // returned true.
                    TransactionDetails transactionDetails = billingProcessor.getSubscriptionTransactionDetails(product.productId);

                    if (transactionDetails != null)
                    {
                        // salvo l'orario dell'acquisto dell'abbonamento
                        long thisPurchaseTime = transactionDetails.purchaseTime.getTime();
                        // The purchase time is stored per SKU in milliseconds from getTime().
                        PurchaseManager.getInstance((Context) getActivity()).savePurchaseTime(product.productId, thisPurchaseTime);
                        alreadySubscribed = true;

                        if (alreadySubscribed)
                        {
                            subscribedSkus.add(product.productId);
                        }
                    }
                }
            }
        }
        else
        {
            subscriptions = new ArrayList<>();
        }

        return subscriptions;
    }

    /**
     * Fa partire la connessione con il billingProcessor
     */
    private void startBilling()
    {
        // ci deve essere la connessione internet per far partire il billing
        if (!Utility.isNetworkAvailable(getActivity()))
        {
            Utility.showErrorDialog(getActivity(), R.string.ALERT_CONNECTION_TITLE, R.string.ALERT_CONNECTION_MESSAGE);
            return;
        }

        // init della libreria e mostro il loader
        String licenseKey = getString(R.string.purchase_billing_key);
        // progressDialog is created in onCreate, which runs before onCreateView, so it is set
        // here. It is dismissed in showPurchases.
        progressDialog.setMessageResource(R.string.LOADING);
        progressDialog.show();
        this.billingProcessor = new BillingProcessor(getActivity(), licenseKey, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        try
        {
            // apro il dettaglio del prodotto selezionato
            AppPurchaseItem item = purchaseAdapter.getItem(position);
            Bundle bundle = PurchaseActivity.buildBundle(item.subscription, item.sku, item.title, item.description, item.price, purchasedSkus.contains(item.sku));

            if (bundle != null)
            {
                Utility.startActivityWithAnim(getActivity(), PurchaseActivity.class, bundle, true);
            }
        }
        catch (Exception e)
        {
            Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
        }
    }

    /**
     * Left empty: the list is not rebuilt when a purchase completes while this fragment is shown.
     */
    @Override
    public void onProductPurchased(String skuCode, TransactionDetails details)
    {
    }

    public void showPurchases(Set<String> purchases, Set<String> subscriptions, List<SkuDetails> products, List<SkuDetails> purchasesDetails)
    {
        try
        {
            List<AppPurchaseItem> results = new ArrayList<>();
            // One-off products come first and subscriptions second. Adapter positions follow this
            // order, and onListItemClick reads items by position.
            buildItems(false, products, results);
            buildItems(true, purchasesDetails, results);

            // all'interno del fragment utilizzo l'adattatore in modalità personalizzata
            purchaseAdapter = new AppPurchaseAdapter(getActivity(), results);
            setListAdapter(purchaseAdapter);
        }
        catch (Throwable e)
        {
            try
            {
                progressDialog.dismiss();
                throw e;
            }
            catch (Exception ex)
            {
                Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
                return;
            }
        }

        // Reached only when the build succeeded. The failure path dismisses the dialog itself and
        // returns early.
        try
        {
            progressDialog.dismiss();
        }
        catch (Exception ex)
        {
            Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error)
    {
        Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
    }

    @Override
    public void onBillingInitialized()
    {
        // Runs even when the fragment is detached. The resource lookups below need it attached, so
        // they return early.
        billingProcessor.loadOwnedPurchasesFromGoogle();

        // controllo che sia attaccato all'activity per la localizzazione
        if (!isAdded())
            return;

        // array list dei prodotti con abbonamento/acquisto singole
        ArrayList<String> itemsList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.purchase_products)));
        ArrayList<String> purchaseList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.subscription_products)));

        // recupero i prodotti di acquisto e abbonamento, poi tramite sku dell'acquisto
        // utilizzo il mapping per etichettare il prodotto
        products = restoreProducts(itemsList); // ricostruisco gli acquisti e segnalo quelli già fatti
        subscriptions = restoreSubscriptions(purchaseList); // ricostruisco gli abbonamenti e segnalo se già acquistati
        // Must follow both restore calls, because buildItems reads the SKU sets those calls fill.
        showPurchases(purchasedSkus, subscribedSkus, products, subscriptions); // ricostruisco le views e le liste dopo tutti questi dati
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The billing processor gets the first chance at the result; anything it does not handle
        // goes to the default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // creo il dialog di caricamento della pagina
        this.progressDialog = new LoadingProgressDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // set the layout view
        View rootView = inflater.inflate(R.layout.fragment_app_purchase_list, container, false);

        // far partire la connessione con il billing processor poi procedo a creare la view
        // al termine del caricamento del billing
        startBilling();

        TypefaceHelper.typeface(rootView);

        // traccio la pagina nei report
        AnalyticsTracker.trackScreenView(getActivity(), "STORE");
        return rootView;
    }

    @Override
    public void onPurchaseHistoryRestored()
    {

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // imposto il titolo della pagina
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar ab = activity.getSupportActionBar();

        if (ab != null)
        {
            ab.setTitle(getResources().getString(R.string.app_title));
            ab.setDisplayShowTitleEnabled(true);
        }
    }
}
