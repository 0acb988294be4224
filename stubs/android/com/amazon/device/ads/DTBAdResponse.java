// Stand-in for Amazon APS DTBAdResponse: a bid; the stand-in never has one (no fill).
package com.amazon.device.ads;

public class DTBAdResponse {
}
