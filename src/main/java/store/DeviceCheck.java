package store;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Which store the device buys from: Amazon devices use the Amazon Appstore and its in-app
 * purchasing, every other device Google Play.
 */
public class DeviceCheck {

    public static boolean isAmazonDevice(Context context) {
        // Only the manufacturer string decides, case ignored; context is not read.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * True where purchases go through the Amazon in-app purchasing service (billing.PurchaseManager).
     */
    public static boolean isBillingSupported(Context context) {
        return isAmazonDevice(context);
    }

    /**
     * Opens the store's list of the developer's apps. webUrl is opened when no store app takes the
     * link; null uses the store's web page.
     */
    public static void openMoreApps(Activity activity, String packageName, String developer, String webUrl) {
        boolean amazon = isAmazonDevice(activity);
        // The Amazon link is keyed by packageName with showAll=1, the Play link by the publisher
        // name developer.
        String storeUrl = amazon ? "amzn://apps/android?p=" + packageName + "&showAll=1"
                : "market://search?q=pub:" + developer;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
        } catch (ActivityNotFoundException e) {
            if (webUrl == null) {
                webUrl = amazon ? "https://www.amazon.com/gp/mas/dl/android?p=" + packageName + "&showAll=1"
                        : "https://play.google.com/store/apps/developer?id=" + developer;
            }
            // If no app takes this link either, the ActivityNotFoundException reaches the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }
}
