package billing;

/**
 * A purchase the store reported: its order or receipt id, the SKU, the purchase state (0 =
 * purchased) and the purchase time in milliseconds.
 */
public class PurchaseRecord {
    /**
     * Only the SKU has a getter; the other fields are stored but cannot be read from outside.
     */
    private String orderId;
    private String skuId;
    private int purchaseState;
    private long purchaseTime;

    /**
     * InAppBillingManager always passes 0 as the state.
     */
    public PurchaseRecord(String orderId, String skuId, int purchaseState, long purchaseTime) {
        this.orderId = orderId;
        this.skuId = skuId;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
    }

    public String getSkuId() {
        return skuId;
    }
}
