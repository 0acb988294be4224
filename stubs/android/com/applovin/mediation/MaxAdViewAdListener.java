// Stand-in for AppLovin MAX MaxAdViewAdListener: banner listener; expand/collapse never happen here.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
