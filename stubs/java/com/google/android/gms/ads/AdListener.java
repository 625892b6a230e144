package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's AdListener (see MobileAds). No ad is ever filled or shown, so an ad is
 * never closed and onAdClosed is never called.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
