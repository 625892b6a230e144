package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiInterstitial;

/**
 * Stand-in for InMobi's InterstitialAdEventListener (see com.inmobi.sdk.InMobiSdk). No ad is ever
 * filled or shown, so an ad is never dismissed and onAdDismissed is never called.
 */
public abstract class InterstitialAdEventListener {
    public void onAdDismissed(InMobiInterstitial ad) {
    }
}
