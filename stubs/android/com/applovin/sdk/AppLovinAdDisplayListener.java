// Stand-in for AppLovin AppLovinAdDisplayListener: never called, as no ad is shown.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
