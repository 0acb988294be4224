// Stand-in for Amazon IAP PurchasingService: answers the registered listener on the main looper; it never sells, so a purchase FAILS.
// Only a test's own call may set a purchase: addTestReceipt(sku) records a receipt (then purchase answers ALREADY_PURCHASED and the
// purchase updates list it); clearTestReceipts() forgets them. Nothing else records one.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    /**
     * The user id here is random for each process, not the account's id that the store gives; the
     * marketplace is the device locale's country.
     */
    private static final UserData USER = new UserData(UUID.randomUUID().toString(), Locale.getDefault().getCountry());
    private static final List<Receipt> receipts = new ArrayList<>();
    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /** Test-only: records a purchase of sku, as the store would after a paid purchase. */
    public static synchronized void addTestReceipt(String sku) {
        receipts.add(new Receipt(UUID.randomUUID().toString(), sku, new Date()));
    }

    /** Test-only: forgets the receipts a test recorded. */
    public static synchronized void clearTestReceipts() {
        receipts.clear();
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        answer(l -> l.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, USER)));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> products = new HashMap<>();
        for (String sku : skus) {
            // Every SKU asked for is offered at one fixed price, and the unavailable set stays
            // empty, where the store would list unknown SKUs there.
            products.put(sku, new Product(sku, sku, "In-app item " + sku, "$0.99"));
        }
        answer(l -> l.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL,
                products, new HashSet<>())));
        return id;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        final Receipt receipt = findReceipt(sku);
        answer(l -> l.onPurchaseResponse(receipt != null
                ? new PurchaseResponse(id, PurchaseResponse.RequestStatus.ALREADY_PURCHASED, USER, receipt)
                : new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, USER, null)));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        final List<Receipt> list;
        synchronized (PurchasingService.class) {
            list = new ArrayList<>(receipts);
        }
        // The reset flag is ignored: every recorded receipt comes back on each call, with hasMore
        // false.
        answer(l -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER, list, false)));
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        // This only logs; the store is never told that the receipt was fulfilled.
        Log.d("PurchasingService", "notifyFulfillment: " + receiptId + " " + result);
    }

    private static synchronized Receipt findReceipt(String sku) {
        for (Receipt receipt : receipts) {
            if (receipt.getSku().equals(sku)) {
                return receipt;
            }
        }
        return null;
    }

    private interface Answer {
        void to(PurchasingListener listener);
    }

    private static void answer(final Answer answer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                answer.to(listener);
            }
        });
    }
}
