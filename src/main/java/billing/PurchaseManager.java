/*
 * Drives Amazon in-app purchasing as the SDK listener and mirrors the results into the private
 * "ANASOLUTE_BILLING" preferences. Each SKU key holds an owned flag, and prefixed keys hold the
 * SKU's title, price and description. Requests from purchase, restorePurchases and getProductInfo
 * go out through PurchasingService, and the answers come back asynchronously to the on...Response
 * methods, which update preferences and report to the PurchaseCallback. A successful product-data
 * or user-data answer sets responseStatus to 0, and purchase sends nothing until then.
 * registerListener must have run for any answer to reach this object.
 */
package billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.drarenor.transitworld.parisp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class PurchaseManager implements PurchasingListener {

    private Context context;
    private SharedPreferences prefs;
    private String logTag = "PurchaseHelper";
    /**
     * SKUs whose store data restorePurchases requests.
     */
    private List<String> skus;
    /**
     * Created in onProductDataResponse or onPurchaseUpdatesResponse and reused by grantPurchase,
     * so a purchase can only be recorded after one of those answers has arrived.
     */
    private SharedPreferences.Editor editor;
    /**
     * Holds -1 until a product-data or user-data request succeeds, then 0; a failed answer resets
     * it to -1. Only 0 lets runWhenReady run its work.
     */
    private int responseStatus;
    /**
     * Must be non-null for purchase and history answers; only onProductDataResponse checks it.
     */
    private PurchaseCallback callback;

    public PurchaseManager(Context context, List<String> skus, PurchaseCallback callback) {
        this.context = context;
        this.skus = skus;
        // Mode 0 is Context.MODE_PRIVATE, the same file that BillingUtils reads.
        prefs = context.getSharedPreferences("ANASOLUTE_BILLING", 0);
        responseStatus = -1;
        this.callback = callback;
    }

    /**
     * When not ready, this only registers the listener and does not run the runnable, so the
     * caller must ask again after a successful product-data or user-data answer.
     */
    private void runWhenReady(Runnable runnable) {
        if (responseStatus == 0) {
            runnable.run();
        } else registerListener();
    }

    /**
     * Marks the SKU owned and builds a record with 0 in its third field and the purchase time in
     * epoch milliseconds. It then reports fulfillment to the store and passes the single record to
     * the callback with code 0.
     */
    private void grantPurchase(Receipt receipt) {
        editor.putBoolean(receipt.getSku(), true);
        editor.apply();
        PurchaseRecord record = new PurchaseRecord(
                receipt.getReceiptId(),
                receipt.getSku(),
                0,
                receipt.getPurchaseDate().getTime());
        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        callback.onPurchasesUpdated(0, Collections.singletonList(record));
    }

    /**
     * Returns cached store data when the SKU key exists and the assembled info passes isValid. For
     * an unknown SKU it sends an asynchronous product-data request and returns null at once; the
     * answer fills the cache in onProductDataResponse, so a later call can succeed. A known SKU
     * whose info fails isValid returns null without a new request.
     */
    public ProductInfo getProductInfo(String sku) {
        // The owned-flag key is created for every product in onProductDataResponse, so it also
        // marks the text fields as cached.
        if (prefs.contains(sku)) {
            final ProductInfo pi = new ProductInfo(sku,
                    prefs.getString("ANASOLUTE_TITLE_" + sku, ""),
                    prefs.getString("ANASOLUTE_PRICE_" + sku, ""),
                    prefs.getString("ANASOLUTE_DESC_" + sku, ""));
            if (pi.isValid()) {
                return pi;
            }
        } else PurchasingService.getProductData(new HashSet<>(Collections.singletonList(sku)));
        return null;
    }

    /**
     * The outcome arrives in onPurchaseResponse.
     */
    public void purchase(final String sku) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                PurchasingService.purchase(sku);
            }
        });
    }

    /**
     * Sends three separate requests: the purchase history with reset true, the user data (which
     * can set readiness) and the data for every configured SKU.
     */
    public void restorePurchases() {
        PurchasingService.getPurchaseUpdates(true);
        PurchasingService.getUserData();
        PurchasingService.getProductData(new HashSet<>(skus));
    }

    /**
     * Confirming dismisses the dialog and starts a purchase for the shown SKU; cancelling only
     * dismisses it.
     */
    public void showBuyDialog(Context context, final ProductInfo info) {
        new SweetAlertDialog(context, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setCustomImage(R.drawable.anasolute_premium)
                .setTitleText(info.getTitle())
                .setContentText(info.getDescription())
                .setConfirmText(context.getString(R.string.iap_dialog_get_it))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        dialog.dismissWithAnimation();
                        PurchaseManager.this.purchase(info.getSku());
                    }
                })
                .setCancelText(context.getString(R.string.rating_dialog_maybe_later))
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        dialog.dismissWithAnimation();
                    }
                })
                .show();
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        log("onProductDataResponse: RequestStatus (" + status + ")");
        switch (status) {
            case SUCCESSFUL:
                // Either this or a successful user-data answer makes purchase requests possible.
                responseStatus = 0;
                log("onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

                // Unavailable SKUs are only logged; they get no cache entries and do not appear in
                // the callback list.
                final Set<String> unavailableSkus = response.getUnavailableSkus();
                log("onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");

                // Cache the item data in the preferences and hand it to the callback
                final Map<String, Product> productData = response.getProductData();
                log("onProductDataResponse productData : " + productData.size());
                List<ProductInfo> productInfoList = new ArrayList<>();
                // Each product is cached on its own. Rewriting the SKU flag with its current value
                // leaves ownership unchanged but creates the key that getProductInfo and
                // hasPurchaseRecord look for.
                for (final Map.Entry<String, Product> productPair : productData.entrySet()) {
                    String sku = productPair.getKey();
                    final Product product = productPair.getValue();
                    productInfoList.add(new ProductInfo(productPair.getKey(), product.getTitle(), product.getPrice(), product.getDescription()));
                    log("AvailableItems: " + product.getSku());
                    editor = prefs.edit();
                    // sp is the same preferences file as prefs and is read here to keep the stored
                    // owned flag.
                    SharedPreferences sp = context.getSharedPreferences("ANASOLUTE_BILLING", 0);
                    editor.putBoolean(product.getSku(), sp.getBoolean(product.getSku(), false));
                    editor.putString("ANASOLUTE_DESC_" + sku, product.getDescription());
                    editor.putString("ANASOLUTE_TITLE_" + sku, product.getTitle());
                    editor.putString("ANASOLUTE_PRICE_" + sku, product.getPrice());
                    editor.apply();
                }
                if (callback != null) {
                    callback.onSkuQueryResponse(productInfoList);
                }
                break;
            // A failure makes purchases wait again; nothing is retried here and the callback is
            // not told.
            case FAILED:
            case NOT_SUPPORTED:
                responseStatus = -1;
                log("onProductDataResponse: failed, should retry request");
                break;
        }
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        Log.d(logTag, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");

        switch (status) {
            // SUCCESSFUL falls through, so new and earlier purchases are both granted, fulfilled
            // and reported with code 0.
            case SUCCESSFUL:
                // Grant entitlement to the user
                // Then notify Amazon that entitlement was successful by calling notifyFulfillment
            case ALREADY_PURCHASED:
                // If the item was previously purchased, it should be entitled to the user in the same manner.
                grantPurchase(response.getReceipt());
                break;
            // Reported to the callback as code -2 with no records.
            case INVALID_SKU:
                // Indicates that an invalid sku was submitted in the request to purchase
                callback.onPurchasesUpdated(-2, null);
                Log.d(logTag, "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
                break;
            // Reported to the callback as code -1 with no records.
            case FAILED:
            case NOT_SUPPORTED:
                Log.d(logTag, "onPurchaseResponse: failed so remove purchase request from local storage");
                callback.onPurchasesUpdated(-1, null);
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        Log.d(logTag, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId() + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus() + ") userId (" + response.getUserData().getUserId() + ")");
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            // Each receipt is flagged owned, fulfilled and collected, and the whole page goes to
            // onPurchaseHistoryResponse. If more receipts remain, the next page is requested with
            // reset false, so the callback can fire once per page.
            case SUCCESSFUL:
                List<PurchaseRecord> purchasedItems = new ArrayList<>();
                editor = prefs.edit();
                for (final Receipt receipt : response.getReceipts()) {
                    // Written through apply for each receipt; the apply after the loop commits the
                    // same editor again.
                    editor.putBoolean(receipt.getSku(), true).apply();
                    PurchaseRecord record = new PurchaseRecord(
                            receipt.getReceiptId(),
                            receipt.getSku(),
                            0,
                            receipt.getPurchaseDate().getTime());
                    PurchaseManager.this.log("PurchasedItem: " + receipt.getSku());
                    purchasedItems.add(record);
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                }
                editor.apply();
                callback.onPurchaseHistoryResponse(purchasedItems);
                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d(logTag, "onPurchaseUpdatesResponse: failed, should retry request");
                break;
        }
    }


    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        Log.d(logTag, "onGetUserDataResponse: requestId (" + response.getRequestId() + ") userIdRequestStatus: " + response.getRequestStatus() + ")");

        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                // Sets the same readiness flag that a product-data success sets.
                responseStatus = 0;
                Log.d(logTag, "onUserDataResponse: get user id (" + response.getUserData().getUserId() + ", marketplace (" + response.getUserData().getMarketplace() + ") ");
                break;
            case FAILED:
            case NOT_SUPPORTED:
                responseStatus = -1;
                Log.d(logTag, "onUserDataResponse failed, status code is " + status);
        }
    }

    private void log(String text) {
        Log.d(logTag, text);
    }

    /**
     * Registers this object with PurchasingService; runWhenReady also calls it while not ready.
     */
    public void registerListener() {
        PurchasingService.registerListener(context, this);
    }
}
