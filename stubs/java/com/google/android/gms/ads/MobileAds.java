package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for AdMob's MobileAds (com.google.android.gms:play-services-ads): an ad service is not
 * rebuilt here, so the AdMob stand-ins never fill an ad. Initializing has nothing to set up.
 */
public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
