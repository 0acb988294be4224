package billing;

import java.util.List;

/**
 * What both store managers (PurchaseManager for Amazon, InAppBillingManager for Google) report.
 */
public interface PurchaseCallback {
    /** The outcome of a purchase: 0 bought, 7 already owned; purchases is null when nothing was bought. */
    void onPurchasesUpdated(int responseCode, List<PurchaseRecord> purchases);

    /** The purchases the store holds for the user; each is already recorded in the billing prefs. */
    void onPurchaseHistoryResponse(List<PurchaseRecord> purchaseHistoryRecords);

    /** The products the store offers. */
    void onSkuQueryResponse(List<ProductInfo> skuDetails);
}
