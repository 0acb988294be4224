// Stand-in for AppLovin MAX MaxAd: an ad; the stand-in never has one (no fill).
package com.applovin.mediation;

public interface MaxAd {
}
