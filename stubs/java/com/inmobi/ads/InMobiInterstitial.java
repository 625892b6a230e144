package com.inmobi.ads;

import android.content.Context;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

/**
 * Stand-in for InMobi's full-screen InMobiInterstitial (see com.inmobi.sdk.InMobiSdk): a load is
 * never filled, so it is never ready and show() has nothing to show.
 */
public class InMobiInterstitial {
    private final InterstitialAdEventListener listener;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
    }
}
