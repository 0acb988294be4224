// Stand-in for AppLovin AppLovinAd: an ad; the stand-in never has one (no fill).
package com.applovin.sdk;

public interface AppLovinAd {
}
