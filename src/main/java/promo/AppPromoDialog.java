/*
 * Builds a SweetAlertDialog that promotes another app and, on confirm, opens that app's store
 * page. It picks the Amazon Appstore or Google Play by device, and falls back from the store app's
 * link to the store's web page.
 */
package promo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.drarenor.transitworld.parisp.R;

import cn.pedant.SweetAlert.SweetAlertDialog;
import store.DeviceCheck;

/**
 * Invites the user to another developer's app and opens its store page.
 */
public class AppPromoDialog {

    /**
     * A dialog promoting promotedPackage by developer; its store page is opened with fromPackage
     * as the referrer.
     */
    public static Dialog createDialog(final Activity activity, final String fromPackage, String developer, final String promotedPackage) {
        return new SweetAlertDialog(activity, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setCustomImage(R.drawable.timepass)
                .setTitleText(activity.getString(R.string.timepass))
                .setContentText(activity.getString(R.string.promo_message, developer))
                .setConfirmText(activity.getString(R.string.promo_play))
                .setConfirmClickListener(dialog -> {
                    dialog.dismiss();
                    // Opens the promoted package with this app's package as the referrer source.
                    openStore(activity, promotedPackage, fromPackage);
                })
                .setCancelText(activity.getString(R.string.rating_dialog_maybe_later))
                .setCancelClickListener(SweetAlertDialog::dismiss);
    }

    public static void openStore(Context context, String packageName) {
        // Passes no referrer, so the query is the package name alone.
        openStore(context, packageName, null);
    }

    private static void openStore(Context context, String packageName, String referrer) {
        // The referrer is added as a URL-encoded parameter, with %3D standing for '='. For package
        // a.b and referrer c.d, the query is a.b&referrer=utm_source%3Dc.d.
        String query = packageName + (referrer == null ? "" : "&referrer=utm_source%3D" + referrer);
        boolean amazon = DeviceCheck.isAmazonDevice(context);
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse((amazon ? "amzn://apps/android?p=" : "market://details?id=") + query)));
        } catch (ActivityNotFoundException e) {
            // Without an app for the store scheme, the same query goes to the store's web page,
            // which a browser can open.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse((amazon ? "https://www.amazon.com/gp/mas/dl/android?p=" : "https://play.google.com/store/apps/details?id=") + query)));
        }
    }
}
