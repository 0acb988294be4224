/*
 * The helper is created with an activity and a log tag. configure() must come before
 * setAdListener(), because setAdListener() reads amazonBid at once, creates a new MAX interstitial
 * and starts loading it. With a bid, the MAX load starts only in the Amazon callback, whichever
 * way the bid ends. Every MAX event is passed to the listener, and showWhenLoaded is read when the
 * ad finishes loading.
 */
package interstitial;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.drarenor.transitworld.parisp.R;

import callbacks.InterstitialListener;

/**
 * Loads an AppLovin MAX interstitial, optionally after an Amazon APS bid, and reports it to an
 * InterstitialListener. Loading starts when the listener is set.
 */
public class InterstitialHelper implements MaxAdListener {
    private Activity activity;
    private String tag;
    private boolean amazonBid;
    private boolean showWhenLoaded;
    private MaxInterstitialAd interstitialAd;
    private InterstitialListener listener;

    public InterstitialHelper(Activity activity, String tag) {
        this.activity = activity;
        this.tag = tag;
    }

    /**
     * amazonBid: ask Amazon APS for a bid before the MAX load; showWhenLoaded: show the ad as
     * soon as it is loaded.
     */
    public void configure(boolean amazonBid, boolean showWhenLoaded) {
        this.amazonBid = amazonBid;
        this.showWhenLoaded = showWhenLoaded;
    }

    public void setAdListener(InterstitialListener listener) {
        this.listener = listener;
        // Each call makes a new ad object. The callbacks below all go to the latest one.
        interstitialAd = new MaxInterstitialAd(activity.getString(R.string.applovin_interstitial_adId), activity);
        interstitialAd.setListener(this);
        if (!amazonBid) {
            interstitialAd.loadAd();
            return;
        }
        DTBAdRequest request = new DTBAdRequest();
        request.setSizes(new DTBAdSize.DTBInterstitialAdSize(activity.getString(R.string.amzn_interstitial_slot_uuid)));
        request.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                Log.d(tag, "Amazon interstitial bid failed: " + adError.getMessage());
                // A failed bid still leads to a load. The Amazon error is attached under its own
                // key, as the response is on success.
                interstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                interstitialAd.loadAd();
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                interstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                interstitialAd.loadAd();
            }
        });
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // The listener hears about the load before the ad is shown.
        listener.onAdLoaded();
        if (showWhenLoaded) {
            interstitialAd.showAd();
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Log.d(tag, "Interstitial load failed: " + error);
        // String.valueOf turns a null error into the text "null" instead of throwing.
        listener.onAdFailedToLoad(String.valueOf(error));
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        listener.onAdShown();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        listener.onAdFailedToShow(String.valueOf(error));
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        listener.onAdClosed();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        listener.onAdClicked();
    }
}
