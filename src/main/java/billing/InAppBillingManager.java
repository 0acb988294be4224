/*
 * Connects a Play BillingClient in the constructor. Once setup reports OK, it queries the
 * configured SKU's details and the user's existing purchases, stores both in the ANASOLUTE_BILLING
 * preferences and reports them through the PurchaseCallback. Purchases made later arrive in
 * onPurchasesUpdated, which stores them the same way through record. Each SKU is cached under
 * title, price and description keys, plus a boolean under the bare SKU that turns true once a
 * purchase of it is seen. getProductInfo reads only this cache, so it answers without a store
 * round trip but knows only what the earlier queries stored.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.drarenor.transitworld.parisp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Google Play purchases of the premium SKU. Products and purchases are kept in the same
 * preferences as PurchaseManager keeps the Amazon ones, where BillingUtils reads them.
 */
public class InAppBillingManager implements PurchasesUpdatedListener {

    private String logTag = "InAppBilling";
    private SharedPreferences prefs;
    private String sku;
    private PurchaseCallback callback;
    private BillingClient billingClient;

    public InAppBillingManager(Context context, String sku, PurchaseCallback callback) {
        this.sku = sku;
        this.callback = callback;
        // Mode 0 is Context.MODE_PRIVATE. The preferences name is what lets other billing code
        // read the same keys.
        prefs = context.getSharedPreferences("ANASOLUTE_BILLING", 0);
        // The client delivers purchase results to this object's onPurchasesUpdated, because it is
        // registered as the listener.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(logTag, "onBillingSetupFinished: " + billingResult.getResponseCode());
                // Only an OK setup starts the two queries; any other code, and a later disconnect,
                // are only logged.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProducts();
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(logTag, "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * The product as the store last described it, or null before the store answered.
     */
    public ProductInfo getProductInfo(String sku) {
        ProductInfo pi = new ProductInfo(sku,
                prefs.getString("ANASOLUTE_TITLE_" + sku, ""),
                prefs.getString("ANASOLUTE_PRICE_" + sku, ""),
                prefs.getString("ANASOLUTE_DESC_" + sku, ""));
        // Both checks are needed. The bare SKU key exists only after queryProducts or record has
        // run. The strings must be non-empty, e.g. title "" (the default when absent) makes
        // isValid false and the result null.
        return prefs.contains(sku) && pi.isValid() ? pi : null;
    }

    /**
     * Asks the store for the SKU's details again and launches the flow with the first entry. If
     * the query fails or returns no details, the callback gets the query's response code with null
     * purchases.
     */
    public void launchPurchase(final Activity activity, String skuType, String sku) {
        querySkuDetails(skuType, sku, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                billingClient.launchBillingFlow(activity,
                        BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build());
            } else {
                callback.onPurchasesUpdated(billingResult.getResponseCode(), null);
            }
        });
    }

    public void showBuyDialog(final Activity activity, final ProductInfo info) {
        new SweetAlertDialog(activity, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setCustomImage(R.drawable.anasolute_premium)
                .setTitleText(info.getTitle())
                .setContentText(info.getDescription())
                .setConfirmText(activity.getString(R.string.iap_dialog_get_it))
                .setConfirmClickListener(dialog -> {
                    dialog.dismissWithAnimation();
                    // The dialog always buys an in-app (INAPP) product, never a subscription.
                    launchPurchase(activity, BillingClient.SkuType.INAPP, info.getSku());
                })
                .setCancelText(activity.getString(R.string.rating_dialog_maybe_later))
                .setCancelClickListener(SweetAlertDialog::dismissWithAnimation)
                .show();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(logTag, "onPurchasesUpdated: " + billingResult.getResponseCode());
        // A null purchase list, as the store sends when nothing was bought, is passed on as null
        // without touching the preferences.
        callback.onPurchasesUpdated(billingResult.getResponseCode(), purchases == null ? null : record(purchases));
    }

    private void querySkuDetails(String skuType, String sku, SkuDetailsResponseListener listener) {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(sku)).setType(skuType).build(), listener);
    }

    private void queryProducts() {
        // Only the one SKU given to the constructor is queried, so products holds at most that one
        // entry.
        querySkuDetails(BillingClient.SkuType.INAPP, sku, (billingResult, skuDetailsList) -> {
            List<ProductInfo> products = new ArrayList<>();
            // A null details list leaves the preferences unchanged and reports an empty list; the
            // callback runs whatever the response code.
            if (skuDetailsList != null) {
                SharedPreferences.Editor editor = prefs.edit();
                for (SkuDetails details : skuDetailsList) {
                    products.add(new ProductInfo(details.getSku(), details.getTitle(), details.getPrice(), details.getDescription()));
                    // Rewrites the SKU's current boolean, defaulting to false. This creates the
                    // key that getProductInfo checks, without marking a never-bought SKU as bought
                    // or clearing a bought one.
                    editor.putBoolean(details.getSku(), prefs.getBoolean(details.getSku(), false));
                    editor.putString("ANASOLUTE_TITLE_" + details.getSku(), details.getTitle());
                    editor.putString("ANASOLUTE_PRICE_" + details.getSku(), details.getPrice());
                    editor.putString("ANASOLUTE_DESC_" + details.getSku(), details.getDescription());
                }
                editor.apply();
            }
            callback.onSkuQueryResponse(products);
        });
    }

    private void queryPurchases() {
        // Every purchase the store returns is recorded in the preferences before the callback sees
        // the list.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                (billingResult, purchases) -> callback.onPurchaseHistoryResponse(record(purchases)));
    }

    /**
     * Marks each bought SKU as purchased in the preferences and returns the records.
     */
    private List<PurchaseRecord> record(List<Purchase> purchases) {
        List<PurchaseRecord> records = new ArrayList<>();
        SharedPreferences.Editor editor = prefs.edit();
        for (Purchase purchase : purchases) {
            // One Purchase can list several SKUs. Each SKU gets its own record under the same
            // order id and purchase time.
            for (String boughtSku : purchase.getSkus()) {
                editor.putBoolean(boughtSku, true);
                records.add(new PurchaseRecord(purchase.getOrderId(), boughtSku, 0, purchase.getPurchaseTime()));
            }
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so a read
        // right after this already sees the new flags.
        editor.apply();
        return records;
    }
}
