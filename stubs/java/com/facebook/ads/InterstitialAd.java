package com.facebook.ads;

/**
 * Stand-in for the ad SDK's interstitial ad: the exit screen only declares a field of this type,
 * so an empty class lets it build. No ad SDK is used here.
 */
public class InterstitialAd {
}
