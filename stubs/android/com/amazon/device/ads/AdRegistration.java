// Stand-in for Amazon APS AdRegistration: takes the app key and settings; the APS stand-in serves no ads.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private AdRegistration() {
    }

    /**
     * appKey is ignored here, while APS starts its SDK with it.
     */
    public static AdRegistration getInstance(String appKey, Context context) {
        return new AdRegistration();
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
    }

    public static void useGeoLocation(boolean enable) {
    }

    public static void enableLogging(boolean enable) {
    }

    public static void enableTesting(boolean enable) {
    }
}
