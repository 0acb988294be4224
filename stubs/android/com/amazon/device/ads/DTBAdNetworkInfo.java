// Stand-in for Amazon APS DTBAdNetworkInfo: names the mediation network.
package com.amazon.device.ads;

public class DTBAdNetworkInfo {
    public DTBAdNetworkInfo(DTBAdNetwork network) {
    }
}
