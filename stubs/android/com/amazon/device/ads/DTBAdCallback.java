// Stand-in for Amazon APS DTBAdCallback: the stand-in always answers onFailure (no fill).
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse response);
}
