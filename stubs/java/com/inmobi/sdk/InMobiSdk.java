package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

/**
 * Stand-in for InMobi's InMobiSdk (com.inmobi.monetization:inmobi-ads; its served jar fails
 * bytecode verification under Robolectric, and an ad service is not rebuilt here): the InMobi
 * stand-ins never fill an ad. Initializing has nothing to set up.
 */
public class InMobiSdk {
    public static void init(Context context, String accountId, JSONObject consent) {
    }
}
