package callbacks;

/**
 * What interstitial.InterstitialHelper reports about its interstitial.
 */
public interface InterstitialListener {
    void onAdLoaded();

    void onAdClosed();

    void onAdFailedToLoad(String message);

    /**
     * The ad loaded but could not be shown; AdController reports this as a failure.
     */
    void onAdFailedToShow(String message);

    void onAdShown();

    void onAdClicked();
}
