package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for AdMob's full-screen InterstitialAd (see MobileAds): a load is never filled, so it
 * is never loaded and show() has nothing to show.
 */
public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
