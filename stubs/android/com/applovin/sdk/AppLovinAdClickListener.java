// Stand-in for AppLovin AppLovinAdClickListener: never called, as no ad is shown.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
