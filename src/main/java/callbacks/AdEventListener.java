package callbacks;

/**
 * What ads.AdController reports. onAdAction("iap") asks for the premium purchase, which the user
 * accepted after an ad; onAdCancelled is the user declining it.
 */
public interface AdEventListener {
    /**
     * action is "click" for a tap on the ad or "iap" for an accepted premium offer.
     */
    void onAdAction(String action);

    void onAdCancelled();

    void onAdClosed();

    void onAdFailed(String reason);

    void onAdLoaded();

    void onAdOpened();
}
