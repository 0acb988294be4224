// Stand-in for AppLovin AppLovinSdkConfiguration: handed to the initialisation listener; holds nothing here.
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {
}
