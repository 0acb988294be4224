/*
 * Wraps an InterstitialHelper and relays its events to an AdEventListener, mapping them onto that
 * interface. Load and show failures both become onAdFailed, shown becomes onAdOpened, and a click
 * becomes onAdAction("click"). configure must be called before setListener, because setListener
 * creates the helper and hands it amazonBid as it stands at that moment. When the ad closes and
 * offerPremium is set, a premium offer dialog follows; its buttons report onAdAction("iap") or
 * onAdCancelled.
 */
package ads;

import android.app.Activity;

import com.drarenor.transitworld.parisp.R;

import callbacks.AdEventListener;
import callbacks.InterstitialListener;
import cn.pedant.SweetAlert.SweetAlertDialog;
import interstitial.InterstitialHelper;

/**
 * An interstitial that shows as soon as it is loaded (see InterstitialHelper). After the user
 * closes it, it can offer the premium purchase that removes the ads.
 */
public class AdController {
    private Activity activity;
    private boolean amazonBid;
    private boolean offerPremium;
    private AdEventListener listener;

    public AdController(Activity activity) {
        this.activity = activity;
    }

    /**
     * amazonBid: ask Amazon APS for a bid first; offerPremium: offer premium after the ad closes.
     */
    public void configure(boolean amazonBid, boolean offerPremium) {
        this.amazonBid = amazonBid;
        this.offerPremium = offerPremium;
    }

    /**
     * Sets the listener and starts loading.
     */
    public void setListener(AdEventListener listener) {
        this.listener = listener;
        // Each setListener call builds a new helper with its own callbacks. Calling it twice
        // starts a second load rather than replacing the first.
        InterstitialHelper helper = new InterstitialHelper(activity, "AdController");
        // amazonBid is read here, so a configure call made after setListener does not reach this
        // helper.
        helper.configure(amazonBid, true);
        helper.setAdListener(new InterstitialListener() {
            @Override
            public void onAdLoaded() {
                // The callbacks read the listener field when each event arrives, not when the
                // callback was created.
                AdController.this.listener.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                AdController.this.listener.onAdClosed();
                // offerPremium is read when the ad closes, so unlike amazonBid it still follows a
                // configure call made after setListener.
                if (offerPremium) {
                    showPremiumOffer();
                }
            }

            @Override
            public void onAdFailedToLoad(String message) {
                AdController.this.listener.onAdFailed(message);
            }

            @Override
            public void onAdFailedToShow(String message) {
                AdController.this.listener.onAdFailed(message);
            }

            @Override
            public void onAdShown() {
                AdController.this.listener.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                AdController.this.listener.onAdAction("click");
            }
        });
    }

    /**
     * Each button dismisses the offer dialog before reporting, so the listener's reaction to "iap"
     * or a cancel runs with the offer already gone.
     */
    private void showPremiumOffer() {
        new SweetAlertDialog(activity, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setCustomImage(R.drawable.anasolute_premium)
                .setTitleText(activity.getString(R.string.go_premium))
                .setContentText(activity.getString(R.string.ads_remove_message))
                .setConfirmText(activity.getString(R.string.iap_dialog_get_it))
                .setConfirmClickListener(dialog -> {
                    dialog.dismiss();
                    listener.onAdAction("iap");
                })
                .setCancelText(activity.getString(R.string.rating_dialog_maybe_later))
                .setCancelClickListener(dialog -> {
                    dialog.dismiss();
                    listener.onAdCancelled();
                })
                .show();
    }
}
