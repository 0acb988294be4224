/*
 * Reads purchase flags, stored per SKU in the private "ANASOLUTE_BILLING" preferences, and picks
 * the store's SKU string by device type.
 */
package billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarenor.transitworld.parisp.R;

import store.DeviceCheck;

public class BillingUtils {

    public static String getSku(Context context) {
        return context.getString(DeviceCheck.isAmazonDevice(context) ? R.string.iap_sku_amzn : R.string.iap_sku_google);
    }

    public static boolean isPurchased(Context context, String sku) {
        SharedPreferences prefs = context.getSharedPreferences("ANASOLUTE_BILLING", Context.MODE_PRIVATE);
        // A SKU with no stored key reads as not purchased.
        return prefs.getBoolean(sku, false);
    }

    public static boolean hasPurchaseRecord(Context context, String sku) {
        SharedPreferences prefs = context.getSharedPreferences("ANASOLUTE_BILLING", Context.MODE_PRIVATE);
        // Returns true whenever the key exists, even if it holds false.
        return prefs.contains(sku);
    }
}
