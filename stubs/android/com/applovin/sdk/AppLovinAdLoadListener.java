// Stand-in for AppLovin AppLovinAdLoadListener: the stand-in always answers failedToReceiveAd (no fill).
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
