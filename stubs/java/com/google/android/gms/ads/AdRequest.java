package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's AdRequest (see MobileAds): a request for an ad, which is never filled.
 */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
