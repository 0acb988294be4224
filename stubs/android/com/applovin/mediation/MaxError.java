// Stand-in for AppLovin MAX MaxError: the error a failed load reports (always no fill here).
package com.applovin.mediation;

public interface MaxError {
}
