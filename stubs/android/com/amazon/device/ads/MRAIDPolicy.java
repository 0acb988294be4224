// Stand-in for Amazon APS MRAIDPolicy: the policy the app names.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
